/*
 * Builds the policy-constraints value from two optional skip counts. toASN1Object writes each
 * count that is not null under its implicit tag, 0 then 1, so passing null for both encodes an
 * empty sequence.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * PolicyConstraints ::= SEQUENCE { requireExplicitPolicy [0] SkipCerts OPTIONAL,
 * inhibitPolicyMapping [1] SkipCerts OPTIONAL } (RFC 5280, implicit tags).
 */
public class PolicyConstraints extends ASN1Encodable {

    private DERInteger requireExplicitPolicy;
    private DERInteger inhibitPolicyMapping;

    public PolicyConstraints(DERInteger requireExplicitPolicy, DERInteger inhibitPolicyMapping) {
        this.requireExplicitPolicy = requireExplicitPolicy;
        this.inhibitPolicyMapping = inhibitPolicyMapping;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        if (requireExplicitPolicy != null) {
            // For example, with requireExplicitPolicy 0 and inhibitPolicyMapping null, the output
            // is a sequence that holds only the [0] element carrying the integer 0.
            v.add(new DERTaggedObject(false, 0, requireExplicitPolicy));
        }
        if (inhibitPolicyMapping != null) {
            v.add(new DERTaggedObject(false, 1, inhibitPolicyMapping));
        }
        return new DERSequence(v);
    }
}
