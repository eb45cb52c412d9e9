/*
 * Wraps a parsed X.509 certificate revocation list and answers questions about it. Each
 * constructor ends with a BouncyCastle CertificateList and, taken from its TBS part, the array of
 * revoked entries. The getters read straight from that list, and the isRevoke overloads scan the
 * cached entries by serial number. verify checks the signature over the re-encoded TBS part
 * through a caller-supplied Session. Parse and encoding failures surface as PKIException with a
 * numeric code string, and no method changes the object after construction.
 */
package com.lorvatix.util.pki.crl;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * CRL
 */
public class X509CRL {

    /** CRL对象 */
    private CertificateList certList = null;

    /** 被吊销证书列表 */
    private TBSCertList.CRLEntry[] crlEntries = null;

    /** 根据ASN1 CRL对象初始化CRL */
    public X509CRL(CertificateList certlist) {
        this.certList = certlist;
        // The entries are cached once here so the isRevoke methods need not walk the structure; a
        // null array is treated by them as an empty list.
        crlEntries = certList.getTBSCertList().getRevokedCertificates();
    }
    
    /**
     * 输入流转换CRL（解析成功后关闭输入流）
     *
     * @param is
     * @throws PKIException
     */
    public X509CRL(InputStream is) throws PKIException {
        try {

            // Only the first ASN.1 object in the stream is read; if it is not a SEQUENCE the cast
            // throws and the catch below reports code 850416.
            ASN1Sequence cl = (ASN1Sequence) new ASN1InputStream(is).readObject();
            certList = new CertificateList(cl);
            crlEntries = certList.getTBSCertList().getRevokedCertificates();
            // The stream is closed only after a successful parse; on any failure it is left open
            // for the caller.
            is.close();
        } catch (Exception e) {
            throw new PKIException(
                "850416",
                "解析CRL时初始化CRL失败",
                e);
        } catch (Throwable e) {
            // Throwables that are not Exceptions are mapped to the same code, but without a cause
            // attached.
            throw new PKIException("850416", "解析CRL时初始化CRL失败");
        }
    }

