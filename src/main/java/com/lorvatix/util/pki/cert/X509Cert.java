/*
 * Wraps a Bouncy Castle X.509 certificate structure and exposes its fields, public key, signature
 * check and extensions as library types. Constructors accept raw bytes or a stream and normalise
 * Base64 or PEM text to DER in parseCertData before initCert parses the single ASN.1 sequence.
 * Each extension getter calls getExtensionData, which reads the extension octets and also
 * refreshes the shared extensions field. getExtensionCritical then reads that field to copy the
 * critical flag. So the lookup must come before the flag copy, and both must ask about the same
 * OID. Failures are rethrown as PKIException with a numeric code string.
 */
package com.lorvatix.util.pki.cert;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTags;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;
import com.lorvatix.util.pki.extension.AuthorityInformationAccessExt;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.BasicConstraintsExt;
import com.lorvatix.util.pki.extension.CRLDistributionPointsExt;
import com.lorvatix.util.pki.extension.CertificatePoliciesExt;
import com.lorvatix.util.pki.extension.ExtendedKeyUsageExt;
import com.lorvatix.util.pki.extension.Extension;
import com.lorvatix.util.pki.extension.ICRegistrationNumberExt;
import com.lorvatix.util.pki.extension.IdentifyCodeExt;
import com.lorvatix.util.pki.extension.InsuranceNumberExt;
import com.lorvatix.util.pki.extension.IssuerAlternativeNamesExt;
import com.lorvatix.util.pki.extension.KeyUsageExt;
import com.lorvatix.util.pki.extension.NameConstraintsExt;
import com.lorvatix.util.pki.extension.OrganizationCodeExt;
import com.lorvatix.util.pki.extension.PolicyConstraintsExt;
import com.lorvatix.util.pki.extension.PolicyMappingsExt;
import com.lorvatix.util.pki.extension.SelfDefExtension;
import com.lorvatix.util.pki.extension.SubjectAltNameExt;
import com.lorvatix.util.pki.extension.SubjectKeyIdentifierExt;
import com.lorvatix.util.pki.extension.TaxationNumberExt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

public class X509Cert {
	/**
	 * PEM markers: the header is 27 characters long and the footer is 25, and parseCertData slices
	 * the input by these lengths.
	 */
	private final String head = "-----BEGIN CERTIFICATE-----";
	private final String end = "-----END CERTIFICATE-----";
	/**
	 * Parsed certificate that every getter reads; the bytes-or-stream constructors set it only
	 * through initCert, and any parse failure throws instead.
	 */
	private X509CertificateStructure cert = null;
	/**
	 * Extension block of the TBS part. It is rewritten by each getExtensionByteData call and read
	 * by getExtensionCritical, so it is null until the first extension lookup.
	 */
	private org.bouncycastle.asn1.x509.X509Extensions extensions = null;

	/**
	 * Wraps an already parsed certificate structure.
	 * 
	 * @param cert
	 *            class X509CertificateStructure
	 */
	public X509Cert(X509CertificateStructure cert) {
		// Nothing is parsed or checked here, and a null argument is kept as is, so the first
		// getter call is where it would fail.
		this.cert = cert;
	}

	/**
	 * Reads and parses a certificate (DER, Base64 or PEM) from a stream.
	 * 
	 * @param certStream
	 *            InputStream
	 */
	public X509Cert(InputStream certStream) throws PKIException {
		byte[] certBytes;
		try {
			// The stream is read to its end in 1024-byte chunks, because the format check needs
			// the whole input at once.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] tmp = new byte[1024];
			int read;
			while ((read = certStream.read(tmp)) != -1) {
				bos.write(tmp, 0, read);
			}
			certBytes = bos.toByteArray();
			// The stream is closed only after a successful read; an IOException skips the close
			// and becomes a PKIException with code 850411.
			certStream.close();
		} catch (IOException e) {
			throw new PKIException("850411", "\u89e3\u6790\u8bc1\u4e66\u65f6\u521d\u59cb\u5316\u8bc1\u4e66\u5931\u8d25", e);
		}
		// Base64 or PEM text is turned into DER first, so initCert always gets binary input.
		certBytes = parseCertData(certBytes);
		initCert(certBytes);
	}

