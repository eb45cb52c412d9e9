/*
 * Streams PKCS#7 signed data through BouncyCastle's generator, but the signature itself is made by
 * a Session. Each signer gets a SessionContentSigner that buffers what BouncyCastle hands it and
 * signs it with the signer's JKey when asked. Digests of the content are still computed by the
 * "BC" provider, so that provider must be installed.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * 以流方式产生 PKCS#7 签名数据: 签名者的私钥 (JKey) 由会话签名, 其余同 BouncyCastle 的流式产生器
 */
public class CMSSignedDataStreamGenerator extends org.bouncycastle.cms.CMSSignedDataStreamGenerator {

	private Session session = null;

	public CMSSignedDataStreamGenerator(Session session) {
		this.session = session;
	}

	/**
	 * 添加签名者, 带默认签名属性 (contentType, signingTime, messageDigest)
	 * @param priKey 签名者私钥
	 * @param cert 签名者证书
	 * @param digestOID 摘要算法 OID (MD5, SHA1 或 SHA256)
	 */
	public void addSigner(JKey priKey, X509Cert cert, String digestOID)
			throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		// The default generator adds contentType, signingTime and messageDigest as signed
		// attributes, and no unsigned ones.
		addSigner(priKey, cert, digestOID, new DefaultSignedAttributeTableGenerator(), null);
	}

	/**
	 * 添加签名者
	 * @param priKey 签名者私钥
	 * @param cert 签名者证书
	 * @param digestOID 摘要算法 OID (MD5, SHA1 或 SHA256)
	 * @param sAttr 签名属性产生器
	 * @param unsAttr 非签名属性产生器, 可为 null
	 */
	public void addSigner(JKey priKey, X509Cert cert, String digestOID, CMSAttributeTableGenerator sAttr,
			CMSAttributeTableGenerator unsAttr) throws InvalidKeyException, NoSuchProviderException,
			NoSuchAlgorithmException {
		String digest;
		// Only these three digest OIDs are accepted; any other is rejected before the builder is
		// touched.
		if (digestOID.equals(PKCSObjectIdentifiers.md5.getId())) {
			digest = "MD5";
		} else if (digestOID.equals(PKCSObjectIdentifiers.sha1.getId())) {
			digest = "SHA1";
		} else if (digestOID.equals(PKCSObjectIdentifiers.sha256.getId())) {
			digest = "SHA256";
		} else {
			throw new NoSuchAlgorithmException("不支持的摘要算法 " + digestOID);
		}
		// The key type prefix chooses the scheme. For example, a SHA1 OID with an "RSA_Private"
		// key gives "SHA1withRSAEncryption", while any key not starting with "RSA", such as
		// "ECDES_Private", gives a "withECDSA" name.
		String sigAlg = digest + (priKey.getKeyType().startsWith("RSA") ? "withRSAEncryption" : "withECDSA");
		try {
			SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
			builder.setSignedAttributeGenerator(sAttr).setUnsignedAttributeGenerator(unsAttr);
			// The certificate is re-encoded into a holder so BouncyCastle can take the signer's
			// issuer and serial number from it.
			addSignerInfoGenerator(builder.build(new SessionContentSigner(sigAlg, priKey),
					new X509CertificateHolder(cert.getEncoded())));
		} catch (Exception e) {
			// Any builder or certificate failure is reported as InvalidKeyException, keeping to
			// the method's declared exceptions.
			throw new InvalidKeyException("添加签名者失败 " + e.getMessage(), e);
		}
	}

	/** 收集签名属性 (或原文), 关闭时由会话用签名者私钥签名 */
	private class SessionContentSigner implements ContentSigner {

		private final AlgorithmIdentifier algId;
		private final Mechanism mechanism;
		private final JKey priKey;
		/**
		 * This gathers every byte BouncyCastle writes for signing: the DER signed attributes, or
		 * the content itself when there are none. It is never reset.
		 */
		private final ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		SessionContentSigner(String sigAlg, JKey priKey) {
			// The finder is given the name without "Encryption", for example "SHA256withRSA",
			// while the Mechanism below keeps the full name for the session.
			this.algId = new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg.replace("Encryption", ""));
			this.mechanism = new Mechanism(sigAlg);
			this.priKey = priKey;
		}

		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return algId;
		}

		public OutputStream getOutputStream() {
			return bOut;
		}

		public byte[] getSignature() {
			try {
				// The signature is computed only now, over everything buffered so far, using the
				// outer generator's session.
				return session.sign(mechanism, priKey, bOut.toByteArray());
			} catch (PKIException e) {
				// ContentSigner.getSignature cannot throw checked exceptions, so the PKIException
				// is carried in BouncyCastle's runtime exception.
				throw new RuntimeOperatorException("签名失败 " + e.getMessage(), e);
			}
		}
	}
}
