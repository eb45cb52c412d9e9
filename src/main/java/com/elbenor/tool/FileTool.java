/*
 * Static file helpers: a FileFilter that rejects hidden files, a suffix test that ignores case in
 * the name, readable size text, the installed package's version name, and the base name of a path
 * without its extension.
 */
package com.elbenor.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elbenor.bean.FileRecordBean;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FileTool {
	ListDataSave dataSave;
	private List<FileRecordBean> listBean = new ArrayList<FileRecordBean>();
	
	public static class HiddnFileter implements FileFilter{

		@Override
		public boolean accept(File file) {
			return !file.isHidden();
		}
		
	}

	/**
	 * 根据文件名后缀判断
	 * @param fileName
	 * @param suffixs
	 * @return
	 */
	public static boolean checkSuffix(String fileName, String[] suffixs) {
		// Only the file name is lowercased, so suffixes must be passed in lower case: "A.PDF"
		// matches ".pdf" but not ".PDF". A null name or an empty array gives false.
		for (String suffix : suffixs) {
			if (fileName != null
					&& fileName.toLowerCase().endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取文件大小
	 * @param file
	 * @return
	 */
	public static String generateSize(File file){
		// Steps are powers of 1024 with two decimals, e.g. 1023 gives 1023B, 1536 gives 1.50KB and
		// 3145728 gives 3.00MB. String.format uses the default locale, so the decimal mark follows
		// it. Directories and missing paths give null.
		if (file.isFile()) {
			long size = file.length();
			if (size<1024) {
				return size+"B";
			}else if (size>=1024l && size<(1024l*1024l)) {
				return String.format("%.2fKB", size/1024d);
			}else if (size>=(1024l*1024l) && size<(1024l*1024l*1024l)) {
				return String.format("%.2fMB", size/(1024d*1024d));
			}else if (size>=(1024l*1024l*1024l)) {
				return String.format("%.2fGB", size/(1024d*1024d*1024d));
			}
		}
		return null;
	}
    /**
     * 返回当前程序版本名
     */
    public static String getVersionName(Context context)throws Exception
    {
        // Looks up this app's own package; NameNotFoundException reaches the caller through the
        // throws clause.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
        return packInfo.versionName;
    }

    /**
     * Takes the text between the last '/' and the last '.', e.g. "/sdcard/docs/report.pdf" gives
     * "report"; if either character is absent the result is null.
     */
    public static String getFileName(String filePath){
        int start=filePath.lastIndexOf("/");
        int end=filePath.lastIndexOf(".");
        if(start!=-1 && end!=-1){
            return filePath.substring(start+1,end);
        }else{
            return null;
        }
    }

}
