/*
 * Holds the three parts of a PKCS#7 envelope and converts in both directions. getInstance reads
 * them from a sequence by fixed position, and toASN1Object writes them back in the same order as a
 * DER sequence. The parts are kept as given, and neither the version number nor the element count
 * is checked.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * PKCS#7 v1.5 EnvelopedData ::= SEQUENCE { version Version, recipientInfos SET OF RecipientInfo,
 * encryptedContentInfo EncryptedContentInfo }
 */
public class EnvelopedData extends ASN1Encodable {

    private DERInteger version;
    private ASN1Set recipientInfos;
    private EncryptedContentInfo encryptedContentInfo;

    public EnvelopedData(DERInteger version, ASN1Set recipientInfos, EncryptedContentInfo encryptedContentInfo) {
        this.version = version;
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
    }

    public static EnvelopedData getInstance(Object obj) {
        if (obj instanceof EnvelopedData) {
            return (EnvelopedData) obj;
        }
        // Positions 0, 1 and 2 are read without a size check, so a sequence of fewer than three
        // elements fails inside getObjectAt, and any extra elements are ignored.
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        return new EnvelopedData(DERInteger.getInstance(seq.getObjectAt(0)), ASN1Set.getInstance(seq.getObjectAt(1)),
                EncryptedContentInfo.getInstance(seq.getObjectAt(2)));
    }

    public DERInteger getVersion() {
        return version;
    }

    public ASN1Set getRecipientInfos() {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(recipientInfos);
        v.add(encryptedContentInfo);
        return new DERSequence(v);
    }
}
