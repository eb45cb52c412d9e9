/*
 * Driver layer beneath CFCAKeyDevice, working in raw DER bytes and OID strings rather than base64
 * text and enums. signMessage's signType values 0, 1 and 2 equal the ordinals of SignatureType's
 * SIGN_PKCS1, SIGN_PKCS7 and SIGN_PKCS7_DETACH. The interface extends Serializable, so writing an
 * implementation out requires every non-transient field to be serializable too.
 */
package cfca.mobile.scap.impl;

import android.content.Context;

import cfca.mobile.exception.CodeException;

import java.io.Serializable;
import java.util.List;

/**
 * 设备驱动接口，有JNI（CFCAKeyDriverImpl_C）和Java（CFCAKeyDriverImpl_Java）两种实现
 */
public interface CFCAKeyDriver extends Serializable {

	byte[] getViewImage();

	boolean isConnected() throws CodeException;

	byte[] createRSAKey(String keyName, Context context, int keyLength) throws CodeException;

	void importX509Certificate(byte[] x509Certificate, Context context) throws CodeException;

	int getPasswordCanRetries(byte[] x509Certificate) throws CodeException;

	/**
	 * @param keyId 证书DER或公钥内容，选择签名密钥
	 * @param hashAlgorithmID 摘要算法OID
	 * @param signType 0 PKCS1，1 PKCS7，2 PKCS7不带原文
	 * @param vcode 图片验证码
	 */
	byte[] signMessage(byte[] keyId, String PIN, Context context, byte[] message, String hashAlgorithmID,
			int signType, String vcode) throws CodeException;

	List<byte[]> getX509Certificates(Context context) throws CodeException;

	void changePassword(byte[] x509Certificate, String oldPin, String newPin, Context context)
			throws CodeException;

	String getDeviceSerialNumber(Context context) throws CodeException;

	/**
	 * Same parameters, in the same order, as KeyDeviceDriver.decryptEnvelopeData.
	 */
	byte[] decyptEnvelope(byte[] envelope, String PIN, Context context, byte[] x509Certificate) throws CodeException;
}
