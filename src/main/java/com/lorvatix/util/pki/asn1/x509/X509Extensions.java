/*
 * Gathers object identifiers for certificate extensions: six under one arc, numbered .1 to .6, and
 * the Netscape certificate type taken from BouncyCastle, alongside the identifiers inherited from
 * the parent. The private constructor passes an empty table to the parent and keeps the class from
 * being instantiated elsewhere, so it is used only for its constants.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;

import java.util.Hashtable;

/**
 * BouncyCastle's X509Extensions plus the identifiers of the Chinese certificate extensions
 * (GM/T 0015, arc 1.2.156.10260.4.1) and the Netscape certificate type.
 */
public class X509Extensions extends org.bouncycastle.asn1.x509.X509Extensions {

    public static final DERObjectIdentifier IdentifyCode = new ASN1ObjectIdentifier("1.2.156.10260.4.1.1");
    public static final DERObjectIdentifier InsuranceNumber = new ASN1ObjectIdentifier("1.2.156.10260.4.1.2");
    public static final DERObjectIdentifier OrganizationCode = new ASN1ObjectIdentifier("1.2.156.10260.4.1.3");
    public static final DERObjectIdentifier ICRegistrationNumber = new ASN1ObjectIdentifier("1.2.156.10260.4.1.4");
    public static final DERObjectIdentifier TaxationNumber = new ASN1ObjectIdentifier("1.2.156.10260.4.1.5");
    public static final DERObjectIdentifier StationCode = new ASN1ObjectIdentifier("1.2.156.10260.4.1.6");
    public static final DERObjectIdentifier NetscapeCertType = MiscObjectIdentifiers.netscapeCertType;

    private X509Extensions() {
        super(new Hashtable());
    }

}
