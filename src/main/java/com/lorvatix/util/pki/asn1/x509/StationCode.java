/*
 * Wraps a station code as a PrintableString and encodes as that string alone, with no enclosing
 * structure.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;

/**
 * StationCode ::= PrintableString
 */
public class StationCode extends ASN1Encodable {

    private DERPrintableString value;

    public StationCode(String value) {
        this.value = new DERPrintableString(value);
    }

    public DERObject toASN1Object() {
        return value;
    }
}
