/*
 * Reuses GeneralNamesExt for the issuer alternative name extension and changes only the OID it
 * reports.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 签发者可选名称扩展域，继承 {@link com.lorvatix.util.pki.extension.GeneralNamesExt}。
 * 
 * @see com.lorvatix.util.pki.extension.GeneralNamesExt
 */
public class IssuerAlternativeNamesExt extends GeneralNamesExt {

	/**
	 * 构造对象
	 */
	public IssuerAlternativeNamesExt() {
		super.OID = X509Extensions.IssuerAlternativeName.getId();
	}

	/**
	 * 构造对象
	 * 
	 * @param seq
	 *            签发者可选名称序列，表示为{@link org.bouncycastle.asn1.ASN1Sequence}对象
	 */
	public IssuerAlternativeNamesExt(ASN1Sequence seq) {
		super(seq);
		// Assigned after super(seq), so it replaces any OID the GeneralNamesExt constructor sets.
		super.OID = X509Extensions.IssuerAlternativeName.getId();
	}
}
