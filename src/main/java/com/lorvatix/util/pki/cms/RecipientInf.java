/*
 * Holds one key-transport recipient of an envelope: its public key and its identifier, either
 * issuer plus serial number or a subject key identifier. toRecipientInfo wraps a session key under
 * that public key through a Session. It picks RSA PKCS#1 or EC_DSA by the key's type prefix and
 * returns the encoded KeyTransRecipientInfo.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 数字信封的一个密钥传输接收者: 接收者公钥及其标识 (证书的颁发者和序列号, 或主题密钥标识符)
 */
public class RecipientInf {

	private JKey pubKey;
	private RecipientIdentifier rid;

	/**
	 * The identifier is the certificate's issuer name and serial number, as taken from the
	 * certificate structure.
	 */
	public RecipientInf(X509Cert cert) throws PKIException {
		X509CertificateStructure certStruct = cert.getCertStructure();
		this.pubKey = cert.getPublicKey();
		this.rid = new RecipientIdentifier(new IssuerAndSerialNumber(certStruct.getIssuer(),
				certStruct.getSerialNumber().getValue()));
	}

	public RecipientInf(JKey pubKey, byte[] subKeyId) {
		this.pubKey = pubKey;
		// The byte array is used as the subject key identifier exactly as given, without being
		// checked or computed.
		this.rid = new RecipientIdentifier(new DEROctetString(subKeyId));
	}

	/**
	 * 用接收者公钥加密会话密钥, 产生接收者信息
	 * @param sessionKey 会话密钥
	 * @param session 会话
	 * @return KeyTransRecipientInfo 形式的 RecipientInfo
	 * @throws PKIException 加密失败或公钥算法不支持
	 */
	public DEREncodable toRecipientInfo(JKey sessionKey, Session session) throws PKIException {
		AlgorithmIdentifier keyEncAlg;
		Mechanism m;
		// The choice rests only on the key type's prefix, as set when the key pair was generated:
		// "RSA_..." or "ECDES_...".
		if (pubKey.getKeyType().startsWith("RSA")) {
			keyEncAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
			m = new Mechanism("RSA/ECB/PKCS1PADDING");
		} else if (pubKey.getKeyType().startsWith("ECDES")) {
			keyEncAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new DERNull());
			// A session such as JSoftLib routes "EC_DSA" to its ECIES scheme, whose output starts
			// with the length-prefixed ephemeral point.
			m = new Mechanism("EC_DSA");
		} else {
			throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
		}
		// Only the raw session key bytes are wrapped; the content algorithm and IV travel
		// separately in the envelope.
		byte[] encKey = session.encrypt(m, pubKey, sessionKey.getKey());
		return new RecipientInfo(new KeyTransRecipientInfo(rid, keyEncAlg, new DEROctetString(encKey)));
	}
}
