package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyMappings;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Hashtable;

/**
 * 策略映射扩展域类
 */
public class PolicyMappingsExt extends AbstractStandardExtension {

    /**
     * The no-arg constructor fills only mappings and the parsing constructor fills only sequence,
     * so each instance uses exactly one of the two; encode() writes whichever it holds.
     */
    private Hashtable     mappings    = null;
    private ASN1Sequence  sequence    = null;

    /**
     * 构造方法
     */
    public PolicyMappingsExt() {
        this.OID = X509Extensions.PolicyMappings.getId();
        this.critical = false;
        mappings = new Hashtable();
    }

    /**
     * 功能描述：构造方法
     *
     * @param seq
     */
    public PolicyMappingsExt(ASN1Sequence seq) {
        // mappings stays null here, so addPolicyMapping is for instances built with the no-arg
        // constructor.
        this.OID = X509Extensions.PolicyMappings.getId();
        sequence = seq;
    }

    public int getPolicyMappingCount() {
        // Counts whichever form this instance holds.
        if (sequence != null) {
            return sequence.size();
        } else {
            return mappings.size();
        }
    }

    public String getIssuerDomainPolicy(int i) {
        // Reads only the parsed form. Each entry is (issuerDomainPolicy, subjectDomainPolicy) and
        // i is zero-based.
        ASN1Sequence as = (ASN1Sequence) sequence.getObjectAt(i);
        return ((DERObjectIdentifier) as.getObjectAt(0)).getId();
    }

    public String getSubjectDomainPolicy(int i) {
        ASN1Sequence as = (ASN1Sequence) sequence.getObjectAt(i);
        return ((DERObjectIdentifier) as.getObjectAt(1)).getId();
    }

    @Override
    public String getOID() {
        return this.OID;
    }

    @Override
    public void setCritical(boolean f) {
        this.critical = f;
    }

    @Override
    public boolean getCritical() {
        return this.critical;
    }

    /**
     * 添加策略映射相互关系项
     *
     * @param issuerDomainPolicy 发布者策略
     * @param subjectDomainPolicy 使用者策略
     */
    public void addPolicyMapping(String issuerDomainPolicy, String subjectDomainPolicy) {
        // The issuer policy is the Hashtable key, so a repeated issuer replaces its earlier
        // subject. A null key or value throws NullPointerException.
        mappings.put(issuerDomainPolicy, subjectDomainPolicy);
    }

    @Override
    public byte[] encode() throws PKIException {
        PolicyMappings pm = sequence != null ? new PolicyMappings(sequence) : new PolicyMappings(this.mappings);
        DEROctetString derValue = new DEROctetString(pm.getDERObject());
        return derValue.getOctets();
    }
}
