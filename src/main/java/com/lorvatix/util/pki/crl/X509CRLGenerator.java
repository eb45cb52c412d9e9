/*
 * Builds and signs a version 2 CRL. Callers set the issuer, thisUpdate, optional nextUpdate and
 * the signature algorithm, add revoked serial numbers and extensions, then call generateCRL with a
 * private key and a Session. The setters feed a BouncyCastle V2TBSCertListGenerator directly,
 * while the issuer, thisUpdate and algorithm are also kept in fields so that generateCRL can check
 * them first. generateCRL then builds the TBS list, signs its DER bytes through the Session, and
 * wraps TBS list, algorithm identifier and signature into the DER-encoded CRL that X509CRL parses.
 * The main method runs this whole sequence as a sample.
 */
package com.lorvatix.util.pki.crl;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.CRLNumberExt;
import com.lorvatix.util.pki.extension.Extension;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 简单的CRL生成器。
 */
public class X509CRLGenerator {

    /** 不确定原因 */
    public static final int UNSPECIFIED = 0;

    /** 密钥泄露 */
    public static final int KEY_COMPROMISE = 1;

    /** CA结构泄露 */
    public static final int CA_COMPROMISE = 2;

    /** 隶属关系改变 */
    public static final int AFFILIATION_CHANGED = 3;

    /** 已被替代 */
    public static final int SUPERSEDED = 4;

    /** 操作中止 */
    public static final int CESSATION_OF_OPERATION = 5;

    /** 证书被挂起 */
    public static final int CERTIFICATE_HOLD = 6;

    /** 从CRL中移除 */
    public static final int REMOVE_FROM_CRL = 8;

    /** 权力撤消 */
    public static final int PRIVILEGE_WITHDRAWN = 9;

    /** AA泄露 */
    public static final int AA_COMPROMISE = 10;

    /**
     * Signing mechanism chosen by setSignatureAlg together with sigAlg; generateSignature passes
     * it to Session.sign, so both stay null until that setter succeeds.
     */
    private Mechanism mechanism = null;

    /** 产生TBS CRL的对象 */
    private V2TBSCertListGenerator tbsCRLGen = null;

    /** 签名算法 */
    private AlgorithmIdentifier sigAlg = null;

    /** TBS CRL对象 */
    private TBSCertList tbsCRL = null;

    /** 签名 */
    private DERBitString signature = null;

    /** 颁发者 */
    private String issuerName = null;

    /** 本次更新时间 */
    private Date thisUpdate = null;

    /** 扩展域集合 */
    private Hashtable extensionSet = null;

    /** Constructor */
    public X509CRLGenerator() {
        // One builder per generator: revoked entries and header fields accumulate in it across
        // calls, and nothing resets it after generateCRL.
        tbsCRLGen = new V2TBSCertListGenerator();
        // Keyed by extension OID, so adding a second extension with the same OID replaces the
        // first.
        extensionSet = new Hashtable();
    }

    /**
     * 添加一个被吊销证书.
     * <p>
     *
     * @param serialnumber 序列号
     * @param revocationDate 吊销时间
     */
    public void addRevokeCert(String serialnumber, Date revocationdate) {

        // Serial number text is hexadecimal, e.g. "ff" is 255; invalid hex throws
        // NumberFormatException. The entry is recorded with reason UNSPECIFIED.
        BigInteger sn = new BigInteger(serialnumber, 16);
        tbsCRLGen.addCRLEntry(new DERInteger(sn), new Time(revocationdate), UNSPECIFIED);
    }

    /**
     * 添加一个被吊销证书.
     * <p>
     *
     * @param serialnumber 序列号
     * @param revocationDate 吊销时间
     * @param reason 附加信息： <li>int UNSPECIFIED = 0:原因不详 <li>int KEY_COMPROMISE = 1:密钥泄漏 <li>int CA_COMPROMISE =
     *        2:CA结构泄漏 <li>int AFFILIATION_CHANGED = 3:隶属关系变换 <li>int SUPERSEDED = 4 :已被替代 <li>int
     *        CESSATION_OF_OPERATION = 5:业务操作中止 <li>int CERTIFICATE_HOLD = 6:证书被挂起 <li>int REMOVE_FROM_CRL
     *        = 8:从CRL中移除 <li>int PRIVILEGE_WITHDRAWN = 9:权力撤消 <li>int AA_COMPROMISE = 10:属性证书签发者泄漏
     */
    public void addRevokeCert(String serialnumber, Date revocationdate, int reason) {

        BigInteger sn = new BigInteger(serialnumber, 16);
        // reason is passed through without a range check; the class constants list the codes
        // defined here.
        tbsCRLGen.addCRLEntry(new DERInteger(sn), new Time(revocationdate), reason);
    }

