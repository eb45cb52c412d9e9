/*
 * Wraps a parsed or generated OCSP request and exposes its parts: version, optional requestor
 * name, the list of single requests, request extensions and, when present, the signature with its
 * algorithm and certificates. The byte-array and stream constructors both go through one private
 * constructor that reads a single ASN.1 object and maps parse errors to PKIException 850801. All
 * accessors read the one OCSPRequest field. verify re-encodes the TBSRequest and hands it, with
 * the stored signature, to a Session. The class also implements the JDK X509Extension interface
 * over the request-level extensions.
 */
package com.lorvatix.util.pki.ocsp;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.ocsp.Req;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * 证书状态请求信息<br>
 */
public class OCSPReq implements X509Extension {

	/**
	 * The request structure that every method reads; nothing replaces it after construction.
	 */
	private OCSPRequest req;

	/**
	 * 通过{@link OCSPRequest}构造证书状态请求信息
	 * 
	 * @param req
	 *            {@link OCSPRequest}
	 */
	public OCSPReq(OCSPRequest req) {
		this.req = req;
	}

	/**
	 * 通过证书状态请求信息的二进制编码数据构造{@link OCSPReq}<br>
	 * 
	 * @param encoded
	 *            OCSP请求编码
	 * @throws PKIException
	 *             构造异常
	 */
	public OCSPReq(byte[] encoded) throws PKIException {
		this(new ASN1InputStream(encoded));
	}

	/**
	 * 通过证书状态请求信息的二进制编码数据构造{@link OCSPReq}<br>
	 * 
	 * @param in
	 *            {@link InputStream}
	 * @throws PKIException
	 *             构造异常
	 */
	public OCSPReq(InputStream in) throws PKIException {
		this(new ASN1InputStream(in));
	}

	/**
	 * 通过证书状态请求信息的二进制编码数据构造{@link OCSPReq}<br>
	 * 
	 * @param aIn
	 *            {@link ASN1InputStream}
	 * @throws PKIException
	 *             构造异常
	 */
	private OCSPReq(ASN1InputStream aIn) throws PKIException {
		try {
			// Reads just one ASN.1 object from the input; a wrong structure shows up as
			// IllegalArgumentException or ClassCastException and bad encoding as IOException, and
			// all three map to the same code.
			this.req = OCSPRequest.getInstance(aIn.readObject());
		} catch (IllegalArgumentException ex) {
			throw new PKIException("850801", "解析OCSP请求时构造请求失败", ex);
		} catch (IOException iex) {
			throw new PKIException("850801", "解析OCSP请求时构造请求失败", iex);
		} catch (ClassCastException cex) {
			throw new PKIException("850801", "解析OCSP请求时构造请求失败", cex);
		}
	}

	/**
	 * 得到TBSRequest编码的值<br>
	 * 
	 * @return TBSRequest编码的值
	 * @throws PKIException
	 *             获得TBSRequest编码的值时可能抛出的异常
	 */
	public byte[] getTBSRequest() throws PKIException {
		try {
			// Returns the encoding of only the to-be-signed part, which is the data a request
			// signature covers.
			return this.req.getTbsRequest().getEncoded();
		} catch (IOException ex) {
			throw new PKIException("850817", "获得TBSRequest失败", ex);
		}
	}

	/**
	 * 得到OCSP请求的版本号<br>
	 * 
	 * @return OCSP请求的版本号
	 */
	public int getVersion() {
		// The version field is stored zero-based, so an encoded value of 0 is reported as version
		// 1.
		return this.req.getTbsRequest().getVersion().getValue().intValue() + 1;
	}

	/**
	 * 得到OCSP请求的请求者名称(如果有请求者名称的话)<br>
	 * 
	 * @return OCSP请求的请求者名称
	 */
	public String getRequestorName() {
		GeneralName generalName = GeneralName.getInstance(this.req.getTbsRequest().getRequestorName());
		if (generalName == null) {
			return null;
		}
		// Reached only when a requestor name is present; name forms with no string mapping still
		// come back as null.
		return getStringName(generalName);
	}

