/*
 * Lists a directory's non-hidden children as maps keyed by the FILE_INFO_* constants, keeping only
 * folders and files whose extension is pdf, with child counts for each folder. A lazily created
 * singleton also offers helpers for the external storage root, parent paths, sizes formatted in B,
 * KB, MB or GB, file extensions, and a comparator over the maps getSonNode returns that puts
 * folders first.
 */
package com.elbenor.tool.document;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取SD卡指定目录下的文件
 */
public class GetFilesUtils {

	private GetFilesUtils() {
	}

	private static GetFilesUtils instance = null;

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized GetFilesUtils getInstance() {
		if (instance == null) {
			instance = new GetFilesUtils();
		}
		return instance;
	}

	/** 当前节点名称 */
	public final static String FILE_INFO_NAME = "fName";
	/** 当前节点的路径 */
	public final static String FILE_INFO_PATH = "fPath";
	/** 是否为文件夹标记，true:是,false:不是 */
	public final static String FILE_INFO_ISFOLDER = "fIsDir";
	/** 节点包含的子节点数目 */
	public final static String FILE_INFO_NUM_SONDIRS = "fSonDirs";
	/**
	 * Folder maps store the count of subdirectories and of pdf entries, and their sum as the child
	 * count; file maps store 0 for all three.
	 */
	public final static String FILE_INFO_NUM_SONFILES = "fSonFiles";
	public final static String FILE_INFO_NUM_CHILDREN = "fNumber";
	/** 文件类型，打开文件用的&&分类的依据 */
	public final static String FILE_INFO_TYPE = "fFileType";
	/**
	 * Marker stored under FILE_INFO_TYPE for folders, so defaultOrder sorts all folders by name
	 * after they tie on type.
	 */
	public final static String FILE_TYPE_FOLDER = "wFl2d";// 文件夹类型

