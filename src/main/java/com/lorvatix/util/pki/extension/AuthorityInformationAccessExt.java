/*
 * Keeps a parsed authority information access value from a certificate and returns its DER
 * encoding unchanged.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

/**
 * The authority information access extension (RFC 5280 4.2.2.1), read from a certificate.
 */
public class AuthorityInformationAccessExt extends AbstractStandardExtension {

    private AuthorityInformationAccess value;

    public AuthorityInformationAccessExt(ASN1Sequence seq) {
        OID = X509Extensions.AuthorityInfoAccess.getId();
        value = AuthorityInformationAccess.getInstance(seq);
    }

    /**
     * Re-encodes the structure parsed in the constructor; an input sequence that did not parse has
     * already failed there.
     */
    public byte[] encode() throws PKIException {
        return value.getDEREncoded();
    }
}
