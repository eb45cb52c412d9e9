package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import com.lorvatix.util.pki.asn1.ASN1SequenceExt;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import com.lorvatix.util.pki.asn1.x509.UserNotice;

import java.util.Vector;

/**
 * 政策信息扩展域类
 */
public class PolicyInformationExt {

    private String          id                        = null;
    /**
     * Qualifiers in the order they were parsed or added; it starts empty, so an object built from
     * just an id has none.
     */
    private ASN1SequenceExt seqPolicyQualifierInfo    = new ASN1SequenceExt();

    private PolicyInformationExt() {
    }

    /**
     * 构造方法
     *
     * @param seq ASN1Sequence对象
     */
    public PolicyInformationExt(ASN1Sequence seq) {
        // Element 0 must be the policy OID and the optional element 1 a sequence of qualifier
        // sequences. Any other shape fails with a cast error.
        id = ((DERObjectIdentifier) (seq.getObjectAt(0))).getId();

        ASN1Sequence seqPolicy = seq.size() > 1 ? (ASN1Sequence) (seq.getObjectAt(1)) : new DERSequence();
        for (int i = 0; i < seqPolicy.size(); i++) {
            ASN1Sequence seqQuan = (ASN1Sequence) (seqPolicy.getObjectAt(i));
            seqPolicyQualifierInfo.addObject(new PolicyQualifierInfo(seqQuan));
        }
    }

    /**
     * 构造方法
     *
     * @param id 政策标识符
     */
    public PolicyInformationExt(String id) {
        super();
        this.id = id;
    }

    /**
     * 功能描述：得到政策标识符
     */
    public String GetID() {
        return id;
    }

    /**
     * 功能描述：得到CPS信息个数
     */
    public int GetPolicyQualifierInfoCout() {
        // Counts both parsed qualifiers and those added later.
        return seqPolicyQualifierInfo.size();
    }

    /**
     * 功能描述：得到CPS（根据索引获得）
     *
     * @param index
     */
    public PolicyQualifierInfo GetPolicyQualifierInfo(int index) {
        // The index is zero-based, in parse or insertion order, and must be below
        // GetPolicyQualifierInfoCout().
        return (PolicyQualifierInfo) seqPolicyQualifierInfo.getObjectAt(index);
    }

    /**
     * 功能描述：添加CPS URI
     *
     * @param cpsuri CPS URI
     */
    public void addPolicyQualifierinfo(String cpsuri) {
        // Adds a CPS URI qualifier, built from the string alone.
        PolicyQualifierInfo policyQualifierinfo = new PolicyQualifierInfo(cpsuri);
        seqPolicyQualifierInfo.addObject(policyQualifierinfo);
    }

    /**
     * 功能描述：添加CPS 增加UNOTICE
     *
     * @param organization 组织
     * @param noticenumbers 通知编号
     */
    public void addPolicyQualifierinfo(String organization, Vector noticenumbers) {
        // Same as the three-argument form with no explicit text.
        addPolicyQualifierinfo(organization, noticenumbers, null);
    }

    /**
     * 功能描述：添加CPS 增加UNOTICE
     *
     * @param organization 组织
     * @param noticenumbers 通知编号
     * @param explicitText 明确文字
     */
    public void addPolicyQualifierinfo(String organization, Vector noticenumbers,
                                       String explicitText) {
        // A user notice qualifier is the pair (id_qt_unotice, UserNotice); the pair is then turned
        // into a PolicyQualifierInfo.
        ASN1SequenceExt seqPolicyInfo = new ASN1SequenceExt();
        seqPolicyInfo.addObject(PolicyQualifierId.id_qt_unotice);

        UserNotice userNotice =
                new UserNotice(new NoticeReference(organization, noticenumbers), explicitText);
        seqPolicyInfo.addObject(userNotice);

        PolicyQualifierInfo policyQualifierinfo = new PolicyQualifierInfo(seqPolicyInfo);
        seqPolicyQualifierInfo.addObject(policyQualifierinfo);

    }

    /**
     * 功能描述：添加CPS 增加UNOTICE
     *
     * @param noticeReference 通知参考
     * @param organization 组织
     * @param noticenumbers 通知编号
     * @param explicitText 明确文字
     */
    public void addPolicyQualifierinfo(int noticeReference, String organization,
                                       Vector noticenumbers, String explicitText) {
        // Same layout as the three-argument form; noticeReference is only passed through to
        // UserNotice.
        ASN1SequenceExt seqPolicyInfo = new ASN1SequenceExt();
        seqPolicyInfo.addObject(PolicyQualifierId.id_qt_unotice);

        UserNotice userNotice =
                new UserNotice(noticeReference, new NoticeReference(organization, noticenumbers),
                        explicitText);
        seqPolicyInfo.addObject(userNotice);

        PolicyQualifierInfo policyQualifierinfo = new PolicyQualifierInfo(seqPolicyInfo);
        seqPolicyQualifierInfo.addObject(policyQualifierinfo);

    }

    /**
     * 功能描述：得到PolicyInformation节点
     */
    public ASN1SequenceExt getSeqPolicyInformation() {
        // Builds a new (OID, qualifiers) sequence on each call. id must be a valid OID string, and
        // the qualifier sequence is left out when it holds no entries.
        ASN1SequenceExt seq = new ASN1SequenceExt();

        DERObjectIdentifier derObjectIdentifier = new DERObjectIdentifier(id);
        seq.addObject(derObjectIdentifier);

        if (seqPolicyQualifierInfo.size() > 0)
            seq.addObject(seqPolicyQualifierInfo);

        return seq;
    }
}
