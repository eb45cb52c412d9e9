/*
 * Collects certificate IDs, an optional requestor name and optional request extensions, then
 * builds an OCSPReq either unsigned or signed with a private key through a Session. The add and
 * set methods only store state. Each generateRequest call builds a fresh TBSRequest from that
 * state, in the order requests were added, and leaves the state unchanged so it can be called
 * again. Signing accepts four RSA-based algorithm names, signs the DER encoding of the TBSRequest
 * and may attach a certificate chain.
 */
package com.lorvatix.util.pki.ocsp;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.Signature;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 证书状态请求信息生成器<br>
 */
public class OCSPReqGenerator {

	/**
	 * OCSP请求中设置请求者名称时，请求者名称类型为X509名称
	 */
	public static final int DN_TYPE_NAME = 4;

	/**
	 * OCSP请求中设置请求者名称时，请求者名称类型为URI
	 */
	public static final int URI_TYPE_NAME = 6;

	/**
	 * Pending single requests in insertion order; duplicates are kept, and each becomes its own
	 * entry in the request list.
	 */
	private ArrayList<RequestObject> list = new ArrayList<RequestObject>();
	/**
	 * Null leaves the requestor name out of the generated TBSRequest; the same holds for the
	 * request extensions below.
	 */
	private GeneralName requestorName = null;
	private X509Extensions requestExtensions = null;

	private DERObject makeObj(byte[] encoded) throws IOException {
		if (encoded == null) {
			return null;
		}
		ASN1InputStream aIn = new ASN1InputStream(encoded);
		return aIn.readObject();
	}

	/**
	 * 向OCSP请求中添加一个证书状态请求<br>
	 * 
	 * @param certID
	 *            待查询的证书ID
	 */
	public void addRequest(CertificateID certID) {
		list.add(new RequestObject(certID, null));
	}

	/**
	 * 添加OCSP请求中添加一个证书状态请求及其扩展项<br>
	 * 
	 * @param certID - 待查询的证书ID
	 * @param singleRequestExtensions - 扩展项
	 */
	public void addRequest(CertificateID certID, X509Extensions singleRequestExtensions) {
		list.add(new RequestObject(certID, singleRequestExtensions));
	}

	/**
	 * 设置OCSP请求者名称<br>
	 * 
	 * @param requestorName - 请求者名称
	 * @param nametype - DN_TYPE_NAME表示请求者名称为DN,URI_TYPE_NAME表示请求者名称为URI
	 */
	public void setRequestorName(String requestorName, int nametype) {
		// DN_TYPE_NAME and URI_TYPE_NAME equal the GeneralName tags for directory name and URI;
		// any other nametype is ignored and keeps whatever name was set before.
		if (nametype == DN_TYPE_NAME) {
			X509Name x509Name = new X509Name(requestorName);
			this.requestorName = new GeneralName(x509Name);
		} else if (nametype == URI_TYPE_NAME) {
			// The URI text is turned into bytes with the platform default charset before being
			// wrapped as an IA5 string.
			byte[] uriName = requestorName.getBytes();
			DERIA5String newRequestorName = new DERIA5String(uriName);
			this.requestorName = new GeneralName(newRequestorName, URI_TYPE_NAME);
		}
	}

	/**
	 * 设置OCSP请求者名称<br>
	 * 
	 * @param requestorName - 请求者名称
	 */
	public void setRequestorName(GeneralName requestorName) {
		this.requestorName = requestorName;
	}

	/**
	 * 添加扩展项<br>
	 * 
	 * @param requestExtensions
	 *            扩展项
	 */
	public void setRequestExtensions(X509Extensions requestExtensions) {
		this.requestExtensions = requestExtensions;
	}

	/**
	 * 生成未签名的OCSP请求<br>
	 * 
	 * @return 未签名的OCSP请求
	 * @throws PKIException
	 *             生成OCSP请求时可能抛出的异常
	 */
	public OCSPReq generateRequest() throws PKIException {
		// With no requests added, the list encodes as an empty sequence rather than failing.
		Iterator<RequestObject> it = list.iterator();

		ASN1EncodableVector requests = new ASN1EncodableVector();
		while (it.hasNext()) {
			try {
				requests.add(it.next().toRequest());
			} catch (Exception e) {
				throw new PKIException("850800", "构造请求列表失败", e);
			}
		}

		TBSRequest tbsReq = new TBSRequest(requestorName, new DERSequence(requests), requestExtensions);

		// A null signature makes the resulting OCSPReq report isSigned as false.
		return new OCSPReq(new OCSPRequest(tbsReq, null));
	}

