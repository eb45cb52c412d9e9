package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;

/**
 * Base of user-defined extensions: an OID, an encoding type name and a value in text form.
 */
public abstract class AbstractSelfDefExtension implements Extension {

    protected String OID = null;
    protected boolean critical = false;

    public abstract void setEncoding(String encoding) throws PKIException;

    public abstract String getEncoding();

    public abstract void setOID(String oid) throws PKIException;

    public abstract void setExtensionValue(String data) throws PKIException;

    public abstract String getExtensionValue();
}
