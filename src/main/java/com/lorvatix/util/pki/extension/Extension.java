package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;

/**
 * A certificate or CRL extension: its OID, its critical flag and its encoded extnValue.
 */
public interface Extension {

    String getOID();

    boolean getCritical();

    void setCritical(boolean critical);

    /** The DER encoding of the extension's value (the contents of extnValue). */
    byte[] encode() throws PKIException;
}
