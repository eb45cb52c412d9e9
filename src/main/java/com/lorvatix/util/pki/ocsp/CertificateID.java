/*
 * Builds and wraps the OCSP CertID that names one certificate in a status request: a hash
 * algorithm, hashes of the issuer's name and key, and a serial number. Each of the three building
 * constructors picks MD5, MD2 or, for any other OID, SHA1. It then asks the supplied Session to
 * compute both digests and stores the resulting CertID in the single field that every getter,
 * equals and hashCode read. Any failure while building is rethrown as PKIException 850810.
 */
package com.lorvatix.util.pki.ocsp;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.math.BigInteger;

/**
 * 用来标识证书的ID<br>
 */
public class CertificateID {

	/**
	 * 证书ID构造时,用来生成哈希算法的OID<br>
	 * 采用哈希算法:MD2<br>
	 */
	public static String HASH_MD2 = "1.2.840.113549.2.2";

	/**
	 * 证书ID构造时,用来生成哈希算法的OID<br>
	 * 采用哈希算法:MD5<br>
	 */
	public static String HASH_MD5 = "1.2.840.113549.2.5";

	/**
	 * 证书ID构造时,用来生成哈希算法的OID<br>
	 * 采用哈希算法:SHA1<br>
	 */
	public static String HASH_SHA1 = "1.3.14.3.2.26";

	/**
	 * Holds the ASN.1 CertID; a constructor sets it once, and toASN1Object hands it out as is, so
	 * callers share this same instance.
	 */
	private CertID id;

	/**
	 * 通过CertID构造CertificateID <br>
	 * 
	 * @param id
	 *            CertID实例
	 */
	public CertificateID(CertID id) {
		this.id = id;
	}

