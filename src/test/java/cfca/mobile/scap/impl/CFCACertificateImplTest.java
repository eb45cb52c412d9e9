/*
 * Exercises signing with a certificate that the device test helpers issue and import under PIN
 * "1234". PKCS#1 output is checked with the JDK Signature class against the certificate's public
 * key. PKCS#7 output, in both attached and detached form, is parsed and verified by the PKI
 * library. A wrong PIN and an empty PIN must fail with different codes.
 */
package cfca.mobile.scap.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant.HashAlgorithm;
import cfca.mobile.constant.CFCAPublicConstant.SignatureType;
import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;

import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.pkcs.PKCS7SignedData;

import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CFCACertificateImplTest {

	/**
	 * getBytes() uses the platform charset, but the same call makes both the signed and the
	 * verified bytes, so only consistency matters.
	 */
	private static final byte[] MESSAGE = "付款 100.00 元".getBytes();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each call creates a new key request and a new imported certificate, so tests share no key.
	 */
	private CFCACertificate certificate() throws Exception {
		return CFCAKeyDeviceImplTest.imported(CFCAKeyDeviceImplTest.device(context), "1234", context);
	}

	@Test
	public void pkcs1SignaturesVerifyAgainstTheCertificate() throws Exception {
		CFCACertificate certificate = certificate();
		X509Certificate x509 = CFCAKeyDeviceImplTest.x509(certificate);
		// Each pair links the library's HashAlgorithm constant name to the JCA algorithm name that
		// must verify its PKCS#1 output.
		String[][] hashes = {{"SHA1_RSA", "SHA1withRSA"}, {"SHA256_RSA", "SHA256withRSA"}};
		for (String[] hash : hashes) {
			byte[] signed = certificate.signMessage("1234", context, MESSAGE, HashAlgorithm.valueOf(hash[0]), SignatureType.SIGN_PKCS1);
			Signature verifier = Signature.getInstance(hash[1]);
			verifier.initVerify(x509.getPublicKey());
			verifier.update(MESSAGE);
			assertTrue(hash[0], verifier.verify(signed));
		}
	}

	@Test
	public void pkcs7SignaturesVerifyWithAndWithoutTheMessage() throws Exception {
		CFCACertificate certificate = certificate();
		byte[] der = CFCAKeyDeviceImplTest.x509(certificate).getEncoded();
		PKCS7SignedData attached = loaded(
				certificate.signMessage("1234", context, MESSAGE, HashAlgorithm.SHA256_RSA, SignatureType.SIGN_PKCS7));
		assertArrayEquals(MESSAGE, attached.getContent());
		// The signer certificate embedded in the PKCS#7 must match, byte for byte, the one the
		// device lists.
		assertArrayEquals(der, attached.getSignerCerts()[0].getEncoded());
		assertTrue(attached.verifyP7SignedData());
		PKCS7SignedData detached = loaded(
				certificate.signMessage("1234", context, MESSAGE, HashAlgorithm.SHA1_RSA, SignatureType.SIGN_PKCS7_DETACH));
		// A detached signature carries no content, so verification needs the message passed in,
		// and a changed amount must not verify.
		assertNull(detached.getContent());
		assertTrue(detached.verifyP7SignedData(MESSAGE));
		assertFalse(detached.verifyP7SignedData("付款 900.00 元".getBytes()));
	}

	/** The PKCS#7 as the PKI library reads it. */
	private static PKCS7SignedData loaded(byte[] pkcs7) throws Exception {
		// The provider must be initialized before a session is opened on it; PKCS7SignedData
		// parses through that session.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		PKCS7SignedData signed = new PKCS7SignedData(JCrypto.getInstance().openSession("JSOFT_LIB"));
		signed.loadDer(pkcs7);
		return signed;
	}

	@Test
	public void aWrongOrEmptyPinIsRefused() throws Exception {
		CFCACertificate certificate = certificate();
		// A nonempty but wrong PIN is a password error, while an empty PIN is refused as a bad
		// parameter.
		String[][] cases = {{"4321", CodeException.S_INVALID_PASSWORD}, {"", CodeException.S_INVALID_PARAMETER}};
		for (String[] pin : cases) {
			try {
				certificate.signMessage(pin[0], context, MESSAGE, HashAlgorithm.SHA1_RSA, SignatureType.SIGN_PKCS1);
				fail(pin[0]);
			} catch (CodeException e) {
				assertEquals(pin[1], e.getCode());
			}
		}
	}
}
