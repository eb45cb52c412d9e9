/*
 * Models the policy constraints extension as two integer counts, requireExplicitPolicy and
 * inhibitPolicyMapping, where any negative value means the field is absent. One constructor reads
 * the counts from a parsed ASN.1 sequence of implicitly tagged integers. The other takes them
 * directly and marks the extension non-critical. encode turns only the non-negative counts back
 * into DER integers.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.x509.PolicyConstraints;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 策略约束扩展域类
 */
public class PolicyConstraintsExt extends AbstractStandardExtension {

    /**
     * Both counts default to -1, so a field whose tag never appears in a parsed sequence stays
     * marked absent.
     */
    private int requireExplicitPolicy  = -1;
    private int inhibitPolicyMapping   = -1;

    /**
     * 功能描述：构造方法
     *
     * @param seq
     */
    public PolicyConstraintsExt(ASN1Sequence seq) {
        OID = X509Extensions.PolicyConstraints.getId();
        for (int i = 0; i < seq.size(); i++) {
            // Each element must be a tagged object, and an untagged one fails with a
            // ClassCastException.
            ASN1TaggedObject taggedObject = (ASN1TaggedObject) seq.getObjectAt(i);

            switch (taggedObject.getTagNo()) {
                case 0:
                    // Read with implicit tagging (false), so the tagged content is the INTEGER
                    // body itself; e.g. a [0] holding 3 sets requireExplicitPolicy to 3, while
                    // inhibitPolicyMapping stays -1 if no [1] follows.
                    requireExplicitPolicy = DERInteger.getInstance(taggedObject, false).getValue()
                            .intValue();
                    break;
                case 1:
                    inhibitPolicyMapping = DERInteger.getInstance(taggedObject, false).getValue()
                            .intValue();
                    break;
                default:
                    // Only tags 0 and 1 are accepted, and any other tag aborts construction.
                    throw new IllegalArgumentException("illegal tag");
            }
        }
    }

    /**
     * 功能描述：构造方法
     *
     * @param requireExplicitPolicy 要求显式策略 if negative, no value specified
     * @param inhibitPolicyMapping 创建策略映射 if negative, no value specified.
     */
    public PolicyConstraintsExt(int requireExplicitPolicy, int inhibitPolicyMapping) {
        OID = X509Extensions.PolicyConstraints.getId();
        critical = false;
        this.requireExplicitPolicy = requireExplicitPolicy;
        this.inhibitPolicyMapping = inhibitPolicyMapping;
    }

    public int getRequireExplicitPolicy() {
        return requireExplicitPolicy;
    }

    public int getInhibitPolicyMapping() {
        return inhibitPolicyMapping;
    }

    @Override
    public String getOID() {
        return OID;
    }

    @Override
    public void setCritical(boolean f) {
        this.critical = f;
    }

    @Override
    public boolean getCritical() {
        return this.critical;
    }

    @Override
    public byte[] encode() throws PKIException {
        DERInteger derRequireExplicitPolicy = null;
        DERInteger derInhibitPolicyMapping = null;
        DEROctetString derValue = null;
        PolicyConstraints polCons = null;

        // A negative count becomes null, so PolicyConstraints receives no value for it; e.g. the
        // pair (0, -1) passes a DERInteger 0 and a null.
        if (requireExplicitPolicy >= 0) {
            derRequireExplicitPolicy = new DERInteger(requireExplicitPolicy);
        }
        if (inhibitPolicyMapping >= 0) {
            derInhibitPolicyMapping = new DERInteger(inhibitPolicyMapping);
        }
        polCons = new PolicyConstraints(derRequireExplicitPolicy, derInhibitPolicyMapping);
        derValue = new DEROctetString(polCons.getDERObject());
        return derValue.getOctets();
    }
}