	/** 获取文件根节点 */
	public String getSDPath() {
		// Returns null when external storage is not mounted; getBasePath handles that case.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			return null;
		}
	}

	/** 获取当前节点的所有子节点 */
	public List<Map<String, Object>> getSonNode(File f) {
		// Returns null for a non-directory or when listFiles returns null, and an empty list for a
		// directory with no matching children.
		List<Map<String, Object>> nodeList = null;
		if (!f.isDirectory()) {
			return null;
		}
		nodeList = new ArrayList<Map<String, Object>>();
		File[] files = f.listFiles(new HiddnFileter());
		Map<String, Object> map;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Keeps an entry only if it is a directory or its path ends in a case-insensitive
				// pdf extension.
				if(isPDf(files[i].getAbsolutePath()) == 0||files[i].isDirectory()){
					
				
				map = new HashMap<String, Object>();
				map.put(FILE_INFO_NAME, files[i].getName());
				if (files[i].isDirectory()) {
					map.put(FILE_INFO_ISFOLDER, true);
					File[] file = files[i].listFiles(new HiddnFileter());
					// listFiles returns null for an unreadable folder, so all counts are stored as
					// 0.
					if (file == null) {// 如果目录既不能读也不能写
						map.put(FILE_INFO_NUM_SONDIRS, 0);
						map.put(FILE_INFO_NUM_SONFILES, 0);
						map.put(FILE_INFO_NUM_CHILDREN, 0);
					} else {
						int numberDirs = 0;
						int numberFiles = 0;
						for (int j = 0; j < file.length; j++) {
							if (file[j].isDirectory())
								numberDirs++;
							// This check is independent of the directory check, so a subdirectory
							// named like x.pdf adds to both counts.
							if(isPDf(file[j].getAbsolutePath()) == 0)//增加文件数量统计
								numberFiles++;
						}
						map.put(FILE_INFO_NUM_SONDIRS, numberDirs);
						map.put(FILE_INFO_NUM_SONFILES, numberFiles);
						map.put(FILE_INFO_NUM_CHILDREN, numberDirs + numberFiles);
					}
					map.put(FILE_INFO_TYPE, FILE_TYPE_FOLDER);
				} else {
					map.put(FILE_INFO_ISFOLDER, false);
					map.put(FILE_INFO_NUM_SONDIRS, 0);
					map.put(FILE_INFO_NUM_SONFILES, 0);
					map.put(FILE_INFO_NUM_CHILDREN, 0);
					map.put(FILE_INFO_TYPE, this.getFileType(files[i].getName()));
				}
				// Stores a File object, not a String, so readers must cast accordingly.
				map.put(FILE_INFO_PATH, files[i].getAbsoluteFile());
				nodeList.add(map);
				
				}
			
			
			}
			
		}else return null;
		
		
		return nodeList;
		
	}

	/** 获取当前节点所有子节点 */
	public List<Map<String, Object>> getSonNode(String path) {
		File f = new File(path);
		return getSonNode(f);
	}

	/** 获取当前节点的所有兄弟节点 */
	public List<Map<String, Object>> getBrotherNode(File f) {
		List<Map<String, Object>> nodeList = null;
		if (f.getParentFile() != null) {
			// The parent's listing includes f itself when f passes the same filter; a path with no
			// parent gives null.
			nodeList = getSonNode(f.getParentFile());
		}
		return nodeList;
	}

	/** 获取当前节点的所有兄弟节点 */
	public List<Map<String, Object>> getBrotherNode(String path) {
		File f = new File(path);
		return getBrotherNode(f);// 调用获取当前节点兄弟节点
	}

	/** 获取父类路径 */
	public String getParentPath(File f) {
		String path = null;
		if (f.getParentFile() == null) {
			return path;
		} else {
			path = f.getParent();
		}
		return path;
	}

	/** 获取父类路径 */
	public String getParentPath(String path) {
		File f = new File(path);
		if (f.getParentFile() == null) {
			path = null;
		} else {
			path = f.getParent();
		}
		return path;
	}

	/** 当前项目使用的根目录 */
	public String getBasePath() {
		String path = getSDPath();
		if (path == null) {
			// Falls back to the internal data directory when external storage is unavailable.
			return Environment.getDataDirectory().getAbsolutePath();
		}
		return path;
	}

	/**
	 * 文件大小的转换
	 * 
	 * @throws IOException
	 */
	public String getFileSize(File file) throws IOException {
		if (file.exists()) {
			FileInputStream fis = null;
			DecimalFormat df = new DecimalFormat("#.00");
			fis = new FileInputStream(file);
			// The byte count comes from available() on a freshly opened stream.
			long filenumber = fis.available();
			fis.close();
			// Thresholds are 1024, 1024² and 1024³ bytes; for example 1536 bytes gives 1536 /
			// 1024.0 = 1.5, formatted by "#.00" as "1.50KB".
			if (filenumber < 1024) {
				return filenumber + "B";
			} else if (filenumber < 1048576) {
				double size = filenumber / 1024.0;
				return df.format(size) + "KB";

			} else if (filenumber < 1073741824) {
				double size = filenumber / 1048576.0;
				return df.format(size) + "MB";
			} else {
				double size = filenumber / 1073741824.0;
				return df.format(size) + "GB";
			}

		}
		return null;
	}

	/**
	 * Same conversion as the File overload, but any failure or missing file returns the fixed
	 * fallback string instead of throwing or returning null.
	 */
	public String getFileSize(String filepath) {
		File file = new File(filepath);
		if (file.exists()) {
			FileInputStream fis = null;
			DecimalFormat df = new DecimalFormat("#.00");
			long filenumber;
			try {
				fis = new FileInputStream(file);
				filenumber = fis.available();
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();

				return "未知大小";
			} catch (IOException e) {
				e.printStackTrace();
				return "未知大小";
			}

			if (filenumber < 1024) {
				return filenumber + "B";
			} else if (filenumber < 1048576) {
				double size = filenumber / 1024.0;
				return df.format(size) + "KB";

			} else if (filenumber < 1073741824) {
				double size = filenumber / 1048576.0;
				return df.format(size) + "MB";
			} else {
				double size = filenumber / 1073741824.0;
				return df.format(size) + "GB";
			}

		}
		return "未知大小";
	}

	/** 获取文件后缀名 */
	public String getFileType(String fileName) {
		int typePoint;
		// Names of three characters or fewer return an empty string; "a.pdf" gives "pdf", while
		// ".pdf" gives an empty string because the dot at index 0 fails the check.
		if (fileName != "" && fileName.length() > 3) {
			typePoint = fileName.lastIndexOf(".");
			if (typePoint > 0) {
				return fileName.substring(typePoint + 1);
			} else {
				return "";// 截取文件名出错
			}
		} else {
			return "";// 文件名为空
		}
	}

	

	/** 文件默认排列：文件夹在前 */
	public Comparator<Map<String, Object>> defaultOrder() {
		return new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> map1,
					Map<String, Object> map2) {
				// Folders rank 0 and files 1, so folders come first; ties on kind are broken by
				// FILE_INFO_TYPE and then by name, both in String.compareTo order.
				int m1 = map1.get(FILE_INFO_ISFOLDER).equals(true) ? 0 : 1;
				int m2 = map2.get(FILE_INFO_ISFOLDER).equals(true) ? 0 : 1;
				if (m1 == m2) {// 类型相同
					String mp1 = map1.get(FILE_INFO_TYPE).toString();
					String mp2 = map2.get(FILE_INFO_TYPE).toString();
					if (mp1.compareTo(mp2) == 0) {// 类型一样，名字排列
						mp1 = map1.get(FILE_INFO_NAME).toString();
						mp2 = map2.get(FILE_INFO_NAME).toString();
						return mp1.compareTo(mp2);
					} else {// 类型不同，类型排列
						return mp1.compareTo(mp2);
					}
				} else {
					return m1 - m2;
				}
			}
		};
	}

	/**
	 * Inner non-static class, so it needs an enclosing instance; getSonNode creates it through
	 * this.
	 */
	public class HiddnFileter implements FileFilter {// 过滤隐藏文件
		@Override
		public boolean accept(File file) {
			return !file.isHidden();// 过滤隐藏文件
		}
	}

	/**
	 * Takes the text after the last dot, lowercased, and returns 0 for "pdf" and -1 otherwise;
	 * with no dot, lastIndexOf gives -1 and the whole path is compared.
	 */
	public static int isPDf(String path) {
		String suffix = path.substring(path.lastIndexOf(".")+1, path.length()).toLowerCase();
		if(suffix.equals("pdf")){
			return 0;
		}else{
			return -1;
		}
   
	}
	
}
