package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.GeneralName;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 主题备用名扩展域类
 */
public class SubjectAltNameExt extends GeneralNamesExt {
    //    	扩展类型 含义 
    //    	 2 	DNSName 字符串
    public static final String DNS_TYPE_NAME  = "2";
    //    	 4 	DirectoryName(DN) 字符串	
    public static final String DN_TYPE_NAME   = "4";
    //    	 6 	URI 字符串
    public static final String URI_TYPE_NAME  = "6";
    
    /**
     * 构造方法
     */
    public SubjectAltNameExt() {
        OID = X509Extensions.SubjectAlternativeName.getId();
    }

    /**
     * 构造方法
     * 
     * @param seq
     */
    public SubjectAltNameExt(ASN1Sequence seq) {
        // The superclass parses seq first; the OID is then set for this extension type.
        super(seq);
        OID = X509Extensions.SubjectAlternativeName.getId();
    }

    /**
     * 	otherName
     * @param id otherName_id
     * @param name otherName_name
     * @throws PKIException
     */
    public void setOtherName(String id, String name) throws PKIException {
        // Only these two ids are recognised; any other id adds nothing and raises no error. 100
        // and 101 are not GeneralName tag numbers, which run 0 to 8.
        if ((id.equals("1.3.6.1.4.1.311.20.2.3"))) {
            super.addGeneralName(100, name);//微软的UPN id
        } else if ((id.equals("1.3.6.1.4.1.311.25.1"))) {
            super.addGeneralName(101, name);//微软的NTDS replication id
        }
    }

    /**
     * 	GeneralName
     * @param type 2:Dns; 4:Dn; 6:Uri
     * @param name GeneralName_name
     * @throws PKIException
     */
    public void setName(String type, String name) throws PKIException {
        // Matched as strings, so type must be "2", "4" or "6", the dNSName, directoryName and URI
        // tags. Any other value is ignored and null throws.
        if (type.equals(DNS_TYPE_NAME)) {
            super.addGeneralName(GeneralName.dNSName, name);
        } else if (type.equals(URI_TYPE_NAME)) {
            super.addGeneralName(GeneralName.uniformResourceIdentifier, name);
        } else if (type.equals(DN_TYPE_NAME)) {
            super.addGeneralName(GeneralName.directoryName, name);
        }
    }
}
