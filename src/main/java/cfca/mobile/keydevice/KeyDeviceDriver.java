/*
 * Contract that a pure-Java key device driver implements: key generation, certificate import and
 * listing, signing, PIN change, serial number and envelope decryption. Every method reports
 * failure through CodeException, and all but isConnected take the Android Context the driver runs
 * in.
 */
package cfca.mobile.keydevice;

import android.content.Context;

import cfca.mobile.exception.CodeException;

import java.util.List;

/**
 * Java层设备驱动，由CFCAKeyDriverImpl_Java按类名加载（需无参构造函数）
 */
public interface KeyDeviceDriver {

	boolean isConnected() throws CodeException;

	byte[] createRSAKey(String keyName, Context context, int keyLength) throws CodeException;

	void importX509Certificate(byte[] x509Certificate, Context context) throws CodeException;

	/**
	 * @param keyId 证书DER或公钥内容，选择签名密钥
	 * @param data 原文
	 * @param hashAlgorithmID 摘要算法OID
	 */
	byte[] signData(byte[] keyId, String PIN, Context context, byte[] data, String hashAlgorithmID)
			throws CodeException;

	List<byte[]> getX509Certificates(Context context) throws CodeException;

	/**
	 * x509Certificate is the DER certificate whose key the PIN change applies to.
	 */
	void changePassword(byte[] x509Certificate, String oldPin, String newPin, Context context)
			throws CodeException;

	String getDeviceSerialNumber(Context context) throws CodeException;

	byte[] decryptEnvelopeData(byte[] enveloped, String PIN, Context context, byte[] x509Certificate)
			throws CodeException;
}
