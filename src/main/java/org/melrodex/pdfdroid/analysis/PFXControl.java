package org.melrodex.pdfdroid.analysis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * 文件：PFXControl.java <br>  功能描述：证书相关处理，包括证书的导入、保存、校验、解析；校验证书与密码之间的有效性等 <br>
 */
public class PFXControl {

	/**
	 * 功能描述：byte字节数组转换成String字符串 - 16进制
	 * @param byteArr -	字节数组
	 * @return	转换后的16进制字符串
	 */
	public static String Byte2String(byte[] byteArr) {
		// Builds two uppercase hex digits per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF"; an empty
		// array gives "".
		String result = "";
		for (int i = 0; i < byteArr.length; i++) {
			// Masking with 0xFF maps negative bytes into 0..255 first, so (byte)-1 becomes "ff"
			// rather than "ffffffff".
			String hex = Integer.toHexString(0xFF & byteArr[i]);
			// Values below 0x10 get a leading zero so every byte yields exactly two characters.
			if (hex.length() == 1) {
				result = result + "0" + hex;
			} else {
				result = result + hex;
			}
		}
		return result.toUpperCase();
	}

	/**
	 * 功能描述：数字转换成二进制数组
	 * @param num -	数字0～ 4,294,967,295(2的32次)
	 * @return	转换成内存的二进制字节数组
	 */
	public static byte[] StringToByte(int num) {
		byte[] r = new byte[4];
		// Fills from the last index backwards, giving big-endian order: 0x01020304 becomes {1, 2,
		// 3, 4}. Only the low 32 bits exist, so -1 becomes {FF, FF, FF, FF}.
		for (int i = r.length - 1; i > -1; i--) {

			r[i] = (byte) (num & 0xFF);
			num = num >> 8;
		}
		return r;
	}

	/**
	 * 功能描述：获取pfx证书的私有key,用于加签
	 * @param pfxData -	保存的证书字节数组,
	 * @param alias -	别名,
	 * @param password -	密码,
	 * @return	返回pfx证书的私有key
	 * @throws Exception
	 */
	public  PrivateKey getPrivateKey(byte[] pfxData, String alias, String password) throws Exception {
		KeyStore ks = getKeyStore(pfxData, password);
		if (ks == null)
			return null;
		// An empty or null alias means the first alias the store enumerates. With no aliases it
		// stays as passed.
		if (alias == null || alias.length() == 0) {
			Enumeration<String> aliass = ks.aliases();
			if (aliass.hasMoreElements()) {
				alias = aliass.nextElement();
			}
		}
		// The entry password is the store password. Unlike getKeyStore, a null password here
		// throws.
		PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
		return key;

	}

	/**
	 * 功能描述：获取pfx证书的公有key
	 * @param pfxData -	保存的证书字节数组,
	 * @param alias -	别名,
	 * @param password -	密码,
	 * @return	返回pfx证书的公有key
	 */
	public  byte[] getPublicKeyBytes(byte[] pfxData, String alias, String password) {
		KeyStore ks = getKeyStore(pfxData, password);
		if (ks == null)
			return null;
		try {
			if (alias == null || alias.length() == 0) {
				Enumeration<String> aliass = ks.aliases();
				if (aliass.hasMoreElements()) {
					alias = aliass.nextElement();
				}
			}
			// Returns the encoded certificate, not just the key. A missing alias or any exception
			// gives null.
			Certificate cret = ks.getCertificate(alias);
			return cret.getEncoded();
		} catch (Exception e) {
		}
		return null;

	}

	/**
	 * 功能描述：java生成PFX/P12格式证书
	 * @param aliasPwd -	别名秘密,
	 * @param cert -	包含证书及基础信息,
	 * @param priKey -	证书私有key,
	 * @return	返回生成的证书字节数组
	 */
	public static byte[] createPfx(String aliasPwd, X509Certificate cert,
			PrivateKey priKey) {
		byte[] result = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			Certificate[] certificates = new Certificate[1];

			certificates[0] = cert;
			// Loading a null stream initialises an empty PKCS12 store; setKeyEntry throws on an
			// unloaded store.
			ks.load(null, aliasPwd.toCharArray());

			// aliasPwd is the alias, the entry password and the store password at once, so reading
			// the result back needs that same string for all three.
			ks.setKeyEntry(aliasPwd, priKey, aliasPwd.toCharArray(),
					certificates);

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ks.store(bo, aliasPwd.toCharArray());
			result = bo.toByteArray();
			bo.close();
			// Removes the entry only from the in-memory store; the bytes in result are already
			// written.
			ks.deleteEntry(aliasPwd);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 功能描述：获取证书公有key
	 * @param cerData -	保存的证书字节数组
	 * @return	返回证书公有key
	 * @throws Exception
	 */
	public  PublicKey getPublicKey(byte[] cerData) throws Exception {
		Certificate certificate = getCertificate(cerData);
		return certificate.getPublicKey();
	}

	/**
	 * 功能描述：获取证书信息，包括公有key和加密算法
	 * @param cerData -	保存的证书字节数组
	 * @return	证书信息，包括公有key和加密算法
	 * @throws Exception
	 */
	public  Certificate getCertificate(byte[] cerData) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream in = new ByteArrayInputStream(cerData);
		Certificate certificate = cf.generateCertificate(in);
		in.close();
		return certificate;
	}