    /**
     * 添加一个被吊销证书.
     * <p>
     *
     * @param serialnumber 序列号
     * @param revocationDate 吊销时间
     */
    public void addRevokeCert(BigInteger serialnumber, Date revocationdate) {

        // Same as the hex-string form, but the serial is taken as given, with reason UNSPECIFIED.
        tbsCRLGen.addCRLEntry(
            new DERInteger(serialnumber),
            new Time(revocationdate),
            UNSPECIFIED);
    }

    /**
     * 添加一个被吊销证书.
     * <p>
     *
     * @param serialnumber 序列号
     * @param revocationDate 吊销时间
     * @param reason 附加信息： <li>int UNSPECIFIED = 0:原因不详 <li>int KEY_COMPROMISE = 1:密钥泄漏 <li>int CA_COMPROMISE =
     *        2:CA结构泄漏 <li>int AFFILIATION_CHANGED = 3:隶属关系变换 <li>int SUPERSEDED = 4 :已被替代 <li>int
     *        CESSATION_OF_OPERATION = 5:业务操作中止 <li>int CERTIFICATE_HOLD = 6:证书被挂起 <li>int REMOVE_FROM_CRL
     *        = 8:从CRL中移除 <li>int PRIVILEGE_WITHDRAWN = 9:权力撤消 <li>int AA_COMPROMISE = 10:属性证书签发者泄漏
     */
    public void addRevokeCert(BigInteger serialnumber, Date revocationdate, int reason) {

        tbsCRLGen.addCRLEntry(
            new DERInteger(serialnumber),
            new Time(revocationdate),
            reason);
    }

    /**
     * 设置颁发者，格式为 "CN=test1,C=CN"
     *
     * @param name X500Name
     */
    public void setIssuer(String name) {

        // Kept only so that generateCRL can reject a missing or empty issuer; the parsed name goes
        // to the builder.
        this.issuerName = name;

        // X509Name parses the comma-separated attribute string; its exceptions are not wrapped in
        // PKIException.
        X509Name x500Name = new X509Name(name);
        tbsCRLGen.setIssuer(x500Name);
    }

    /** 设置thisUpdate */
    public void setThisUpdate(Date dthisUpdate) {

        // Stored so that generateCRL can require it; nextUpdate has no such field and is optional.
        this.thisUpdate = dthisUpdate;
        tbsCRLGen.setThisUpdate(new Time(thisUpdate));
    }

    /** 设置下次更新时间 */
    public void setNextUpdate(Date dnextUpdate) {

        tbsCRLGen.setNextUpdate(new Time(dnextUpdate));
    }

    /** 设置签名算法如 "SHA1withRSAEncryption" */
    public void setSignatureAlg(String algName) throws PKIException {

        if (algName == null) {

            throw new PKIException("850404", "签名算法不能为空");
        }
        // The four RSA names must match exactly, while the ECDSA and DSA branches test only the
        // suffix, so e.g. "XSHA1withECDSA" is accepted and becomes "SHA1withECDSA".
        if (algName.equals("MD2withRSAEncryption")) {

            mechanism = new Mechanism("MD2withRSAEncryption");
        }
        else if (algName.equals("MD5withRSAEncryption")) {

            mechanism = new Mechanism("MD5withRSAEncryption");
        }
        else if (algName.equals("SHA1withRSAEncryption")) {

            mechanism = new Mechanism("SHA1withRSAEncryption");
        }
        else if (algName.equals("SHA256withRSAEncryption")) {

            mechanism = new Mechanism("SHA256withRSAEncryption");
        }
        else if (algName.endsWith("SHA1withECDSA")) {

            mechanism = new Mechanism("SHA1withECDSA");
        }
        else if (algName.endsWith("SHA256withECDSA")) {

            mechanism = new Mechanism("SHA256withECDSA");
        }
        else if (algName.endsWith("SCHwithECDSA")) {

            mechanism = new Mechanism("SCHwithECDSA");
        }
        else if (algName.endsWith("SHA1withDSA")) {

            mechanism = new Mechanism("SHA1withDSA");
        }
        else {

            // A rejected name leaves any earlier mechanism and sigAlg unchanged.
            throw new PKIException("850400", "不支持的签名算法: " + algName);
        }

        // The OID is looked up by the mechanism's type in PKIConstant.sigAlgName2OID; the same
        // AlgorithmIdentifier goes into the TBS list here and into the outer CRL in constructCRL,
        // so the two match.
        DERObjectIdentifier algOID = (DERObjectIdentifier) PKIConstant.sigAlgName2OID.get(mechanism.getMechanismType());
        sigAlg  = new AlgorithmIdentifier(algOID);
        tbsCRLGen.setSignature(sigAlg);

    }

