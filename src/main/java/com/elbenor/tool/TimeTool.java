/*
 * Two static time helpers: one cuts a timestamp string to the 19-character length of a yyyy/MM/dd
 * HH:mm:ss sample, the other formats today's date.
 */
package com.elbenor.tool;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeTool {

	public static String trimToSeconds(String time) {
		if (time.length() > "2017/07/21 15:41:34".length()) {
			return time.substring(0, "2017/07/21 15:41:34".length());
		} else
			return time;
	}
	
	public static String getSystemTime(){
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		    Date date = new Date(System.currentTimeMillis());
		  return sdf.format(date);
		}
}
