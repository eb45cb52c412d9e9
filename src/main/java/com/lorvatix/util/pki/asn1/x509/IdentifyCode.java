/*
 * Holds up to three identity numbers for the identity-code extension. The set constructor reads
 * each implicitly tagged member into the field chosen by its tag. toASN1Object writes back, in tag
 * order, only the fields whose text is not null, so a number that was never set is absent from the
 * encoding.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * IdentifyCode ::= SET { residenterCardNumber [0] PrintableString OPTIONAL,
 * militaryOfficerCardNumber [1] UTF8String OPTIONAL, passportNumber [2] PrintableString OPTIONAL }
 * <p>
 * A number that is absent reads back as a string object whose text is null.
 */
public class IdentifyCode extends ASN1Encodable {

    /**
     * Default objects with null text stand for an absent number, so a number missing from a
     * decoded set needs no null check in the getters or in toASN1Object.
     */
    private DERPrintableString residenterCardNumber = new DERPrintableString((String) null);
    private DERUTF8String militaryOfficerCardNumber = new DERUTF8String((String) null);
    private DERPrintableString passportNumber = new DERPrintableString((String) null);

    public IdentifyCode(ASN1Set set) {
        for (int i = 0; i < set.size(); i++) {
            // Every member must be a tagged object, and a later member with the same tag replaces
            // an earlier one.
            ASN1TaggedObject tagged = (ASN1TaggedObject) set.getObjectAt(i);
            switch (tagged.getTagNo()) {
                case 0:
                    residenterCardNumber = DERPrintableString.getInstance(tagged, false);
                    break;
                case 1:
                    militaryOfficerCardNumber = DERUTF8String.getInstance(tagged, false);
                    break;
                case 2:
                    passportNumber = DERPrintableString.getInstance(tagged, false);
                    break;
                default:
                    // A tag above 2 rejects the whole set instead of being skipped.
                    throw new IllegalArgumentException("illegal tag in IdentifyCode");
            }
        }
    }

    /**
     * All three arguments must be objects, because toASN1Object calls getString on each; an absent
     * number is passed as a string object with null text, not as null.
     */
    public IdentifyCode(DERPrintableString residenterCardNumber, DERUTF8String militaryOfficerCardNumber,
                        DERPrintableString passportNumber) {
        this.residenterCardNumber = residenterCardNumber;
        this.militaryOfficerCardNumber = militaryOfficerCardNumber;
        this.passportNumber = passportNumber;
    }

    public DERPrintableString getResidenterCardNumber() {
        return residenterCardNumber;
    }

    public DERUTF8String getMilitaryOfficerCardNumber() {
        return militaryOfficerCardNumber;
    }

    public DERPrintableString getPassportNumber() {
        return passportNumber;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        if (residenterCardNumber.getString() != null) {
            v.add(new DERTaggedObject(false, 0, residenterCardNumber));
        }
        if (militaryOfficerCardNumber.getString() != null) {
            v.add(new DERTaggedObject(false, 1, militaryOfficerCardNumber));
        }
        if (passportNumber.getString() != null) {
            v.add(new DERTaggedObject(false, 2, passportNumber));
        }
        return new DERSet(v);
    }
}
