package com.lorvatix.util.pki.asn1;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSequence;

/**
 * A DER sequence that is filled one object at a time; getObjectAt returns the very object added.
 */
public class ASN1SequenceExt extends DERSequence {

    public void addObject(DEREncodable obj) {
        super.addObject(obj);
    }
}
