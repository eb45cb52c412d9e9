/*
 * Classifies phone-number strings against fixed regular expressions. matching(String) tries four
 * line-type patterns in a fixed order and returns on the first hit, and isPhoneNumberValid accepts
 * either of two digit-group layouts. Each check compiles its pattern anew through matching(regex,
 * number).
 */
package org.melrodex.pdfdroid.analysis;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件：RegexUtil.java <br>  功能描述：正则表达式工具类 <br>
 */
public class RegexUtil {
	/**
	 * Optional parentheses around the first 3 digits and optional "-" or space separators, then 3
	 * and 5 digits, so "(010) 123-45678" matches, while expression2 needs groups of 3, 4 and 4.
	 */
	public static  String expression ="^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
	public static  String expression2 ="^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
	public static  String regex_mobile = "^1(3[4-9]|47|5[012789]|8[78]|82)\\d{8}$";//移动号码
	public static  String regex_phs = "^0[1-9]{1}\\d{9,10}$";//小灵通 
	public static  String regex_telecom = "^1([35]3|8[019])\\d{8}$";//电信号码
	public static  String regex_unicom = "^1(3[0-2]|5[56]|8[567]|45)\\d{8}$";//联通号码

	/**
	 * 功能描述：检验是否为电话号码
	 * @param number
	 * @return
	 */
	public static boolean matching(String number){
		//先判断是否移动号码
	   boolean isnumber = matching(regex_mobile,number);
	   if(isnumber)
		   return true;
	   //再判断是否联通号码
	   isnumber = matching(regex_unicom,number);
	   if(isnumber)
		   return true;
	   //再判断是否电信号码
	   isnumber = matching(regex_telecom,number);
	   if(isnumber)
		   return true;
	   //再判断是否小灵通
	   isnumber = matching(regex_phs,number);
	   if(isnumber)
		   return true;
	   return false;
	}
	
	/**
	 * matches() requires the whole string to fit the pattern, and the ^ and $ anchors in the
	 * shared patterns say the same thing.
	 */
	public static boolean matching(String regex,String number) {
		return Pattern.compile(regex).matcher(number).matches();
	}
	public static boolean isMobile(String mobile) {  
		String str = "^(1(3|5|8|4[57])\\d{8,9})|(0[1-9]\\d{9,10})$";  
        Pattern p = Pattern.compile(str);  
        Matcher m = p.matcher(mobile);  
        return m.matches();  
     } 
 
	/**
	 * 验证手机号码
	 * @param phoneNumber
	 * @return
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		boolean isValid = false;
		// expression is tried first and expression2 only on a miss, so either layout alone makes
		// the result true.
		if(matching(expression,phoneNumber)){
			isValid = true;
		}else{
			if(matching(expression2,phoneNumber)){
				isValid = true;
			}
		}
		return isValid;
	}
	
}