	/**
	 * 通过发行者DN,发行者公钥,证书序列号构造的证书ID<br>
	 * 
	 * @param hashAlgOID - 哈希算法OID(采用该类中定义的常量,常用的有HASH_MD2,HASH_MD5,HASH_SHA1)
	 * @param issuerDN - 发行者DN
	 * @param issuerPublicKey - 发行者公钥数据
	 * @param serialNumber - 证书序列号
	 * @param session - 密码设备会话
	 * @throws PKIException 构造异常
	 */
	public CertificateID(String hashAlgOID, String issuerDN, byte[] issuerPublicKey, BigInteger serialNumber,
			Session session) throws PKIException {
		// A null hashAlgOID fails on the equals call below, inside this try, and is reported as
		// PKIException 850810 like any other build error.
		try {
			AlgorithmIdentifier hashAlg;
			Mechanism mech;
			if (hashAlgOID.equals(HASH_MD5)) {
				hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgOID), new DERNull());
				mech = new Mechanism("MD5");
			} else if (hashAlgOID.equals(HASH_MD2)) {
				hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgOID), new DERNull());
				mech = new Mechanism("MD2");
			} else {
				// Any OID that is neither the MD5 nor the MD2 constant falls back to SHA1 without
				// error, so passing for example a SHA-256 OID still yields a SHA1-based ID; the
				// parameter is overwritten so the algorithm identifier matches the mechanism.
				hashAlgOID = HASH_SHA1;
				hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgOID), new DERNull());
				mech = new Mechanism("SHA1");
			}

			// The DN string is parsed and hashed in its DER form, so the hash depends on how
			// X509Name encodes the string, not on the text as typed.
			byte[] issuerDNOctets = session.digest(mech, new X509Name(issuerDN).getDEREncoded());
			
			DEROctetString derIssuerDN = new DEROctetString(issuerDNOctets);
			// The key hash covers the supplied bytes exactly as given, using the same digest
			// mechanism as the name hash.
			byte[] issuerPublicKeyOctets = session.digest(mech, issuerPublicKey);
			
			DEROctetString derIssuerPublicKey = new DEROctetString(issuerPublicKeyOctets);

			DERInteger derSerialNumber = new DERInteger(serialNumber);
			this.id = new CertID(hashAlg, derIssuerDN, derIssuerPublicKey, derSerialNumber);
		} catch (Exception e) {
			throw new PKIException("850810", "构造状态查询请求中的证书ID失败", e);
		}
	}

	/**
	 * 通过证书构造证书ID<br>
	 * 
	 * @param hashAlgOID - 哈希算法OID(采用该类中定义的常量,常用的有HASH_MD2,HASH_MD5,HASH_SHA1)
	 * @param cert - 证书对象
	 * @param serialNumber - 证书序列号
	 * @param session - 密码设备会话
	 * @throws PKIException 构造异常
	 */
	public CertificateID(String hashAlgOID, X509Cert cert, BigInteger serialNumber, Session session)
			throws PKIException {
		// Here cert is the issuer's certificate: its subject name and public key become the issuer
		// hashes, while the serial number of the certificate being queried comes in separately.
		try {
			AlgorithmIdentifier hashAlg;
			Mechanism mech;
			if (hashAlgOID.equals(HASH_MD5)) {
				hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgOID), new DERNull());
				mech = new Mechanism("MD5");
			} else if (hashAlgOID.equals(HASH_MD2)) {
				hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgOID), new DERNull());
				mech = new Mechanism("MD2");
			} else {
				hashAlgOID = HASH_SHA1;
				hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgOID), new DERNull());
				mech = new Mechanism("SHA1");
			}

			// Hashes the DER encoding of the given certificate's subject name, which serves as the
			// issuer name of the certificate whose serial number is supplied.
			byte[] issuerDNOctets = session.digest(mech, cert.getSubjectX509Name().getDERObject().getDEREncoded());
			DEROctetString derIssuerDN = new DEROctetString(issuerDNOctets);
			// The key hash is taken over whatever bytes getPublicKeyData returns, so IDs only
			// match when both sides hash the same key representation.
			byte[] issuerPublicKeyOctets = session.digest(mech, cert.getPublicKeyData());
			DEROctetString derIssuerPublicKey = new DEROctetString(issuerPublicKeyOctets);

			DERInteger derSerialNumber = new DERInteger(serialNumber);
			this.id = new CertID(hashAlg, derIssuerDN, derIssuerPublicKey, derSerialNumber);
		} catch (Exception e) {
			throw new PKIException("850810", "构造状态查询请求中的证书ID失败", e);
		}
	}

	/**
	 * 通过证书构造证书ID<br>
	 * 
	 * @param hashAlgOID - 哈希算法OID(采用该类中定义的常量,常用的有HASH_MD2,HASH_MD5,HASH_SHA1)
	 * @param cert - 证书对象
	 * @param serialNumberHex - 证书序列号(为Hex串)
	 * @param session - 密码设备会话
	 * @throws PKIException 构造异常
	 */
	public CertificateID(String hashAlgOID, X509Cert cert, String serialNumberHex, Session session)
			throws PKIException {
		// Works like the BigInteger variant except that the serial number arrives as a hexadecimal
		// string.
		try {
			AlgorithmIdentifier hashAlg;
			Mechanism mech;
			if (hashAlgOID.equals(HASH_MD5)) {
				hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgOID), new DERNull());
				mech = new Mechanism("MD5");
			} else if (hashAlgOID.equals(HASH_MD2)) {
				hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgOID), new DERNull());
				mech = new Mechanism("MD2");
			} else {
				hashAlgOID = HASH_SHA1;
				hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgOID), new DERNull());
				mech = new Mechanism("SHA1");
			}

			byte[] subjectDer = cert.getSubjectX509Name().getDERObject().getDEREncoded();
			byte[] issuerDNOctets = session.digest(mech, subjectDer);
			DEROctetString derIssuerDN = new DEROctetString(issuerDNOctets);
			byte[] issuerPublicKeyOctets = session.digest(mech, cert.getPublicKeyData());
			DEROctetString derIssuerPublicKey = new DEROctetString(issuerPublicKeyOctets);

			// Parses base 16 with no prefix allowed: "1A2B" becomes 6699, while "0x1A2B", an empty
			// string or null throws and is reported as PKIException 850810; a leading minus sign
			// yields a negative serial.
			BigInteger serialNumber = new BigInteger(serialNumberHex, 16);
			DERInteger derSerialNumber = new DERInteger(serialNumber);
			this.id = new CertID(hashAlg, derIssuerDN, derIssuerPublicKey, derSerialNumber);
		} catch (Exception e) {
			throw new PKIException("850810", "构造状态查询请求中的证书ID失败", e);
		}
	}

	/**
	 * 得到证书ID中的哈希算法OID<br>
	 * 
	 * @return 证书ID中的哈希算法OID
	 */
	public String getHashAlgOID() {
		// Returns the dotted OID actually stored, which after the fallback above is the SHA1
		// constant for any unrecognised input OID.
		return id.getHashAlgorithm().getObjectId().getId();
	}

	/**
	 * 得到发行者DN的哈希值<br>
	 * 
	 * @return 发行者DN的哈希值
	 */
	public byte[] getIssuerNameHash() {
		// Returns the octets of the stored name hash; the length follows the chosen algorithm, 16
		// bytes for MD5 or MD2 and 20 for SHA1.
		return id.getIssuerNameHash().getOctets();
	}

	/**
	 * 得到发行者公钥数据的哈希值<br>
	 * 
	 * @return 发行者公钥数据的哈希值
	 */
	public byte[] getIssuerKeyHash() {
		return id.getIssuerKeyHash().getOctets();
	}

	/**
	 * 得到证书序列号<br>
	 * 
	 * @return 证书序列号
	 */
	public BigInteger getSerialNumber() {
		return id.getSerialNumber().getValue();
	}

	/**
	 * 将该证书ID封装为{@link CertID}类型的ASN1对象<br>
	 * 
	 * @return {@link CertID}ASN1对象
	 */
	public CertID toASN1Object() {
		// Returns the wrapped object itself, which the generator passes straight into an ASN.1
		// Request.
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CertificateID)) {
			return false;
		}

		CertificateID otherId = (CertificateID) o;

		// Equality compares the whole DER structure, so IDs for the same certificate built with
		// different hash algorithms are not equal.
		return this.id.getDERObject().equals(otherId.id.getDERObject());
	}

	@Override
	public int hashCode() {
		// Hashes the same DER object that equals compares, keeping hashCode consistent with equals
		// for use in sets and maps.
		return this.id.getDERObject().hashCode();
	}
}
