/*
 * Holds static helpers for the app. The main path keeps one PFX keystore in SharedPreferences as
 * Base64 under "pfxDataBase64". Import, export and password change all reopen it with
 * PFXControl.getCertificate(data, null, password) and act only when that returns a certificate.
 * Other helpers cover date formatting, Base64 bitmaps, device checks and Handler messages.
 */
package org.melrodex.pdfdroid.analysis;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fenmevo.ElbeNor.R;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.melrodex.pdfdroid.servert.ConnectionDetector;
import org.melrodex.pdfdroid.sql.SqlServlet;

public class UtilsInfo {

	/**
	 * 功能描述：判断传入的字符串是否为null或空串，是则返回true,否则返回false
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNUll(String str) {

		return (str == null || "".equals(str)) ? true : false;
	}

	/**
	 * Maps result codes -1 through 9 to localized strings; any other code returns an empty string.
	 */
	public static String signInfoTransform(int infoCase, Context ctx) {
		String retInfo = "";
		if (infoCase == -1) {
			retInfo = ctx.getString(R.string.seal_failgf1);
		} else if (infoCase == 0) {
			retInfo = ctx.getString(R.string.seal_failg0);
		} else if (infoCase == 1) {
			retInfo = ctx.getString(R.string.seal_failg1);
		} else if (infoCase == 2) {
			retInfo = ctx.getString(R.string.seal_failg2);
		} else if (infoCase == 3) {

			retInfo = ctx.getString(R.string.seal_failg3);
		} else if (infoCase == 4) {

			retInfo = ctx.getString(R.string.seal_failg4);
		} else if (infoCase == 5) {

			retInfo = ctx.getString(R.string.seal_failg5);
		} else if (infoCase == 6) {

			retInfo = ctx.getString(R.string.seal_failg6);
		} else if (infoCase == 7) {

			retInfo = ctx.getString(R.string.seal_failg7);
		} else if (infoCase == 8) {

			retInfo = ctx.getString(R.string.seal_failg8);
		} else if (infoCase == 9) {

			retInfo = ctx.getString(R.string.seal_failg9);
		}
		return retInfo;
	}

	/**
	 * 功能描述：设置证书存放的文件夹路径，统一在sd/esa/cert内,自动创建文件夹，并返回文件夹路径
	 * 
	 * @return
	 */
	public static String setPFXFilePath() {
		FileUtils fu = new FileUtils();
		// "esa" is joined straight onto getSDPATH() with no separator, so that path must already
		// end in one for the folder to be nested. The parent is created before "/cert" is
		// appended.
		String Rootpath = fu.getSDPATH().concat("esa");
		if (!FileUtils.isFileExist(Rootpath)) {

			FileUtils.creatSDDir(Rootpath);
		}

		Rootpath = Rootpath.concat("/cert");

		if (!FileUtils.isFileExist(Rootpath)) {
			FileUtils.creatSDDir(Rootpath);
		}
		// Unlike setAPPFilePath, this path has no trailing slash.
		return Rootpath;

	}
	/**
	 * 功能描述：设置文件存放的文件夹路径，统一在sd/esa内,自动创建文件夹，并返回文件夹路径
	 * 
	 * @return
	 */
	public static String setAPPFilePath() {
		FileUtils fu = new FileUtils();
		String Rootpath = fu.getSDPATH().concat("esa");
		if (!FileUtils.isFileExist(Rootpath)) {

			FileUtils.creatSDDir(Rootpath);
		}

		return Rootpath+"/";

	}

    /*
	 * 获取当前日期时间毫秒数
	 */
	public static String getDateTimeMillis() {
		return Long.toString(System.currentTimeMillis());
	}

	/**
	 * 功能描述：导入pfx证书文件，输入证书文件存放的路径和证书登入密码，校验通过后以Base64保存到配置中
	 * 
	 * @param pfxpath
	 * @param pfxpwd
	 * @param pfxAnn
	 * @param ctx
	 * @return
	 */
	public static boolean importPFXCert(String pfxpath, String pfxpwd,
			SharedPreferences pfxAnn, Context ctx) {
		byte[] pfxData = FileUtils.getPFXFileData(pfxpath);

		// Null or empty file data returns false without trying to parse it.
		if (pfxData != null && pfxData.length > 0)
			return importPFXCert(pfxData, pfxpwd, pfxAnn, ctx);
		else
			return false;

	}

