/*
 * Reads and writes PKCS#7 certificate chains (P7B). File, stream and byte inputs all lead into the
 * byte-array parser, which strips optional Base64, parses a ContentInfo and hands it to the
 * ContentInfo parser that extracts the certificates. The generators go the other way: generateP7b
 * builds a certificate-only SignedData, and the file, DER and Base64 variants just encode its
 * result.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import com.lorvatix.util.pki.cert.X509Cert;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class P7B {
	/**
	 * Accepts only signedData content; each entry in the certificates set becomes an X509Cert in
	 * enumeration order, so an empty set yields an empty array.
	 */
	public X509Cert[] parseP7b(ContentInfo contentInfo) throws PKIException {
		if (!contentInfo.getContentType().equals(PKCSObjectIdentifiers.signedData))
			throw new PKIException("850601", "解析P7B证书链结构失败 证书链类型不匹配 " + contentInfo.getContentType().getId());
		SignedData sd = SignedData.getInstance(contentInfo.getContent());
		Enumeration e = sd.getCertificates().getObjects();
		Vector vec = new Vector();
		while (e.hasMoreElements()) {
			X509CertificateStructure cs = X509CertificateStructure.getInstance(e.nextElement());
			X509Cert cert = new X509Cert(cs);

			vec.add(cert);
		}

		X509Cert[] certs = new X509Cert[vec.size()];
		vec.toArray(certs);
		return certs;
	}

	public X509Cert[] parseP7b(String p7bFilePath) throws PKIException {
		byte[] b;
		try {
			// Reads the whole file into memory, sized by available(), then reuses the byte-array
			// parser; open or read errors are wrapped as PKIException.
			FileInputStream f = new FileInputStream(p7bFilePath);
			b = new byte[f.available()];
			f.read(b);

			f.close();
		} catch (Exception e) {
			throw new PKIException("850601", "解析P7B证书链结构失败", e);
		}

		return parseP7b(b);
	}

	public X509Cert[] parseP7b(InputStream inputStream) throws PKIException {
		try {
			// The caller's stream is read to the end and closed here, so it cannot be reused
			// afterwards.
			byte[] b = Streams.readAll(inputStream);

			inputStream.close();

			return parseP7b(b);
		} catch (Exception e) {
			throw new PKIException("850601", "解析P7B证书链结构失败", e);
		}
	}

	public X509Cert[] parseP7b(byte[] p7bData) throws PKIException {
		byte[] b = p7bData;

		// Base64 input is first passed through Parser.convertBase64 and then decoded, so both
		// Base64 text and raw DER reach the tag check below.
		if (Parser.isBase64Encode(b)) {
			b = Parser.convertBase64(b);
			b = Base64.decode(b);
		}

		// DER encoding must start with a SEQUENCE tag (0x30)
		if (b[0] != 48) {
			throw new PKIException("850601",
					"解析P7B证书链结构失败", new Exception("The P7B certification chain content error."));
		}
		try {
			ASN1Sequence seq = (ASN1Sequence) Parser.writeBytes2DERObj(b);
			ContentInfo contentInfo = ContentInfo.getInstance(seq);

			return parseP7b(contentInfo);
		} catch (Exception e) {
			throw new PKIException("850601", "解析P7B证书链结构失败", e);
		}
	}

	/**
	 * Builds a degenerate SignedData with version 1, empty digest-algorithm and signer-info sets,
	 * a data content with nothing in it and no CRLs, so the structure carries certificates and
	 * holds no signature.
	 */
	public ContentInfo generateP7b(X509Cert[] certs) {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (int i = 0; i < certs.length; i++) {
			X509Cert cert = certs[i];
			vector.add(cert.getCertStructure());
		}

		DERSet certSet = new DERSet(vector);

		DERSet digestAlgSet = new DERSet();

		DERSet signerInfoSet = new DERSet();

		ContentInfo cainfo = new ContentInfo(PKCSObjectIdentifiers.data, null);

		SignedData sd = new SignedData(new DERInteger(1), digestAlgSet, cainfo, certSet, null, signerInfoSet);

		return new ContentInfo(PKCSObjectIdentifiers.signedData, sd);
	}

	public void generateP7bFile(X509Cert[] certs, String p7bFilePath) throws PKIException {
		ContentInfo ci = generateP7b(certs);
		try {
			FileOutputStream fo = new FileOutputStream(p7bFilePath);
			DEROutputStream out = new DEROutputStream(fo);

			out.writeObject(ci.getDERObject());

			out.close();
			fo.close();
		} catch (Exception e) {
			throw new PKIException("850600", "产生P7B证书链结构失败", e);
		}
	}

	public byte[] generateP7bData_DER(X509Cert[] certs) throws PKIException {
		ContentInfo ci = generateP7b(certs);
		return Parser.writeDERObj2Bytes(ci.getDERObject());
	}

	public byte[] generateP7bData_B64(X509Cert[] certs) throws PKIException {
		byte[] b = generateP7bData_DER(certs);
		b = Base64.encode(b);
		return b;
	}
}
