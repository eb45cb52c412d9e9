/*
 * Signs and verifies data with RSA keys held by a Session, both as raw PKCS #1 signatures and as
 * PKCS #7/CMS SignedData, for byte arrays, precomputed hashes and files read in chunks. Hash and
 * signature arguments passed as byte arrays are decoded from Base64, and most results are returned
 * Base64-encoded. Message methods hand the work to PKCS7SignedData, while file methods drive
 * CMSSignedDataStreamGenerator and CMSSignedDataParser with the BC provider. Verify methods store
 * their results in instance fields: signed content, signer certificates, signed MAC, and two flags
 * recording which kind of verification ran last. getSignedContent, getSigerCert and getSignedMAC
 * read these fields, so their answers come from the latest verify call on the same instance. Some
 * signing variants add a signed attribute carrying the local MAC address, and file verification
 * reads it back.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import com.lorvatix.util.pki.cms.CMSSignedDataParser;
import com.lorvatix.util.pki.cms.CMSSignedDataStreamGenerator;
import com.lorvatix.util.pki.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.encoders.Base64;
import com.lorvatix.util.pki.pkcs.PKCS7SignedData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Signing methods leave the fields untouched; each verify method overwrites some of them, and the
 * getters use the two flags to decide what to return.
 */
public class SignatureUtil {
	/**
	 * Prefix placed before the MAC address in the signed MAC attribute and stripped again by
	 * getSignedMAC(SignerInformation); a value without it reads back as null.
	 */
	static final String CFCA_MAC_ID = "CFCASECLD";
	/**
	 * Digest names accepted by the two hash methods; the checks use equals, so any other spelling
	 * or letter case is rejected with code 850923.
	 */
	public static final String MD5 = "MD5";
	public static final String SHA1 = "SHA1";
	public static final String SHA256 = "SHA256";
	/**
	 * Signature names accepted by the p1 and p7 methods; the p7 and file methods reduce each one
	 * to its digest (MD5_RSA to MD5, SHA1_RSA to SHA1, SHA256_RSA to SHA256).
	 */
	public static final String MD5_RSA = "MD5withRSAEncryption";
	public static final String SHA1_RSA = "SHA1withRSAEncryption";
	public static final String SHA256_RSA = "SHA256withRSAEncryption";
	/**
	 * Set by p7 message verification from PKCS7SignedData, and by file verification from each
	 * signer that passed, so the last passing signer's value remains; null if that signer has no
	 * MAC attribute.
	 */
	private String signedMAC = null;

	/**
	 * Encapsulated content recorded by p7VerifySignMessage, the only method that assigns it.
	 */
	private byte[] signedContent = null;
	/**
	 * Every certificate in the CMS store of the last file or time-stamp verification, read with a
	 * null selector; getSigerCert converts them to X509Cert on demand.
	 */
	private List signerCertsList = null;
	/**
	 * Signer certificates from the last p7 message verification, or the array getSigerCert builds
	 * from signerCertsList in file mode.
	 */
	private X509Cert[] sigerX509Cert = null;
	/**
	 * File and time-stamp verification set verifyFileOpt and clear verifyMsgOpt; message
	 * verification sets verifyMsgOpt but leaves verifyFileOpt as it was, so getSigerCert checks
	 * verifyMsgOpt first.
	 */
	private boolean verifyFileOpt = false;
	private boolean verifyMsgOpt = false;

	/**
	 * Digests the bytes through the session and returns the digest in Base64; e.g. a 32-byte
	 * SHA256 digest becomes 44 Base64 characters. The name check comes first, so an unsupported
	 * name fails before the session is used.
	 */
	public byte[] hash(byte[] content, String alg, Session session) throws PKIException {
		if (!alg.equals(MD5) && !alg.equals(SHA1) && !alg.equals(SHA256))
			throw new PKIException("850923", "不支持的文摘算法类型");
		byte[] outDigest = session.digest(new Mechanism(alg), content);
		return Base64.encode(outDigest);
	}

	/**
	 * Same as the byte-array form, but the session reads the file in bufSize chunks. A file that
	 * cannot be opened becomes PKIException 850924 with the cause attached.
	 */
	public byte[] hash(String filepath, int bufSize, String alg, Session session) throws PKIException {
		if (!alg.equals(MD5) && !alg.equals(SHA1) && !alg.equals(SHA256))
			throw new PKIException("850923", "不支持的文摘算法类型");
		FileInputStream fileinputstream = null;
		try {
			fileinputstream = new FileInputStream(filepath);
		} catch (FileNotFoundException e) {
			throw new PKIException("850924", "对文件做HASH失败 " + e.getMessage(), e);
		}

		byte[] outDigest = session.digest(new Mechanism(alg), fileinputstream, bufSize);
		return Base64.encode(outDigest);
	}

	/**
	 * Signs raw content with the named signature mechanism, so the session both hashes and signs.
	 * The Base64 result is what p1VerifySignMessage expects.
	 */
	public byte[] p1SignMessage(byte[] content, String alg, JKey skey, Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		byte[] outSignature = session.sign(new Mechanism(alg), skey, content);
		return Base64.encode(outSignature);
	}

	/**
	 * Signs a digest computed elsewhere, with content holding that digest in Base64, e.g. the
	 * output of hash(). Only the OID comes from alg, so alg must name the digest that was actually
	 * used, or the signature will not match on verification.
	 */
	public byte[] p1SignByHash(byte[] content, String alg, JKey skey, Session session) throws PKIException {
		DERObjectIdentifier oid;
		if (alg.equals(MD5_RSA)) {
			oid = PKCSObjectIdentifiers.md5;
		} else if (alg.equals(SHA1_RSA)) {
			oid = PKCSObjectIdentifiers.sha1;
		} else if (alg.equals(SHA256_RSA)) {
			oid = PKCSObjectIdentifiers.sha256;
		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}
		{
			// From here content holds the DER-encoded DigestInfo (the algorithm OID with NULL
			// parameters, followed by the raw digest), no longer the caller's Base64 text.
			DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(oid, new DERNull()), Base64.decode(content));
			content = Parser.writeDERObj2Bytes(digestInfo);
		}

