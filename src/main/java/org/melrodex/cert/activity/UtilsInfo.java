/*
 * Static helpers that keep a PFX certificate store in SharedPreferences as a Base64 string under
 * the key "pfxDataBase64". Importing saves the data only after a certificate can be read from it
 * with the given password. Exporting decodes that string back to bytes, and the file variant first
 * re-checks the password. Changing the password rebuilds the store from its certificate and
 * private key. Other helpers read the service URL, test a server reply, check connectivity and
 * post message code 12 to a handler.
 */
package org.melrodex.cert.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.melrodex.pdfdroid.analysis.FileUtils;
import org.melrodex.pdfdroid.analysis.PFXControl;
import org.melrodex.pdfdroid.analysis.Xmlread;
import org.melrodex.pdfdroid.servert.ConnectionDetector;
import org.melrodex.pdfdroid.sql.SqlServlet;

public class UtilsInfo {

	public static boolean isNUll(String str) {
		// A string of spaces counts as non-empty here.
		return str == null || ("".equals(str)) ? true : false;
	}

	public static String setPFXFilePath() {
		// Each level is checked and created separately, so the first call makes both "esa" and
		// "esa/cert".
		String path = new FileUtils().getSDPATH().concat("esa");
		if (!FileUtils.isFileExist(path)) {
			FileUtils.creatSDDir(path);
		}
		path = path.concat("/cert");
		if (!FileUtils.isFileExist(path)) {
			FileUtils.creatSDDir(path);
		}
		return path;
	}

	public static String getDateTimeMillis() {

		String time = Long.toString(System.currentTimeMillis());

		return time;
	}

	// ---------------------导入证书--------------------------
	public static void importPFXCert(String filePatch, String password,
			SharedPreferences sp, Context context) {

		// Missing or empty file data skips the import without any signal to the caller.
		byte[] cert = FileUtils.getPFXFileData(filePatch);

		if (cert != null && cert.length > 0) {
			importPFXCert(cert, password, sp, context);
		}

	}

	public static void importPFXCert(byte[] cert, String password,
			SharedPreferences sp, Context context) {

		PFXControl pfx = new PFXControl();

		Certificate certificate = pfx.getCertificate(cert, null, password);

		// When no certificate comes back, the existing stored store is left unchanged.
		if (certificate != null) {

			String pfxDataBASE64String = Xmlread.getFromBASE64StringEncode(cert);

			sp.edit().putString("pfxDataBase64", pfxDataBASE64String).commit();

		}

	}

	// ---------------------导出证书--------------------------
	public static void exportPFXCert(String filePatch, String password,
			SharedPreferences sp, Context context) {

		String pfxDataBase64 = sp.getString("pfxDataBase64", null);

		if (pfxDataBase64 == null) {
			return;
		}

		byte[] pfxDataByte = Xmlread.getFromBASE64Byte(pfxDataBase64);

		if (pfxDataByte != null && pfxDataByte.length > 0) {

			PFXControl pfx = new PFXControl();

			// The password is checked before writing, so a wrong password produces no file.
			Certificate certificate = pfx.getCertificate(
					pfxDataByte, null, password);

			if (certificate != null) {

				FileUtils sd = new FileUtils();

				sd.write2SDFromInput(filePatch, pfxDataByte);

			}
		}
	}

	public static byte[] exportPFXCert(String password, SharedPreferences sp, Context context) {

		// Unlike the file variant, this checks no password. It returns null only when nothing has
		// been stored.
		String pfxDataBase64 = sp.getString("pfxDataBase64", null);

		if (pfxDataBase64 == null) {
			return null;
		}

		byte[] pfxDataByte = Xmlread.getFromBASE64Byte(pfxDataBase64);

		return pfxDataByte;
	}

	// --------------------更改证书密码--------------------------
	public static void alertPFXCert(String oldpassword, String newpassword,SharedPreferences sp, Context context) {
		try {
			
			String pfxDataBase64 = sp.getString("pfxDataBase64", null);

			if (pfxDataBase64 == null) {
				return;
			}

			byte[] pfxDataByte = Xmlread.getFromBASE64Byte(pfxDataBase64);
			
			if (pfxDataByte != null && pfxDataByte.length > 0) {
			
				PFXControl pfx = new PFXControl();

				// Both the certificate and the key are read with the old password. Any exception,
				// including one from the cast below, is swallowed, leaving the old store in place.
				Certificate certificate = pfx.getCertificate(
						pfxDataByte, null, oldpassword);

				PrivateKey key = pfx
						.getPrivateKey(pfxDataByte, null, oldpassword);

				if (certificate != null) {

					// The rebuilt store holds only this one certificate and key.
					pfxDataByte = PFXControl.createPfx(newpassword, (X509Certificate) certificate, key);

					String newPfxDataBase64 = Xmlread.getFromBASE64StringEncode(pfxDataByte);

					sp.edit().putString("pfxDataBase64", newPfxDataBase64).commit();

				}

			}

		} catch (Exception e) {

		}
	}

	public static String getServceUrl(SharedPreferences sp, Context context) {
		String url = sp.getString("urlSign", null);

		// Reading the URL also passes the stored app version to SqlServlet.
		SqlServlet.setSofft(sp.getString("APP_VERSION", null));

		return url;
	}

	public static boolean ReturnServiceRelust(String relust) {
		// Only the exact string "successful" passes. Comparing on the literal makes a null reply
		// return false.
		if ("successful".equals(relust)) {
			return true;
		}

		return false;
	}

	// ----------------------判断网络状态--------------------
	public static boolean isIntent(Context activity) {

		ConnectionDetector connect = new ConnectionDetector(
				activity.getApplicationContext());

		return connect.isConnectingToInternet();
	}

	public static void setMessage(Handler handler) {
		Message message = handler.obtainMessage();
		// The message carries no data. The receiving handler must act on the code 12 alone.
		message.what = 12;
		handler.sendMessage(message);
	}
}
