/*
 * Static save and read helpers for two string values, each in its own private preferences file:
 * systemTime in "AnyPDFReader" and UpdateCode in "YQT_message". Saves use a synchronous commit,
 * and reads return an empty string when nothing was saved.
 */
package com.elbenor.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesTools {

	public static void saveSystemTime(Context context,String systemTime){
		SharedPreferences sp = context.getSharedPreferences("AnyPDFReader", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("systemTime", systemTime);
		editor.commit();
	}
	public static String getSystemTime(Context context){
		SharedPreferences sp = context.getSharedPreferences("AnyPDFReader", Context.MODE_PRIVATE);
		return sp.getString("systemTime", "");
	}

	/**
	 * 保存版本更新状态用于是否执行其它操作
	 * @param context
	 * @param updateCode
	 */
	public static void saveUpdateCode(Context context, String updateCode){
		// A different file from the one holding systemTime, so clearing either file leaves the
		// other value in place.
		SharedPreferences sp = context.getSharedPreferences("YQT_message", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("UpdateCode", updateCode);
		editor.commit();
	}
	public static String getUpdateCode(Context context){
		SharedPreferences sp = context.getSharedPreferences("YQT_message", Context.MODE_PRIVATE);
		return sp.getString("UpdateCode", "");
	}

}