	/**
	 * 功能描述：获取证书信息（包括基础信息和公有key）
	 * @param pfxData	保存的证书字节数组,
	 * @param alias	别名,
	 * @param password	密码
	 * @return	返回证书信息（包括基础信息和公有key）
	 */
	public Certificate getCertificate(byte[] pfxData, String alias,
			String password) {
		KeyStore ks = getKeyStore(pfxData, password);
		if (ks == null)
			return null;
		Certificate cret = null;
		try {
			if (alias == null || alias.length() == 0) {
				Enumeration<String> aliass = ks.aliases();
				if (aliass.hasMoreElements()) {
					alias = aliass.nextElement();
				}
			}
			cret = ks.getCertificate(alias);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return cret;
	}

	/**
   * 功能描述：读取证书,需密码则用口令解锁
   * @param pfxData -	保存的证书字节数组
   * @param password -	密码
   * @return	读取的证书，失败时返回null
   */
	public  KeyStore getKeyStore(byte[] pfxData, String password) {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("PKCS12");
			InputStream bis = new ByteArrayInputStream(pfxData);
			// A null, empty or whitespace-only password loads with a null password. Any parse or
			// password failure returns null instead of throwing.
			ks.load(bis, (password == null || password.trim().equals(""))?null: password.toCharArray());
			bis.close();
		} catch (Exception e) {
			return null;
		}
		return ks;
	}

	/**
	 * 功能描述：获取证书私有key，用于电子签章
	 * @param pfxData -	保存的证书字节数组
	 * @param password -	密码,
	 * @return	
	 */
	public  PrivateKey GetPvkformPfx(byte[] pfxData, String password) {
		PrivateKey priK = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream bis = new ByteArrayInputStream(pfxData);
			char[] password_chars = ((password == null || password.trim().equals(""))?null: password.toCharArray());
			ks.load(bis, password_chars);
			bis.close();
			Enumeration<String> aliases = ks.aliases();
			String keyAlias = null;
			if (aliases.hasMoreElements()) {
				keyAlias = aliases.nextElement();
			}

			// Always uses the first alias; there is no alias parameter. A failure is printed and
			// null is returned.
			priK = (PrivateKey) ks.getKey(keyAlias, password_chars);
			ks.getCertificate(keyAlias);

		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
		return priK;
	}

	/**
	 * 功能描述：使用证书加密数据
	 * @param info -	需要加密的数据,
	 * @param pfxData -	保存的证书字节数组,
	 * @param alias -	别名,
	 * @param password -	密码,
	 * @return	加密后的字节数组
	 * @throws Exception
	 */
	public  byte[] encryptByPrivateKey(byte[] info, byte[] pfxData,
			String alias, String password) throws Exception {
		// 得到私钥
		PrivateKey prikey = getPrivateKey(pfxData, alias, password);
		// 对数据加密
		Cipher cipher = Cipher.getInstance(prikey.getAlgorithm());
		// The cipher is named by the key algorithm alone, so the provider's default mode and
		// padding apply. Data goes through a single doFinal, so for RSA it must be shorter than
		// the modulus.
		cipher.init(Cipher.ENCRYPT_MODE, prikey);

		byte[] enBytes = cipher.doFinal(info);
		return enBytes;
	}

	/**
	 * 功能描述：使用证书校验、解密数据
	 * @param info -	需要校验、解密的数据,
	 * @param pfxData -	保存的证书字节数组,
	 * @param alias -	别名,
	 * @param password -	密码,
	 * @return	校验、解密后的字节数组
	 * @throws Exception
	 */
	public  byte[] decryptByPrivateKey(byte[] info, byte[] pfxData,
			String alias, String password) throws Exception {
		// 得到密钥
		PrivateKey prikey = getPrivateKey(pfxData, alias, password);

		// 对数据解密
		Cipher cipher = Cipher.getInstance(prikey.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, prikey);

		byte[] enBytes = cipher.doFinal(info);
		return enBytes;
	}

	/**
	 * 功能描述：使用证书公钥加密数据
	 * @param info -	需要加密的数据,
	 * @param cerData -	保存的证书字节数组,
	 * @return	加密后的字节数组
	 * @throws Exception
	 */
	public  byte[] encryptByPublicKey(byte[] info, byte[] cerData) throws Exception {
		PublicKey prikey = getPublicKey(cerData);
		// 对数据加密
		Cipher cipher = Cipher.getInstance(prikey.getAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, prikey);

		byte[] enBytes = cipher.doFinal(info);
		return enBytes;
	}