	/**
	 * 签名并生成OCSP请求<br>
	 * 
	 * @param signAlgName
	 *            签名算法,支持<br>
	 *            MD2withRSAEncryption<br>
	 *            MD5withRSAEncryption<br>
	 *            SHA1withRSAEncryption<br>
	 *            SHA256withRSAEncryption<br>
	 * @param signKey
	 *            对OCSP数据签名的私钥
	 * @param session
	 *            密码设备会话
	 * @return 签名后的OCSP请求
	 * @throws PKIException
	 *             对OCSP数据签名时可能抛出的异常
	 */
	public OCSPReq generateRequest(String signAlgName, JKey signKey, Session session) throws PKIException {
		// Delegates with no certificate chain, so the signature carries no certificates.
		return generateRequest(signAlgName, signKey, null, session);
	}

	/**
	 * 签名并生成OCSP请求<br>
	 * 
	 * @param signAlgName
	 *            签名算法,支持<br>
	 *            MD2withRSAEncryption<br>
	 *            MD5withRSAEncryption<br>
	 *            SHA1withRSAEncryption<br>
	 *            SHA256withRSAEncryption<br>
	 * @param signKey
	 *            对OCSP数据签名的私钥
	 * @param chain
	 *            证书链
	 * @param session
	 *            密码设备会话
	 * @return 签名后的OCSP请求
	 * @throws PKIException
	 *             对OCSP数据签名时可能抛出的异常
	 */
	public OCSPReq generateRequest(String signAlgName, JKey signKey, X509Cert[] chain, Session session)
			throws PKIException {
		// Looks up the OID in the shared PKIConstant table by the exact algorithm name passed in;
		// it is used only after signing succeeds, to build the algorithm identifier.
		DERObjectIdentifier sigOID = (DERObjectIdentifier) PKIConstant.sigAlgName2OID.get(signAlgName);
		Iterator<RequestObject> it = list.iterator();

		ASN1EncodableVector requests = new ASN1EncodableVector();
		while (it.hasNext()) {
			try {
				requests.add(it.next().toRequest());
			} catch (Exception e) {
				throw new PKIException("850800", "构造请求列表失败", e);
			}
		}

		TBSRequest tbsReq = new TBSRequest(requestorName, new DERSequence(requests), requestExtensions);

		DERBitString bitSig;

		// Names are matched ignoring case; anything else fails with 850400, but only after the
		// request list has been built.
		if (signAlgName.equalsIgnoreCase("MD2withRSAEncryption") || signAlgName.equalsIgnoreCase("MD5withRSAEncryption")
				|| signAlgName.equalsIgnoreCase("SHA1withRSAEncryption")
				|| signAlgName.equalsIgnoreCase("SHA256withRSAEncryption")) {

			byte[] signature;
			try {
				Mechanism mech = new Mechanism(signAlgName);
				// Signs the DER encoding of the TBSRequest, the part OCSPReq.verify re-encodes and
				// checks; an encoding failure maps to 850812 and a signing failure to code 05.
				signature = session.sign(mech, signKey, tbsReq.getEncoded());
			} catch (IOException e) {
				throw new PKIException("850812", "OCSP TBSReq编码失败", e);
			} catch (PKIException e) {
				throw new PKIException("05", "签名操作失败", e);
			}
			bitSig = new DERBitString(signature);
		} else {
			throw new PKIException("850400", "不支持的签名算法");
		}

		// The algorithm identifier carries explicit NULL parameters, as RSA signature identifiers
		// conventionally do.
		AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(sigOID, new DERNull());

		Signature sig;
		// Certificates are embedded in the order given; a null or empty chain leaves the
		// certificate field out entirely.
		if (chain != null && chain.length > 0) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			for (int i = 0; i != chain.length; i++) {
				v.add(chain[i].getCertStructure());
			}
			sig = new Signature(sigAlgId, bitSig, new DERSequence(v));
		} else {
			sig = new Signature(sigAlgId, bitSig);
		}

		return new OCSPReq(new OCSPRequest(tbsReq, sig));
	}

	/**
	 * Pairs a certificate ID with its optional per-request extensions until generation turns them
	 * into an ASN.1 Request.
	 */
	private class RequestObject {
		CertificateID certId;
		X509Extensions extensions;

		public RequestObject(CertificateID certId, X509Extensions extensions) {
			this.certId = certId;
			this.extensions = extensions;
		}

		public Request toRequest() throws Exception {
			return new Request(certId.toASN1Object(), extensions);
		}
	}

}
