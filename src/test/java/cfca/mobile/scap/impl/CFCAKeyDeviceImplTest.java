/*
 * Tests the key device's certificate life cycle and holds static helpers that
 * CFCACertificateImplTest reuses. A request is made with a PIN and its PKCS#10 signature is
 * checked. A test CA then signs a certificate for the request's key and subject, which is imported
 * as Base64 DER and found again by serial number in the device's list. Other tests cover malformed
 * import, PIN change, deletion and an empty PIN. The CA key pair is a static created on first use,
 * so every test in the run shares it.
 */
package cfca.mobile.scap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant.CertificateType;
import cfca.mobile.constant.CFCAPublicConstant.HashAlgorithm;
import cfca.mobile.constant.CFCAPublicConstant.SignatureType;
import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;
import cfca.mobile.scap.CFCAKeyDevice;
import cfca.mobile.scap.CfcaScap;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CFCAKeyDeviceImplTest {

	/**
	 * Subject that every device request is expected to carry, and that the listed certificate is
	 * expected to keep.
	 */
	private static final String SUBJECT = "CN=CFCA@Mobile@Android@1.0,OU=Customers,O=CFCA,C=CN";
	/**
	 * Set by issueFor on its first call and reused afterwards.
	 */
	private static KeyPair ca;

	private final Context context = RuntimeEnvironment.getApplication();

	static CFCAKeyDevice device(Context context) throws CodeException {
		// Takes the first device; CfcaScapTest asserts that exactly one is listed.
		return CfcaScap.getActiveDevices(context).get(0);
	}

	/** The PKCS#10 request, after checking its signature with the public key it carries. */
	static CertificationRequestInfo verifiedRequest(String base64) throws Exception {
		// Decodes the Base64 to DER and parses the outer SEQUENCE; the cast fails if the top-level
		// object is anything else.
		CertificationRequest request = new CertificationRequest(
				(ASN1Sequence) ASN1Object.fromByteArray(Base64.getDecoder().decode(base64)));
		CertificationRequestInfo info = request.getCertificationRequestInfo();
		// The request must be signed with SHA-1 RSA whatever certificate type was asked for.
		assertEquals(PKCSObjectIdentifiers.sha1WithRSAEncryption, request.getSignatureAlgorithm().getObjectId());
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(publicKey(info));
		// The signature covers only the DER of the request info, not the whole request, so only
		// that part is fed to the verifier.
		verifier.update(info.getDEREncoded());
		assertTrue(verifier.verify(request.getSignature().getBytes()));
		return info;
	}

	static PublicKey publicKey(CertificationRequestInfo info) throws Exception {
		// The DER of SubjectPublicKeyInfo is exactly the X.509 form that X509EncodedKeySpec reads.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getSubjectPublicKeyInfo().getDEREncoded()));
	}

	/** A certificate that a test CA issues for a new request of the device. */
	static X509Certificate issueFor(CFCAKeyDevice device, String pin, Context context) throws Exception {
		if (ca == null)
			ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// RSA1024 is requested, yet the request test expects a 2048-bit key for this type too.
		CertificationRequestInfo info = verifiedRequest(device.createCertReq(CertificateType.RSA1024, pin, context));
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		// nanoTime makes serials differ between calls in one run, which listed() needs in order to
		// pick the right certificate.
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		generator.setIssuerDN(new X500Principal("CN=Test CA,O=Test,C=CN"));
		generator.setSubjectDN(info.getSubject());
		// Times are cut to whole seconds so the listed validity can equal the issued one. Example:
		// a clock of 90,123 ms gives 90,000 for both bounds, so the certificate is valid from
		// 30,000 ms until one day after 90,000.
		generator.setNotBefore(new Date(System.currentTimeMillis() / 1000 * 1000 - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000));
		generator.setPublicKey(publicKey(info));
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		return generator.generate(ca.getPrivate());
	}

	/** Issues a certificate for a new key of the device, imports it and returns it as the device lists it. */
	static CFCACertificate imported(CFCAKeyDevice device, String pin, Context context) throws Exception {
		X509Certificate certificate = issueFor(device, pin, context);
		// Import takes the Base64 of the DER encoding.
		device.importX509Certificate(Base64.getEncoder().encodeToString(certificate.getEncoded()), context);
		return listed(device, certificate.getSerialNumber());
	}

	static CFCACertificate listed(CFCAKeyDevice device, BigInteger serialNumber) throws CodeException {
		// Linear search by serial number; a null result is how tests prove that a certificate is
		// absent.
		for (CFCACertificate certificate : device.getCertificates())
			if (certificate.getSerialNumber().equals(serialNumber))
				return certificate;
		return null;
	}

	static X509Certificate x509(CFCACertificate certificate) throws Exception {
		// Reverses the Base64 returned by getCertEncode to rebuild a JDK certificate.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getDecoder().decode(certificate.getCertEncode())));
	}

	@Test
	public void certificateRequestsOfEveryTypeCarryA2048BitKeyAndVerify() throws Exception {
		CFCAKeyDevice device = device(context);
		CertificationRequestInfo info = verifiedRequest(device.createCertReq(CertificateType.RSA1024, "1234", context));
		// Both RSA1024 and RSA2048 requests are expected to carry a 2048-bit modulus.
		assertEquals(2048, ((RSAPublicKey) publicKey(info)).getModulus().bitLength());
		assertEquals(SUBJECT, info.getSubject().toString());
		info = verifiedRequest(device.createCertReq(CertificateType.RSA2048, "1234", context));
		assertEquals(2048, ((RSAPublicKey) publicKey(info)).getModulus().bitLength());
	}

	@Test
	public void anImportedCertificateIsListedWithItsFields() throws Exception {
		CFCAKeyDevice device = device(context);
		X509Certificate issued = issueFor(device, "1234", context);
		String base64 = Base64.getEncoder().encodeToString(issued.getEncoded());
		device.importX509Certificate(base64, context);
		CFCACertificate listed = listed(device, issued.getSerialNumber());
		assertEquals(base64, listed.getCertEncode());
		assertEquals(SUBJECT, listed.getSubjectDN());
		assertTrue(listed.getIssuerDN(), listed.getIssuerDN().startsWith("CN=Test CA,"));
		assertEquals(issued.getNotBefore(), listed.getNotBefore());
		assertEquals(issued.getNotAfter(), listed.getNotAfter());
		// A new device lookup still finds the certificate, so the import outlives the device
		// object.
		assertEquals(issued.getSerialNumber(), listed(device(context), issued.getSerialNumber()).getSerialNumber());
	}

	@Test
	public void importRefusesInputOfAWrongLength() throws Exception {
		CFCAKeyDevice device = device(context);
		X509Certificate issued = issueFor(device, "1234", context);
		String base64 = Base64.getEncoder().encodeToString(issued.getEncoded());
		try {
			// Dropping one character leaves a length that is no longer a multiple of four, and
			// this is expected to be a parameter error.
			device.importX509Certificate(base64.substring(1), context);
			fail();
		} catch (CodeException e) {
			assertEquals(CodeException.S_INVALID_PARAMETER, e.getCode());
		}
		// The failed import must add nothing to the list.
		assertEquals(null, listed(device, issued.getSerialNumber()));
	}

	@Test
	public void aChangedPinSignsAndTheOldOneIsRefused() throws Exception {
		CFCAKeyDevice device = device(context);
		CFCACertificate certificate = imported(device, "1111", context);
		device.changePassword("1111", "2222", context, certificate);
		// After the change, signing works with the new PIN.
		certificate.signMessage("2222", context, new byte[] {1}, HashAlgorithm.SHA1_RSA, SignatureType.SIGN_PKCS1);
		try {
			certificate.signMessage("1111", context, new byte[] {1}, HashAlgorithm.SHA1_RSA, SignatureType.SIGN_PKCS1);
			fail();
		} catch (CodeException e) {
			assertEquals(CodeException.S_INVALID_PASSWORD, e.getCode());
		}
		try {
			// The old PIN is refused for another change as well as for signing.
			device.changePassword("1111", "3333", context, certificate);
			fail();
		} catch (CodeException e) {
			assertEquals(CodeException.S_INVALID_PASSWORD, e.getCode());
		}
	}

	@Test
	public void aDeletedCertificateLeavesTheList() throws Exception {
		CFCAKeyDevice device = device(context);
		CFCACertificate certificate = imported(device, "1234", context);
		device.deleteCertificate(context, certificate);
		assertEquals(null, listed(device, certificate.getSerialNumber()));
		// The deletion also holds for a newly looked-up device.
		assertEquals(null, listed(device(context), certificate.getSerialNumber()));
	}

	@Test
	public void anEmptyPinGetsNoRequest() throws Exception {
		try {
			device(context).createCertReq(CertificateType.RSA1024, "", context);
			fail();
		} catch (CodeException e) {
			assertEquals(CodeException.S_INVALID_PARAMETER, e.getCode());
		}
	}
}
