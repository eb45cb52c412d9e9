/*
 * Adapts a native key device driver to the CFCAKeyDriver contract: each method forwards its
 * arguments to one NativeKeyDeviceDriver call and reads the JniResult it returns. Calls that can
 * fail compare the result's error code with SUCCESS. Any other value becomes a CodeException that
 * carries the code as text, so callers see exceptions rather than raw codes. Certificate listing
 * is the one place where a specific code, the missing-file case, is mapped to an empty list
 * instead of an exception.
 */
package cfca.mobile.scap.impl;

import android.content.Context;

import cfca.mobile.exception.CodeException;
import cfca.mobile.keydevice.JniResult;
import cfca.mobile.keydevice.NJGovPrivateInterface;
import cfca.mobile.keydevice.NativeKeyDeviceDriver;
import cfca.mobile.scap.CFCACertificate;

import org.bouncycastle.util.encoders.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * CFCAKeyDriver接口基于JNI驱动的实现
 */
public class CFCAKeyDriverImpl_C implements CFCAKeyDriver, NJGovPrivateInterface {
	private static final long serialVersionUID = 1L;

	/**
	 * Error code the native layer reports for success; every checked call compares against it,
	 * widened to long where the error code is a long.
	 */
	private int SUCCESS = 0;
	/**
	 * Native code for a missing certificate file; only getX509Certificates treats it as a normal
	 * outcome.
	 */
	private int FILE_ERR_NO_FILE = -40001;

	/**
	 * JNI驱动类
	 */
	private NativeKeyDeviceDriver nativeKeyDeviceDriver;

	public CFCAKeyDriverImpl_C(String driverName) {
		// The driver name is passed on to NativeKeyDeviceDriver, and every later call goes through
		// this single instance.
		this.nativeKeyDeviceDriver = new NativeKeyDeviceDriver(driverName);
	}

	@Override
	public byte[] getViewImage() {
		// Reads the image bytes straight from the JniResult; no error-code check is made here.
		return this.nativeKeyDeviceDriver.getVImage().getByteResult();
	}

	@Override
	public boolean isConnected() {
		return this.nativeKeyDeviceDriver.isConnected().getBoolResult();
	}

	@Override
	public byte[] createRSAKey(String keyName, Context context, int keyLength)
			throws CodeException {
		JniResult jniResult = this.nativeKeyDeviceDriver.createRSAKey(keyName,
				context, keyLength);
		// Any non-zero code aborts with a CodeException holding that code as a string, so a caller
		// never receives bytes from a failed key generation.
		if (jniResult.getErrorCode() != this.SUCCESS) {
			throw new CodeException(jniResult.getErrorCode() + "", "产生公私钥失败！");
		}
		return jniResult.getByteResult();
	}

	@Override
	public void importX509Certificate(byte[] x509Certificate, Context context)
			throws CodeException {
		System.out.println("IMPL_C Cert is: "
				+ new String(Base64.encode(x509Certificate)));
		// Only the error code matters for an import; the result's payload is not read.
		long errorCode = nativeKeyDeviceDriver.importX509Certificate(
				x509Certificate, context).getErrorCode();
		if (errorCode != this.SUCCESS) {
			throw new CodeException(errorCode + "", "导入证书失败！");
		}
	}

	@Override
	public int getPasswordCanRetries(byte[] x509Certificate)
			throws CodeException {
		return this.nativeKeyDeviceDriver.getPasswordCanRetries(x509Certificate)
				.getiResult();
	}

	@Override
	public byte[] signMessage(byte[] keyId, String PIN, Context context,
			byte[] message, String hashAlgorithmID, int signType, String vcode)
			throws CodeException {
		JniResult jniResult = this.nativeKeyDeviceDriver.signMessage(keyId, PIN,
				context, message, hashAlgorithmID, signType, vcode);
		long errorCode = jniResult.getErrorCode();
		if (errorCode != this.SUCCESS) {
			throw new CodeException(errorCode + "", "签名失败！");
		}
		return jniResult.getByteResult();
	}

	@Override
	public List<byte[]> getX509Certificates(Context context)
			throws CodeException {
		JniResult jniResult = this.nativeKeyDeviceDriver
				.getX509Certificates(context);
		// The code is cast to int so it can be compared with the int constants. Three outcomes
		// follow: success returns the list, FILE_ERR_NO_FILE gives an empty list, and any other
		// code throws.
		int errorCode = (int) jniResult.getErrorCode();
		if (errorCode == this.SUCCESS) {
			return jniResult.getListByte();
		}
		if (errorCode != this.FILE_ERR_NO_FILE) {
			throw new CodeException(errorCode + "", "获取证书错误！");
		}
		// Example: a code of -40001 reaches this line, so a device with no certificate file yields
		// an empty list rather than an error.
		return new ArrayList<byte[]>();
	}

	@Override
	public void changePassword(byte[] x509Certificate, String oldPin,
			String newPin, Context context) throws CodeException {
		long errorCode = this.nativeKeyDeviceDriver.changePassword(
				x509Certificate, oldPin, newPin, context).getErrorCode();
		if (errorCode != this.SUCCESS) {
			throw new CodeException(errorCode + "", "修改口令失败！");
		}
	}

	@Override
	public String getDeviceSerialNumber(Context context) throws CodeException {
		JniResult jniResult = this.nativeKeyDeviceDriver
				.getDeviceSerialNumber(context);
		long errorCode = jniResult.getErrorCode();
		if (errorCode != this.SUCCESS) {
			throw new CodeException(errorCode + "", "获得证书序列号错误！");
		}
		return jniResult.getStringResult();
	}

	@Override
	public byte[] decyptEnvelope(byte[] envelope, String PIN,
			Context context, byte[] x509Certificate) throws CodeException {
		JniResult jniResult = this.nativeKeyDeviceDriver.decryptEnvelopeData(
				envelope, PIN, context, x509Certificate);
		long errorCode = jniResult.getErrorCode();
		if (errorCode != this.SUCCESS) {
			throw new CodeException(errorCode + "", "数字信封解密错误！");
		}
		return jniResult.getByteResult();
	}

	@Override
	public void deleteCertificate(Context context, CFCACertificate cert)
			throws CodeException {
		// The certificate object holds its encoding as Base64, so it is decoded back to raw bytes
		// before being handed to the native delete.
		long errorCode = nativeKeyDeviceDriver.deleteCertificate(
				Base64.decode(cert.getCertEncode()), context).getErrorCode();
		if (errorCode != this.SUCCESS) {
			throw new CodeException(errorCode + "", "删除证书失败！");
		}
	}
}
