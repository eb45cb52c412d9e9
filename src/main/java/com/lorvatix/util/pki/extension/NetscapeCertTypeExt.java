/*
 * Collects Netscape certificate type names and turns them into the NetscapeCertType extension
 * body. Callers add names with addCertType or setCertType. encode() then maps each known name to
 * its NetscapeCertType bit, ORs the bits into certType and DER-encodes the resulting mask. Names
 * that match none of the constants contribute nothing.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Vector;

/**
 * Netscape网景证书扩展域，实现 {@link com.lorvatix.util.pki.extension.StandardExtension} 接口。
 * 
 * @see com.lorvatix.util.pki.extension.StandardExtension
 */
public class NetscapeCertTypeExt extends AbstractStandardExtension {

	/**
	 * encode() compares these values against the collected names with case-sensitive equals, so
	 * "SSLClient" sets no bit.
	 */
	public static final String SSL_CLIENT = "sslClient";
	public static final String SSL_SERVER = "sslServer";
	public static final String SMIME = "smime";
	public static final String OBJECT_SIGNING = "objectSigning";
	public static final String SSL_CA = "sslCA";
	public static final String SMIME_CA = "smimeCA";
	public static final String OBJECT_SIGNING_CA = "objectSigningCA";

	private Vector certTypeVector = null;

	/**
	 * encode() ORs bits into this mask and never clears it, so the bits from one call are still
	 * set in the next.
	 */
	private int certType = 0;

	/**
	 * 构造对象
	 */
	public NetscapeCertTypeExt() {
		this.OID = X509Extensions.NetscapeCertType.getId();
		this.critical = false;
		this.certType = 0;
		this.certTypeVector = new Vector();
	}

	/**
	 * 获得OID
	 * 
	 * @return 标准扩展域的OID
	 */
	public String getOID() {
		return this.OID;
	}

	/**
	 * 设置关键位
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/**
	 * 获得关键位
	 * 
	 * @return 关键位标志
	 */
	public boolean getCritical() {
		return this.critical;
	}

	/**
	 * 添加Netscape网景证书类型
	 * 
	 * @param type
	 *            证书类型
	 */
	public void addCertType(String type) {
		this.certTypeVector.add(type);
	}

	/**
	 * 设置Netscape网景证书类型
	 * 
	 * @param type
	 *            证书类型
	 */
	public void setCertType(Vector type) {

		for (int i = 0; i < type.size(); i++) {
			// Appends rather than replaces, so earlier names remain. An element that is not a
			// String throws ClassCastException at the cast.
			this.certTypeVector.add((String) type.get(i));
		}
	}

	/**
	 * 编码扩展域内容（未签名）
	 * 
	 * @return 编码后的扩展域内容
	 * @throws PKIException
	 */
	public byte[] encode() throws PKIException {
		// A duplicate name sets the same bit again, which changes nothing. A list with no known
		// name encodes a zero mask instead of throwing.
		if (certTypeVector.contains(SSL_CLIENT))
			certType |= NetscapeCertType.sslClient;
		if (certTypeVector.contains(SSL_SERVER))
			certType |= NetscapeCertType.sslServer;
		if (certTypeVector.contains(SMIME))
			certType |= NetscapeCertType.smime;
		if (certTypeVector.contains(OBJECT_SIGNING))
			certType |= NetscapeCertType.objectSigning;
		if (certTypeVector.contains(SSL_CA))
			certType |= NetscapeCertType.sslCA;
		if (certTypeVector.contains(SMIME_CA))
			certType |= NetscapeCertType.smimeCA;
		if (certTypeVector.contains(OBJECT_SIGNING_CA))
			certType |= NetscapeCertType.objectSigningCA;
		NetscapeCertType netscapeCertType = new NetscapeCertType(certType);
		// The extension body is the DER encoding of the NetscapeCertType bit string, taken back
		// out of the octet-string wrapper.
		return new DEROctetString(netscapeCertType.getDERObject()).getOctets();
	}

}
