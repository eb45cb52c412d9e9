/*
 * Helpers that test whether a file exists, write and read text, and store a byte array as one
 * serialized Java object. writeBytes and readBytes work as a pair: the file holds
 * ObjectOutputStream output rather than raw bytes, so readBytes expects a file written that way.
 * Failures give negative codes or null instead of exceptions.
 */
package org.melrodex.pdfdroid.pdflist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Scanner;

public class fileOperation {
	
	/**
	 * 判断文件是否存在
	 * 
	 * @param pathFileName
	 *            文件路径
	 * @return 文件是否存在
	 */
	public static boolean exist(String pathFileName){	
		File file = new File(pathFileName);
		return file.exists();
	}
	
	/**
	 * 写文件
	 * 
	 * @param paramPath
	 *            写文件的路径
	 * @param paramContent
	 *            写文件的内容
	 * @param paramFlag
	 *            0表示文件存在不覆盖 1表示覆盖
	 * @return int 0全部操作成功 -1文件已经存在不做写文件操作 -2写文件失败
	 */
	public static int writeString(String paramPath, String paramContent,
			int paramFlag) {
		// 1 判断文件是存在，如果存咋不再进行操作
		File file = new File(paramPath);

		// Any flag other than 0 lets an existing file be overwritten, since PrintWriter truncates
		// it.
		if (file.exists() && paramFlag == 0) {
			return -1;
		}

		try {
			PrintWriter pw = new PrintWriter(file);
			pw.print(paramContent);
			pw.close();
		} catch (FileNotFoundException e) {
			return -2;
		}

		return 0;
	}
	
	public static String readString(String paramPath) {
		String content = "";
		File file = new File(paramPath);

		Scanner in;
		try {
			in = new Scanner(file);
			while (in.hasNext()) {
				content += in.next();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file gives null, while an existing empty file gives "".
			return null;
		}

		in.close();
		return content;

	}

	public static int writeBytes(String paramPath, byte[] paramBuff) {
		ObjectOutputStream out;
		FileOutputStream file = null;
		try {
			// file is assigned inside the constructor call so the finally block can still close
			// the stream if writing the object header fails.
			out = new ObjectOutputStream(file = new FileOutputStream(paramPath));
			out.writeObject(paramBuff);
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// -1 means the path could not be opened and -2 means a later write failed.
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
			}
		}

		return 0;
	}

	public static byte[] readBytes(String pathBuff) {
		byte[] buff = null;
		ObjectInputStream in;
		FileInputStream file = null;
		try {
			in = new ObjectInputStream(file = new FileInputStream(pathBuff));
			// Not-found, I/O and unknown-class errors are logged and leave buff null.
			buff = (byte[]) in.readObject();
			in.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
			}
		}

		return buff;
	}
}