    /**
     * 根据DER编码CRL初始化CRL
     *
     * @param derCRL der编码的CRL
     */
    public X509CRL(byte[] derCRL) throws PKIException {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(derCRL);
            // Bytes after the first DER object are ignored; a non-SEQUENCE or unparsable input
            // ends in PKIException 850416.
            ASN1Sequence cl = (ASN1Sequence) new ASN1InputStream(is).readObject();
            certList = new CertificateList(cl);
            crlEntries = certList.getTBSCertList().getRevokedCertificates();
        } catch (Exception e) {
            throw new PKIException(
                "850416",
                "解析CRL时初始化CRL失败",
                e);
        } catch (Throwable e) {
            throw new PKIException("850416", "解析CRL时初始化CRL失败");
        }
    }

    /** 获取ASN1 CRL */
    public CertificateList getCertificateList() {
        return this.certList;
    }

    /** 获取DER编码的CRL */
    public byte[] getEncoded() throws PKIException {
        try {
            // Re-encodes the held structure as DER, so the bytes come from the parsed object
            // rather than from the original input.
            return Parser.writeDERObj2Bytes(certList);
        } catch (Exception e) {
            throw new PKIException("850417", "获得CRL编码失败", e);
        }
    }

    /** 获取版本号 */
    public int getVersion() {
        return certList.getVersion();
    }

    /** 获取颁发者DN */
    public String getIssuer() {
        return certList.getIssuer().toString();
    }

    /** 获取签名算法名称 */
    public String getSignatureAlgName() {

        DERObjectIdentifier oid = certList.getSignatureAlgorithm().getObjectId();
        // For an algorithm missing from the map, the result is the dotted OID text that
        // getSignatureAlgOID returns.
        if (!PKIConstant.oid2SigAlgName.containsKey(oid)) {
            return getSignatureAlgOID();
        }
        return (String) PKIConstant.oid2SigAlgName.get(oid);
    }

    /** 获取签名算法OID */
    public String getSignatureAlgOID() {

        return certList.getSignatureAlgorithm().getObjectId().getId();
    }

    /** getThisUpdate */
    public Date getThisUpdate() {

        return certList.getThisUpdate().getDate();
    }

    /** getNextUpdate */
    public Date getNextUpdate() {

        // nextUpdate is optional in a CRL, so its absence is passed on to the caller as null
        // rather than a Date.
        Time nextUpdate = certList.getNextUpdate();
        if (nextUpdate == null) {
            return null;
        }
        return nextUpdate.getDate();
    }

    /** getSignature */
    public byte[] getSignature() {

        return certList.getSignature().getBytes();
    }

    /** getTBSCertList */
    public byte[] getTBSCertList() throws PKIException {

        try {
            // These are the bytes verify checks the signature against.
            return Parser.writeDERObj2Bytes(certList.getTBSCertList().getDERObject());
        } catch (Exception e) {
            throw new PKIException("850415", "TBS CRL转byte[]数组失败", e);
        }
    }

    /** 获得证书颁发者密钥标识 */
    public AuthorityKeyIdentifierExt getAuthorityKeyIdentifierExt() throws PKIException {

        AuthorityKeyIdentifierExt ext = null;

        try {
            X509Extensions extensions = certList.getTBSCertList().getExtensions();
            // A CRL with no extensions block and one without an authority key identifier both make
            // this method return null.
            X509Extension extension = extensions == null ? null : extensions.getExtension(X509Extensions.AuthorityKeyIdentifier);
            if (extension == null) {
                return null;
            }
            // The extension value is an OCTET STRING whose contents are themselves DER; the octets
            // are parsed again to reach the inner SEQUENCE.
            byte[] value = extension.getValue().getOctets();

            ByteArrayInputStream is = new ByteArrayInputStream(value);

            DERObject der = new ASN1InputStream(is).readObject();
            ext = new AuthorityKeyIdentifierExt((ASN1Sequence) der);

        } catch (Exception e) {
            // Any parse or cast failure here reuses the encoding error code 850417.
            throw new PKIException("850417", "获得CRL编码失败", e);
        }
        return ext;
    }


    /** 判断证书序列号是否被吊销 */
    public boolean isRevoke(String serialnumber) {

        if (crlEntries == null) {
            return false;
        }
        // The string is read as hexadecimal, e.g. "1f" becomes 31; non-hex text throws
        // NumberFormatException, which is not caught. Matching compares numeric values, so leading
        // zeros in the string do not matter.
        BigInteger sn = new BigInteger(serialnumber, 16);
        for (int i = 0; i < crlEntries.length; i++) {

            if (sn.equals(crlEntries[i].getUserCertificate().getValue())) {

                return true;
            }

        }

        return false;
    }

    /** 判断证书序列号是否被吊销 */
    public boolean isRevoke(BigInteger serialnumber) {
        if ((crlEntries == null) || (crlEntries.length < 1)) {
            return false;
        }


        for (int i = 0; i < crlEntries.length; i++) {
            // Linear scan that returns on the first match; cost grows with the number of entries.
            if (serialnumber.equals(crlEntries[i].getUserCertificate().getValue())) {
                return true;
            }
        }

        return false;
    }

    /** 判断证书是否被吊销 */
    public boolean isRevoke(X509Cert cert) {
        if ((crlEntries == null) || (crlEntries.length < 1)) {
            return false;
        }

        // Matching is by serial number alone, the same comparison as the BigInteger overload.
        BigInteger sn = cert.getSerialNumber();
        for (int i = 0; i < crlEntries.length; i++) {
            if (sn.equals(crlEntries[i].getUserCertificate().getValue())) {
                return true;
            }
        }

        return false;
    }

    /**
     * CRL验签
     *
     * @param publicKey 签名公钥
     */
    public boolean verify(JKey publicKey, Session session) throws PKIException {
    	
    	// The OID-to-mechanism mapping mirrors the names X509CRLGenerator.setSignatureAlg accepts,
    	// so a CRL it signs can be checked here; any other OID fails with 850400 before any crypto
    	// call.
    	DERObjectIdentifier sigOID = certList.getSignatureAlgorithm().getObjectId();
        Mechanism mech = null;

        if (sigOID.equals(PKCSObjectIdentifiers.md2WithRSAEncryption)) {
            mech = new Mechanism("MD2withRSAEncryption");
        } else if (sigOID.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
            mech = new Mechanism("MD5withRSAEncryption");
        } else if (sigOID.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
            mech = new Mechanism("SHA1withRSAEncryption");
        } else if (sigOID.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
            mech = new Mechanism("SHA256withRSAEncryption");
        } else if (sigOID.equals(X9ObjectIdentifiers.ecdsa_with_SHA1)) {
            mech = new Mechanism("SHA1withECDSA");
        } else if (sigOID.equals(X9ObjectIdentifiers.ecdsa_with_SHA256)) {
            mech = new Mechanism("SHA256withECDSA");
        } else if (sigOID.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
            mech = new Mechanism("SCHwithECDSA");
        } else if (sigOID.equals(PKCSObjectIdentifiers.sha1WithDSA)) {
            mech = new Mechanism("SHA1withDSA");
        } else {
            throw new PKIException("850400", "不支持的签名算法:" + sigOID.getId());
        }
        // getTBSCertList may itself throw PKIException 850415 if re-encoding fails.
        byte[] tbs = getTBSCertList();
        boolean verifyresult;
		try {
			// A false result from the session is returned as-is; only exceptions thrown by the
			// session are wrapped with code 06.
			verifyresult = session.verifySign(mech, publicKey, tbs, getSignature());
		} catch (Exception e) {
			throw new PKIException("06", "验证签名操作失败", e);
		}
        return verifyresult;
    }


}
