/*
 * Manages files on external storage and builds XML request bodies. Each instance keeps a root
 * path, SDPATH, which is set once in the constructor, while the static isSuesss string is one
 * value shared by all code through its getter and setter. The path helpers create a base folder
 * under a given root, then a subfolder picked by a type code, creating each only when it is
 * missing. The read helpers load whole files into byte arrays or strings and return null on
 * failure. Each XML builder makes a DATA root with one child element and serializes it to
 * pretty-printed bytes with JDOM.
 */
package org.melrodex.pdfdroid.analysis;

import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 文件处理类
 * 
 */
public class FileUtils {
	/**
	 * A process-wide flag that starts as "0"; any caller can change it through setIsSuesss.
	 */
	private static String isSuesss = "0";

	public static String getIsSuesss() {
		return isSuesss;
	}

	public static void setIsSuesss(String isSuesss) {
		FileUtils.isSuesss = isSuesss;
	}

	private String SDPATH;

	public String getSDPATH() {
		return SDPATH;
	}

	/**
	 * When storage is mounted the root is the external storage directory with a trailing "/",
	 * otherwise it is the literal "/sdcard/".
	 */
	public FileUtils() {
		//得到当前外部存储设备的目录
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			SDPATH = Environment.getExternalStorageDirectory() + "/";
		} else {
			SDPATH = "/sdcard/";
		}
	}

	public FileUtils(String dirID) {
		// dirID is appended with no trailing "/", unlike the default constructor's root.
		SDPATH = "/sdcard/" + "esa/" + dirID;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public File creatSDFile1(String fileName) throws IOException {
		File file = new File(fileName);
		// createNewFile returns false if the file already exists; that result is ignored and the
		// File is returned anyway, and a missing parent directory raises an IOException.
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 */
	public static File creatSDDir(String dirName) {
		File dir = new File(dirName);
		// mkdir creates only the last path level, so the parent must already exist; its boolean
		// result is ignored.
		dir.mkdir();
		return dir;
	}

	/**
	 * 在SD卡上创建目录
	 */
	public File creatSDDir1(String dirName) {
		File dir = new File(dirName);
		dir.mkdir();
		return dir;
	}

	/**
	 * 判断SD卡上的文件夹是否存在
	 */
	public static boolean isFileExist(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * 判断SD卡是否存在
	 */
	public static boolean isSdCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 按类型取得esa下的子目录，不存在时创建
	 */
	public String getPdfFilePath(FileUtils fileUtils,
			String filePath, String userId) {
		// filePath is joined with no separator, so it must end in "/", as the default
		// constructor's root does.
		String pathTmp = filePath.concat("esa");
		if (!fileUtils.isFileExist(pathTmp)) {
			fileUtils.creatSDDir(pathTmp);
		}
		String subPath = null;
		// Codes "0" to "3" map to four subfolders; any other code leaves subPath null, and new
		// File(null) in isFileExist then throws NullPointerException.
		if ("0".equals(userId)) {
			subPath = pathTmp + "/NeedSigns";
		} else if ("1".equals(userId)) {
			subPath = pathTmp + "/NotNeedSigns";
		} else if ("2".equals(userId)) {
			subPath = pathTmp + "/download";
		} else if ("3".equals(userId)) {
			subPath = pathTmp + "/upload";
		}
		// 判断子文件夹是否存在
		if (!fileUtils.isFileExist(subPath)) {
			fileUtils.creatSDDir(subPath);
		}
		return subPath;
	}

	/**
	 * 按类型取得AnyPDFReader下的子目录，不存在时创建
	 */
	public String getPdfReadFilePath(FileUtils fileUtils,
			String filePath, String userId) {
		String pathTmp = filePath.concat("AnyPDFReader");
		if (!fileUtils.isFileExist(pathTmp)) {
			fileUtils.creatSDDir(pathTmp);
		}
		String subPath = null;
		// Only code "0" has a subfolder here; other codes reach isFileExist with null.
		if ("0".equals(userId)) {
			subPath = pathTmp + "/pdf";
		}
		// 判断子文件夹是否存在
		if (!fileUtils.isFileExist(subPath)) {
			fileUtils.creatSDDir(subPath);
		}
		return subPath;
	}
	
	/**
	 * 创建保存日志xml
	 * 
	 * @return
	 */
	public static byte[] createSaveLogXml(String sealId, String sealName,
			String docId, String mac, String userId, String signLogInfo,
			String certSn, String isSystemInput, String operationType) {
		String charSet = "gbk";
		// 创建根节点
		Element root = new Element("DATA");
		// 将根节点添加到文档中
		Document document = new Document(root);
		Element Dom = new Element("DOCUMENT");
		// 添加属性
		Dom.setAttribute("sealId", sealId);
		Dom.setAttribute("userId", userId);
		Dom.setAttribute("sealName", sealName);
		Dom.setAttribute("mac", mac);
		Dom.setAttribute("signLogInfo", signLogInfo);
		Dom.setAttribute("docId", docId);
		Dom.setAttribute("certId", certSn);
		Dom.setAttribute("operation", operationType);
		Dom.setAttribute("isSystemOutputOrInput", isSystemInput);
		root.addContent(Dom);
		// Pretty format indents the output; calling close on a ByteArrayOutputStream leaves its
		// bytes available to toByteArray.
		Format format = Format.getPrettyFormat();
		XMLOutputter xmlOutputter = new XMLOutputter(format);
		// 把根元素在内存中转化为xml字节
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			xmlOutputter.output(document, baos);
			baos.toString(charSet);
			baos.close();
		} catch (Exception e) {
		}
		return baos.toByteArray();
	}

	/**
	 * 创建获取印章列表xml
	 * 
	 * @param password
	 * @param CerData
	 * @return
	 */
	public static byte[] createGetSealListXml(String loginName, String CerData,
			String password, String userID, String sealType) {
		String charSet = "gbk";
		// 创建根节点
		Element root = new Element("DATA");
		// 将根节点添加到文档中
		Document document = new Document(root);

		Element UserInfo = new Element("UserInfo");
		// 添加属性
		UserInfo.setAttribute("loginname", loginName);
		UserInfo.setAttribute("sealType", sealType);
		UserInfo.setAttribute("userId", userID);
		root.addContent(UserInfo);

		// CerData is nested inside UserInfo and carries the certificate text as its body, with the
		// password as its certPwd attribute.
		Element CerData1 = new Element("CerData");
		// 添加属性
		CerData1.setAttribute("certPwd", password);
		UserInfo.addContent(CerData1);
		CerData1.setText(CerData);

		Format format = Format.getPrettyFormat();
		XMLOutputter xmlOutputter = new XMLOutputter(format);
		// 把根元素在内存中转化为xml字节
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			xmlOutputter.output(document, baos);
			baos.toString(charSet);
			baos.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	/**
	 * 创建获取印章列表xml(个字寄)
	 * 
	 * @param CerData
	 * @return
	 */
	public static byte[] createGetSealListXml(String loginName, String CerData,
			String userID) {
		String charSet = "gbk";
		// 创建根节点
		Element root = new Element("DATA");
		// 将根节点添加到文档中
		Document document = new Document(root);

		Element UserInfo = new Element("UserInfo");
		// 添加属性
		UserInfo.setAttribute("loginname", loginName);
		UserInfo.setAttribute("userId", userID);
		root.addContent(UserInfo);

		Element CerData1 = new Element("CerData");
		UserInfo.addContent(CerData1);
		CerData1.setText(CerData);

		Format format = Format.getPrettyFormat();
		XMLOutputter xmlOutputter = new XMLOutputter(format);
		// 把根元素在内存中转化为xml字节
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			xmlOutputter.output(document, baos);
			baos.toString(charSet);
			baos.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	public String readdata(String path) {
		File file = new File(path);
		FileInputStream nb = null;
		try {
			nb = new FileInputStream(file);
			// The buffer is sized from file.length() cast to int, and its bytes are decoded with
			// the platform default charset; on an error the method returns null.
			byte[] buffer = new byte[(int) file.length()];
			nb.read(buffer);
			// 转换为String
			String str = new String(buffer);
			return str;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * 读PDF数据
	 */
	public byte[] readPDFData(String path) {
		File file = new File(path);
		FileInputStream nb = null;
		byte[] buffer = null;
		try {
			// A missing file gives null without an exception.
			if (file.exists()) {
				nb = new FileInputStream(file);
				buffer = new byte[(int) file.length()];
				nb.read(buffer);
			}
			return buffer;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * 将字节数组中的数据写入到SD卡中
	 */
	public boolean write2SDFromInput(String path, String fileName, byte[] buffer) {
		try {
			// Only the last directory level is created; an existing file at newpath is overwritten
			// because FileOutputStream truncates it.
			if (!isFileExist(path)) {
				creatSDDir1(path);
			}
			String newpath = path + "/" + fileName;
			// 创建文件
			File file = new File(newpath);
			// 建立FileOutputStream对象,并且从FileOutputStream获取outputstream
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(buffer);
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 将字节数组写入指定路径的文件
	 */
	public boolean write2SDFromInput(String newpath, byte[] buffer) {
		try {
			// 创建文件
			File file = new File(newpath);
			// 建立FileOutputStream对象,并且从FileOutputStream获取outputstream
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(buffer);
			fos.flush();
			fos.close();
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * 获取sdcard剩余空间
	 * 
	 * @return
	 */
	public static long getAvailaleSize() {
		long availableSize = -1;
		// 判断是否存在SD卡
		String sdcard = Environment.getExternalStorageState();
		if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
			// 获取sdcard的路径：外部存储设备
			File pathFile = Environment.getExternalStorageDirectory();
			// 获取路径下面的可用的空闲空间
			StatFs stat = new StatFs(pathFile.getPath());
			long blockSize = stat.getBlockSize();
			long availbleBlocks = stat.getAvailableBlocks();
			// The result is in kilobytes, for example 4096-byte blocks × 1000 free / 1024 = 4000;
			// it stays -1 when storage is not mounted.
			availableSize = (blockSize * availbleBlocks) / 1024;// 返回可用的kb byte-->kb
		}
		return availableSize;
	}

	/**
	 * 获取证书文件中的数据
	 */
	public static byte[] getCertificateData(String path) {
		byte[] buffer = null;
		try {
			File file = new File(path);
			// Returns null both for a missing file and for an IOException.
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				byte[] data = new byte[(int) file.length()];
				fis.read(data);
				fis.close();
				buffer = data;
			}
		} catch (IOException e) {
		}
		return buffer;
	}

	/**
	 * 获取PDF文件中的数据
	 */
	public static byte[] getPDFFileData(File file) {
		byte[] buffer = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			buffer = new byte[(int) file.length()];
			fis.read(buffer);
			fis.close();
		} catch (IOException e) {
			// A missing file raises FileNotFoundException, which is an IOException, so it also
			// gives null.
			buffer = null;
		}
		return buffer;
	}

	/**
	 * 获取指定路径文件中的数据
	 */
	public static byte[] getPDFFileData(String path) {
		byte[] buffer = null;
		try {
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			buffer = new byte[(int) file.length()];
			fis.read(buffer);
			fis.close();
		} catch (IOException e) {
			buffer = null;
		}
		return buffer;
	}
	/**
	 * pfx文件中的数据
	 */
	public static byte[] getPFXFileData(String path) {
		// Reads the whole file the same way as getPDFFileData.
		return getPDFFileData(path);
	}

	/**
	 * dat证书文件中的数据
	 */
	public static byte[] getDatFileData(String path) {
		return getPDFFileData(path);
	}

	public static void deleteApkFile() {
		// If getSDPath returns null, string concatenation turns the path into one starting with
		// "null", which is unlikely to exist, so nothing is deleted.
		File file = new File(getSDPath()
				+ "/AnyPDFReader/APK");
		if (file.exists()) {
			deleteDir(file);
		}
	}

	/**
	 * 递归删除文件或目录
	 */
	public static void deleteDir(File file) {
		// Files are deleted directly, and a directory's children are deleted recursively before
		// the delete on the final line removes the directory itself.
		if (file.isFile()) {
			file.delete();
		} else if (file.exists()) {
			File[] files = file.listFiles();
			for (File f : files) {
				deleteDir(f);
			}
		}
		// For a plain file this runs a second time after the first delete and simply returns
		// false.
		file.delete();
	}

	/**
	 * 取得SD卡路径
	 */
	public static String getSDPath() {
		File SDdir = null;
		// 判断SD卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// Returns the external storage root without a trailing "/", or null when it is not
		// mounted.
		if (sdCardExist) {
			SDdir = Environment.getExternalStorageDirectory();// 获取根目录
			return SDdir.toString();
		}
		return null;
	}

}
