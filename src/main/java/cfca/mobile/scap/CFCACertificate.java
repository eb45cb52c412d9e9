/*
 * Read-only view of one device certificate's X.509 fields, plus signing with its private key.
 * getCertEncode gives base64 DER, the same form CFCAKeyDevice.importX509Certificate takes.
 */
package cfca.mobile.scap;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.exception.CodeException;

import java.math.BigInteger;
import java.util.Date;

/**
 * 设备上的一张证书
 */
public interface CFCACertificate {

	/**
	 * @return base64编码的证书DER
	 */
	String getCertEncode();

	BigInteger getSerialNumber();

	String getIssuerDN();

	String getSubjectDN();

	Date getNotBefore();

	Date getNotAfter();

	/**
	 * 用本证书对应的私钥签名
	 */
	byte[] signMessage(String pin, Context context, byte[] message, CFCAPublicConstant.HashAlgorithm hashAlg,
			CFCAPublicConstant.SignatureType pkcsType) throws CodeException;
}
