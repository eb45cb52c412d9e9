/*
 * Mirrors one PKCS#7 v1.5 recipient entry. getInstance splits a four-element sequence into the
 * version, the certificate's issuer and serial number, the key-encryption algorithm and the
 * encrypted content key, and toASN1Object joins the same four back in that order. An object that
 * is already a RecipientInfo is returned as is, so callers can pass either form, and the parts are
 * stored without validation.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7 v1.5 RecipientInfo ::= SEQUENCE { version Version, issuerAndSerialNumber
 * IssuerAndSerialNumber, keyEncryptionAlgorithm AlgorithmIdentifier, encryptedKey OCTET STRING }
 */
public class RecipientInfo extends ASN1Encodable {

    private DERInteger version;
    private IssuerAndSerialNumber issuerAndSerialNumber;
    private AlgorithmIdentifier keyEncryptionAlgorithm;
    private ASN1OctetString encryptedKey;

    /**
     * The recipient is identified by the issuer and serial number of its certificate, which is the
     * only recipient form this sequence encodes.
     */
    public RecipientInfo(DERInteger version, IssuerAndSerialNumber issuerAndSerialNumber,
                         AlgorithmIdentifier keyEncryptionAlgorithm, ASN1OctetString encryptedKey) {
        this.version = version;
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.encryptedKey = encryptedKey;
    }

    public static RecipientInfo getInstance(Object obj) {
        if (obj instanceof RecipientInfo) {
            return (RecipientInfo) obj;
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // Elements are read by fixed positions 0 to 3, so a shorter sequence fails and any extra
        // elements are dropped.
        return new RecipientInfo(DERInteger.getInstance(seq.getObjectAt(0)),
                IssuerAndSerialNumber.getInstance(seq.getObjectAt(1)),
                AlgorithmIdentifier.getInstance(seq.getObjectAt(2)), ASN1OctetString.getInstance(seq.getObjectAt(3)));
    }

    public DERInteger getVersion() {
        return version;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public ASN1OctetString getEncryptedKey() {
        return encryptedKey;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(issuerAndSerialNumber);
        v.add(keyEncryptionAlgorithm);
        v.add(encryptedKey);
        return new DERSequence(v);
    }
}
