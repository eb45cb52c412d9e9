/*
 * Wraps an insurance number as a PrintableString. toASN1Object returns that string itself, so the
 * encoded value has no sequence or tag around it.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;

/**
 * InsuranceNumber ::= PrintableString
 */
public class InsuranceNumber extends ASN1Encodable {

    private DERPrintableString value;

    public InsuranceNumber(String value) {
        this.value = new DERPrintableString(value);
    }

    public DERObject toASN1Object() {
        return value;
    }
}