	private String getStringName(GeneralName generalName) {
		int tag = generalName.getTagNo();
		DEREncodable ident = generalName.getName();
		if (tag == GeneralName.directoryName) {
			return X509Name.getInstance(ident).toString();
		} else if (tag == GeneralName.rfc822Name || tag == GeneralName.dNSName || tag == GeneralName.uniformResourceIdentifier) {
			// These three forms are all IA5 strings, so their text is returned directly.
			return ((DERIA5String) ident).getString();
		} else if (tag == GeneralName.iPAddress) {
			ASN1OctetString octets = (ASN1OctetString) ident;
			// The raw address octets are decoded with the platform default charset rather than
			// formatted as a dotted or colon address, so the result is generally not readable
			// text.
			return new String(octets.getOctets());
		} else if (tag == GeneralName.registeredID) {
			return ((DERObjectIdentifier) ident).getId();
		} else {
			// Other name forms, such as otherName or ediPartyName, have no string form here and
			// yield null.
			return null;
		}
	}

	/**
	 * 得到OCSP请求中的请求列表<br>
	 * 
	 * @return OCSP请求中的请求列表
	 */
	public Req[] getRequestList() {
		ASN1Sequence reqList = this.req.getTbsRequest().getRequestList();
		// Creates one Req per entry, in the order the entries appear in the encoded request list.
		Req[] rs = new Req[reqList.size()];
		for (int i = 0; i != rs.length; i++) {
			rs[i] = new Req(Request.getInstance(reqList.getObjectAt(i)));
		}
		return rs;
	}

	/**
	 * 得到OCSP请求中的扩展项列表<br>
	 * 
	 * @return OCSP请求中的扩展项列表
	 */
	public X509Extensions getRequestExtensions() {
		// The methods below treat a null result as meaning the request carries no extensions.
		return X509Extensions.getInstance(this.req.getTbsRequest().getRequestExtensions());
	}

	/**
	 * 得到OCSP请求中的签名算法OID<br>
	 * 
	 * @return OCSP请求中的签名算法OID
	 */
	public String getSignatureAlgOID() {
		// An unsigned request has no algorithm, so this returns null rather than throwing.
		if (!isSigned()) {
			return null;
		}

		return this.req.getOptionalSignature().getSignatureAlgorithm().getObjectId().getId();
	}

	/**
	 * 得到OCSP请求中的签名数据(如果OCSP请求被签名)<br>
	 * 
	 * @return OCSP请求中的签名数据
	 */
	public byte[] getSignature() {
		if (!isSigned()) {
			return null;
		}

		return this.req.getOptionalSignature().getSignature().getBytes();
	}

	/**
	 * 得到OCSP请求中的证书列表(如果OCSP请求携带了证书)<br>
	 * 
	 * @return OCSP请求中的证书列表
	 * @throws PKIException
	 *             得到OCSP请求中的证书列表时抛出的异常
	 */
	public X509Cert[] getCerts() throws PKIException {
		// Null means the request is unsigned, while a signed request without certificates gives an
		// empty array.
		if (!isSigned()) {
			return null;
		}

		ArrayList<X509Cert> certList = new ArrayList<X509Cert>();
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		// Each certificate is written into this shared buffer, parsed back into an X509Cert, and
		// the buffer is then reset, so each parse sees only one certificate's encoding.
		ASN1OutputStream aOut = new ASN1OutputStream(bOut);
		ASN1Sequence s = this.req.getOptionalSignature().getCerts();
		if (s != null) {
			Enumeration<?> aObj = s.getObjects();
			while (aObj.hasMoreElements()) {
				try {
					aOut.writeObject(aObj.nextElement());
					certList.add(new X509Cert(new ByteArrayInputStream(bOut.toByteArray())));
				} catch (Exception e) {
					throw new PKIException("从OCSP请求中获得证书失败", "从OCSP请求中获得证书失败", e);
				}

				// Without this reset the next certificate's bytes would be appended after the
				// previous ones, and the following parse would start at the old certificate.
				bOut.reset();
			}
		}

		return certList.toArray(new X509Cert[certList.size()]);
	}

	/**
	 * OCSP请求是否有签名<br>
	 * 
	 * @return OCSP请求是否有签名
	 */
	public boolean isSigned() {
		return req.getOptionalSignature() != null;
	}

