/*
 * Keeps one insurance-number string and turns it into the body of the extension whose OID comes
 * from X509Extensions.InsuranceNumber. The value arrives through a constructor or
 * SetInsuranceNumber, and encode() builds an InsuranceNumber from it and returns its DER bytes.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import com.lorvatix.util.pki.asn1.x509.InsuranceNumber;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 保险号扩展域，实现 {@link com.lorvatix.util.pki.extension.StandardExtension} 接口。
 * 
 * @see com.lorvatix.util.pki.extension.StandardExtension
 */
public class InsuranceNumberExt extends AbstractStandardExtension {

	/**
	 * Stays null until a constructor or SetInsuranceNumber supplies a value, and encode() refuses
	 * to run while it is null.
	 */
	private String insurancenumber = null;

	/**
	 * 构造对象
	 * 
	 */
	public InsuranceNumberExt() {
		this.OID = X509Extensions.InsuranceNumber.getId();
		this.critical = false;
	}

	/**
	 * 构造对象
	 * 
	 * @param insurance
	 *            保险号，表示为{@link org.bouncycastle.asn1.DERPrintableString}对象
	 */
	public InsuranceNumberExt(DERPrintableString insurance) {
		this.OID = X509Extensions.InsuranceNumber.getId();
		// A null argument fails here with a NullPointerException; critical is not assigned, so it
		// keeps the superclass field's starting value.
		this.insurancenumber = insurance.getString();
	}

	/**
	 * 构造对象
	 * 
	 * @param strCRI
	 *            保险号，表示为字符串
	 */
	public InsuranceNumberExt(String strCRI) {
		this.OID = X509Extensions.InsuranceNumber.getId();
		this.critical = false;
		this.insurancenumber = strCRI;
	}

	/**
	 * 设置保险号
	 * 
	 * @param strCRI
	 *            保险号，表示为字符串
	 */
	public void SetInsuranceNumber(String strCRI) {
		this.insurancenumber = strCRI;
	}

	/**
	 * 获得保险号
	 * 
	 * @return 保险号
	 */
	public String GetInsuranceNumber() {
		return this.insurancenumber;
	}

	/**
	 * 编码扩展域内容（未签名）
	 * 
	 * @return 编码后的扩展域内容
	 * @throws PKIException
	 */
	public byte[] encode() throws PKIException {
		// Only null is refused here, and any non-null string goes on to the encoder.
		if (insurancenumber == null) {
			throw new PKIException("850503",// 扩展项的数据项为空
					"扩展域的数据项为空");
		}
		// The wrapping DEROctetString only carries the bytes, because getOctets() hands back the
		// inner InsuranceNumber encoding.
		return new DEROctetString((new InsuranceNumber(insurancenumber))
				.getDERObject()).getOctets();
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
}