		// No hashing happens here; the session applies RSA with PKCS1 padding and the private key
		// to the DigestInfo bytes. p1VerifySignByHash reverses this step with the public key.
		byte[] outrsa = session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), skey, content);
		return Base64.encode(outrsa);

	}

	/**
	 * Checks a Base64 signature over raw content using the certificate's public key. verifyMsgOpt
	 * is set whatever the result, which lets getSignedContent run afterwards, although this method
	 * stores no content.
	 */
	public boolean p1VerifySignMessage(byte[] content, byte[] signature, String alg, X509Cert cert, Session session)
			throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		boolean boolResult = session.verifySign(new Mechanism(alg), cert.getPublicKey(), content,
				Base64.decode(signature));
		verifyMsgOpt = true;
		return boolResult;
	}

	/**
	 * Counterpart of p1SignByHash. It rebuilds the expected DigestInfo from the Base64 digest,
	 * recovers the signed block by applying the public key to the decoded signature, and compares
	 * the two. With a different algorithm name the OID differs, so the result is false even when
	 * the digest bytes agree.
	 */
	public boolean p1VerifySignByHash(byte[] content, byte[] signature, String alg, X509Cert cert, Session session)
			throws PKIException {
		boolean boolResult = false;

		DERObjectIdentifier oid = null;
		if (alg.equals(MD5_RSA)) {
			oid = PKCSObjectIdentifiers.md5;
		} else if (alg.equals(SHA1_RSA)) {
			oid = PKCSObjectIdentifiers.sha1;
		} else if (alg.equals(SHA256_RSA)) {
			oid = PKCSObjectIdentifiers.sha256;
		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		{
			DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(oid, new DERNull()), Base64.decode(content));
			content = Parser.writeDERObj2Bytes(digestInfo);
		}

		byte[] outrsa = session.decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), cert.getPublicKey(),
				Base64.decode(signature));
		// Arrays.equals requires the same length and the same bytes, so any mismatch in OID or
		// digest gives false rather than an exception.
		boolResult = Arrays.equals(outrsa, content);
		verifyMsgOpt = true;
		return boolResult;
	}

	/**
	 * Builds a PKCS #7 SignedData over content with one key and the given certificates.
	 * isInContent chooses whether the content is carried inside, and alg only picks the digest
	 * mechanism. The signed block goes through generateSignedDataContent, and the resulting bytes
	 * are Base64-encoded.
	 */
	public byte[] p7SignMessage(boolean isInContent, byte[] content, String alg, JKey skey, X509Cert[] cert,
			Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		PKCS7SignedData p7signedData = new PKCS7SignedData(session);

		// This is reached only after the name check above, so the final else always means
		// SHA256_RSA.
		Mechanism mech;
		if (alg.equals(MD5_RSA)) {
			mech = new Mechanism(MD5);
		} else if (alg.equals(SHA1_RSA)) {
			mech = new Mechanism(SHA1);
		} else {
			mech = new Mechanism(SHA256);
		}

		byte[] signBlk = p7signedData.generateSignedData(isInContent, PKCS7SignedData.DATA, content, mech, skey, cert,
				null);

		byte[] out = p7signedData.generateSignedDataContent(signBlk);
		return Base64.encode(out);
	}

	/**
	 * Same flow as p7SignMessage, except the block comes from generateSignedDataWithMAC. A later
	 * p7 message verification exposes the signed MAC through getSignedMAC.
	 */
	public byte[] p7SignMessageWithMAC(boolean isInContent, byte[] content, String alg, JKey skey, X509Cert[] cert,
			Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		PKCS7SignedData p7signedData = new PKCS7SignedData(session);

		Mechanism mech;
		if (alg.equals(MD5_RSA)) {
			mech = new Mechanism(MD5);
		} else if (alg.equals(SHA1_RSA)) {
			mech = new Mechanism(SHA1);
		} else {
			mech = new Mechanism(SHA256);
		}

		byte[] signBlk = p7signedData.generateSignedDataWithMAC(isInContent, PKCS7SignedData.DATA, content, mech,
				skey, cert, null);

		byte[] out = p7signedData.generateSignedDataContent(signBlk);
		return Base64.encode(out);
	}

	/**
	 * PKCS #7 signing of a Base64 digest. No isInContent choice exists because only the hash is
	 * available, and that hash must come from the algorithm alg maps to.
	 */
	public byte[] p7SignByHash(byte[] content, String alg, JKey skey, X509Cert[] cert, Session session)
			throws PKIException {

		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		PKCS7SignedData p7signedData = new PKCS7SignedData(session);

		Mechanism mech;
		if (alg.equals(MD5_RSA)) {
			mech = new Mechanism(MD5);
		} else if (alg.equals(SHA1_RSA)) {
			mech = new Mechanism(SHA1);
		} else {
			mech = new Mechanism(SHA256);
		}

		byte[] signBlk = p7signedData.generateSignedDataByHash(PKCS7SignedData.DATA, Base64.decode(content), mech,
				skey, cert, null);
		byte[] out = p7signedData.generateSignedDataContent(signBlk);
		return Base64.encode(out);

	}


	/**
	 * Adds a signature to an existing Base64 PKCS #7 package with embedded content. The package is
	 * loaded before reSignSignedData signs with the new key and certificates.
	 */
	public byte[] p7ReSignMessage(byte[] signatureData, String alg, JKey skey, X509Cert[] cert, Session session)
			throws PKIException {

		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		PKCS7SignedData p7signedData = new PKCS7SignedData(session);

		p7signedData.loadBase64(signatureData);

		Mechanism mech;
		if (alg.equals(MD5_RSA)) {
			mech = new Mechanism(MD5);
		} else if (alg.equals(SHA1_RSA)) {
			mech = new Mechanism(SHA1);
		} else {
			mech = new Mechanism(SHA256);
		}

		byte[] signBlk = p7signedData.reSignSignedData(mech, skey, cert, null);
		byte[] out = p7signedData.generateSignedDataContent(signBlk);
		return Base64.encode(out);
	}

	/**
	 * Variant for detached packages: the original content is passed in so the new signer's digest
	 * can be computed.
	 */
	public byte[] p7ReSignMessageDetached(byte[] content, byte[] signatureData, String alg, JKey skey, X509Cert[] cert,
			Session session) throws PKIException {

		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		PKCS7SignedData p7signedData = new PKCS7SignedData(session);

		p7signedData.loadBase64(signatureData);

		Mechanism mech;
		if (alg.equals(MD5_RSA)) {
			mech = new Mechanism(MD5);
		} else if (alg.equals(SHA1_RSA)) {
			mech = new Mechanism(SHA1);
		} else {
			mech = new Mechanism(SHA256);
		}

		byte[] signBlk = p7signedData.reSignSignedData(content, mech, skey, cert, null);
		byte[] out = p7signedData.generateSignedDataContent(signBlk);
		return Base64.encode(out);
	}

	/**
	 * Variant where only the Base64 digest of the detached content is available.
	 */
	public byte[] p7ReSignByHash(byte[] content, byte[] signatureData, String alg, JKey skey, X509Cert[] cert,
			Session session) throws PKIException {

		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		PKCS7SignedData p7signedData = new PKCS7SignedData(session);

		p7signedData.loadBase64(signatureData);

		Mechanism mech;
		if (alg.equals(MD5_RSA)) {
			mech = new Mechanism(MD5);
		} else if (alg.equals(SHA1_RSA)) {
			mech = new Mechanism(SHA1);
		} else {
			mech = new Mechanism(SHA256);
		}

		byte[] signBlk = p7signedData.reSignSignedDataByHash(Base64.decode(content), mech, skey, cert, null);
		byte[] out = p7signedData.generateSignedDataContent(signBlk);
		return Base64.encode(out);
	}

	/**
	 * Verifies a detached Base64 package against content supplied by the caller, then records the
	 * signed MAC and signer certificates. signedContent is not touched, since a detached package
	 * carries no content.
	 */
	public boolean p7VerifySignMessageDetached(byte[] content, byte[] signatureData, Session session)
			throws PKIException {

		PKCS7SignedData p7signedData = new PKCS7SignedData(session);

		p7signedData.loadBase64(signatureData);

		boolean outbool = p7signedData.verifyP7SignedData(content);
		signedMAC = p7signedData.getSignedMAC();

		verifyMsgOpt = true;
		sigerX509Cert = p7signedData.getSignerCerts();
		return outbool;
	}

	/**
	 * Verifies against a Base64 digest instead of content. It records the signer certificates and
	 * sets verifyMsgOpt, and leaves signedMAC and signedContent as they were.
	 */
	public boolean p7VerifySignByHash(byte[] contentHash, byte[] signatureData, Session session) throws PKIException {

		PKCS7SignedData p7signedData = new PKCS7SignedData(session);

		p7signedData.loadBase64(signatureData);

		boolean outbool = p7signedData.verifyP7SignedDataByHash(Base64.decode(contentHash));
		verifyMsgOpt = true;
		sigerX509Cert = p7signedData.getSignerCerts();
		return outbool;
	}

	/**
	 * Verifies a package with embedded content and records the MAC, the content and the signer
	 * certificates, so getSignedContent then returns the content that was just checked.
	 */
	public boolean p7VerifySignMessage(byte[] signatureData, Session session) throws PKIException {

		PKCS7SignedData p7signedData = new PKCS7SignedData(session);

		p7signedData.loadBase64(signatureData);

		boolean outbool = p7signedData.verifyP7SignedData();
		signedMAC = p7signedData.getSignedMAC();
		verifyMsgOpt = true;
		signedContent = p7signedData.getContent();
		sigerX509Cert = p7signedData.getSignerCerts();
		return outbool;
	}

	/**
	 * Throws 850913 unless a message verification has run on this instance. It can still return
	 * null, for example after a p1 or detached verification, which store no content.
	 */
	public byte[] getSignedContent() throws PKIException {
		if (!verifyMsgOpt)
			throw new PKIException("850913", "没有执行验签名操作");
		return signedContent;
	}

	/**
	 * In message mode the stored array is returned as it is. In file mode each stored certificate
	 * is re-encoded into an X509Cert, in store order; e.g. two certificates give an array of
	 * length 2, and an empty store gives null. With no verification yet it throws 850913.
	 */
	public X509Cert[] getSigerCert() throws PKIException {
		if (verifyMsgOpt)
			return sigerX509Cert;
		else if (verifyFileOpt) {
			int i = signerCertsList.size();
			if (i == 0)
				return null;

			// Overwrites sigerX509Cert, so the converted array remains until the next verify call.
			sigerX509Cert = new X509Cert[i];
			for (int j = 0; j < i; j++) {
				try {
					sigerX509Cert[j] = new X509Cert(((X509Certificate) signerCertsList.get(j)).getEncoded());
				} catch (CertificateEncodingException e) {
					throw new PKIException("850915", "获得签名者证书的X509Certificate编码失败 " + e.getMessage(), e);
				}
			}

			return sigerX509Cert;
		} else {
			throw new PKIException("850913", "没有执行验签名操作");
		}

	}

	/**
	 * Streams a file into a CMS SignedData written to signedFilePath, with one signer and that
	 * signer's certificate in the certificate set. isInContent is passed through to open. Every
	 * failure after the name check, including I/O, is reported as PKIException 850912 with the
	 * cause attached.
	 */
	public void p7SignFile(boolean isInContent, String orginFilePath, String signedFilePath, int bufferSize, String alg,
			JKey skey, X509Cert signercert, Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		CMSSignedDataStreamGenerator dataStreamGenerator = new CMSSignedDataStreamGenerator(session);
		// Digest OID string chosen from the signature name; e.g. SHA1_RSA gives the id of
		// PKCSObjectIdentifiers.sha1.
		String digestAlgId;
		if (alg.equals(MD5_RSA)) {
			digestAlgId = PKCSObjectIdentifiers.md5.getId();
		} else if (alg.equals(SHA1_RSA)) {
			digestAlgId = PKCSObjectIdentifiers.sha1.getId();
		} else {
			digestAlgId = PKCSObjectIdentifiers.sha256.getId();
		}
		try {
			dataStreamGenerator.addSigner(skey, signercert, digestAlgId);
		} catch (InvalidKeyException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		// A one-element Collection CertStore from the BC provider holds the signer certificate,
		// converted to a JCA certificate by Parser, so that certificate goes into the output.
		List certList = new ArrayList();
		certList.add(Parser.convertX509Cert(signercert));
		CertStore certstore = null;
		try {
			certstore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		try {
			dataStreamGenerator.addCertificatesAndCRLs(certstore);
		} catch (CMSException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (CertStoreException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		// Creating the FileOutputStream creates or empties signedFilePath before the original file
		// is opened, so a missing source still leaves the target file behind.
		File fout = new File(signedFilePath);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fout);
		} catch (FileNotFoundException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		try {
			OutputStream out = dataStreamGenerator.open(fos, isInContent);
			BufferedOutputStream bufferOut = new BufferedOutputStream(out, bufferSize);
			FileInputStream fileinput = new FileInputStream(orginFilePath);
			BufferedInputStream bufferInput = new BufferedInputStream(fileinput, bufferSize);
			// The size is taken once, before reading, and the loop stops at that many bytes; e.g.
			// a 10000-byte file with bufferSize 4096 is read as 4096, 4096 and 1808 bytes. An
			// empty file skips the loop and signs empty content, and an early end of stream
			// throws, reported as 850912.
			long contentLegth = fileinput.getChannel().size();
			byte[] buff = new byte[bufferSize];
			long hasRead = 0;
			while (true) {
				if (hasRead < contentLegth) {
					int i = bufferInput.read(buff);
					if (i != -1) {
						bufferOut.write(buff, 0, i);
						hasRead += i;

					} else {
						if (contentLegth != hasRead) {
							throw new Exception("读取原文数据错误");
						}
						break;
					}
				} else
					break;
			}
			// Order matters: closing bufferOut flushes its last buffered bytes into the generator
			// stream and closes that stream. Only after that is fos closed, so whatever the
			// generator writes on close reaches the file.
			bufferInput.close();
			bufferOut.close();
			fos.close();
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * Same as p7SignFile, except the signer also gets a signed attribute holding CFCA_MAC_ID
	 * followed by MACAddressUtil.getMacAddress(). An IOException while building that attribute is
	 * reported as 850614 rather than 850912.
	 */
	public void p7SignFileWithMAC(boolean isInContent, String orginFilePath, String signedFilePath, int bufferSize,
			String alg, JKey skey, X509Cert signercert, Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		CMSSignedDataStreamGenerator dataStreamGenerator = new CMSSignedDataStreamGenerator(session);
		String digestAlgId;
		if (alg.equals(MD5_RSA)) {
			digestAlgId = PKCSObjectIdentifiers.md5.getId();
		} else if (alg.equals(SHA1_RSA)) {
			digestAlgId = PKCSObjectIdentifiers.sha1.getId();
		} else {
			digestAlgId = PKCSObjectIdentifiers.sha256.getId();
		}
		try {
			// Builds the Attribute by hand as a SEQUENCE of the MAC OID and a SET holding one
			// OCTET STRING. getSignedMAC(SignerInformation) reads the first SET value as an octet
			// string, so it expects exactly this shape.
			DERObjectIdentifier type = PKCSObjectIdentifiers.id_ct_MACAddress;
			String macString = SignatureUtil.CFCA_MAC_ID + MACAddressUtil.getMacAddress();
			// Encoded with the platform default charset, and getSignedMAC decodes with the default
			// as well, so signer and verifier need compatible defaults.
			byte[] macData = macString.getBytes();
			DEROctetString macOctetString = new DEROctetString(macData);
			DERSet attrValues = new DERSet(macOctetString);
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(type);
			v.add(attrValues);
			DERSequence macAttr = new DERSequence(v);
			
			ASN1EncodableVector v1 = new ASN1EncodableVector();
			v1.add(macAttr);
			
			// DefaultSignedAttributeTableGenerator starts from this table and adds its standard
			// signed attributes, so the MAC attribute is signed together with them.
			AttributeTable extend = new AttributeTable(v1);
			DefaultSignedAttributeTableGenerator tableGenerator = new DefaultSignedAttributeTableGenerator(extend);

			dataStreamGenerator.addSigner(skey, signercert, digestAlgId, tableGenerator, null);
		} catch (InvalidKeyException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (IOException e) {
			throw new PKIException("850614", "产生签名数据包失败", e);
		}
		List certList = new ArrayList();
		certList.add(Parser.convertX509Cert(signercert));
		CertStore certstore = null;
		try {
			certstore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		try {
			dataStreamGenerator.addCertificatesAndCRLs(certstore);
		} catch (CMSException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (CertStoreException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		File fout = new File(signedFilePath);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fout);
		} catch (FileNotFoundException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		try {
			OutputStream out = dataStreamGenerator.open(fos, isInContent);
			BufferedOutputStream bufferOut = new BufferedOutputStream(out, bufferSize);
			FileInputStream fileinput = new FileInputStream(orginFilePath);
			BufferedInputStream bufferInput = new BufferedInputStream(fileinput, bufferSize);
			long contentLegth = fileinput.getChannel().size();
			byte[] buff = new byte[bufferSize];
			long hasRead = 0;
			while (true) {
				if (hasRead < contentLegth) {
					int i = bufferInput.read(buff);
					if (i != -1) {
						bufferOut.write(buff, 0, i);
						hasRead += i;
					} else {
						if (contentLegth != hasRead) {
							throw new Exception("读取原文数据错误");
						}
						break;
					}
				} else
					break;
			}
			bufferInput.close();
			bufferOut.close();
			fos.close();
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * Signs a file, keeps the CMS output in memory and returns it in Base64. open is given false,
	 * the value p7SignFile passes for a detached signature, and p7VerifySignFileDetachedOutMsg is
	 * its matching check.
	 */
	public byte[] p7SignFileDetachedOutMsg(String orginFilePath, int bufferSize, String alg, JKey skey,
			X509Cert signercert, Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		CMSSignedDataStreamGenerator dataStreamGenerator = new CMSSignedDataStreamGenerator(session);
		String digestAlgId;
		if (alg.equals(MD5_RSA)) {
			digestAlgId = PKCSObjectIdentifiers.md5.getId();
		} else if (alg.equals(SHA1_RSA)) {
			digestAlgId = PKCSObjectIdentifiers.sha1.getId();
		} else {
			digestAlgId = PKCSObjectIdentifiers.sha256.getId();
		}
		try {
			dataStreamGenerator.addSigner(skey, signercert, digestAlgId);
		} catch (InvalidKeyException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		List certList = new ArrayList();
		certList.add(Parser.convertX509Cert(signercert));
		CertStore certstore = null;
		try {
			certstore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		try {
			dataStreamGenerator.addCertificatesAndCRLs(certstore);
		} catch (CMSException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (CertStoreException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		// The whole CMS output collects in this buffer before it is encoded.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			OutputStream out = dataStreamGenerator.open(bos, false);
			BufferedOutputStream bufferOut = new BufferedOutputStream(out, bufferSize);

			FileInputStream fileinput = new FileInputStream(orginFilePath);
			BufferedInputStream bufferInput = new BufferedInputStream(fileinput, bufferSize);
			// Same size-bounded copy loop as in p7SignFile: it stops at the size read here, and an
			// early end of stream throws.
			long contentLegth = fileinput.getChannel().size();
			byte[] buff = new byte[bufferSize];
			long hasRead = 0;
			while (true) {
				if (hasRead < contentLegth) {
					int i = bufferInput.read(buff);
					if (i != -1) {
						bufferOut.write(buff, 0, i);
						hasRead += i;
					} else {
						if (contentLegth != hasRead) {
							throw new Exception("读取原文数据错误");
						}
						break;
					}
				} else
					break;
			}
			bufferInput.close();
			bufferOut.close();
			// Closing bufferOut finishes the generator output into bos. Closing a
			// ByteArrayOutputStream has no effect, so toByteArray below still returns all the
			// bytes.
			bos.close();
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		byte[] sign = bos.toByteArray();
		return Base64.encode(sign);
	}

	/**
	 * Detached, in-memory form of p7SignFileWithMAC. It uses the same MAC attribute and returns
	 * Base64 in the same way as p7SignFileDetachedOutMsg.
	 */
	public byte[] p7SignFileDetachedOutMsgWithMAC(String orginFilePath, int bufferSize, String alg, JKey skey,
			X509Cert signercert, Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");

		CMSSignedDataStreamGenerator dataStreamGenerator = new CMSSignedDataStreamGenerator(session);
		String digestAlgId;
		if (alg.equals(MD5_RSA)) {
			digestAlgId = PKCSObjectIdentifiers.md5.getId();
		} else if (alg.equals(SHA1_RSA)) {
			digestAlgId = PKCSObjectIdentifiers.sha1.getId();
		} else {
			digestAlgId = PKCSObjectIdentifiers.sha256.getId();
		}
		try {
			// Same attribute layout as in p7SignFileWithMAC; both blocks must keep this shape for
			// getSignedMAC to read it.
			DERObjectIdentifier type = PKCSObjectIdentifiers.id_ct_MACAddress;
			String macString = SignatureUtil.CFCA_MAC_ID + MACAddressUtil.getMacAddress();
			byte[] macData = macString.getBytes();
			DEROctetString macOctetString = new DEROctetString(macData);
			DERSet attrValues = new DERSet(macOctetString);
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(type);
			v.add(attrValues);
			DERSequence macAttr = new DERSequence(v);
			
			ASN1EncodableVector v1 = new ASN1EncodableVector();
			v1.add(macAttr);
			
			AttributeTable extend = new AttributeTable(v1);
			DefaultSignedAttributeTableGenerator tableGenerator = new DefaultSignedAttributeTableGenerator(extend);

			dataStreamGenerator.addSigner(skey, signercert, digestAlgId, tableGenerator, null);
		} catch (InvalidKeyException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (IOException e) {
			throw new PKIException("850614", "产生签名数据包失败", e);
		}
		List certList = new ArrayList();
		certList.add(Parser.convertX509Cert(signercert));
		CertStore certstore = null;
		try {
			certstore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		try {
			dataStreamGenerator.addCertificatesAndCRLs(certstore);
		} catch (CMSException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (CertStoreException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// false here has the same role as in p7SignFileDetachedOutMsg.
			OutputStream out = dataStreamGenerator.open(bos, false);
			BufferedOutputStream bufferOut = new BufferedOutputStream(out, bufferSize);

			FileInputStream fileinput = new FileInputStream(orginFilePath);
			BufferedInputStream bufferInput = new BufferedInputStream(fileinput, bufferSize);
			long contentLegth = fileinput.getChannel().size();
			byte[] buff = new byte[bufferSize];
			long hasRead = 0;
			while (true) {
				if (hasRead < contentLegth) {
					int i = bufferInput.read(buff);
					if (i != -1) {
						bufferOut.write(buff, 0, i);
						hasRead += i;
					} else {
						if (contentLegth != hasRead) {
							throw new Exception("读取原文数据错误");
						}
						break;
					}
				} else
					break;
			}
			bufferInput.close();
			bufferOut.close();
			bos.close();
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		byte[] sign = bos.toByteArray();
		return Base64.encode(sign);
	}

	/**
	 * Adds a signature to a detached signature file. The old signers and certificates are kept,
	 * the new signer is added, and the original file is streamed again so the new signer's digest
	 * can be computed; the result goes to reSignedFilePath. The existing signature file is fully
	 * parsed by CMSSignedData, not streamed.
	 */
	public void p7ReSignFileDetached(String orginFilePath, String signedFilePath, String reSignedFilePath,
			int bufferSize, String alg, JKey skey, X509Cert cert, Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");
		try {
			FileInputStream fis = new FileInputStream(signedFilePath);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			CMSSignedData cmsSignedData = new CMSSignedData(bis);
			CertStore certstore = cmsSignedData.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = cmsSignedData.getSignerInfos();
			// A null selector returns every certificate in the store, so all certificates of the
			// old package carry over.
			Collection certColl = certstore.getCertificates(null);
			String digestAlgId;
			if (alg.equals(MD5_RSA)) {
				digestAlgId = PKCSObjectIdentifiers.md5.getId();
			} else if (alg.equals(SHA1_RSA)) {
				digestAlgId = PKCSObjectIdentifiers.sha1.getId();
			} else {
				digestAlgId = PKCSObjectIdentifiers.sha256.getId();
			}
			FileOutputStream fos = new FileOutputStream(reSignedFilePath);
			CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator(session);
			// The new signer is registered first, then the existing SignerInformation objects are
			// added unchanged; their old signatures match only because the same original content
			// is fed through below.
			generator.addSigner(skey, cert, digestAlgId);

			generator.addSigners(signers);
			List certList = new ArrayList();
			certList.add(Parser.convertX509Cert(cert));
			// The new certificate comes first, followed by all the old ones, in a fresh Collection
			// CertStore.
			certList.addAll(certColl);
			CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
			generator.addCertificatesAndCRLs(certs);
			// This open takes no boolean, unlike the signing methods; the original file is then
			// streamed through it in the same way.
			OutputStream out = generator.open(fos);

			BufferedOutputStream bos = new BufferedOutputStream(out, bufferSize);
			FileInputStream orginFileInput = new FileInputStream(orginFilePath);
			BufferedInputStream orginInput = new BufferedInputStream(orginFileInput, bufferSize);
			byte[] buf = new byte[bufferSize];
			// readBytes is the original file's size and writeBytes the count copied so far; the
			// loop ends at that size, or throws if the stream ends early.
			long readBytes = orginFileInput.getChannel().size();
			long writeBytes = 0;
			while (writeBytes < readBytes) {
				int i = orginInput.read(buf);
				if (i != -1) {
					bos.write(buf, 0, i);
					writeBytes += i;
				} else {
					if (readBytes != writeBytes) {
						throw new Exception("读取数据错误");
					}
					break;
				}
			}
			// bos is closed before fos so the generator finishes writing into the file; bis, the
			// old signature file, is only closed here.
			orginInput.close();
			bos.close();
			bis.close();
			fos.close();
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * In-memory form of p7ReSignFileDetached: the existing signature arrives as Base64 and the
	 * combined signature is returned as Base64.
	 */
	public byte[] p7ReSignFileDetachedOutMsg(String orginFilePath, byte[] reSignedMsg, int bufferSize, String alg,
			JKey skey, X509Cert cert, Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");
		try {
			// Decoded from Base64 before parsing; invalid input fails inside the try and becomes
			// 850912.
			ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(reSignedMsg));
			BufferedInputStream bis2 = new BufferedInputStream(bis, bufferSize);
			CMSSignedData cmsSignedData = new CMSSignedData(bis2);
			CertStore certstore = cmsSignedData.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = cmsSignedData.getSignerInfos();
			Collection certColl = certstore.getCertificates(null);
			String digestAlgId;
			if (alg.equals(MD5_RSA)) {
				digestAlgId = PKCSObjectIdentifiers.md5.getId();
			} else if (alg.equals(SHA1_RSA)) {
				digestAlgId = PKCSObjectIdentifiers.sha1.getId();
			} else {
				digestAlgId = PKCSObjectIdentifiers.sha256.getId();
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator(session);
			generator.addSigner(skey, cert, digestAlgId);

			generator.addSigners(signers);
			List certList = new ArrayList();
			certList.add(Parser.convertX509Cert(cert));
			certList.addAll(certColl);
			CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
			generator.addCertificatesAndCRLs(certs);
			// Output goes to the in-memory bos, whose bytes are encoded after the streams are
			// closed below.
			OutputStream out = generator.open(bos);

			BufferedOutputStream bos2 = new BufferedOutputStream(out, bufferSize);
			FileInputStream orginFileInput = new FileInputStream(orginFilePath);
			BufferedInputStream orginInput = new BufferedInputStream(orginFileInput, bufferSize);
			byte[] buf = new byte[bufferSize];
			long readBytes = orginFileInput.getChannel().size();
			long writeBytes = 0;
			while (writeBytes < readBytes) {
				int i = orginInput.read(buf);
				if (i != -1) {
					bos2.write(buf, 0, i);
					writeBytes += i;
				} else {
					if (readBytes != writeBytes) {
						throw new Exception("读取数据错误");
					}
					break;
				}
			}
			orginInput.close();
			bos2.close();
			bis2.close();
			bos.close();

			byte[] signBlk = bos.toByteArray();
			return Base64.encode(signBlk);
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

	}

	/**
	 * Verifies a detached signature file against the original file. The original is wrapped as a
	 * typed stream of PKCS #7 data so the parser treats it as the external content. Each signer is
	 * checked against the first certificate matching its identifier, stopping at the first
	 * failure. With no signers the result stays false; on success the instance switches to file
	 * mode.
	 */
	public boolean p7VerifySignFileDetached(String orginFilePath, String signedFilePath, int bufferSize, Session session)
			throws PKIException {

		FileInputStream fileinput;
		try {
			fileinput = new FileInputStream(signedFilePath);
		} catch (FileNotFoundException e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		BufferedInputStream bInput = new BufferedInputStream(fileinput, bufferSize);
		FileInputStream orginFileInput;
		try {
			orginFileInput = new FileInputStream(orginFilePath);
		} catch (FileNotFoundException e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		CMSTypedStream signedContent = new CMSTypedStream(PKCSObjectIdentifiers.data.getId(), orginFileInput,
				bufferSize);

		boolean result = false;
		try {
			CMSSignedDataParser cmsParser = new CMSSignedDataParser(signedContent, bInput);
			// In SignedData the content comes before the certificates and signer infos, so the
			// parser has to pass the content stream before it can read them.
			cmsParser.getSignedContent().drain();
			CertStore certs = cmsParser.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = cmsParser.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				// If no certificate matches the signer ID, certIt.next() throws; that is caught
				// below and reported as 850914, not returned as false.
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				// result keeps the outcome of the last signer checked, and the break on false
				// keeps it false, so true means every signer passed. The MAC is read only from
				// signers that passed.
				result = signer.verify(cert, "BC");
				if (!result)
					break;
				this.signedMAC = getSignedMAC(signer);
			}
			// All certificates in the store are kept, not only those of the signers.
			Iterator certIt = certs.getCertificates(null).iterator();
			signerCertsList = new ArrayList();
			while (certIt.hasNext()) {
				signerCertsList.add(certIt.next());
			}
			cmsParser.close();
			// The flags change only after parsing succeeds, so an exception leaves the previous
			// mode in place.
			verifyFileOpt = true;
			verifyMsgOpt = false;
		} catch (Exception e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Same check as p7VerifySignFileDetached, but the signature comes as Base64 bytes, e.g. the
	 * output of p7SignFileDetachedOutMsg.
	 */
	public boolean p7VerifySignFileDetachedOutMsg(String orginFilePath, byte[] signedFileData, int bufferSize,
			Session session) throws PKIException {
		ByteArrayInputStream signInput = new ByteArrayInputStream(Base64.decode(signedFileData));
		BufferedInputStream bInput = new BufferedInputStream(signInput, bufferSize);

		FileInputStream orginFileInput;
		try {
			orginFileInput = new FileInputStream(orginFilePath);
		} catch (FileNotFoundException e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		// The original file is wrapped with the PKCS #7 data OID, as in the file-based detached
		// verifier.
		CMSTypedStream signedContent = new CMSTypedStream(PKCSObjectIdentifiers.data.getId(), orginFileInput,
				bufferSize);

		boolean result = false;
		try {
			CMSSignedDataParser cmsParser = new CMSSignedDataParser(signedContent, bInput);
			cmsParser.getSignedContent().drain();
			CertStore certs = cmsParser.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = cmsParser.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				result = signer.verify(cert, "BC");
				if (!result)
					break;
				this.signedMAC = getSignedMAC(signer);
			}
			Iterator certIt = certs.getCertificates(null).iterator();
			signerCertsList = new ArrayList();
			while (certIt.hasNext()) {
				signerCertsList.add(certIt.next());
			}
			cmsParser.close();
			verifyFileOpt = true;
			verifyMsgOpt = false;
		} catch (Exception e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Verifies a signature file whose content is embedded, so no external content stream is built.
	 * Signer checks, the result rules and the stored state are the same as in
	 * p7VerifySignFileDetached.
	 */
	public boolean p7VerifySignFile(String orginFilePath, String signedFilePath, int bufferSize, Session session)
			throws PKIException {
		FileInputStream fileinput;
		try {
			fileinput = new FileInputStream(signedFilePath);
		} catch (FileNotFoundException e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		BufferedInputStream bInput = new BufferedInputStream(fileinput, bufferSize);
		CMSSignedDataParser cmsParser;
		boolean result = false;
		try {
			cmsParser = new CMSSignedDataParser(bInput);
			// The embedded content is drained, with orginFilePath as the argument, before
			// certificates and signer infos can be read.
			cmsParser.getSignedContent().drain(orginFilePath);
			CertStore certs = cmsParser.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = cmsParser.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();
				result = signer.verify(cert, "BC");
				if (!result)
					break;
				this.signedMAC = getSignedMAC(signer);
			}
			Iterator certIt = certs.getCertificates(null).iterator();
			signerCertsList = new ArrayList();
			while (certIt.hasNext()) {
				signerCertsList.add(certIt.next());
			}
			cmsParser.close();
			verifyFileOpt = true;
			verifyMsgOpt = false;
		} catch (Exception e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Adds a signer to a file with embedded content. orginFilePath is read as a CMS signature
	 * file; its content is drained into memory, the old signers and certificates are kept, and a
	 * new package is written to reSignedFilePath with open given true. Memory use grows with the
	 * size of the content.
	 */
	public void p7ReSignFile(String orginFilePath, String reSignedFilePath, int bufferSize, String alg, JKey skey,
			X509Cert cert, Session session) throws PKIException {
		if (!alg.equals(MD5_RSA) && !alg.equals(SHA1_RSA) && !alg.equals(SHA256_RSA))
			throw new PKIException("850911", "不支持的签名算法");
		try {
			FileInputStream fis = new FileInputStream(orginFilePath);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			CMSSignedDataParser cmsParser = new CMSSignedDataParser(bis);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The content is buffered because the parser must pass it before the signer infos can
			// be read, while the generator needs its signers before any content is written.
			cmsParser.getSignedContent().drain(bos);
			CertStore certstore = cmsParser.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = cmsParser.getSignerInfos();
			// A null selector copies every certificate of the old package into the new one.
			Collection certColl = certstore.getCertificates(null);
			String digestAlgId;
			if (alg.equals(MD5_RSA)) {
				digestAlgId = PKCSObjectIdentifiers.md5.getId();
			} else if (alg.equals(SHA1_RSA)) {
				digestAlgId = PKCSObjectIdentifiers.sha1.getId();
			} else {
				digestAlgId = PKCSObjectIdentifiers.sha256.getId();
			}
			FileOutputStream fos = new FileOutputStream(reSignedFilePath);
			CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator(session);
			generator.addSigner(skey, cert, digestAlgId);

			generator.addSigners(signers);
			List certList = new ArrayList();
			certList.add(Parser.convertX509Cert(cert));
			certList.addAll(certColl);
			CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
			generator.addCertificatesAndCRLs(certs);
			OutputStream out = generator.open(fos, true);

			BufferedOutputStream bos2 = new BufferedOutputStream(out, bufferSize);
			// Writes the buffered content through the generator; closing bos2 next finishes the
			// new package before fos is closed.
			bos.writeTo(bos2);
			bos2.close();
			bos.close();
			cmsParser.close();
			fos.close();
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * Verifies the signatures of a time-stamp token. The input goes through Parser.convertBase64
	 * and is then Base64-decoded. The signer loop matches the file verifiers, but no MAC is
	 * recorded. On success the instance switches to file mode, so getSigerCert returns the token's
	 * certificates.
	 */
	public boolean verifyTimeStamp(byte[] timeStamp, Session session) throws PKIException {
		byte[] timeStampData = Parser.convertBase64(timeStamp);
		CMSSignedDataParser cmsParser;
		boolean result = false;
		try {
			cmsParser = new CMSSignedDataParser(new ByteArrayInputStream(Base64.decode(timeStampData)));
			cmsParser.getSignedContent().drain();
			CertStore certs = cmsParser.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = cmsParser.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				result = signer.verify(cert, "BC");
				if (!result)
					break;
			}
			// These certificates replace signerCertsList even though this is a time-stamp check,
			// not a file check.
			Iterator certIt = certs.getCertificates(null).iterator();
			signerCertsList = new ArrayList();
			while (certIt.hasNext()) {
				signerCertsList.add(certIt.next());
			}
			cmsParser.close();
			verifyFileOpt = true;
			verifyMsgOpt = false;
		} catch (Exception e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns the signingTime signed attribute, formatted as yyyy-MM-dd HH:mm:ss in the JVM's
	 * default time zone. With several signers the last one's time is returned, and with none the
	 * result is null. A signer lacking signed attributes or signingTime causes an exception,
	 * reported as 850914.
	 */
	public String getTimeFromTimeStamp(byte[] timeStamp) throws PKIException {
		CMSSignedDataParser cmsParser;
		try {
			byte[] timeStampData = Parser.convertBase64(timeStamp);
			cmsParser = new CMSSignedDataParser(new ByteArrayInputStream(Base64.decode(timeStampData)));
			cmsParser.getSignedContent().drain();
			SignerInformationStore signers = cmsParser.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			String signingTime = null;
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				AttributeTable signAttrTab = signer.getSignedAttributes();
				// Time accepts both UTCTime and GeneralizedTime for the first attribute value.
				Date d = Time.getInstance(signAttrTab.get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)
						.getDERObject()).getDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				signingTime = sdf.format(d);
			}
			cmsParser.close();
			return signingTime;
		} catch (Exception e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * Value stored by the last verification that recorded one; null if none has.
	 */
	public String getSignedMAC() {
		return signedMAC;
	}

	// the MAC address the signer put into its signed attributes, without the CFCASECLD prefix
	private static String getSignedMAC(SignerInformation signer) {
		AttributeTable signAttrTab = signer.getSignedAttributes();
		// A signer with no signed attributes, no MAC attribute, or a first value that is not an
		// octet string yields null.
		Attribute macAttr = signAttrTab == null ? null : signAttrTab.get(PKCSObjectIdentifiers.id_ct_MACAddress);
		if (macAttr == null || !(macAttr.getAttrValues().getObjectAt(0) instanceof ASN1OctetString))
			return null;
		String mac = new String(((ASN1OctetString) macAttr.getAttrValues().getObjectAt(0)).getOctets());
		// indexOf only tests that the prefix is present; the first CFCA_MAC_ID.length() characters
		// are then dropped. Both signing methods put the prefix first, e.g. CFCA_MAC_ID followed
		// by text M returns M.
		return mac.indexOf(CFCA_MAC_ID) == -1 ? null : mac.substring(CFCA_MAC_ID.length());
	}

}
