/*
 * Keeps a parsed CRL distribution points value from a certificate and returns its DER encoding
 * unchanged.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CRLDistPoint;

/**
 * The CRL distribution points extension (RFC 5280 4.2.1.13), read from a certificate.
 */
public class CRLDistributionPointsExt extends AbstractStandardExtension {

    private CRLDistPoint value;

    public CRLDistributionPointsExt(ASN1Sequence seq) {
        OID = X509Extensions.CRLDistributionPoints.getId();
        value = CRLDistPoint.getInstance(seq);
    }

    /**
     * Re-encodes the structure parsed in the constructor.
     */
    public byte[] encode() throws PKIException {
        return value.getDEREncoded();
    }
}
