package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import org.bouncycastle.asn1.DEROctetString;

/**
 * The subject key identifier extension (RFC 5280 4.2.1.2), read from a certificate.
 */
public class SubjectKeyIdentifierExt extends AbstractStandardExtension {

    private DEROctetString keyIdentifier;

    public SubjectKeyIdentifierExt(DEROctetString keyIdentifier) {
        OID = X509Extensions.SubjectKeyIdentifier.getId();
        this.keyIdentifier = keyIdentifier;
    }

    /** The key identifier's octets, without the OCTET STRING header. */
    public byte[] getSubKeyIdentifier() {
        return keyIdentifier.getOctets();
    }

    public byte[] encode() throws PKIException {
        return keyIdentifier.getDEREncoded();
    }
}
