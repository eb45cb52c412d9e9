/*
 * Holds an organization code string as a certificate extension under the OrganizationCode OID and
 * turns it into bytes with encode. The code can come from a DERPrintableString, from a plain
 * string, or be set later through SetOrganizationCode. encode needs the code to be set first. The
 * no-arg and String constructors mark the extension non-critical.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import com.lorvatix.util.pki.asn1.x509.OrganizationCode;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 组织机构代码扩展域类
 */
public class OrganizationCodeExt extends AbstractStandardExtension {

    /**
     * Stays null until a constructor or SetOrganizationCode supplies it, and encode throws
     * PKIException 850503 while it is null.
     */
    private String                     organizationcode    = null;

    /**
     * 构造方法
     */
    public OrganizationCodeExt() {
        OID = X509Extensions.OrganizationCode.getId();
        critical = false;
    }

    /**
     * 功能描述：构造方法
     *
     * @param derStr 组织机构代码DERPrintableString
     */
    public OrganizationCodeExt(DERPrintableString derStr) {
        OID = X509Extensions.OrganizationCode.getId();
        organizationcode = derStr.getString();
    }

    /**
     * 构造方法
     *
     * @param organizationcode 组织机构代码
     */
    public OrganizationCodeExt(String organizationcode) {
        OID = X509Extensions.OrganizationCode.getId();
        critical = false;
        this.organizationcode = organizationcode;
    }

    public void SetOrganizationCode(String organizationcode) {
        this.organizationcode = organizationcode;
    }

    public String GetOrganizationCode() {
        return organizationcode;
    }

    @Override
    public byte[] encode() throws PKIException {
        DEROctetString derValue = null;
        if (organizationcode == null)
            throw new PKIException("850503", "扩展域的数据项为空");
        // getOctets returns the DER encoding of the OrganizationCode structure itself, which is
        // the content of the octet string and not the OCTET STRING tag and length.
        derValue = new DEROctetString(new OrganizationCode(organizationcode).getDERObject());
        return derValue.getOctets();
    }

    @Override
    public boolean getCritical() {
        return this.critical;
    }

    @Override
    public String getOID() {
        return this.OID;
    }

    @Override
    public void setCritical(boolean f) {
        this.critical = f;
    }
}
