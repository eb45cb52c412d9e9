/*
 * Holds a CRL number, which must be set before encoding, and encodes it as a DER INTEGER.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import org.bouncycastle.asn1.DERInteger;

import java.math.BigInteger;

/**
 * The CRL number extension (RFC 5280 5.2.3).
 */
public class CRLNumberExt extends AbstractStandardExtension {

    private BigInteger crlNumber = null;

    public CRLNumberExt() {
        OID = X509Extensions.CRLNumber.getId();
        critical = false;
    }

    /**
     * Unlike the rest of the package, this setter starts with a capital letter.
     */
    public void SetCRLNumber(BigInteger crlNumber) {
        this.crlNumber = crlNumber;
    }

    public byte[] encode() throws PKIException {
        // Encoding is refused until the number has been set.
        if (crlNumber == null) {
            throw new PKIException("850503", "扩展域的数据项为空");
        }
        return new DERInteger(crlNumber).getDEREncoded();
    }
}