	/**
	 * Parses a certificate (DER, Base64 or PEM) from bytes.
	 * 
	 * @param certData
	 *            byte[]
	 */
	public X509Cert(byte[] certData) throws PKIException {
		certData = parseCertData(certData);
		initCert(certData);
	}

	/**
	 * Returns DER bytes. Base64 input is decoded, PEM input is stripped and decoded, and anything
	 * else is returned unchanged on the assumption that it is already DER. Any error, including
	 * input shorter than the 27-byte header, surfaces as PKIException 850411.
	 */
	private byte[] parseCertData(byte[] certData) throws PKIException {
		byte[] tmp;
		try {
			// The first 27 bytes are copied before any check, so an array shorter than the header
			// throws here and is wrapped.
			tmp = new byte[head.length()];
			System.arraycopy(certData, 0, tmp, 0, tmp.length);
			// The Base64 test runs before the PEM header test, so input that Parser.isBase64Encode
			// accepts never reaches the PEM branch.
			if (Parser.isBase64Encode(certData)) {
				return Base64.decode(Parser.convertBase64(certData));
			} else if (Arrays.equals(tmp, head.getBytes())) {
				// Strip the PEM header and footer, then decode the Base64 body
				tmp = new byte[certData.length - head.length()];
				System.arraycopy(certData, head.length(), tmp, 0, tmp.length);
				// The 25-byte footer plus two more bytes are cut from the end. For a 1000-byte
				// PEM, tmp holds 973 bytes and data keeps the first 946, so the input must end in
				// exactly that layout or Base64 content is lost.
				byte[] data = new byte[tmp.length - (end.length() + 2)];
				System.arraycopy(tmp, 0, data, 0, data.length);
				return Base64.decode(Parser.convertBase64(data));
			}
		} catch (Exception e) {
			throw new PKIException("850411", "\u89e3\u6790\u8bc1\u4e66\u65f6\u521d\u59cb\u5316\u8bc1\u4e66\u5931\u8d25", e);
		} catch (Throwable e){
			throw new PKIException("850411", "\u89e3\u6790\u8bc1\u4e66\u65f6\u521d\u59cb\u5316\u8bc1\u4e66\u5931\u8d25");
		}
		// Reached when neither text form matched, so the bytes go to initCert untouched.
		return certData;
	}

