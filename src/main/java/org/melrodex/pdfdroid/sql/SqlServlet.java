/*
 * Builds seal server URLs by joining a base URL, a servlet path with its query, and an optional
 * soft parameter that setSofft stores beforehand for all later calls.
 */
package org.melrodex.pdfdroid.sql;

/** The seal server's addresses under its base URL conUrl; null when there is no base URL. */
public class SqlServlet {
	private static String sofft;

	public static void setSofft(String appVersion) {
		sofft = appVersion;
	}

	private static String url(String conUrl, String servlet) {
		if (conUrl == null || conUrl.length() == 0) {
			return null;
		}
		// Example: base "b" with "ServiceTime" gives "b/ServiceTime", and with sofft "2" it
		// becomes "b/ServiceTime?soft=2". A path that already has a query, such as
		// "SealImg?sealId=7", gets "&soft=2" instead.
		String url = (conUrl.endsWith("/") ? conUrl : conUrl + "/") + servlet;
		return sofft == null ? url : url + (url.contains("?") ? "&" : "?") + "soft=" + sofft;
	}

	public static String getURLSealFileList(String conUrl, String loginname) {
		return url(conUrl, "SealFileList?loginname=" + loginname);
	}

	public static String getURLSealImg(String conUrl, String sealId) {
		return url(conUrl, "SealImg?sealId=" + sealId);
	}

	public static String getURLServiceTime(String conUrl) {
		return url(conUrl, "ServiceTime");
	}
}
