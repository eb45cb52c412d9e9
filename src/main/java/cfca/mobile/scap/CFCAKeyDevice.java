/*
 * Operations on one device: listing, deleting and importing base64 certificates, making a base64
 * P10 request, and changing the PIN of one certificate's key. Every method may throw
 * CodeException.
 */
package cfca.mobile.scap;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.exception.CodeException;

import java.util.List;

/**
 * 一个密钥设备，由CfcaScap.getActiveDevices列出
 */
public interface CFCAKeyDevice {

	List<CFCACertificate> getCertificates() throws CodeException;

	void deleteCertificate(Context context, CFCACertificate cert) throws CodeException;

	void importX509Certificate(String base64x509Cert, Context context) throws CodeException;

	/**
	 * @return base64编码的P10证书请求
	 */
	String createCertReq(CFCAPublicConstant.CertificateType certType, String pin, Context context)
			throws CodeException;

	/**
	 * certficate selects whose key's PIN changes.
	 */
	void changePassword(String oldPassword, String newPassword, Context context, CFCACertificate certficate)
			throws CodeException;
}
