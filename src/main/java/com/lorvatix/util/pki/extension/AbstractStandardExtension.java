package com.lorvatix.util.pki.extension;

/**
 * Base of the extensions that RFC 5280 and the Chinese certificate standards define.
 */
public abstract class AbstractStandardExtension implements Extension {

    protected String OID = null;
    protected boolean critical = false;

    public String getOID() {
        return OID;
    }

    public boolean getCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }
}
