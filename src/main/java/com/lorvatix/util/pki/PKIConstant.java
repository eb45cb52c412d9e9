/*
 * Fills two static tables when the class loads: first the name-to-identifier table by hand, then
 * the identifier-to-name table by inverting it, so both hold the same pairs in opposite
 * directions.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;

import org.bouncycastle.asn1.DERObjectIdentifier;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Signature algorithm names (Mechanism types) and their object identifiers.
 */
public class PKIConstant {

    /** DERObjectIdentifier to signature Mechanism name. */
    public static final Map oid2SigAlgName = new Hashtable();
    /** Signature Mechanism name to DERObjectIdentifier. */
    public static final Map sigAlgName2OID = new Hashtable();

    static {
        sigAlgName2OID.put("MD2withRSAEncryption", PKCSObjectIdentifiers.md2WithRSAEncryption);
        sigAlgName2OID.put("MD5withRSAEncryption", PKCSObjectIdentifiers.md5WithRSAEncryption);
        sigAlgName2OID.put("SHA1withRSAEncryption", PKCSObjectIdentifiers.sha1WithRSAEncryption);
        sigAlgName2OID.put("SHA256withRSAEncryption", PKCSObjectIdentifiers.sha256WithRSAEncryption);
        sigAlgName2OID.put("SHA1withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA1);
        sigAlgName2OID.put("SHA256withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA256);
        // The name SCHwithECDSA maps to the SM3-with-SM2 identifier, not to an X9.62 ECDSA one.
        sigAlgName2OID.put("SCHwithECDSA", X9ObjectIdentifiers.sm3_with_SM2);
        sigAlgName2OID.put("SHA1withDSA", PKCSObjectIdentifiers.sha1WithDSA);
        // Inverting the first table keeps the two in step; if two names shared one identifier,
        // only one of them would remain in oid2SigAlgName, depending on Hashtable iteration order.
        for (Iterator it = sigAlgName2OID.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            oid2SigAlgName.put((DERObjectIdentifier) e.getValue(), e.getKey());
        }
    }
}