	/**
	 * 功能描述：使用证书公钥解密数据
	 * @param info -	需要校验、解密的数据,
	 * @param cerData -	保存的证书字节数组,
	 * @return	校验、解密后的字节数组
	 * @throws Exception
	 */
	public  byte[] decryptByPublicKey(byte[] info, byte[] cerData) throws Exception {
		// 得到密钥
		PublicKey prikey = getPublicKey(cerData);

		// 对数据解密
		Cipher cipher = Cipher.getInstance(prikey.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, prikey);

		byte[] enBytes = cipher.doFinal(info);
		return enBytes;
	}

	/**
	 * 功能描述：校验证书，当前时间与证书比较
	 * @param cert -	证书
	 * @return	true/false 更新有效期比较结果
	 */
	public boolean verifyCertificate(Certificate cert) {
		return verifyCertificate(new Date(), cert);
	}

	/**
	 * 功能描述：校验证书
	 * @param date -	输入的比较日期,
	 * @param derCert -	用于生成证书信息证的字节数组
	 * @return	true/false 更新有效期比较结果
	 */
	public boolean verifyCertificate(Date date, byte[] derCert) {
		boolean result = false;
		try {

			Certificate cert = getCertificate(derCert);
			result = verifyCertificate(date, cert);
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * 功能描述：校验证书在指定日期是否处于有效期内
	 * @param date -	输入的比较日期,
	 * @param cert -	证书
	 * @return	true/false 更新有效期比较结果
	 */
	public boolean verifyCertificate(Date date, Certificate cert) {
		boolean result = false;
		try {
			((X509Certificate) cert).checkValidity(date);
			result = true;
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * 功能描述：使用证书的私钥和算法对数据进行签名
	 * @param sourceData -	证书内已有数据,
	 * @param pfxData -	保存的证书字节数组,
	 * @param alias -	别名,
	 * @param password -	密码,
	 * @return	签名后的字节数组
	 * @throws Exception
	 */
	public  byte[] sign(byte[] sourceData, byte[] pfxData, String alias, String password)
			throws Exception {
		KeyStore ks = getKeyStore(pfxData,  password);
		if (alias == null || alias.length() == 0) {
			Enumeration<String> aliass = ks.aliases();
			if (aliass.hasMoreElements()) {
				alias = aliass.nextElement();
			}
		}
		X509Certificate cert = (X509Certificate) ks.getCertificateChain(alias)[0];
		PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
		// The algorithm is the one the issuer used to sign this certificate, e.g. SHA256withRSA.
		// It is reused for the data so that verify can take it from the same certificate.
		Signature signature = Signature.getInstance(cert.getSigAlgName());
		signature.initSign(key);
		signature.update(sourceData);
		
		return signature.sign();
	}

	/**
	 * 功能描述：使用证书的公钥和算法对数据进行校验
	 * @param sourceData -	证书内已有数据,
	 * @param signedData -	待校验的证书字节数组,
	 * @param cert -	用于生成证书信息的字节数组
	 * @return	true/false 验证结果
	 * @throws Exception
	 */
	public boolean verify(byte[] sourceData, byte[] signedData,Certificate cert)
			throws Exception {
		X509Certificate xcert = (X509Certificate) cert;
		PublicKey key = xcert.getPublicKey();
		// Must match the algorithm sign used; both read it from getSigAlgName of the same
		// certificate.
		Signature signature = Signature.getInstance(xcert.getSigAlgName());
		signature.initVerify(key);
		signature.update(sourceData);
		return signature.verify(signedData);
	}

	/**
	 * 功能描述：校验证书,检查其有效期限
	 * @param date -	输入的比较日期,
	 * @param pfxData -	保存的证书字节数组,
	 * @param alias -	别名,
	 * @param password -	密码
	 * @return	true/false 更新有效期比较结果
	 */
	public boolean verifyCertificate(Date date, byte[] pfxData, String alias,
			String password) {
		boolean result = false;
		try {
			// A store that fails to open yields a null certificate, which the overload below turns
			// into false.
			Certificate cert = getCertificate(pfxData, alias,password);
			result = verifyCertificate(date, cert);
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}
	
	/**
	 * 功能描述：获取证书编号
	 * @param derCert -	用于生成证书的字节数组
	 * @return	返回证书编号的字符串，例：87668280
	 */
	public  String getCertId(byte[] derCert) {
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X509");

			X509Certificate x509 = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(derCert));
			// The serial number in decimal; a parse failure returns null.
			return  x509.getSerialNumber().toString();

		} catch (CertificateException e) {
		}
		return null;
	}
	
	/**
	 * 功能描述：校验证书,当前时间与证书比较
	 * @param pfxData -	保存的证书字节数组,
	 * @param alias -	别名,
	 * @param password -	密码
	 * @return	true/false 更新有效期比较结果
	 */
	public boolean verifyCertificate(byte[] pfxData, String alias,
			String password) {
		return verifyCertificate(new Date(),pfxData,alias, password);

	}

	/**
	 * 功能描述：输出证书
	 * @param certPath -	证书要保存的路径
	 * @param cert -	生成字节数组的证书
	 */
	public void saveCertToFile(String certPath, X509Certificate cert) {

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(certPath));
			// Any failure, including a bad path, is silently ignored.
			out.write(cert.getEncoded());
		} catch (Exception e) {
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}

	}
}