	/**
	 * 功能描述：导入pfx证书，输入证书字节数组和证书登入密码，校验通过后以Base64保存到配置中
	 * 
	 * @param pfxData
	 * @param pfxpwd
	 * @param pfxAnn
	 * @param ctx
	 * @return
	 */
	public static boolean importPFXCert(byte[] pfxData, String pfxpwd,
			SharedPreferences pfxAnn, Context ctx) {

		boolean result = false;

		// 获得证书的别名

		PFXControl pfxc = new PFXControl();
		// With a null alias the first alias in the keystore is used. A null result means the data
		// or password failed to load, so only a store that opens with this password is saved.
		Certificate cc = pfxc.getCertificate(pfxData, null, pfxpwd);
		if (cc != null) {

			String basePath = Xmlread.getFromBASE64StringEncode(pfxData);

			// Any earlier certificate is overwritten, and commit() writes synchronously; its
			// boolean result is not checked.
			pfxAnn.edit().putString("pfxDataBase64", basePath).commit();
			result = true;
		}

		return result;
	}
	
	
	/**
	 * 功能描述：导入pfx无需登录证书
	 * @param pfxData
	 * @param pfxpwd
	 * @param pfxAnn
	 * @return
	 */
	public static boolean importPFXCert(byte[] pfxData, String pfxpwd,SharedPreferences pfxAnn) {

		boolean result = false;
		PFXControl pfxc = new PFXControl();
		Certificate cc = pfxc.getCertificate(pfxData, null, pfxpwd);
		if (cc != null) {
			String basePath = Xmlread.getFromBASE64StringEncode(pfxData);
			pfxAnn.edit().putString("pfxDataBase64", basePath).commit();
			result = true;
		}
		return result;
	}

