/*
 * Collects GeneralName entries, either parsed from an existing sequence or added one at a time,
 * and DER-encodes them as one SEQUENCE. addGeneralName builds tags 100 and 101 as otherName
 * values, each holding an OID and an explicitly tagged value. Other tags go straight to
 * GeneralName. encode refuses an empty collection, so at least one name must be parsed or added
 * before encoding.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.util.encoders.Hex;

/**
 * GeneralNames ::= SEQUENCE OF GeneralName, the value of the subject and issuer alternative name
 * extensions. Tags are GeneralName's (2 dNSName, 4 directoryName, 6 URI, ...); 100 is a Microsoft
 * UPN otherName (UTF8String) and 101 a Microsoft NTDS replication otherName (a GUID in hex).
 */
public class GeneralNamesExt extends AbstractStandardExtension {

    private static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";
    private static final String NTDS_REPLICATION_OID = "1.3.6.1.4.1.311.25.1";

    /**
     * Shared by both constructors and addGeneralName; the order of adding is the order of names in
     * the encoded sequence, and duplicates are kept.
     */
    private ASN1EncodableVector names = new ASN1EncodableVector();

    public GeneralNamesExt() {
    }

    public GeneralNamesExt(ASN1Sequence seq) {
        for (int i = 0; i < seq.size(); i++) {
            names.add(GeneralName.getInstance(seq.getObjectAt(i)));
        }
    }

    public void addGeneralName(int tag, String name) throws PKIException {
        // Null and empty names are refused before any encoding is tried, with the same error code
        // that encode uses for an empty collection.
        if (name == null || name.equals("")) {
            throw new PKIException("850503", "扩展域的数据项为空");
        }
        try {
            // Example: tag 100 with "a@b" gives otherName SEQUENCE { UPN OID, [0] UTF8String "a@b"
            // }. Tag 101 expects hex text and stores its decoded bytes as an OCTET STRING.
            if (tag == 100 || tag == 101) {
                ASN1EncodableVector other = new ASN1EncodableVector();
                other.add(new DERObjectIdentifier(tag == 100 ? UPN_OID : NTDS_REPLICATION_OID));
                other.add(new DERTaggedObject(true, 0,
                        tag == 100 ? (DEREncodable) new DERUTF8String(name) : new DEROctetString(Hex.decode(name))));
                names.add(new GeneralName(GeneralName.otherName, new DERSequence(other)));
            } else {
                names.add(new GeneralName(tag, name));
            }
        } catch (Exception e) {
            throw new PKIException("850504", "构造通用名失败", e);
        }
    }

    public byte[] encode() throws PKIException {
        if (names.size() == 0) {
            throw new PKIException("850503", "扩展域的数据项为空");
        }
        return new DERSequence(names).getDEREncoded();
    }
}
