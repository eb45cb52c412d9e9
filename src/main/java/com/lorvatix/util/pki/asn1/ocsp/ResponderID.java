package com.lorvatix.util.pki.asn1.ocsp;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * BouncyCastle's ResponderID, built from an X509Name too, that gives its value as one object: the
 * responder's name as a String (X509Name's form), or its key hash as a byte[].
 */
public class ResponderID extends org.bouncycastle.asn1.ocsp.ResponderID {

    public ResponderID(X509Name name) {
        super(X500Name.getInstance(name.getDERObject()));
    }

    public ResponderID(ASN1OctetString keyHash) {
        super(keyHash);
    }

    public Object getID() {
        if (getName() != null) {
            return X509Name.getInstance(getName().getDERObject()).toString();
        }
        return getKeyHash();
    }
}