	/**
	 * 验证OCSP请求的签名<br>
	 * 
	 * @param publicKey
	 *            签名公钥
	 * @param session
	 *            密码设备会话
	 * @return 签名是否正确
	 * @throws PKIException
	 *             验证OCSP请求中签名时可能抛出的异常
	 */
	public boolean verify(JKey publicKey, Session session) throws PKIException {
		// Verifying an unsigned request is treated as an error, not as a false result.
		if (!isSigned()) {
			throw new PKIException("850803", "验证OCSP请求的签名失败");
		}

		try {
			DERObjectIdentifier sigAlgOID = new DERObjectIdentifier(getSignatureAlgOID());
			// Only these four RSA algorithms are accepted; the PKIException 850400 thrown here is
			// inside the try, so the caller actually receives it wrapped as 850803.
			if (!sigAlgOID.equals(PKCSObjectIdentifiers.md2WithRSAEncryption)
					&& !sigAlgOID.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)
					&& !sigAlgOID.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)
					&& !sigAlgOID.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
				throw new PKIException("850400", "不支持的签名算法");
			}

			// Maps the OID back to a mechanism name through the shared PKIConstant table, the
			// opposite direction of the name-to-OID lookup used when signing.
			String sigAlgName = (String) PKIConstant.oid2SigAlgName.get(sigAlgOID);
			Mechanism mech = new Mechanism(sigAlgName);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ASN1OutputStream aOut = new ASN1OutputStream(bOut);
			// Re-encodes the TBSRequest from the parsed structure and checks those bytes against
			// the stored signature; the session's answer is returned unchanged.
			aOut.writeObject(this.req.getTbsRequest());

			return session.verifySign(mech, publicKey, bOut.toByteArray(), getSignature());
		} catch (Exception e) {
			throw new PKIException("850803", "验证OCSP请求的签名失败", e);
		}
	}

	/**
	 * 得到从编码后的OCSP请求<br>
	 * 
	 * @return 从编码后的OCSP请求
	 * @throws PKIException
	 *             得到从编码后的OCSP请求时抛出的异常
	 */
	public byte[] getEncoded() throws PKIException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ASN1OutputStream aOut = new ASN1OutputStream(bOut);
		try {
			// Writes the whole request, including the signature when one is present.
			aOut.writeObject(this.req);
		} catch (IOException e) {
			throw new PKIException("850804", "获得OCSP请求的编码失败", e);
		}

		return bOut.toByteArray();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		// This class handles no critical extension, so the request counts as having an unsupported
		// one whenever at least one critical extension is present.
		Set<?> extensionSet = getCriticalExtensionOIDs();
		return (extensionSet != null) && (!extensionSet.isEmpty());
	}

	/**
	 * Collects, as dotted strings, the OIDs whose critical flag equals crit; with no extensions
	 * the set is empty, never null.
	 */
	private Set<String> getExtensionOIDs(boolean crit) {
		Set<String> rs = new HashSet<String>();
		X509Extensions exts = getRequestExtensions();
		if (exts != null) {
			Enumeration<?> it = exts.oids();
			while (it.hasMoreElements()) {
				DERObjectIdentifier oid = (DERObjectIdentifier) it.nextElement();
				org.bouncycastle.asn1.x509.X509Extension ext = exts.getExtension(oid);
				if (crit == ext.isCritical()) {
					rs.add(oid.getId());
				}
			}
		}
		return rs;
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return getExtensionOIDs(true);
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return getExtensionOIDs(false);
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		X509Extensions exts = getRequestExtensions();
		if (exts != null) {
			// An OID that is absent from the extensions falls through to the null return.
			org.bouncycastle.asn1.x509.X509Extension ext = exts.getExtension(new DERObjectIdentifier(oid));
			if (ext != null) {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				DEROutputStream dos = new DEROutputStream(bao);
				try {
					// The extension value is written as a DER OCTET STRING with tag and length
					// included, the form the X509Extension interface specifies; an encoding
					// failure surfaces as an unchecked RuntimeException.
					dos.writeObject(ext.getValue());
					return bao.toByteArray();
				} catch (Exception e) {
					throw new RuntimeException("error encoding " + e.toString());
				}
			}
		}
		return null;
	}

}