	/**
	 * 功能描述：输出/生成/校验pfx证书
	 * 
	 * @param Resultpath
	 * @param pfxpwd
	 * @param pfxAnn
	 * @param ctx
	 * @return
	 */
	public static boolean exportPFXCert(String Resultpath, String pfxpwd,
			SharedPreferences pfxAnn, Context ctx) {
		boolean result = false;

		// Nothing stored yields false without touching the file system.
		String pfxbase64 = pfxAnn.getString("pfxDataBase64", null);

		if (pfxbase64 != null) {
			byte[] pfxData = Xmlread.getFromBASE64Byte(pfxbase64);
			if (pfxData != null && pfxData.length > 0) {
				PFXControl pfxc = new PFXControl();
				// The password is checked again before export, so a wrong password writes no file
				// even though the bytes are at hand.
				Certificate cc = pfxc.getCertificate(pfxData, null, pfxpwd);
				if (cc != null) {
					FileUtils fu = new FileUtils();

					// The stored bytes are written unchanged, so the exported file keeps the same
					// password.
					fu.write2SDFromInput(Resultpath, pfxData);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * 功能描述：读取保存的pfx证书数据
	 * 
	 * @param Resultpath
	 * @param pfxAnn
	 * @param ctx
	 * @return
	 */
	public static byte[] exportPFXCert(String Resultpath, SharedPreferences pfxAnn, Context ctx) {
		// No password is checked here; the raw stored keystore, or null when none is stored, goes
		// back to the caller.
		byte [] pfxData = null;

		String pfxbase64 = pfxAnn.getString("pfxDataBase64", null);

		if (pfxbase64 != null) {
			 pfxData = Xmlread.getFromBASE64Byte(pfxbase64);
			
		}
		return pfxData;
	}

	/**
	 * 功能描述：修改pfx证书密码
	 * 
	 * @param pfxpwd
	 * @param newPfxpwd
	 * @param pfxAnn
	 * @param ctx
	 */
	public static void alertPFXCert(String pfxpwd, String newPfxpwd,
			SharedPreferences pfxAnn, Context ctx) {

		try {
			String pfxbase64 = pfxAnn.getString("pfxDataBase64", null);

			if (pfxbase64 != null) {
				byte[] pfxData = Xmlread.getFromBASE64Byte(pfxbase64);
				if (pfxData != null && pfxData.length > 0) {
					PFXControl pfxc = new PFXControl();

					// Both reads use the old password. If it is wrong, getKeyStore fails and cc is
					// null, so the stored data stays as it was.
					Certificate cc = pfxc.getCertificate(pfxData, null, pfxpwd);
					PrivateKey pk = pfxc.getPrivateKey(pfxData, null, pfxpwd);
					if (cc != null) {
						// createPfx uses the new password as both the entry alias and the store
						// password. Any exception in this block is swallowed, leaving the old
						// entry in place.
						byte[] resultpfx = PFXControl.createPfx(newPfxpwd,
								(X509Certificate) cc, pk);
						String basePath = Xmlread
								.getFromBASE64StringEncode(resultpfx);
						pfxAnn.edit().putString("pfxDataBase64", basePath)
								.commit();
					}

				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 获取Server URL
	 * 
	 * @param pfxAnn
	 * @param ctx
	 * @return
	 */
	public static String getServceUrl(SharedPreferences pfxAnn, Context ctx) {
		String uri = pfxAnn.getString("urlSign", null);
		// Also copies the stored APP_VERSION into SqlServlet as a side effect, so calling it is
		// not a pure read.
		SqlServlet.setSofft(pfxAnn.getString("APP_VERSION", null));
		return uri;
		
	}

	/**
	 * 功能描述：返回服务器状态码是否等于成功状态码
	 * 
	 * @param serviceru
	 * @return
	 */
	public static boolean ReturnServiceRelust(String serviceru) {
		boolean result = false;
		// Exact, case-sensitive comparison; null or "Successful" gives false.
		if ("successful".equals(serviceru)) {
			result = true;
		}
		return result;
	}

	/**
	 * 功能描述：判断是否可以连接网络
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isIntent(Context ctx) {
		ConnectionDetector cc = new ConnectionDetector(ctx.getApplicationContext());

		return cc.isConnectingToInternet();
	}
	
	
    /**
    *功能描述 @param context
    *功能描述 判断应用运行环境是平板还是手机 (判断规则:屏幕对角线尺寸>=8英寸为平板)
    */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.DONUT)
    public static boolean isTabletDevice(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        display.getWidth();
        display.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Pixels divided by dots per inch gives the physical size in inches, e.g. 1600 px / 200
        // dpi = 8 in wide.
        float lwidth = metrics.widthPixels / metrics.xdpi;
        float lheight = metrics.heightPixels / metrics.ydpi;

        // Continuing that example, a height of 1200 px / 200 dpi = 6 in gives a diagonal of
        // sqrt(64 + 36) = 10 in, which counts as a tablet.
        double diagonalInches = Math.sqrt(Math.pow(lwidth, 2)
                + Math.pow(lheight, 2));

        // The bound is inclusive, so a diagonal of exactly 8 inches counts as a tablet.
        return diagonalInches >= 8 ? true : false;

    }
    
   /**
    * 功能描述: 获取设备唯一标识
    * @param context
    * @return
    */
    public static String getSimSerialNumber(Context context) {

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String tmSerial, androidId;
        if (isTabletDevice(context)) {
            // Prefixing with "" turns a null value into the text "null", so the hashCode() calls
            // below cannot throw.
            String deviceId = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = ""+ Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            // The hash of ANDROID_ID fills the high 64 bits. The device-id hash is shifted into
            // the upper half of the low 64 bits and OR'ed with the SIM-serial hash.
            UUID deviceUuid = new UUID(androidId.hashCode(),((long) deviceId.hashCode() << 32) | tmSerial.hashCode());
            String uniqueId = deviceUuid.toString();

            return uniqueId;
        }

        // Non-tablets return the raw device id instead of a UUID, so the two kinds of device give
        // ids in different formats.
        return tm.getDeviceId();
    }
    
    
    public static void setMessage(Handler h){
   	 Message mg = h.obtainMessage();
  	   // Receivers tell this message apart by its what code, 12; no other fields are set.
  	   mg.what=12;
  	   h.sendMessage(mg);
    }

	/**
	 * 将日期对象按指定格式转为字符串
	 */
	public static String dateToString(Date date, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	/**
	 * long型日期按指定格式转string
	 */
	public static String longToString(long time, String format)
			throws ParseException {
		// Goes through longToDate, so the result shows only the fields in the format; parts finer
		// than the format are dropped.
		Date date = longToDate(time, format);
		return dateToString(date, format);
	}

	
	/**
	 * 将指定格式的日期字符串转为Date对象
	 */
	public static Date stringToDate(String dateInString, String format)

			throws ParseException {

		SimpleDateFormat formatter = new SimpleDateFormat(format);


		Date date = formatter.parse(dateInString);

		return date;

	}

	

	/**
	 * long类型转成日期，精度截取到指定格式
	 */
	public static Date longToDate(long currentTime, String formatType)
			throws ParseException {

		Date dateOri = new Date(currentTime);// 创建一个指定毫秒的时间对象
		// Formats and then parses again to cut precision to the format. For example, with
		// "yyyy-MM-dd" any time of day becomes midnight in the default time zone.
		return stringToDate(dateToString(dateOri, formatType), formatType);
	}
	/**
	 * 字符串转long
	 */
	public static long stringToLong(String strTime, String formatType)
			throws ParseException {
		// A string that does not fit the format throws ParseException to the caller.
		Date date = stringToDate(strTime, formatType); // String类型转成date类型
		if (date == null) {
			return 0;
		} else {
			long currentTime = dateToLong(date); // date类型转成long类型
			return currentTime;
		}
	}

	/**
	 * date类型转成long类型
	 */
	public static long dateToLong(Date date) {
		return date.getTime();
	}

    /**
     * 将string转成Bitmap对象
     * @param base64
     */

    public static Bitmap stringtoBitmap(String base64) {
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            // Malformed Base64 throws and is caught below, and bytes that are not an image make
            // decodeByteArray return null, so either way the caller gets null.
            bitmapArray = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }


	   /**
     * 将Bitmap类型进行Base64转码
     * @param bitmap
     */
    public static String bitmaptoString(Bitmap bitmap){

        String base64=null;
        ByteArrayOutputStream bStream=new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT adds line
        // breaks to the encoded text.
        bitmap.compress(Bitmap.CompressFormat.PNG,100,bStream);
        byte[]bytes=bStream.toByteArray();
        base64=Base64.encodeToString(bytes, Base64.DEFAULT);
        return base64;
    }
    
    /**
     * 将Bitmap类型转换成byte[]
     * @param bitmap
     * @return
     */
    public static byte[] bitmaptoByte(Bitmap bitmap){
    	  ByteArrayOutputStream bStream=new ByteArrayOutputStream();
  	      // This gives the same PNG bytes that bitmaptoString encodes, without the Base64 step.
  	      bitmap.compress(Bitmap.CompressFormat.PNG,100,bStream);
  	      return bStream.toByteArray();
    }
    /**
     * 判断是否隐藏标志
     * @param SysApplication
     * @return
     */
    
    public static int isMenuSet(int SysApplication){
    	// Only 1 and 2 pass through; every other value, such as 0 or 3, falls back to 1.
    	if(SysApplication==1||SysApplication==2){
    		return SysApplication;
    	}else{
    		return 1;
    	}
    	
    }
    /**
     * 设置标签是隐藏的
     * @param SysApplication
     * @return
     */
    public static boolean isMenuShouw(int SysApplication){
    	 // Only 1 returns true, so 2, which isMenuSet keeps, gives false here.
    	 if(SysApplication==1){
    		return true;
    	}else{
    		return false;
    	}
    	
    }
}
