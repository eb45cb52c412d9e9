/*
 * Creates and parses PKCS#10 certification requests, signing and verifying through a cryptographic
 * Session supplied at construction. Two static tables link algorithm names to signature OIDs and
 * OIDs back to Session mechanisms, so generation goes name to OID to mechanism and loading goes
 * OID to mechanism. Generation and loading both leave the subject, public key and attributes in
 * instance fields, which the getters and getTmpPupKeyFromAttributes read afterwards, so one of
 * them must run first.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class PKCS10 {
	public static final String MD2_RSA = "MD2withRSAEncryption";
	public static final String MD5_RSA = "MD5withRSAEncryption";
	public static final String SHA1_RSA = "SHA1withRSAEncryption";
	public static final String SHA1_DSA = "SHA1withDSA";
	public static final String SHA1_EC_DES = "SHA1withECDSA";
	public static final String SHA256_RSA = "SHA256withRSAEncryption";
	public static final String SHA256_EC_DES = "SHA256withECDSA";
	/**
	 * Maps a signature algorithm name to its OID; generation rejects any name not listed here,
	 * including names that differ only in case.
	 */
	private static Hashtable algs = new Hashtable();
	/**
	 * Maps each OID back to the Mechanism the Session signs or verifies with; it holds the same
	 * eight algorithms as algs, so every name accepted there resolves to a mechanism.
	 */
	private static Hashtable oids = new Hashtable();
	public static final DERObjectIdentifier OID_PKCS9_63 = new DERObjectIdentifier("1.2.840.113549.1.9.63");
	public static final DERObjectIdentifier OID_PKCS9_62 = new DERObjectIdentifier("1.2.840.113549.1.9.62");

	static {
		algs.put("SHA1withRSAEncryption", PKCSObjectIdentifiers.sha1WithRSAEncryption);
		algs.put("SHA256withRSAEncryption", PKCSObjectIdentifiers.sha256WithRSAEncryption);
		algs.put("MD5withRSAEncryption", PKCSObjectIdentifiers.md5WithRSAEncryption);
		algs.put("MD2withRSAEncryption", PKCSObjectIdentifiers.md2WithRSAEncryption);
		algs.put("SHA1withDSA", PKCSObjectIdentifiers.sha1WithDSA);
		algs.put("SHA1withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA1);
		algs.put("SHA256withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA256);
		algs.put("SCHwithECDSA", X9ObjectIdentifiers.sm3_with_SM2);

		oids.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, new Mechanism("SHA256withRSAEncryption"));
		oids.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, new Mechanism("SHA1withRSAEncryption"));
		oids.put(PKCSObjectIdentifiers.md5WithRSAEncryption, new Mechanism("MD5withRSAEncryption"));
		oids.put(PKCSObjectIdentifiers.md2WithRSAEncryption, new Mechanism("MD2withRSAEncryption"));
		oids.put(PKCSObjectIdentifiers.sha1WithDSA, new Mechanism("SHA1withDSA"));
		oids.put(X9ObjectIdentifiers.ecdsa_with_SHA1, new Mechanism("SHA1withECDSA"));
		oids.put(X9ObjectIdentifiers.ecdsa_with_SHA256, new Mechanism("SHA256withECDSA"));
		oids.put(X9ObjectIdentifiers.sm3_with_SM2, new Mechanism("SCHwithECDSA"));
	}

	private String subject = null;
	private JKey pubKey = null;
	private ASN1Set attributes = null;

	private Session session = null;

	public static boolean LoadedConfigFile = false;

	/**
	 * Holds the value read from PKIBaseConfig on the last load; it stays false until load runs.
	 */
	private boolean needVerify = false;

	public PKCS10(Session session) {
		this.session = session;
	}

	public CertificationRequest generateCertificationRequest(String signAlg, String subject, JKey pubKey,
			ASN1Set attributes, JKey privKey) throws PKIException {
		// The fields are overwritten before any validation, so a call that throws still replaces
		// the previously stored subject, key and attributes.
		this.subject = subject;
		this.pubKey = pubKey;
		this.attributes = attributes;

		X509Name x509Subject = new X509Name(subject);

		DERObjectIdentifier oid = (DERObjectIdentifier) algs.get(signAlg);
		if (oid == null) {
			throw new PKIException("850602", "产生P10申请书失败 不支持的签名算法 " + signAlg);
		}
		if (subject == null)
			throw new PKIException("850602", "产生P10申请书失败 主题信息必须不为空");
		if (pubKey == null)
			throw new PKIException("850602", "产生P10申请书失败 公钥必须不为空");
		if (privKey == null) {
			throw new PKIException("850602", "产生P10申请书失败 签名私钥必须不为空");
		}

		// The algorithm identifier carries the OID with no parameters.
		AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(oid, null);

		SubjectPublicKeyInfo subPubKeyInfo = Parser.key2SPKI(pubKey);

		CertificationRequestInfo reqInfo = new CertificationRequestInfo(x509Subject, subPubKeyInfo, attributes);

		// The signature covers the DER encoding of the request info, the same bytes load
		// re-encodes and verifies.
		byte[] b = Parser.writeDERObj2Bytes(reqInfo.getDERObject());

		byte[] signedData = this.session.sign((Mechanism) oids.get(oid), privKey, b);
		DERBitString sig = new DERBitString(signedData);

		return new CertificationRequest(reqInfo, signatureAlgorithm, sig);
	}

	public byte[] generateCertificationRequestData_DER(String signAlg, String subject, JKey pubKey,
			ASN1Set attributes, JKey privKey) throws PKIException {
		CertificationRequest request = generateCertificationRequest(signAlg, subject, pubKey, attributes, privKey);

		return Parser.writeDERObj2Bytes(request.getDERObject());
	}

	public byte[] generateCertificationRequestData_B64(String signAlg, String subject, JKey pubKey,
			ASN1Set attributes, JKey privKey) throws PKIException {
		CertificationRequest request = generateCertificationRequest(signAlg, subject, pubKey, attributes, privKey);

		byte[] b = Parser.writeDERObj2Bytes(request.getDERObject());
		b = Base64.encode(b);
		return b;
	}

	public void load(CertificationRequest request) throws PKIException {
		// The signature OID must be in the oids table, otherwise the request is rejected before
		// any key is parsed.
		DERObjectIdentifier sigOid = request.getSignatureAlgorithm().getObjectId();

		Mechanism mechanism = (Mechanism) oids.get(sigOid);

		if (mechanism == null) {
			throw new PKIException("850602", "产生P10申请书失败 不支持的签名算法 " + sigOid.toString());
		}

		byte[] signedData = request.getSignature().getBytes();

		CertificationRequestInfo reqInfo = request.getCertificationRequestInfo();

		byte[] b = Parser.writeDERObj2Bytes(reqInfo.getDERObject());

		SubjectPublicKeyInfo pubKeyInfo = reqInfo.getSubjectPublicKeyInfo();

		// The key inside the request itself verifies the signature, proving the requester holds
		// the matching private key; pubKey is already replaced if verification then fails, while
		// subject and attributes keep their old values.
		this.pubKey = Parser.SPKI2Key(pubKeyInfo);

		// Verification is skipped entirely when the configuration turns it off.
		this.needVerify = PKIBaseConfig.isVerifyP10Signature();
		if ((this.needVerify) && (!this.session.verifySign(mechanism, this.pubKey, b, signedData))) {
			throw new PKIException("850603", "解析P10申请书失败 签名验证失败");
		}
		this.subject = reqInfo.getSubject().toString();
		this.attributes = reqInfo.getAttributes();
	}

	public void load(byte[] p10Data) throws PKIException {
		byte[] b = p10Data;

		// Only the first line is checked for a PEM header, matched case-insensitively; lines up to
		// the END marker are joined without line breaks and decoded. Otherwise Base64 text is
		// decoded, and anything else is treated as DER.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(p10Data)));
		try {
			String line = reader.readLine().toUpperCase();

			if (line.indexOf("BEGIN NEW CERTIFICATE REQUEST") != -1) {
				StringBuffer pem = new StringBuffer();

				while ((line = reader.readLine()) != null) {
					if (line.toUpperCase().indexOf("END NEW CERTIFICATE REQUEST") != -1)
						break;
					pem.append(line);
				}
				b = pem.toString().getBytes();
				b = Parser.convertBase64(b);
				b = Base64.decode(b);
			} else if (Parser.isBase64Encode(b)) {
				b = Parser.convertBase64(b);
				b = Base64.decode(b);
			}
		} catch (IOException e) {
			throw new PKIException("850603", "解析P10申请书失败", e);
		}

		CertificationRequest request;
		try {
			// DER encoding must start with a SEQUENCE tag (0x30)
			if (b[0] != 48) {
				throw new Exception();
			}
			ASN1Sequence seq = (ASN1Sequence) Parser.writeBytes2DERObj(b);
			request = new CertificationRequest(seq);
		} catch (Exception e) {
			// Any parse failure, including the tag check, is reported with a fixed message instead
			// of the original cause.
			throw new PKIException("850603", "解析P10申请书失败", new Exception("The PKCS10 CertificationRequest content error."));
		}

		load(request);
	}

	public ASN1Set getAttributes() {
		return this.attributes;
	}

	/**
	 * Reads only the second attribute, which must carry the OID_PKCS9_63 type; its value octet
	 * string is unwrapped into a sequence whose second element holds the key bytes. For an RSA
	 * public key those bytes are re-encoded through RSAPublicKeyStructure; either way the result
	 * is Base64 text, and null comes back when there are fewer than two attributes. The key type
	 * is taken from the stored public key, so a request must have been loaded or generated first.
	 */
	public String getTmpPupKeyFromAttributes(ASN1Set attributes) throws PKIException {
		if (attributes.size() > 1) {
			ASN1Sequence seq = (ASN1Sequence) attributes.getObjectAt(1);
			DERObjectIdentifier oid = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
			if (!oid.equals(OID_PKCS9_63)) {
				throw new PKIException("850603", "错误的属性类型", new Exception("Not support the Attributes[1] Type ID:"
						+ oid.getId()));
			}
			byte[] b = ((ASN1OctetString) Parser.oct2Seq(ASN1OctetString.getInstance(seq.getObjectAt(1)))
					.getObjectAt(1)).getOctets();
			if (this.getPubKey().getKeyType().equals("RSA_Public")) {
				DERSequence der = (DERSequence) Parser.writeBytes2DERObj(b);
				b = Parser.writeDERObj2Bytes(new RSAPublicKeyStructure(der).getDERObject());
				return new String(Base64.encode(b));
			}
			return new String(Base64.encode(b));
		}

		return null;
	}

	public JKey getPubKey() {
		return this.pubKey;
	}

	public String getSubject() {
		return this.subject;
	}

	/**
	 * Demonstration: opens a session on the JHARD_LIB provider, generates a 256-bit EC key pair
	 * and builds a Base64 request signed with SHA1withECDSA and no attributes, printing OK or the
	 * exception text.
	 */
	public static void main(String[] args) {
		try {
			JCrypto crypto = JCrypto.getInstance();

			crypto.initialize("JHARD_LIB", null);

			Session session = crypto.openSession("JHARD_LIB");

			JKeyPair keyPair = session.generateKeyPair(new Mechanism("EC"), 256);

			PKCS10 p10 = new PKCS10(session);

			p10.generateCertificationRequestData_B64("SHA1withECDSA",
					"CN=041@112341234@1243124@00000001,OU=Customers,O=ExampleOrg,C=CN", keyPair.getPublicKey(), null,
					keyPair.getPrivateKey());

			System.out.println("OK");
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
}
