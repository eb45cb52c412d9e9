package cfca.mobile.keydevice;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant.HashAlgorithm;
import cfca.mobile.constant.PKCSUtil;
import cfca.mobile.exception.CodeException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the key device behind NativeKeyDeviceDriver (libKeyDeviceDriver.so and the secure
 * element it drives): Robolectric's shadow of that class, registered in
 * src/test/resources/robolectric.properties, so that CfcaScap, CFCAKeyDriverImpl_C and
 * NativeKeyDeviceDriver run unchanged. It does the device's work in software and keeps it in memory
 * while the process lives: RSA key pairs of the asked size, each with its PIN and the certificate
 * imported for it, PIN check with retries and change, PKCS#1 signing with the hash OID it is given
 * (wrapped into PKCS#7 by PKCSUtil.getPKCS7ByPKCS1 for types 1 and 2), a serial number. Errors are
 * the CodeException codes, and -40001 when no certificate is stored, as CFCAKeyDriverImpl_C reads
 * them. Envelope decryption and the picture code are not offered by this device.
 */
@Implements(value = NativeKeyDeviceDriver.class, isInAndroidSdk = false)
public class ShadowNativeKeyDeviceDriver {

	private static final long SUCCESS = 0;
	private static final long FILE_ERR_NO_FILE = -40001;
	private static final int PIN_RETRIES = 6;

	/** One key container: a key pair made on the device, its PIN and the certificate imported for it. */
	private static final class Container {
		KeyPair keyPair;
		byte[] publicKey;
		String pin;
		int retries = PIN_RETRIES;
		byte[] certificate;
	}

	private static final List<Container> containers = new ArrayList<Container>();
	private static String serialNumber;

	@Implementation
	protected JniResult isConnected() {
		JniResult result = result(SUCCESS);
		result.setBoolResult(true);
		return result;
	}

	@Implementation
	protected JniResult getDeviceSerialNumber(Context ctx) {
		if (serialNumber == null)
			serialNumber = String.format("%016X", new SecureRandom().nextLong());
		JniResult result = result(SUCCESS);
		result.setStringResult(serialNumber);
		return result;
	}

	/** Returns the PKCS#1 RSAPublicKey of the new key, without the SubjectPublicKeyInfo header. */
	@Implementation
	protected JniResult createRSAKey(String passwd, Context context, int keyLen) {
		if (passwd == null || passwd.length() == 0)
			return result(CodeException.S_INVALID_PARAMETER);
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keyLen);
			Container container = new Container();
			container.keyPair = generator.generateKeyPair();
			container.publicKey = PKCSUtil.getRFCPublicKey(container.keyPair.getPublic().getEncoded());
			container.pin = passwd;
			containers.add(container);
			JniResult result = result(SUCCESS);
			result.setByteResult(container.publicKey);
			return result;
		} catch (Exception e) {
			return result(CodeException.S_INVALID_PARAMETER);
		}
	}

	@Implementation
	protected JniResult importX509Certificate(byte[] buffer, Context context) {
		Container container = find(buffer);
		if (container == null || Arrays.equals(buffer, container.publicKey))
			return result(CodeException.S_INVALID_CERTIFICATE);
		container.certificate = buffer;
		return result(SUCCESS);
	}

	@Implementation
	protected JniResult getX509Certificates(Context context) {
		List<byte[]> certificates = new ArrayList<byte[]>();
		for (Container container : containers)
			if (container.certificate != null)
				certificates.add(container.certificate);
		if (certificates.isEmpty())
			return result(FILE_ERR_NO_FILE);
		JniResult result = result(SUCCESS);
		result.setListByte(certificates);
		return result;
	}

	@Implementation
	protected JniResult deleteCertificate(byte[] buffer, Context context) {
		for (Container container : containers)
			if (Arrays.equals(buffer, container.certificate)) {
				containers.remove(container);
				return result(SUCCESS);
			}
		return result(CodeException.S_INVALID_CERTIFICATE);
	}

	@Implementation
	protected JniResult getPasswordCanRetries(byte[] buffer) {
		Container container = find(buffer);
		if (container == null)
			return result(CodeException.S_INVALID_CERTIFICATE);
		JniResult result = result(SUCCESS);
		result.setiResult(container.retries);
		return result;
	}

	@Implementation
	protected JniResult changePassword(byte[] buffer, String passwd, String newPasswd, Context context) {
		Container container = find(buffer);
		if (container == null)
			return result(CodeException.S_INVALID_CERTIFICATE);
		JniResult result = checkPin(container, passwd);
		if (result.getErrorCode() == SUCCESS)
			container.pin = newPasswd;
		return result;
	}

	/**
	 * Signs message with the key that buffer selects (a certificate or the public key that
	 * createRSAKey returned), hashing it with hashAlg; pkcslType 0 gives PKCS#1, 1 PKCS#7 with the
	 * message, 2 PKCS#7 without it.
	 */
	@Implementation
	protected JniResult signMessage(byte[] buffer, String passwd, Context context, byte[] message,
			String hashAlg, int pkcslType, String para) {
		Container container = find(buffer);
		if (container == null || (pkcslType != 0 && container.certificate == null))
			return result(CodeException.S_INVALID_CERTIFICATE);
		HashAlgorithm algorithm;
		if (PKCSUtil.getStringFromAlgorithm(HashAlgorithm.SHA256_RSA).equals(hashAlg))
			algorithm = HashAlgorithm.SHA256_RSA;
		else if (PKCSUtil.getStringFromAlgorithm(HashAlgorithm.SHA1_RSA).equals(hashAlg))
			algorithm = HashAlgorithm.SHA1_RSA;
		else
			return result(CodeException.S_INVALID_ALGORITHM);
		JniResult result = checkPin(container, passwd);
		if (result.getErrorCode() != SUCCESS)
			return result;
		try {
			Signature signature = Signature.getInstance(algorithm == HashAlgorithm.SHA256_RSA ? "SHA256withRSA" : "SHA1withRSA");
			signature.initSign(container.keyPair.getPrivate());
			signature.update(message);
			byte[] signed = signature.sign();
			if (pkcslType != 0)
				signed = PKCSUtil.getPKCS7ByPKCS1(signed, algorithm, pkcslType == 1, message, container.certificate);
			result.setByteResult(signed);
			return result;
		} catch (Exception e) {
			return result(CodeException.S_DEVICE_FAILURE);
		}
	}

	/** The container whose public key is buffer, or the public key of the certificate in buffer. */
	private static Container find(byte[] buffer) {
		Container container = withPublicKey(buffer);
		if (container != null || buffer == null)
			return container;
		try {
			return withPublicKey(PKCSUtil.asn1PublicKey(buffer));
		} catch (Exception e) {
			return null;
		}
	}

	private static Container withPublicKey(byte[] publicKey) {
		for (Container container : containers)
			if (Arrays.equals(publicKey, container.publicKey))
				return container;
		return null;
	}

	private static JniResult checkPin(Container container, String pin) {
		if (container.retries == 0)
			return result(CodeException.S_DEVICE_LOCK);
		if (!container.pin.equals(pin)) {
			container.retries--;
			return result(container.retries == 0 ? CodeException.S_DEVICE_LOCK : CodeException.S_INVALID_PASSWORD);
		}
		container.retries = PIN_RETRIES;
		return result(SUCCESS);
	}

	private static JniResult result(String code) {
		return result(Long.parseLong(code));
	}

	private static JniResult result(long code) {
		JniResult result = new JniResult();
		result.setErrorCode(code);
		return result;
	}
}
