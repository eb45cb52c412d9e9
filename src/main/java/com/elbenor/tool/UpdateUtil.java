/*
 * Builds the encrypted update-check request and parses the server reply. getUpdateInfo makes a
 * random key, places it with project and product numbers and the app version in an XML fragment,
 * AES-encrypts that with sharedKey and wraps it in begin and end markers. parsingUpdateData
 * decrypts the DETAIL section with the same static randKey, so it must follow getUpdateInfo in the
 * same process, and each new request replaces the key. Tags are found with indexOf and substring
 * rather than an XML parser.
 */
package com.elbenor.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elbenor.bean.UpdateBean;

import org.melrodex.pdfdroid.analysis.AES;

public class UpdateUtil {

	/**
	 * 发起认证所需加密信息
	 */

	static String sharedKey = "YOUR_AES_KEY_16B"; // 统一加密KEY
	static String randKey; // 随机加密KEY

	public static String getUpdateInfo(Context mcontext) {
		// Fixed prefix plus 7 random characters from RandomUntil.
		randKey = "azt#Sign@" + RandomUntil.getNumLargeSmallLetter(7);
		String result = "";
		try {

			String new_context = "<information>"
					+ "<projectNo>YOUR_PROJECT_NO</projectNo>"
					+ "<productNo>YOUR_PRODUCT_NO</productNo>" + "<versionNo>"
					+ getVersionName(mcontext) + "</versionNo>"
					+ "</information>" + "<randCode>" + randKey + "</randCode>";
			new_context = "<EasysignBegin>"
					+ AES.updateJiami(new_context, sharedKey) + "<EasysignEnd>";

			result = new_context;
		} catch (Exception e) {

			// Any failure, including a failed version lookup, yields null instead of a request.
			return null;
		}

		return result;
	}

	/**
	 * 获取 版本信息
	 * 
	 * @throws Exception
	 */
	public static String getVersionName(Context mcontext) throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = mcontext.getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(
				mcontext.getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * Only the first occurrence of each tag is read; a missing tag makes indexOf return -1 and
	 * substring throw. The fields set depend on the reply: CODE "0" fills version and possibly the
	 * update fields, any other code fills only msg.
	 */
	public static UpdateBean parsingUpdateData(String result) {
		UpdateBean updatebean = new UpdateBean();

		// 取第一个CODE 标签的内容
		int code_BeginIndex = result.indexOf("<CODE>");
		int code_EndIndex = result.indexOf("</CODE>");
		// The offset 6 is the length of "<CODE>"; the offsets below follow the same rule (8, 9,
		// 16, 13, 12 and 5).
		String code = result.substring(code_BeginIndex + 6, code_EndIndex);
		updatebean.code = code;

		if (code.equals("0")) {
			int Detail_BeginIndex = result.indexOf("<DETAIL>");
			int Detail_EndIndex = result.indexOf("</DETAIL>");
			String Detail = result.substring(Detail_BeginIndex + 8,
					Detail_EndIndex);
			// 利用随机生成的KEY 解密 DETAIL
			Detail = AES.updateJiemi(Detail, randKey);

			int Version_BeginIndex = Detail.indexOf("<version>");
			int Version_EndIndex = Detail.indexOf("</version>");
			String Version = Detail.substring(Version_BeginIndex + 9,
					Version_EndIndex);
			updatebean.version = Version;

			// Version "1" means an update exists; any other value leaves message, URL and
			// newVersion unset.
			if (Version.equals("1")) {// 需更新

				// VersionMessage 是UTF8格式需要转换
				int VersionMsg_BeginIndex = Detail
						.indexOf("<versionMessage>");
				int VersionMsg_EndIndex = Detail.indexOf("</versionMessage>");
				String VersionMsg = Detail.substring(VersionMsg_BeginIndex + 16,
						VersionMsg_EndIndex);
				updatebean.versionMessage = Base64util
						.getFromBASE64StringUtf(VersionMsg);

				int Url_BeginIndex = Detail.indexOf("<versionUrl1>");
				int Url_EndIndex = Detail.indexOf("</versionUrl1>");
				String Url = Detail.substring(Url_BeginIndex + 13, Url_EndIndex);
				updatebean.versionUrl1 = Url;

				int newVersion_BeginIndex = Detail.indexOf("<newVersion>");
				int newVersion_EndIndex = Detail.indexOf("</newVersion>");
				String newVersion = Detail.substring(
						newVersion_BeginIndex + 12, newVersion_EndIndex);
				updatebean.newVersion = newVersion;

			}

		} else {
			// 错误 提示
			int MSG_BeginIndex = result.indexOf("<MSG>");
			int MSG_EndIndex = result.indexOf("</MSG>");
			String MSG = result.substring(MSG_BeginIndex + 5, MSG_EndIndex);
			// The error message is Base64 decoded as GBK, whereas versionMessage above is decoded
			// as UTF-8.
			MSG = Base64util.getFromBASE64gbkString(MSG);
			updatebean.msg = MSG;
		}

		return updatebean;
	}
	

}