	/**
	 * Reads only the first ASN.1 object and casts it to a sequence. A different top-level type
	 * fails the cast, and a malformed structure fails in X509CertificateStructure; both give code
	 * 850411.
	 */
	private void initCert(byte[] certData) throws PKIException {
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(certData);
			ASN1InputStream aIn = new ASN1InputStream(input);
			ASN1Sequence oSeq = (ASN1Sequence) aIn.readObject();
			cert = new X509CertificateStructure(oSeq);
		} catch (Exception e) {
			throw new PKIException("850411", "\u89e3\u6790\u8bc1\u4e66\u65f6\u521d\u59cb\u5316\u8bc1\u4e66\u5931\u8d25", e);
		} catch (Throwable e){
			throw new PKIException("850411", "\u89e3\u6790\u8bc1\u4e66\u65f6\u521d\u59cb\u5316\u8bc1\u4e66\u5931\u8d25");
		}
	}

	public X509CertificateStructure getCertStructure() {
		return cert;
	}

	/**
	 * Re-encodes the parsed structure through Parser rather than returning the input bytes, so a
	 * PEM or Base64 input comes back as DER.
	 */
	public byte[] getEncoded() throws PKIException {
		byte[] encoded = null;
		try {
			encoded = Parser.writeDERObj2Bytes(cert);
		} catch (Exception e) {
			throw new PKIException("850412", "\u83b7\u5f97\u8bc1\u4e66\u7f16\u7801\u5931\u8d25", e);
		}
		return encoded;
	}

	/**
	 * Returns the certificate version.
	 * 
	 * @return int certificate version
	 */
	public int getVersion() {
		return cert.getVersion();
	}

	/**
	 * Returns the issuer name.
	 * 
	 * @return String issuer name
	 */
	public String getIssuer() {
		return cert.getIssuer().toString();
	}

	/**
	 * Returns the subject name.
	 * 
	 * @return String subject name
	 */
	public String getSubject() {
		return cert.getSubject().toString();
	}

	/**
	 * Returns the subject name object.
	 * 
	 * @return X509Name subject name object
	 */
	public X509Name getSubjectX509Name() {
		return cert.getSubject();
	}

	/**
	 * Returns the start of the validity period.
	 * 
	 * @return Date start of validity
	 */
	public Date getNotBefore() {
		return cert.getStartDate().getDate();
	}

	/**
	 * Returns the end of the validity period.
	 * 
	 * @return Date end of validity
	 */
	public Date getNotAfter() {
		return cert.getEndDate().getDate();
	}

	/**
	 * Returns the serial number.
	 * 
	 * @return BigInteger serial number
	 */
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber().getValue();
	}

	/**
	 * Returns the serial number as an upper-case hexadecimal string.
	 * 
	 * @return String serial number
	 */
	public String getStringSerialNumber() {
		// Hex form of the serial without leading zeros, for example serial 255 becomes "FF" and
		// serial 4096 becomes "1000".
		return cert.getSerialNumber().getValue().toString(16).toUpperCase();
	}

	/**
	 * Returns the signature algorithm name, or its OID if the name is unknown.
	 * 
	 * @return String signature algorithm name
	 */
	public String getSignatureAlgName() {
		// The lookup is keyed by the identifier object itself. An algorithm missing from
		// PKIConstant.oid2SigAlgName yields the dotted OID string instead of a name.
		DERObjectIdentifier oid = cert.getSignatureAlgorithm().getObjectId();
		if (!PKIConstant.oid2SigAlgName.containsKey(oid)) {
			return getSignatureAlgOID();
		}else{
			return (String)PKIConstant.oid2SigAlgName.get(oid);
		}
	}

	/**
	 * Returns the signature algorithm OID.
	 * 
	 * @return String signature algorithm OID
	 */
	public String getSignatureAlgOID() {
		return cert.getSignatureAlgorithm().getObjectId().getId();
	}

	/**
	 * Returns the subject public key.
	 * 
	 * @return JKey public key
	 */
	public JKey getPublicKey() throws PKIException {
		SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
		try {
			return Parser.SPKI2Key(spki);
		} catch (Exception e) {
			throw new PKIException("850305", "\u4e3b\u9898\u516c\u94a5\u4fe1\u606f\u8f6c\u6362\u4e3a\u516c\u94a5\u5931\u8d25", e);
		}
	}

	/**
	 * Returns the raw public key bits.
	 * 
	 * @return byte[] public key data
	 */
	public byte[] getPublicKeyData() throws PKIException {
		// Gives the bit-string content of the subject key without the algorithm identifier; unlike
		// getPublicKey, no key object is built.
		return cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
	}

	/**
	 * Returns the DER encoding of the TBS certificate.
	 * 
	 * @return byte[] TBS certificate data
	 */
	public byte[] getTBSCertificate() throws PKIException {
		TBSCertificateStructure tbs = cert.getTBSCertificate();
		try {
			// The TBS part is DER-encoded again here, and verify uses these bytes as the signed
			// data.
			return Parser.writeDERObj2Bytes(tbs.getDERObject());
		} catch (Exception e) {
			throw new PKIException("850409", "TBS\u8bc1\u4e66\u8f6cbyte[]\u6570\u7ec4\u5931\u8d25", e);
		}
	}

	/**
	 * Returns the certificate signature.
	 * 
	 * @return byte[] signature
	 */
	public byte[] getSignature() {
		return cert.getSignature().getBytes();
	}

	/**
	 * Returns the subject unique identifier.
	 * 
	 * @return byte[] subject unique identifier, or null
	 */
	public byte[] getSubjectUniqueId() {
		// The unique identifiers are optional, so both this getter and getIssuerUniqueId return
		// null rather than an empty array when the field is absent.
		DERBitString val = cert.getTBSCertificate().getSubjectUniqueId();
		if (val == null) {
			return null;
		} else {
			return val.getBytes();
		}
	}

	/**
	 * Returns the issuer unique identifier.
	 * 
	 * @return byte[] unique identifier, or null
	 */
	public byte[] getIssuerUniqueId() {
		DERBitString val = cert.getTBSCertificate().getIssuerUniqueId();
		if (val == null) {
			return null;
		} else {
			return val.getBytes();
		}
	}

	/**
	 * Verifies the certificate signature with the given key.
	 * 
	 * @return boolean true if the signature is valid
	 */
	public boolean verify(JKey key, Session session) throws PKIException {
		// Maps the certificate's signature OID to a Mechanism name for the session. Only the eight
		// listed OIDs are accepted; any other one throws 850400 before any signature work is done.
		DERObjectIdentifier oid = cert.getSignatureAlgorithm().getObjectId();
		Mechanism mech;
		if (oid.equals(PKCSObjectIdentifiers.md2WithRSAEncryption)) {
			mech = new Mechanism("MD2withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
			mech = new Mechanism("MD5withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
			mech = new Mechanism("SHA1withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
			mech = new Mechanism("SHA256withRSAEncryption");
		} else if (oid.equals(X9ObjectIdentifiers.ecdsa_with_SHA1)) {
			mech = new Mechanism("SHA1withECDSA");
		} else if (oid.equals(X9ObjectIdentifiers.ecdsa_with_SHA256)) {
			mech = new Mechanism("SHA256withECDSA");
		} else if (oid.equals(PKCSObjectIdentifiers.sha1WithDSA)) {
			mech = new Mechanism("SHA1withDSA");
		} else if (oid.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
			// The SM2-with-SM3 OID is sent to the session under the mechanism name shown here.
			mech = new Mechanism("SCHwithECDSA");
		} else {
			throw new PKIException("850400", "\u4e0d\u652f\u6301\u7684\u7b7e\u540d\u7b97\u6cd5:" + oid.getId());
		}
		// Built outside the try, so a failure to encode the TBS part keeps its own code, 850409,
		// instead of becoming code 06.
		byte[] tbs = getTBSCertificate();
		try {
			// The session's boolean answer is returned unchanged; only exceptions from the session
			// are wrapped, with code 06.
			return session.verifySign(mech, key, tbs, getSignature());
		} catch (Exception e) {
			throw new PKIException("06", "\u9a8c\u8bc1\u7b7e\u540d\u64cd\u4f5c\u5931\u8d25", e);
		}
	}

	/**
	 * Returns the KeyUsage extension.
	 * 
	 * @return KeyUsageExt KeyUsage extension, or null
	 */
	public KeyUsageExt getKeyUsage() throws PKIException {
		KeyUsageExt result;
		try {
			// Like every extension getter, this fetches the extension's inner DER value and
			// returns null when the certificate has no extensions or lacks this OID. The value is
			// then cast to the ASN.1 type the wrapper expects, so a mismatched type gives a
			// ClassCastException wrapped with the getter's own code.
			DERObject data = getExtensionData(X509Extensions.KeyUsage);
			if (data == null) {
				return null;
			}
			result = new KeyUsageExt((DERBitString) data);
			// Must follow getExtensionData, which refreshed the extensions field that this flag
			// copy reads.
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850507", "\u6784\u9020\u5bc6\u94a5\u7528\u6cd5\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the InsuranceNumber extension.
	 * 
	 * @return InsuranceNumberExt InsuranceNumber extension, or null
	 */
	public InsuranceNumberExt getInsuranceNumber() throws PKIException {
		InsuranceNumberExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.InsuranceNumber);
			if (data == null) {
				return null;
			}
			result = new InsuranceNumberExt((DERPrintableString) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850508", "\u6784\u9020\u4e2a\u4eba\u793e\u4f1a\u4fdd\u9669\u53f7\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Follows the same lookup, cast and flag-copy order as getKeyUsage, with a printable-string
	 * value and code 850509.
	 */
	public ICRegistrationNumberExt getICRegistrationNumber() throws PKIException {
		ICRegistrationNumberExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.ICRegistrationNumber);
			if (data == null) {
				return null;
			}
			result = new ICRegistrationNumberExt((DERPrintableString) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850509", "\u6784\u9020\u4f01\u4e1a\u5de5\u5546\u6ce8\u518c\u53f7\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Same pattern with a printable-string value and code 850511.
	 */
	public TaxationNumberExt getTaxationNumber() throws PKIException {
		TaxationNumberExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.TaxationNumber);
			if (data == null) {
				return null;
			}
			result = new TaxationNumberExt((DERPrintableString) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850511", "\u6784\u9020\u4f01\u4e1a\u7a0e\u53f7\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Same pattern with a printable-string value and code 850510.
	 */
	public OrganizationCodeExt getOrganizationCode() throws PKIException {
		OrganizationCodeExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.OrganizationCode);
			if (data == null) {
				return null;
			}
			result = new OrganizationCodeExt((DERPrintableString) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850510", "\u6784\u9020\u4f01\u4e1a\u7ec4\u7ec7\u673a\u6784\u4ee3\u7801\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	public IdentifyCodeExt getIdentifyCode() throws PKIException {
		IdentifyCodeExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.IdentifyCode);
			if (data == null) {
				return null;
			}
			// Unlike its neighbours, this extension's value is read as an ASN.1 SET.
			result = new IdentifyCodeExt((ASN1Set) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850512", "\u6784\u9020\u4e2a\u4eba\u8eab\u4efd\u6807\u8bc6\u7801\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns a self-defined extension.
	 * 
	 * @param oid
	 *            java.lang.String extension OID
	 * @return SelfDefExtension self-defined extension, or null
	 */
	public SelfDefExtension getSelfDefExtension(String oid) throws PKIException {
		DERObject data;
		SelfDefExtension result;
		// Holder filled in by getSelfDefExtensionData, so the value's type name can be returned
		// beside the value.
		DERObjectType type = new DERObjectType(); // records the value type name
		try {
			// An OID string that is not valid fails in the DERObjectIdentifier constructor and is
			// reported as 850526.
			data = getSelfDefExtensionData(new DERObjectIdentifier(oid), type);
		} catch (Exception e) {
			throw new PKIException("850526", "8505\u6784\u9020\u81ea\u5b9a\u4e49\u6269\u5c55\u57df\u5931\u8d25", e);
		}
		if (data == null) {
			return null;
		}
		// The type name comes from the first byte of the extension value, or is the user-defined
		// label when that tag is not one of the five known ones.
		result = new SelfDefExtension(data, type.GetType());
		// The OID has to be set before the flag copy, because getExtensionCritical looks the
		// extension up by the wrapper's OID.
		result.setOID(oid);
		// This call sits outside the try, so errors here reach the caller as they are rather than
		// as 850526.
		getExtensionCritical(result);
		return result;
	}

	/**
	 * Returns the SubjectKeyIdentifier extension.
	 * 
	 * @return SubjectKeyIdentifierExt SubjectKeyIdentifier extension, or null
	 */
	public SubjectKeyIdentifierExt getSubjectKeyIdentifier() throws PKIException {
		SubjectKeyIdentifierExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.SubjectKeyIdentifier);
			if (data == null) {
				return null;
			}
			result = new SubjectKeyIdentifierExt((DEROctetString) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850514", "\u6784\u9020\u4e3b\u9898\u5bc6\u94a5\u6807\u8bc6\u7b26\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the BasicConstraints extension.
	 * 
	 * @return BasicConstraintsExt BasicConstraints extension, or null
	 */
	public BasicConstraintsExt getBasicConstraints() throws PKIException {
		BasicConstraintsExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.BasicConstraints);
			if (data == null) {
				return null;
			}
			// This getter and the ones after it cast the value to an ASN.1 SEQUENCE; their only
			// differences are the wrapper class and the error code.
			result = new BasicConstraintsExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850516", "\u6784\u9020\u57fa\u672c\u9650\u5236\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the PolicyConstraints extension.
	 * 
	 * @return PolicyConstraintsExt PolicyConstraints extension, or null
	 */
	public PolicyConstraintsExt getPolicyConstraints() throws PKIException {
		PolicyConstraintsExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.PolicyConstraints);
			if (data == null) {
				return null;
			}
			result = new PolicyConstraintsExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850517", "\u6784\u9020\u7b56\u7565\u9650\u5236\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the CertificatePolicies extension.
	 * 
	 * @return CertificatePoliciesExt CertificatePolicies extension, or null
	 */
	public CertificatePoliciesExt getCertificatePolicies() throws PKIException {
		CertificatePoliciesExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.CertificatePolicies);
			if (data == null) {
				return null;
			}
			result = new CertificatePoliciesExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850515", "\u6784\u9020\u8bc1\u4e66\u7b56\u7565\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the PolicyMappings extension.
	 * 
	 * @return PolicyMappingsExt PolicyMappings extension, or null
	 */
	public PolicyMappingsExt getPolicyMappings() throws PKIException {
		PolicyMappingsExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.PolicyMappings);
			if (data == null) {
				return null;
			}
			result = new PolicyMappingsExt((ASN1Sequence) data);
			getExtensionCritical(result);

		} catch (Exception e) {
			throw new PKIException("850518", "\u6784\u9020\u7b56\u7565\u6620\u5c04\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the ExtendedKeyUsage extension.
	 * 
	 * @return ExtendedKeyUsageExt ExtendedKeyUsage extension, or null
	 */
	public ExtendedKeyUsageExt getExtendedKeyUsage() throws PKIException {
		ExtendedKeyUsageExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.ExtendedKeyUsage);
			if (data == null) {
				return null;
			}
			result = new ExtendedKeyUsageExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850519", "\u6784\u9020\u589e\u5f3a\u5bc6\u94a5\u7528\u6cd5\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the NameConstraints extension.
	 * 
	 * @return NameConstraintsExt NameConstraints extension, or null
	 */
	public NameConstraintsExt getNameConstraints() throws PKIException {
		NameConstraintsExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.NameConstraints);
			if (data == null) {
				return null;
			}
			result = new NameConstraintsExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850520", "\u6784\u9020\u540d\u79f0\u9650\u5236\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the IssuerAlternativeName extension.
	 * 
	 * @return IssuerAlternativeNamesExt IssuerAlternativeName extension, or null
	 */
	public IssuerAlternativeNamesExt getIssuerAlternativeNames() throws PKIException {
		IssuerAlternativeNamesExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.IssuerAlternativeName);
			if (data == null) {
				return null;
			}
			result = new IssuerAlternativeNamesExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850523", "\u6784\u9020\u9881\u53d1\u8005\u5907\u7528\u540d\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the SubjectAlternativeName extension.
	 * 
	 * @return SubjectAltNameExt SubjectAlternativeName extension, or null
	 */
	public SubjectAltNameExt getSubjectAltName() throws PKIException {
		SubjectAltNameExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.SubjectAlternativeName);
			if (data == null) {
				return null;
			}
			result = new SubjectAltNameExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850522", "\u6784\u9020\u4e3b\u9898\u66ff\u6362\u540d\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the CRLDistributionPoints extension.
	 * 
	 * @return CRLDistributionPointsExt CRLDistributionPoints extension, or null
	 */
	public CRLDistributionPointsExt getCRLDistributionPoints() throws PKIException {
		CRLDistributionPointsExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.CRLDistributionPoints);
			if (data == null) {
				return null;
			}
			result = new CRLDistributionPointsExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850521", "\u6784\u9020CRL\u5206\u5e03\u70b9\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Returns the AuthorityInfoAccess extension.
	 * 
	 * @return AuthorityInformationAccessExt AuthorityInfoAccess extension, or null
	 */
	public AuthorityInformationAccessExt getAuthorityInfoAccess() throws PKIException {
		AuthorityInformationAccessExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.AuthorityInfoAccess);
			if (data == null) {
				return null;
			}
			result = new AuthorityInformationAccessExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850528", "\u89e3\u6790\u673a\u6784\u4fe1\u606f\u8bbf\u95ee\u63a7\u5236\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Joins the raw octet lookup to the ASN.1 parse; a missing extension gives null, not an
	 * exception.
	 */
	private DERObject getExtensionData(DERObjectIdentifier oid) throws Exception {
		byte[] data = getExtensionByteData(oid);
		return ByteToDERObject(data);
	}

	/**
	 * Parses one ASN.1 object from the start of the bytes; bytes after that first object are not
	 * read, and null input returns null.
	 */
	private DERObject ByteToDERObject(byte[] data) throws Exception {
		if (data == null) {
			return null;
		}
		ByteArrayInputStream buff = new ByteArrayInputStream(data);
		ASN1InputStream aIn = new ASN1InputStream(buff);
		DERObject result;
		try {
			result = aIn.readObject();
		} catch (Exception e1) {
			throw e1;
		}
		return result;
	}

	/**
	 * Picks how to read a custom extension by its first byte, the ASN.1 tag. INTEGER (0x02),
	 * BOOLEAN (0x01), IA5String (0x16), PrintableString (0x13) and UTF8String (0x0C) are parsed.
	 * Any other tag is not parsed.
	 */
	private DERObject getSelfDefExtensionData(DERObjectIdentifier oid, DERObjectType type) throws Exception {
		byte[] data = getExtensionByteData(oid);
		if (data == null) {
			return null;
		}
		DERObject value;
		switch (data[0]) {
		case DERTags.INTEGER:
			type.SetType("Integer");
			value = ByteToDERObject(data);
			break;
		case DERTags.BOOLEAN:
			type.SetType("Boolean");
			value = ByteToDERObject(data);
			break;
		case DERTags.IA5_STRING:
			type.SetType("IA5 String");
			value = ByteToDERObject(data);
			break;
		case DERTags.PRINTABLE_STRING:
			type.SetType("Printable String");
			value = ByteToDERObject(data);
			break;
		case DERTags.UTF8_STRING:
			type.SetType("UTF-8 String");
			value = ByteToDERObject(data);
			break;
		default: // OCTET_STRING
			// For an unknown tag, the whole raw value, tag and length included, is wrapped as an
			// octet string and not parsed.
			type.SetType("User Defined");
			value = new DEROctetString(data);
		}
		return value;
	}

	private byte[] getExtensionByteData(DERObjectIdentifier oid) throws Exception {
		// Re-reading the extensions on every call keeps the field matched to this certificate, and
		// getExtensionCritical relies on that.
		extensions = cert.getTBSCertificate().getExtensions();
		if (extensions == null) {
			return null;
		}
		X509Extension ex = extensions.getExtension(oid);
		if (ex == null) {
			return null;
		}
		// These are the contents of the extnValue OCTET STRING, meaning the DER encoding of the
		// extension's own value, not the wrapping octet string.
		return ex.getValue().getOctets();
	}

	// Copies the critical flag of the certificate's extension onto the wrapper
	private void getExtensionCritical(Extension ex) {
		DERObjectIdentifier oid = new DERObjectIdentifier(ex.getOID());
		// Assumes a lookup of this OID just found the extension; otherwise the field or the
		// getExtension result is null.
		boolean isCritical = this.extensions.getExtension(oid).isCritical();
		ex.setCritical(isCritical);
	}

	/**
	 * Returns the AuthorityKeyIdentifier extension.
	 * 
	 * @return AuthorityKeyIdentifierExt AuthorityKeyIdentifier extension, or null
	 */
	public AuthorityKeyIdentifierExt getAuthorityKeyIdentifier() throws PKIException {
		AuthorityKeyIdentifierExt result;
		try {
			DERObject data = getExtensionData(X509Extensions.AuthorityKeyIdentifier);
			if (data == null) {
				return null;
			}
			result = new AuthorityKeyIdentifierExt((ASN1Sequence) data);
			getExtensionCritical(result);
		} catch (Exception e) {
			throw new PKIException("850527", "\u89e3\u6790\u673a\u6784\u5bc6\u94a5\u6807\u8bc6\u7b26\u6269\u5c55\u57df\u5bf9\u8c61\u5931\u8d25", e);
		}
		return result;
	}

	/**
	 * Mutable string holder passed into getSelfDefExtensionData so it can report a type name
	 * beside its DERObject result.
	 */
	private class DERObjectType {
		private String Type = null;

		public void SetType(String cmd) {
			Type = cmd;
		}

		public String GetType() {
			return Type;
		}
	}

	/**
	 * Demo that opens a session on a crypto provider, loads two certificates from files and
	 * verifies the first with the second's public key. The result is printed and any exception is
	 * printed as a stack trace.
	 */
	public static void main(String[] args) {
		try {
			JCrypto crypto = JCrypto.getInstance();
			crypto.initialize("JHARD_LIB", null);
			Session sess = crypto.openSession("JHARD_LIB");
			InputStream input = new FileInputStream("c:/super.cer");
			X509Cert tmp = new X509Cert(input);
			input = new FileInputStream("c:/33.cer");
			X509Cert other = new X509Cert(input);
			// The second certificate's key checks the first one's signature, so the second is
			// treated as the issuer.
			boolean test = tmp.verify(other.getPublicKey(), sess);
			System.out.println(test);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
