/*
 * Turns a string into a base64 ciphertext string and back. jiami and updateJiami base64-encode the
 * input, add a ';' end marker, and pad the text with 'i' to a multiple of 32 characters. They then
 * AES-CBC encrypt it and base64-encode the result. jiemi and updateJiemi base64-decode the
 * ciphertext and decrypt it without padding removal, cut the text at the first ';', and
 * base64-decode what is left. jiami and jiemi use a built-in key, while updateJiami and
 * updateJiemi take the key from the caller; all methods are static and share no state.
 */
package org.melrodex.pdfdroid.analysis;

import android.util.Base64;

import com.elbenor.tool.Base64util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密
 * 
 */
public class AES {

	/**
	 * AES加密
	 * 
	 * @param content
	 *            需要加密的内容字节数组
	 * @return
	 */
	public static String Encrypt(byte[] content) throws Exception {
		String encryptString = null;
		// Key and IV bytes come from getBytes() in the platform default charset, and AES accepts
		// only 16, 24 or 32 key bytes.
		byte[] byteS = "PLACEHOLDER_KEY!".getBytes();
		SecretKeySpec spec = new SecretKeySpec(byteS, "AES");// 创建AES的Key生产者
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// 利用builder生成Cipher，可以指定算法、模式、补码方式
		// 参数解释，opmod：加密/解密、key：密钥、param：IvParameterSpec是针对CBC的初始化向量（报文分组密码的初始参数）
		cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(
				"Aze@tmf09~SdfdsL".getBytes()));
		// PKCS5Padding always adds 1 to 16 bytes, so a 32-byte input from coverBase64To32 becomes
		// 48 bytes of ciphertext.
		byte[] byte_AES = cipher.doFinal(content);
		byte[] encode = Base64.encode(byte_AES, Base64.DEFAULT);// 转换成字节数组
		encryptString = new String(encode);
		return encryptString;
	}

	/**
	 * AES解密 
	 * @param encryptString AES加密过的认证码
	 * @return
	 */
	public static String Decrypt(String encryptString) throws Exception {
		String decrypted = null;
		try {
			byte[] byteS = "PLACEHOLDER_KEY!".getBytes();
			SecretKeySpec spec = new SecretKeySpec(byteS, "AES");// 创建AES的Key生产者
			// 注意这里先采取不填充方式
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// With NoPadding the ciphertext must be a multiple of 16 bytes, and any PKCS5 pad
			// bytes stay at the end of the plaintext; jiemi drops them by cutting at ';'.
			cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(
					"Aze@tmf09~SdfdsL".getBytes()));
			// 用Xmlread的getFromBASE64Byte获得加密过的字符串的byte数组，用AES在进行一次解密
			byte[] byteMi = Xmlread.getFromBASE64Byte(encryptString);
			try {
				byte[] decryptedByte = cipher.doFinal(byteMi);
				decrypted = new String(decryptedByte);
				return decrypted;
			} catch (Exception e) {
				// Both a decode failure and a cipher failure print the exception and give null,
				// which callers must check.
				System.out.println(e.toString());
				return null;
			}
		} catch (Exception e1) {
			System.out.println(e1.toString());
		}
		return null;
	}

	/**
	 * base64编码到32的倍数
	 * 
	 * @param bytes
	 * @return
	 */
	private static byte[] coverBase64To32(byte[] bytes) {
		byte[] byteCode = Base64.encode(bytes, Base64.DEFAULT);
		String str = new String(byteCode);
		str += ";";
		// Base64 output is ASCII, so the character count equals the byte count; for example 40
		// characters gives 40 % 32 = 8, and 24 'i' are appended to reach 64.
		int more = str.length() % 32;
		System.out.println(more);
		if (more > 0) {
			int more2 = 32 - more;
			for (int i = 0; i < more2; i++) {
				str += "i";
			}
		}
		return str.getBytes();
	}

	public static String jiami(String content) {
		String jiamiStr = "";
		byte[] stringToBASE64Byte;
		try {
			// The round trip through a ByteArrayInputStream yields the same bytes as
			// content.getBytes(); on any exception the result stays "".
			stringToBASE64Byte = coverBase64To32(transInputstreamToBytes(new ByteArrayInputStream(
					content.getBytes())));
			jiamiStr = Encrypt(stringToBASE64Byte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jiamiStr;
	}

	public static String jiemi(String content) {
		String jmStr = null;
		try {
			byte[] bytes = transInputstreamToBytes(new ByteArrayInputStream(
					content.getBytes()));
			String cet = new String(bytes);
			String dem = Decrypt(cet);
			// The cut happens only when ';' is after position 0, so the 'i' filler and pad bytes
			// are dropped; a null from Decrypt throws here and is caught, so the result is null.
			if (dem.indexOf(";") > 0) {
				dem = dem.substring(0, dem.indexOf(";"));
			}
			jmStr = Xmlread.getFromBASE64String(dem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jmStr;
	}

	public static byte[] transInputstreamToBytes(InputStream in) {
		ByteArrayOutputStream outStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 4];
			int len = 0;
			// Reads until read() returns -1 at the end of the stream, copying at most 4096 bytes
			// per pass; on an IOException it returns null.
			while ((len = in.read(buffer, 0, buffer.length)) > 0) {
				outStream.write(buffer, 0, len);
				outStream.flush();
			}
			return outStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 添加个字寄加密
	 * 
	 * @param content
	 * @param keyStr
	 * @return
	 */
	public static String updateJiami(String content, String keyStr) {
		String jiamiStr = "";
		byte[] stringToBASE64Byte;
		try {
			stringToBASE64Byte = coverBase64To32(transInputstreamToBytes(new ByteArrayInputStream(
					content.getBytes())));
			// Uses the overload whose key comes from keyStr.
			jiamiStr = Encrypt(stringToBASE64Byte, keyStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jiamiStr;
	}

	public static String Encrypt(byte[] contentBytes, String str)
			throws Exception {
		String encryptString = null;
		byte[] byteS = str.getBytes();
		SecretKeySpec spec = new SecretKeySpec(byteS, "AES");// 创建AES的Key生产者
		// NoPadding encryption requires the input length to be a multiple of 16; coverBase64To32
		// makes it a multiple of 32, so this holds.
		Cipher cipher = Cipher.getInstance("AES/CBC/NOPadding");// 利用builder生成Cipher，可以指定算法、模式、补码方式
		// 参数解释，opmod：加密/解密、key：密钥、param：IvParameterSpec是针对CBC的初始化向量（报文分组密码的初始参数）
		cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(
				"Aze@tmf09~SdfdsL".getBytes()));
		byte[] byte_AES = cipher.doFinal(contentBytes);
		byte[] encode = Base64.encode(byte_AES, Base64.DEFAULT);// 转换成字节数组
		encryptString = new String(encode);
		return encryptString;
	}

	public static String updateJiemi(String content, String keyStr) {
		String jmStr = null;
		try {
			byte[] bytes = transInputstreamToBytes(new ByteArrayInputStream(
					content.getBytes()));
			String cet = new String(bytes);
			String dem = Decrypt(cet, keyStr);
			if (dem.indexOf(";") > 0) {
				dem = dem.substring(0, dem.indexOf(";"));
			}
			// Decoding goes through Base64util.getFromBASE64gbkString, not the Xmlread call that
			// jiemi uses.
			jmStr = Base64util.getFromBASE64gbkString(dem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jmStr;
	}

	public static String Decrypt(String encryptString, String str)
			throws Exception {
		String decrypted = null;
		try {
			byte[] byteS = str.getBytes();
			SecretKeySpec spec = new SecretKeySpec(byteS, "AES");// 创建AES的Key生产者
			// 注意这里先采取不填充方式
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(
					"Aze@tmf09~SdfdsL".getBytes()));
			// 用Base64util的getFromBASE64Byte获得加密过的字符串的byte数组，用AES在进行一次解密
			byte[] byteMi = Base64util.getFromBASE64Byte(encryptString);
			try {
				byte[] decryptedByte = cipher.doFinal(byteMi);
				decrypted = new String(decryptedByte);
				return decrypted;
			} catch (Exception e) {
				// Unlike Decrypt(String), failures here give null without printing anything.
				return null;
			}
		} catch (Exception e1) {
			return null;
		}
	}
}
