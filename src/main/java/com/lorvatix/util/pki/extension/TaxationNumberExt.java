/*
 * Holds a taxation number already parsed as a PrintableString. The constructor sets the
 * taxation-number OID and keeps the string, and encode returns its DER bytes, tag and length
 * included.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import org.bouncycastle.asn1.DERPrintableString;

/**
 * The taxation number extension (GM/T 0015, a PrintableString), read from a certificate.
 */
public class TaxationNumberExt extends AbstractStandardExtension {

    private DERPrintableString value;

    public TaxationNumberExt(DERPrintableString derStr) {
        OID = X509Extensions.TaxationNumber.getId();
        value = derStr;
    }

    public byte[] encode() throws PKIException {
        return value.getDEREncoded();
    }
}
