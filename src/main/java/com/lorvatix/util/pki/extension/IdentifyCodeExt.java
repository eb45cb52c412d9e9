package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import com.lorvatix.util.pki.asn1.x509.IdentifyCode;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 个人资格类型标识符扩展域，实现 {@link com.lorvatix.util.pki.extension.StandardExtension} 接口。
 * 
 * @see com.lorvatix.util.pki.extension.StandardExtension
 */
public class IdentifyCodeExt extends AbstractStandardExtension {

	/**
	 * These three strings feed encode(), and the getters of an object built without an ASN1Set.
	 * The ASN1Set constructor copies the decoded numbers into them.
	 */
	private String residenterCardNumber = null;
	private String militaryOfficerCardNumber = null;
	private String passportNumber = null;

	/**
	 * This is set only by the ASN1Set constructor, whose object the getters read. Objects built
	 * from strings, or with no arguments, keep it null.
	 */
	private IdentifyCode jitIdentifyCode = null;

	/**
	 * 构造对象
	 */
	public IdentifyCodeExt() {
		this.OID = X509Extensions.IdentifyCode.getId();
		this.critical = false;
	}

	/**
	 * 构造对象
	 * 
	 * @param identify
	 *            身份标识，表示为{@link org.bouncycastle.asn1.ASN1Set}对象
	 * */
	public IdentifyCodeExt(ASN1Set identify) {
		this.OID = X509Extensions.IdentifyCode.getId();
		jitIdentifyCode = new IdentifyCode(identify);
		residenterCardNumber = jitIdentifyCode.getResidenterCardNumber().getString();
		militaryOfficerCardNumber = jitIdentifyCode.getMilitaryOfficerCardNumber().getString();
		passportNumber = jitIdentifyCode.getPassportNumber().getString();
	}

	/**
	 * 构造对象
	 * 
	 * @param residenterCardNumber
	 *            中华人民共和国居民身份证号，表示为字符串
	 * @param militaryOfficerCardNumber
	 *            中国人民解放军军官证号，表示为字符串
	 * @param passportNumber
	 *            中华人民共和国护照，表示为字符串
	 * */
	public IdentifyCodeExt(String residenterCardNumber,
			String militaryOfficerCardNumber, String passportNumber) {
		this.OID = X509Extensions.IdentifyCode.getId();
		this.critical = false;
		this.residenterCardNumber = residenterCardNumber;
		this.militaryOfficerCardNumber = militaryOfficerCardNumber;
		this.passportNumber = passportNumber;
	}

	/**
	 * 得到居民身份证号码
	 * 
	 * @return 中华人民共和国居民身份证号
	 */
	public String getResidenterCardNumber() {
		// Objects built without an ASN1Set return the number given to the constructor or setter.
		if (jitIdentifyCode == null) {
			return residenterCardNumber;
		}
		return jitIdentifyCode.getResidenterCardNumber().getString();
	}

	/**
	 * 得到中国解放军军官证号码
	 * 
	 * @return 中国人民解放军军官证号
	 */
	public String getMilitaryOfficerCardNumber() {
		if (jitIdentifyCode == null) {
			return militaryOfficerCardNumber;
		}
		return jitIdentifyCode.getMilitaryOfficerCardNumber().getString();
	}

	/**
	 * 得到中华人民共和国护照号码
	 * 
	 * @return 中华人民共和国护照号
	 */
	public String getPassportNumber() {
		if (jitIdentifyCode == null) {
			return passportNumber;
		}
		return jitIdentifyCode.getPassportNumber().getString();
	}

	/**
	 * 设置居民身份证号码，表示为字符串
	 * 
	 * @param residenterCardNumber
	 *            中华人民共和国居民身份证号
	 */
	public void setResidenterCardNumber(String residenterCardNumber) {
		this.residenterCardNumber = residenterCardNumber;
	}

	/**
	 * 设置中国解放军军官证号码
	 * 
	 * @param militaryOfficerCardNumber
	 *            中国人民解放军军官证号
	 */
	public void setMilitaryOfficerCardNumber(String militaryOfficerCardNumber) {
		this.militaryOfficerCardNumber = militaryOfficerCardNumber;
	}

	/**
	 * 设置中华人民共和国护照号码
	 * 
	 * @param passportNumber
	 *            中华人民共和国护照号
	 */
	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}

	/**
	 * 编码扩展域内容（未签名）
	 * 
	 * @return 编码后的扩展域内容
	 */
	public byte[] encode() throws PKIException {
		// residenterCardNumber, militaryOfficerCardNumber, passportNumber 三者
		// 出现至少有一个参数
		if (residenterCardNumber != null
				|| militaryOfficerCardNumber != null
				|| passportNumber != null) {
			// The resident and passport numbers are encoded as PrintableString and the officer
			// number as UTF8String. Only one of the three has to be set; any null fields are still
			// passed to their string constructors.
			return new DEROctetString(new IdentifyCode(
					new DERPrintableString(this.residenterCardNumber),
					new DERUTF8String(this.militaryOfficerCardNumber),
					new DERPrintableString(this.passportNumber)).getDERObject())
					.getOctets();
		} else {
			// Reached only when all three numbers are null.
			throw new PKIException("850503",// 扩展项的数据项为空
					"扩展域的数据项为空");
		}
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
