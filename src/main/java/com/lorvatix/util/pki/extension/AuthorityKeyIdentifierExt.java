/*
 * Builds the authority key identifier either from a parsed sequence or from the issuer's public
 * key. With the key, the identifier is derived from the key's SubjectPublicKeyInfo. The issuer
 * name and serial are added only when both setters have been called.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import com.lorvatix.util.pki.cipher.JKey;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Name;

import java.math.BigInteger;

/**
 * The authority key identifier extension (RFC 5280 4.2.1.1): the SHA-1 of the issuer's public key
 * bits, and optionally the issuer's issuer name and certificate serial number.
 */
public class AuthorityKeyIdentifierExt extends AbstractStandardExtension {

    private AuthorityKeyIdentifier aki;
    private JKey issuerPubKey;
    private String authorityCertIssuer;
    private BigInteger authorityCertSerialNumber;

    /**
     * A parsed value takes priority in encode; the setters then have no effect.
     */
    public AuthorityKeyIdentifierExt(ASN1Sequence seq) {
        OID = X509Extensions.AuthorityKeyIdentifier.getId();
        aki = AuthorityKeyIdentifier.getInstance(seq);
    }

    /**
     * The key is only stored here; it is converted and hashed in encode.
     */
    public AuthorityKeyIdentifierExt(JKey issuerPubKey) {
        OID = X509Extensions.AuthorityKeyIdentifier.getId();
        this.issuerPubKey = issuerPubKey;
    }

    public void setAuthorityCertIssuer(String issuerDN) {
        this.authorityCertIssuer = issuerDN;
    }

    public void setAuthorityCertSerialNumber(BigInteger serialNumber) {
        this.authorityCertSerialNumber = serialNumber;
    }

    public byte[] encode() throws PKIException {
        // This returns the parsed extension exactly as read.
        if (aki != null) {
            return aki.getDEREncoded();
        }
        // If either the issuer name or the serial is missing, both are left out and only the key
        // identifier is encoded.
        if (authorityCertIssuer == null || authorityCertSerialNumber == null) {
            return new AuthorityKeyIdentifier(Parser.key2SPKI(issuerPubKey)).getDEREncoded();
        }
        // The issuer DN string is parsed as an X509Name and becomes the single directory name in
        // the GeneralNames.
        GeneralNames names = new GeneralNames(new GeneralName(new X509Name(authorityCertIssuer)));
        return new AuthorityKeyIdentifier(Parser.key2SPKI(issuerPubKey), names, authorityCertSerialNumber)
                .getDEREncoded();
    }
}
