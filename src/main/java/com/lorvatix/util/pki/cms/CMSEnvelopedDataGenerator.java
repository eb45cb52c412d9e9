/*
 * Builds a CMS EnvelopedData in memory. First one symmetric session key is obtained for the
 * mechanism. Then, for each recipient collected by the base class, that key is wrapped under the
 * recipient's public key. Finally the whole content is encrypted with it. The session does all key
 * generation and encryption, and the content's algorithm identifier is built from the mechanism's
 * OID and parameters.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.pkcs.PKCS7EnvelopedData;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * 创建消息数字信封: 会话密钥由会话产生, 加密原文后再用各接收者公钥加密
 */
public class CMSEnvelopedDataGenerator extends CMSEnvelopedGenerator {

	/**
	 * This Session does both the content encryption and every recipient's key wrapping.
	 */
	private Session session = null;

	public CMSEnvelopedDataGenerator(Session session) {
		this.session = session;
	}

	/**
	 * 产生数字信封
	 * @param content 原文
	 * @param mechanism 对称加密算法 (CBC 模式带 CBCParam)
	 * @return 数字信封
	 * @throws PKIException 产生会话密钥或加密失败
	 * @throws IOException 读取原文失败
	 * @throws CMSException 读取原文失败
	 */
	public CMSEnvelopedData generate(CMSProcessable content, Mechanism mechanism)
			throws PKIException, IOException, CMSException {
		// The key must exist before any RecipientInfo is built, since every recipient wraps this
		// same key.
		JKey sessionKey = CMSEnvelopedDataStreamGenerator.getSessionKey(mechanism, session);
		if (sessionKey == null) {
			throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
		}
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		// The recipients are processed in the order they were added. With none added, the
		// recipient set is empty and the envelope still builds.
		for (Iterator it = recipientInfs.iterator(); it.hasNext();) {
			recipientInfos.add(((RecipientInf) it.next()).toRecipientInfo(sessionKey, session));
		}
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		// The whole content is buffered in memory before encryption.
		content.write(bOut);
		byte[] encrypted = session.encrypt(mechanism, sessionKey, bOut.toByteArray());
		AlgorithmIdentifier encAlg = CMSEnvelopedDataStreamGenerator.getAlgorithmIdentifier(mechanism,
				(DERObjectIdentifier) PKCS7EnvelopedData.MECH_OID.get(mechanism.getMechanismType()));
		EncryptedContentInfo eci = new EncryptedContentInfo(CMSObjectIdentifiers.data, encAlg,
				new DEROctetString(encrypted));
		// The originator info and unprotected attributes are both left absent.
		EnvelopedData envelopedData = new EnvelopedData(null, new DERSet(recipientInfos), eci, null);
		return new CMSEnvelopedData(new ContentInfo(CMSObjectIdentifiers.envelopedData, envelopedData));
	}
}