    /**
     * 设置扩展域
     *
     * @param extensions Vector,在添加的时候，扩展域的critical要先设置
     */
    public void setExtension(Vector extensions) throws PKIException {

        // Entries are added to the existing set rather than replacing it, and critical must
        // already be set on each Extension since it is read here. Elements that are not Extension
        // instances throw ClassCastException.
        for (int i = 0, len = extensions.size(); i < len; i++) {

            Extension ext = (Extension) extensions.get(i);
            DERObjectIdentifier oid = new DERObjectIdentifier(ext.getOID());
            boolean critical = ext.getCritical();

            byte[] encodedText = null;
            try {
                encodedText = ext.encode();
            } catch (PKIException e) {
                throw new PKIException("850410", "扩展域编码错误", e);
            }
            // The encoded extension body is wrapped in an OCTET STRING, the form that
            // X509CRL.getAuthorityKeyIdentifierExt unwraps when reading.
            DEROctetString value = new DEROctetString(encodedText);
            extensionSet.put(oid, new X509Extension(critical, value));
        }
    }

    /**
     * 添加扩展域
     *
     * @param extension 在添加的时候，扩展域的critical要先设置
     */
    public void addExtension(Extension extension) throws PKIException {
        DERObjectIdentifier oid = new DERObjectIdentifier(extension.getOID());
        boolean critical = extension.getCritical();
        byte[] encodedText = null;
        try {
            encodedText = extension.encode();
        } catch (PKIException e) {
            throw new PKIException("850410", "扩展域编码错误", e);
        }
        DEROctetString value = new DEROctetString(encodedText);
        // An existing entry with the same OID is overwritten.
        extensionSet.put(oid, new X509Extension(critical, value));
    }

    /**
     * 产生CRL
     *
     * @param priKey 颁发者私钥
     * @return DER编码的CRL
     */
    public byte[] generateCRL(JKey priKey, Session session) throws PKIException {

        // 参数检查
        if (issuerName == null || issuerName.equals("")) {

            // Checks run in the order issuer, thisUpdate, algorithm; the first missing one decides
            // the error code.
            throw new PKIException("850403", "颁发者不能为空");
        }

        if (thisUpdate == null) {

            throw new PKIException("850413", "CRL本次更新时间不能为空");
        }

        if (sigAlg == null) {

            throw new PKIException("850404", "签名算法不能为空");
        }

        // 生成TBS CRL
        generateSignature(priKey, session);

        // 根据TBS CRL构造CRL
        return constructCRL();
    }

    /** 生成CRL签名 */
    private void generateSignature(JKey priKey, Session session) throws PKIException {

        // 添加扩展域
        if (extensionSet.size() > 0) {
            // The extensions block is added only when at least one extension exists, so a CRL
            // without extensions carries no empty block.
            tbsCRLGen.setExtensions(new X509Extensions(extensionSet));
        }

        // 初始化TBSCertList对象
        tbsCRL = tbsCRLGen.generateTBSCertList();

        byte[] encodedTBSCertList = null;
        try {
            // These exact DER bytes are what the signature covers; X509CRL.verify rebuilds them
            // from the parsed list.
            encodedTBSCertList = Parser.writeDERObj2Bytes(tbsCRL.getDERObject());
        } catch (Exception e) {
            throw new PKIException("850415", "TBS CRL转byte[]数组失败", e);
        }

        byte[] bSignature;
		try {
			// Failures inside the session are wrapped with code 05; the raw signature bytes are
			// then stored as a BIT STRING for constructCRL.
			bSignature = session.sign(mechanism, priKey, encodedTBSCertList);
		} catch (Exception e) {
			throw new PKIException("05", "签名操作失败", e);
		}
        signature = new DERBitString(bSignature);
    }

