/*
 * Parses a certificate's policies into one PolicyInformationExt per element and encodes them again
 * as a DER sequence, in their original order.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import java.util.Vector;

/**
 * The certificate policies extension (RFC 5280 4.2.1.4), read from a certificate: a list of
 * PolicyInformationExt.
 */
public class CertificatePoliciesExt extends AbstractStandardExtension {

    private Vector policies = new Vector();

    public CertificatePoliciesExt(ASN1Sequence seq) {
        OID = X509Extensions.CertificatePolicies.getId();
        // Every element must be an ASN1Sequence; anything else fails the cast here. An empty
        // sequence leaves the list empty.
        for (int i = 0; i < seq.size(); i++) {
            policies.add(new PolicyInformationExt((ASN1Sequence) seq.getObjectAt(i)));
        }
    }

    public byte[] encode() throws PKIException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Each policy is re-encoded from its own parsed form, so an empty list encodes as an empty
        // SEQUENCE.
        for (int i = 0; i < policies.size(); i++) {
            v.add(((PolicyInformationExt) policies.get(i)).getSeqPolicyInformation());
        }
        return new DERSequence(v).getDEREncoded();
    }
}
