package com.lorvatix.util.pki.asn1.x9;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * BouncyCastle's X9.62 object identifiers plus the SM2 signature identifier (GM/T 0006).
 */
public interface X9ObjectIdentifiers extends org.bouncycastle.asn1.x9.X9ObjectIdentifiers {

    ASN1ObjectIdentifier sm3_with_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
}
