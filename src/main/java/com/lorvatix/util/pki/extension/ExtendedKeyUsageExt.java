/*
 * Wraps an extended key usage value parsed from an ASN.1 sequence. The constructor sets the
 * extension's OID and parses the sequence, and encode returns the parsed value's DER bytes, tag
 * and length included.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;

/**
 * The extended key usage extension (RFC 5280 4.2.1.12), read from a certificate.
 */
public class ExtendedKeyUsageExt extends AbstractStandardExtension {

    private ExtendedKeyUsage value;

    public ExtendedKeyUsageExt(ASN1Sequence seq) {
        OID = X509Extensions.ExtendedKeyUsage.getId();
        value = ExtendedKeyUsage.getInstance(seq);
    }

    public byte[] encode() throws PKIException {
        return value.getDEREncoded();
    }
}
