package com.lorvatix.util.pki.asn1.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * BouncyCastle's PKCS object identifiers plus the digest, cipher, PBE and attribute identifiers the
 * library names under this interface.
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

    ASN1ObjectIdentifier sha1 = new ASN1ObjectIdentifier("1.3.14.3.2.26");
    ASN1ObjectIdentifier sha256 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
    ASN1ObjectIdentifier sm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");
    ASN1ObjectIdentifier sha1WithDSA = new ASN1ObjectIdentifier("1.2.840.10040.4.3");

    ASN1ObjectIdentifier desEncryption = new ASN1ObjectIdentifier("1.3.14.3.2.6");
    ASN1ObjectIdentifier desCBCEncryption = new ASN1ObjectIdentifier("1.3.14.3.2.7");
    ASN1ObjectIdentifier des3Encryption = new ASN1ObjectIdentifier("1.3.14.3.2.17");
    ASN1ObjectIdentifier des3CBCEncryption = des_EDE3_CBC;
    ASN1ObjectIdentifier rc2Encryption = new ASN1ObjectIdentifier(encryptionAlgorithm + ".3");
    ASN1ObjectIdentifier rc2CBCEncryption = RC2_CBC;
    ASN1ObjectIdentifier rc4Encryption = new ASN1ObjectIdentifier(encryptionAlgorithm + ".4");
    ASN1ObjectIdentifier AES_ECB = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.1");
    ASN1ObjectIdentifier AES_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.2");
    ASN1ObjectIdentifier pbeWithSHAAnd3DESCBC = pbeWithSHAAnd3_KeyTripleDES_CBC;
    ASN1ObjectIdentifier pbeWithSHAAnd2DESCBC = pbeWithSHAAnd2_KeyTripleDES_CBC;

    /** The signed attribute that carries the signer's MAC address (an id-ct arc chosen here). */
    ASN1ObjectIdentifier id_ct_MACAddress = new ASN1ObjectIdentifier(id_ct + ".100");
}
