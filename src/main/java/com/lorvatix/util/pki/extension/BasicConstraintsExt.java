/*
 * Keeps a parsed basic constraints value from a certificate and returns its DER encoding
 * unchanged.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.BasicConstraints;

/**
 * The basic constraints extension (RFC 5280 4.2.1.9), read from a certificate.
 */
public class BasicConstraintsExt extends AbstractStandardExtension {

    private BasicConstraints value;

    public BasicConstraintsExt(ASN1Sequence seq) {
        OID = X509Extensions.BasicConstraints.getId();
        value = BasicConstraints.getInstance(seq);
    }

    /**
     * Re-encodes the structure parsed in the constructor.
     */
    public byte[] encode() throws PKIException {
        return value.getDEREncoded();
    }
}