    /** 根据TBS CRL和签名构造CRL */
    private byte[] constructCRL() throws PKIException {

        // Must run after generateSignature, which sets tbsCRL and signature; the sequence order of
        // TBS list, algorithm and signature is what X509CRL's CertificateList parsing expects.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbsCRL);
        v.add(sigAlg);
        v.add(signature);

        DERSequence DERsig = new DERSequence(v);
        byte[] encoded = null;
        try {
            encoded = Parser.writeDERObj2Bytes(DERsig.getDERObject());
        } catch (Exception e) {
            throw new PKIException("850414", "CRL转byte[]失败", e);
        }
        return encoded;
    }
    
    /** 示例：生成、保存并验证CRL */
    public static void main(String[] args) {
    	X509CRLGenerator generator = new X509CRLGenerator();
    	try {
    		JCrypto jcrypto = JCrypto.getInstance();
    		// Opens a session on the library named by this string and creates a non-exportable EC
    		// key pair with size argument 256.
    		jcrypto.initialize("JHARD_LIB", null);
    		Session session = jcrypto.openSession("JHARD_LIB");
        	GenKeyAttribute genKeyAtt = new GenKeyAttribute();
        	genKeyAtt.setIsExport(false);
        	genKeyAtt.setKeyNum(1);
        	Mechanism mechanism = new Mechanism("EC");
        	mechanism.setParam(genKeyAtt);
        	JKeyPair jkp = session.generateKeyPair(mechanism,256);
        	JKey priKey = jkp.getPrivateKey();
        	JKey pubKey = jkp.getPublicKey();
    		
        	generator.setIssuer("CN=IDA,C=CN");
            generator.setThisUpdate(new Date());
            // nextUpdate is two hours ahead: 7,200,000 ms = 2 × 3,600,000.
            generator.setNextUpdate(new Date(System.currentTimeMillis() + 7200000));
            generator.setSignatureAlg("SHA1withECDSA");
            // Two sample entries, one with reason CA_COMPROMISE and one that defaults to
            // UNSPECIFIED.
            generator.addRevokeCert("a11111111111111", new Date(), X509CRLGenerator.CA_COMPROMISE);
            generator.addRevokeCert("b22222222222222", new Date());
            //CRL extension sample
            CRLNumberExt crlExt = new CRLNumberExt();
            System.out.println(crlExt.getOID());
            crlExt.setCritical(true);
            crlExt.SetCRLNumber(new BigInteger("500"));
            generator.addExtension(crlExt);

            // The authority key identifier is built from the public key, so the sample CRL carries
            // both a CRL number and an authority key identifier extension.
            AuthorityKeyIdentifierExt authPki = new AuthorityKeyIdentifierExt(pubKey);
            authPki.setAuthorityCertIssuer("cn=testca,o=sample,c=cn");
            authPki.setAuthorityCertSerialNumber(new BigInteger("8888"));
            generator.addExtension(authPki);



            byte[] encoded = generator.generateCRL(priKey,session);

            // Writes the DER bytes to a fixed path, then parses them back and verifies them with
            // the matching public key.
            FileOutputStream foss = new FileOutputStream("D:/TESTCRL.crl");
            foss.write(encoded);
            foss.flush();
            foss.close();
    		
            X509CRL crl = new X509CRL(encoded);
            // The results of these calls are discarded; the sample only shows that they run
            // without throwing.
            crl.verify(jkp.getPublicKey(),session);
            crl.getIssuer();
            crl.getSignatureAlgName();
            crl.getThisUpdate();
            crl.isRevoke("a11111111111111");

    		
    	} catch (Exception e) {
    		
    	}
    }

}
