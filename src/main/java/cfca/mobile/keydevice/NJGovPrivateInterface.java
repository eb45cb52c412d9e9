/*
 * Single-method interface for removing a certificate, with the same signature as
 * CFCAKeyDevice.deleteCertificate.
 */
package cfca.mobile.keydevice;

import android.content.Context;

import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;

/**
 * 驱动的证书删除接口
 */
public interface NJGovPrivateInterface {

	void deleteCertificate(Context context, CFCACertificate cert) throws CodeException;
}
