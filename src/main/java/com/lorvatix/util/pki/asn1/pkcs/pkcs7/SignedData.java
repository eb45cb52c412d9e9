/*
 * Reads and writes the PKCS#7 signed-data structure, keeping each part as a separate object. A
 * caller can load a package, replace the digest-algorithm, certificate, CRL or signer sets through
 * the setters, and encode the result again. getInstance takes the first three elements and the
 * last one by position, and treats everything between them as the optional implicitly tagged sets.
 * toASN1Object writes the parts back in the standard order and leaves out a set that is null.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;

/**
 * PKCS#7 SignedData ::= SEQUENCE { version, digestAlgorithms SET, contentInfo, certificates [0]
 * IMPLICIT SET OPTIONAL, crls [1] IMPLICIT SET OPTIONAL, signerInfos SET }, whose parts can be
 * replaced (for adding a signer to a loaded package).
 */
public class SignedData extends ASN1Encodable {

    private DERInteger version;
    private ASN1Set digestAlgorithms;
    private ContentInfo contentInfo;
    private ASN1Set certificates;
    private ASN1Set crls;
    private ASN1Set signerInfos;

    public SignedData(DERInteger version, ASN1Set digestAlgorithms, ContentInfo contentInfo, ASN1Set certificates,
                      ASN1Set crls, ASN1Set signerInfos) {
        this.version = version;
        this.digestAlgorithms = digestAlgorithms;
        this.contentInfo = contentInfo;
        this.certificates = certificates;
        this.crls = crls;
        this.signerInfos = signerInfos;
    }

    public static SignedData getInstance(Object obj) {
        if (obj instanceof SignedData) {
            return (SignedData) obj;
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        ASN1Set certificates = null;
        ASN1Set crls = null;
        // The optional sets lie between contentInfo at index 2 and signerInfos at the last index.
        // For a six-element sequence the loop visits indices 3 and 4; for a four-element one it
        // visits none, leaving both sets null. Any tag other than 0 is taken as the CRL set.
        for (int i = 3; i < seq.size() - 1; i++) {
            ASN1TaggedObject tagged = (ASN1TaggedObject) seq.getObjectAt(i);
            if (tagged.getTagNo() == 0) {
                // false marks the tag as implicit: the tagged object itself carries the set's
                // content, with no inner SET tag.
                certificates = ASN1Set.getInstance(tagged, false);
            } else {
                crls = ASN1Set.getInstance(tagged, false);
            }
        }
        return new SignedData(DERInteger.getInstance(seq.getObjectAt(0)), ASN1Set.getInstance(seq.getObjectAt(1)),
                ContentInfo.getInstance(seq.getObjectAt(2)), certificates, crls,
                ASN1Set.getInstance(seq.getObjectAt(seq.size() - 1)));
    }

    public DERInteger getVersion() {
        return version;
    }

    public ASN1Set getDigestAlgorithms() {
        return digestAlgorithms;
    }

    public void setDigestAlgorithms(ASN1Set digestAlgorithms) {
        this.digestAlgorithms = digestAlgorithms;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public ASN1Set getCertificates() {
        return certificates;
    }

    public void setCertificates(ASN1Set certificates) {
        this.certificates = certificates;
    }

    public ASN1Set getCrls() {
        return crls;
    }

    public void setCrls(ASN1Set crls) {
        this.crls = crls;
    }

    public ASN1Set getSignerInfos() {
        return signerInfos;
    }

    public void setSignerInfos(ASN1Set signerInfos) {
        this.signerInfos = signerInfos;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(digestAlgorithms);
        v.add(contentInfo);
        if (certificates != null) {
            v.add(new DERTaggedObject(false, 0, certificates));
        }
        if (crls != null) {
            v.add(new DERTaggedObject(false, 1, crls));
        }
        v.add(signerInfos);
        // The outer sequence is wrapped as BER rather than DER, while the parts keep the form in
        // which they were read or set.
        return new BERSequence(v);
    }
}
