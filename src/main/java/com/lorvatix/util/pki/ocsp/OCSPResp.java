/*
 * Wraps an OCSP response that is parsed from bytes or a stream, or supplied as an ASN.1 structure,
 * and gives access to its status, its decoded payload and its encoding. Parsing reads one ASN.1
 * object and maps any parse error to PKIException 850819. getResponseObject decodes the payload
 * only for the basic response type and otherwise returns the raw octets, so callers must check the
 * returned type.
 */
package com.lorvatix.util.pki.ocsp;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseBytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 证书状态查询响应<br>
 */
public class OCSPResp {

	private OCSPResponse resp;

	/**
	 * 通过{@link OCSPResponse}构造证书状态查询响应信息
	 * 
	 * @param resp - {@link OCSPResponse}
	 */
	public OCSPResp(OCSPResponse resp) {
		this.resp = resp;
	}

	/**
	 * 通过证书状态响应信息的二进制编码数据构造{@link OCSPResp}<br>
	 * 
	 * @param encoded - OCSP响应编码
	 * @throws PKIException 构造异常
	 */
	public OCSPResp(byte[] encoded) throws PKIException {
		this(new ASN1InputStream(encoded));
	}

	/**
	 * 通过证书状态响应信息的二进制编码数据构造{@link OCSPResp}<br>
	 * 
	 * @param in - {@link InputStream}
	 * @throws PKIException 构造异常
	 */
	public OCSPResp(InputStream in) throws PKIException {
		this(new ASN1InputStream(in));
	}

	/**
	 * 通过证书状态响应信息的二进制编码数据构造{@link OCSPResp}<br>
	 * 
	 * @param aIn 
	 * - {@link ASN1InputStream}
	 * @throws PKIException 构造异常
	 */
	private OCSPResp(ASN1InputStream aIn) throws PKIException {
		try {
			// Only the first ASN.1 object is read; a wrong structure surfaces as
			// IllegalArgumentException or ClassCastException and malformed bytes as IOException.
			this.resp = OCSPResponse.getInstance(aIn.readObject());
		} catch (IllegalArgumentException ex) {
			throw new PKIException("850819", "构造OCSP Resp失败", ex);
		} catch (IOException iex) {
			throw new PKIException("850819", "构造OCSP Resp失败", iex);
		} catch (ClassCastException cex) {
			throw new PKIException("850819", "构造OCSP Resp失败", cex);
		}
	}

	/**
	 * 得到OCSP响应的状态，一般状态为0，表示响应成功<br>
	 * 
	 * @return OCSP响应的状态
	 */
	public int getStatus() {
		// Returns the raw status enumeration value without checking it against known status codes.
		return this.resp.getResponseStatus().getValue().intValue();
	}

	/**
	 * 得到OCSP响应实例，如果是基本响应，则将OCSP响应封装为{@link BasicOCSPResp}<br>
	 * 如果是其他类型响应，则返回响应数据的八位串对象<br>
	 * 
	 * @return OCSP响应实例
	 * @throws PKIException 获得OCSP响应实例时抛出的异常
	 */
	public Object getResponseObject() throws PKIException {
		ResponseBytes rb = this.resp.getResponseBytes();
		// A response without a payload yields null rather than an exception, so getStatus is where
		// the reason is found.
		if (rb == null) {
			return null;
		}
		if (rb.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
			try {
				// The basic response is DER nested inside the octet string, so it is parsed again
				// from those octets; any failure there becomes 850814.
				ASN1InputStream inStream = new ASN1InputStream(new ByteArrayInputStream(rb.getResponse().getOctets()));
				return new BasicOCSPResp(BasicOCSPResponse.getInstance(inStream.readObject()));
			} catch (Exception e) {
				throw new PKIException("850814", "从证书状态查询响应中,获得基本响应失败", e);
			}
		}
		// Other response types come back undecoded, as the ASN.1 octet string itself rather than a
		// byte array.
		return rb.getResponse();
	}

	/**
	 * 得到响应编码<br>
	 * 
	 * @return 响应编码
	 * @throws PKIException 获得OCSP响应的编码时抛出的异常
	 */
	public byte[] getEncoded() throws PKIException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ASN1OutputStream aOut = new ASN1OutputStream(bOut);
		try {
			aOut.writeObject(this.resp);
		} catch (Exception e) {
			throw new PKIException("850813", "获得OCSP响应的编码失败", e);
		}

		return bOut.toByteArray();
	}
}
