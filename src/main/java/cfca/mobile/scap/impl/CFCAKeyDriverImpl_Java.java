/*
 * Implements CFCAKeyDriver by delegating to a KeyDeviceDriver class that is chosen by name at
 * construction and loaded through reflection. Most operations forward unchanged to that driver and
 * let its CodeExceptions propagate. Signing can be gated by an image verification code.
 * getViewImage creates the NativeViewImageDriver that produces the image, and signMessage later
 * checks the user's code against that same instance. For that reason getViewImage has to run
 * before any signMessage call that passes a non-null vcode.
 */
package cfca.mobile.scap.impl;

import android.content.Context;

import cfca.mobile.exception.CodeException;
import cfca.mobile.keydevice.KeyDeviceDriver;
import cfca.mobile.keydevice.NJGovPrivateInterface;
import cfca.mobile.keydevice.NativeViewImageDriver;
import cfca.mobile.scap.CFCACertificate;

import java.util.List;

/**
 * CFCAKeyDriver接口Java层的实现
 */
public class CFCAKeyDriverImpl_Java implements CFCAKeyDriver, NJGovPrivateInterface {

	private static final long serialVersionUID = -7126354577618690038L;

	private int SUCCESS = 0;
	
	private String driverName="vcode";

	/**
	 * Set only by getViewImage; stays null until then.
	 */
	NativeViewImageDriver nativeViewImageDriver = null;

	@Override
	public byte[] getViewImage() {
		// A fresh driver replaces the previous one on every call, so signMessage verifies against
		// the most recently produced image.
		nativeViewImageDriver = new NativeViewImageDriver(driverName);
		return nativeViewImageDriver.getVImage().getByteResult();
	}

	/**
	 * KeyDeviceDriver接口的实例
	 */
	KeyDeviceDriver driver;

	/**
	 * 构造函数
	 * 
	 * @param driverClassName
	 *            KeyDeviceDriver实现类的完整类名
	 * @throws CodeException
	 */
	public CFCAKeyDriverImpl_Java(String driverClassName) throws CodeException {
		try {
			// The class needs a public no-argument constructor and must implement KeyDeviceDriver.
			// A missing class, a failed instantiation or a failed cast all end in the catch below.
			Class<?> driverClass = Class.forName(driverClassName);
			driver = (KeyDeviceDriver) driverClass.newInstance();
		} catch (Exception e) {
			// Wrapped as a library-initialization failure with the cause attached, so a bad class
			// name fails construction rather than leaving driver null.
			throw new CodeException(CodeException.S_LIB_INITIALIZATION_FAILED,
					"加载驱动类" + driverClassName + "失败！", e);
		}
	}

	@Override
	public boolean isConnected() throws CodeException {
		return this.driver.isConnected();
	}

	@Override
	public byte[] createRSAKey(String keyName, Context context, int keyLength) throws CodeException {
		return this.driver.createRSAKey(keyName, context, keyLength);
	}

	@Override
	public void importX509Certificate(byte[] x509Certificate, Context context)
			throws CodeException {
		this.driver.importX509Certificate(x509Certificate, context);
	}

	@Override
	public byte[] signMessage(byte[] keyId, String PIN, Context context,
			byte[] message, String hashAlgorithmID, int signType, String vcode)
			throws CodeException {
		if (vcode == null) {
			return this.driver.signData(keyId, PIN, context, message, 
					hashAlgorithmID);
		} else {
			// An image-driver result equal to SUCCESS (0) allows signing. Any other value returns
			// null rather than throwing, so callers must check for null.
			if (nativeViewImageDriver.verifyVImage(vcode).getiResult() == SUCCESS) {
				return this.driver.signData(keyId, PIN, context, message, 
						hashAlgorithmID);
			} else {
				return null;
			}
		}
	}

	@Override
	public List<byte[]> getX509Certificates(Context context) throws CodeException {
		return this.driver.getX509Certificates(context);
	}

	@Override
	public void changePassword(byte[] x509Certificate, String oldPin, String newPin, Context context)
			throws CodeException {
		this.driver.changePassword(x509Certificate, oldPin, newPin, context);
	}

	@Override
	public String getDeviceSerialNumber(Context context) throws CodeException {
		return this.driver.getDeviceSerialNumber(context);
	}

	@Override
	public byte[] decyptEnvelope(byte[] enveloped, String PIN, Context context,
			byte[] x509Certificate) throws CodeException {
		return this.driver.decryptEnvelopeData(enveloped, PIN, context, x509Certificate);
	}

	@Override
	public int getPasswordCanRetries(byte[] x509Certificate) throws CodeException {
		return 0;
	}

	@Override
	public void deleteCertificate(Context context, CFCACertificate cert) throws CodeException {
		
	}
}
