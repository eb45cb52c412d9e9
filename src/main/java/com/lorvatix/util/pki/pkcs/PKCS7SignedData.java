/*
 * Builds, extends, loads and checks PKCS#7/CMS SignedData structures with Bouncy Castle ASN.1
 * types. The digesting, signing, encrypting, decrypting and verifying are all done by a shared
 * Session. The generate methods map the signer key type and digest name to algorithm identifiers.
 * They sign the content, a DER attribute set or a DigestInfo, then encode one SignerInfo with the
 * certificate chain and optional CRLs. The load methods parse an outer ContentInfo into the
 * signedData field. The reSign, getContent, getSignerCerts and verify methods all read that field,
 * so a load must come first. Verification finds each signer's certificate by issuer and serial,
 * and the byte-array path also records the MAC attribute into signedMAC for getSignedMAC.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * p7SignedData:CMS(PKCS#7)的签名数据包， 它主要用来对外部数据签名,封装了原文，签名值，签名者的公钥证书等.
 */
public class PKCS7SignedData
{
    /**
     * 标识前缀，签名属性中的设备MAC地址紧随其后.
     */
    static final String CFCA_MAC_ID = "CFCASECLD";

    /**
     * 对于PKCS7格式的数据包,其内每一组成部分都用ASN1编码的对象来表示，所有与PKCS7相关的数据类型，
     * 其OID（对象标识符，Object Identifier）都以此标识开头.
     */
    static final String pkcs_7 = "1.2.840.113549.1.7";

    /**
     *
     * 明文.
     */
    public static final String DATA = new DERObjectIdentifier(pkcs_7 + ".1")
      .getId();

    /**
     *
     * 签名.
     */
    public static final String SIGNED_DATA =
      new DERObjectIdentifier(pkcs_7 + ".2").getId();

    /**
     *
     * 数字信封.
     */
    public static final String ENVELOPED_DATA = new DERObjectIdentifier(pkcs_7
      + ".3").getId();

    /**
     *
     * 数字签名的数字信封.
     */
    public static final String SIGNED_ENVELOPED_DATA = new DERObjectIdentifier(
      pkcs_7 + ".4").getId();

    /**
     *
     * 摘要
     */
    public static final String DIGESTED_DATA = new DERObjectIdentifier(pkcs_7
      + ".5").getId();

    /**
     *
     * 加密的数据.
     */
    public static final String ENCRYPTED_DATA = new DERObjectIdentifier(pkcs_7
      + ".6").getId();

    /* 从签名数据包的签名属性中解析出来的设备MAC地址 */
    private String signedMAC = null;

    /**
     * 初始化生成P7签名对象包含的session.
     *
     * @param session
     *            加密操作句柄
     */
    public PKCS7SignedData(Session session) {
        // The session is the single cryptographic engine for this object. Every digest, sign,
        // encrypt, decrypt and verifySign call below goes through it, so a null session only
        // surfaces when one of those methods first runs.
        this.session = session;
    }

    /**
     * 对输入流的内容签名，并返回签名数据 .
     *
     * @param pkcsFlag
     *            : true(p7)/false(cms)
     * @param contentType
     *            待签名数据类型的OID,如PKCSObjectIdentifiers.data.getId()
     * @param is
     *            待签名数据的输入流。
     * @param mech
     *            摘要算法：RSA私钥支持MD2、MD5、SHA1、SHA256，EC私钥支持SHA1、SHA256、SCH
     * @param signerPrvKey
     *            签名者私钥
     * @param certChain
     *            签名证书链
     * @param crls
     *            CRL列表
     * @return 待签名数据的签名值
     * @throws PKIException
     *             PKIException
     */
    public byte[] generateSignedData(boolean pkcsFlag, String contentType,
      InputStream is, Mechanism mech, JKey signerPrvKey, X509Cert[] certChain,
      X509CRL[] crls) throws PKIException {
        try {
            // The whole stream is read into memory first, because the byte-array overload may
            // embed the complete content in the P7 layout and must hash or sign all of it in one
            // call.
            byte[] sourceData = Streams.readAll(is);
            // The stream is closed here on success, so the caller must not read from it again
            // after this method returns.
            is.close();
            // Delegates to the plain byte-array overload, which signs the data directly. Neither
            // the signed attributes nor the MAC attribute of generateSignedDataWithMAC are added
            // on this path.
            return generateSignedData(pkcsFlag, contentType, sourceData, mech,
              signerPrvKey, certChain, crls);
        } catch (Exception e) {
            // Every failure, including a PKIException thrown by the delegate such as 850615 or
            // 850653, is rewrapped under code 850614. The specific code is then only available
            // through the cause.
            throw new PKIException("850614", "产生签名数据包失败", e);
        }
    }

    /**
     * 对数据签名，签名属性中带有设备MAC地址，并返回签名数据.
     *
     * @param pkcsFlag
     *            : true(p7)/false(cms)
     *
     * @param contentType
     *            待签名数据类型的OID,如PKCSObjectIdentifiers.data.getId()
     * @param sourceData
     *            待签名的数据.
     * @param mech
     *            摘要算法：RSA私钥支持MD2、MD5、SHA1、SHA256，EC私钥支持SHA1、SHA256、SCH
     * @param signerPrvKey
     *            签名者私钥
     * @param certChain
     *            签名证书链
     * @param crls
     *            CRL列表
     * @return 待签名数据的签名值
     * @throws PKIException
     *             PKIException
     */
    public byte[] generateSignedDataWithMAC(boolean pkcsFlag,
                                            String contentType,
                                            byte[] sourceData, Mechanism mech,
                                            JKey signerPrvKey,
                                            X509Cert[] certChain, X509CRL[] crls)
      throws PKIException {

        /* 判断证书集合是否为空 */
        if (certChain == null) {
            // Only a null array is rejected. The first element is read unconditionally just below
            // and is taken as the signer's own certificate, while the whole array is later copied
            // into the certificate set.
            throw new PKIException("850615", "产生签名数据，证书集合为空");
        }

        /* 获取签名者证书中的颁发者和序列号 */
        BigInteger serialNumber = certChain[0]
          .getSerialNumber();
        String issuer = certChain[0].getIssuer();
        // getSignerCert later compares X509Name.toString() of this name with X509Cert.getIssuer()
        // of each candidate, so a signature is only matched to its certificate when both produce
        // the same issuer string.
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(new X509Name(
          issuer), serialNumber);

        AlgorithmIdentifier digestEncryptionAlgorithm;
        AlgorithmIdentifier digestAlgorithm;
        Mechanism signMechanism;

        // The key type string picks the signature family. The two RSA key types record
        // rsaEncryption and accept MD2, MD5, SHA1 or SHA256. The two ECDES key types record
        // id_ecPublicKey and accept SHA1, SHA256 or SCH. Any other key type is refused with 850653
        // before anything is hashed or signed.
        if (signerPrvKey.getKeyType().equals("RSA_Private")
                || signerPrvKey.getKeyType().equals("RSA_PrivateID")) {
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              PKCSObjectIdentifiers.rsaEncryption, new DERNull());

            // Each digest name produces two values kept in step: the digest AlgorithmIdentifier
            // written into SignerInfo and the combined mechanism given to session.sign. For
            // example, an RSA_Private key with mechanism SHA256 yields the sha256 identifier and
            // SHA256withRSAEncryption.
            if (mech.getMechanismType().equals("MD2")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2,
                  new DERNull());
                signMechanism = new Mechanism("MD2withRSAEncryption");
            } else if (mech.getMechanismType().equals("MD5")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5,
                  new DERNull());
                signMechanism = new Mechanism("MD5withRSAEncryption");
            } else if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1,
                  new DERNull());
                signMechanism = new Mechanism("SHA1withRSAEncryption");
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
                signMechanism = new Mechanism("SHA256withRSAEncryption");
            } else {
                digestAlgorithm = null;
                signMechanism = null;
            }
        } else if (signerPrvKey.getKeyType().equals("ECDES_Private")
                       || signerPrvKey.getKeyType().equals("ECDES_PrivateID")) {
            // For EC keys the signature algorithm field carries id_ecPublicKey with a NULL
            // parameter. verifySignerInfo uses that identifier to select its ECDSA mapping table.
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1,
                  new DERNull());
                signMechanism = new Mechanism("SHA1withECDSA");
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
                signMechanism = new Mechanism("SHA256withECDSA");
            } else if (mech.getMechanismType().equals("SCH")) {
                // SCH is written into SignerInfo as the sm3 identifier. On verification sm3 maps
                // back to SCHwithECDSA, and the digest name SCH is recovered from the part before
                // "with".
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3,
                  new DERNull());
                signMechanism = new Mechanism("SCHwithECDSA");
            } else {
                digestAlgorithm = null;
                signMechanism = null;
            }

        } else {
            throw new PKIException("850653", "产生签名数据时私钥类型不支持");
        }

        /* 签名属性 */
        // 签名属性中的contentType （内容类型）
        DERObjectIdentifier contentTypeOID = PKCSObjectIdentifiers.pkcs_9_at_contentType;
        // Without an explicit type, the contentType attribute falls back to id-data. The
        // encapsulated ContentInfo below uses the same fallback, so the attribute and the content
        // label always agree.
        DERObjectIdentifier contentTypeId = contentType == null ? PKCSObjectIdentifiers.data : new DERObjectIdentifier(contentType);
        DERSet contentTypeAttributeValueSet = new DERSet(contentTypeId);

        // Each attribute is built by hand as SEQUENCE { OID, SET { value } }. verifySignerInfo
        // relies on this layout when it reads element 0 as the type and the first member of
        // element 1 as the value.
        ASN1EncodableVector acontentTypeAttribute = new ASN1EncodableVector();
        acontentTypeAttribute.add(contentTypeOID);
        acontentTypeAttribute.add(contentTypeAttributeValueSet);
        DERSequence contentTypeAttribute = new DERSequence(acontentTypeAttribute);

        // 签名属性中的messageDigest
        DERObjectIdentifier messageDigestOID = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
        // The messageDigest value is the hash of the raw sourceData under mech itself, e.g. plain
        // SHA256, not the combined sign mechanism. It is the only link between content and
        // signature, because the signature below covers just the attribute set.
        byte[] messageDigest = session.digest(mech, sourceData);
        DEROctetString mdString = new DEROctetString(messageDigest);

        DERSet messageDigestAttributeValueSet = new DERSet(mdString);
        ASN1EncodableVector amessageDigestAttribute = new ASN1EncodableVector();
        amessageDigestAttribute.add(messageDigestOID);
        amessageDigestAttribute.add(messageDigestAttributeValueSet);
        DERSequence messageDigestAttribute = new DERSequence(
          amessageDigestAttribute);

        // 签名属性中的设备MAC地址
        DERObjectIdentifier macOid = PKCSObjectIdentifiers.id_ct_MACAddress;
        // The third attribute holds CFCA_MAC_ID immediately followed by the text of the device MAC
        // address. verifySignerInfo strips that prefix again when it reads the attribute back into
        // signedMAC.
        String cfcaCode = null;
        try {
            cfcaCode = CFCA_MAC_ID + MACAddressUtil.getMacAddress();
        } catch (IOException e) {
            // If the MAC address cannot be read, signing stops with 850614 rather than producing a
            // package without the attribute.
            throw new PKIException("850614", "产生签名数据包失败", e);
        }
        // getBytes() here and new String(mac) in verifySignerInfo both use the platform default
        // charset to turn the marker and address into bytes and back.
        DEROctetString macString = new DEROctetString(cfcaCode.getBytes());
        DERSet macSet = new DERSet(macString);
        ASN1EncodableVector macVec = new ASN1EncodableVector();
        macVec.add(macOid);
        macVec.add(macSet);
        DERSequence macAttribute = new DERSequence(macVec);

        /* 签名属性 */
        ASN1EncodableVector signedAttribute = new ASN1EncodableVector();
        // The attributes are added in the order contentType, messageDigest, MAC. The receiving
        // side searches by OID, so it does not depend on this order.
        signedAttribute.add(contentTypeAttribute);
        signedAttribute.add(messageDigestAttribute);
        signedAttribute.add(macAttribute);

        // A DER SET is encoded with its members sorted, so the encoded attribute order can differ
        // from the insertion order. Verification re-encodes the parsed set the same way, so both
        // sides see identical bytes.
        DERSet authAttrs = new DERSet(signedAttribute);

        /* 生成签名值 */
        byte[] signData = Parser.writeDERObj2Bytes(authAttrs);
        byte[] signature = null;

        // The signature is computed over the DER encoding of the attribute SET, not over
        // sourceData. verifySignerInfo re-encodes the received set and checks the signature
        // against those bytes, then checks the content through messageDigest.
        signature = session.sign(signMechanism, signerPrvKey, signData);

        // Despite its name, this OCTET STRING holds the signature value, which is stored in
        // SignerInfo's encryptedDigest field and read back with getEncryptedDigest during
        // verification.
        DEROctetString digest = new DEROctetString(signature);
        //对于带属性列表的，unAuthAttrs设为null（未认证属性一般用于数字信封的数字签名）
        SignerInfo signInfo = new SignerInfo(new DERInteger(1), ias,
          digestAlgorithm, authAttrs, digestEncryptionAlgorithm, digest, null);

        // The content is wrapped as an OCTET STRING, which is the form getContent and the verify
        // methods unwrap for id-data. It is only used in the P7 layout.
        DEROctetString sourceString = new DEROctetString(sourceData);

        // 设置签名数据contentInfo的content
        ContentInfo contentInfo = null;

        // pkcsFlag true embeds sourceData in the package. False produces a detached package whose
        // ContentInfo carries only a type, so the caller must supply the original data to
        // verifyP7SignedData later.
        if (pkcsFlag) {
            /* P7 */
            if (contentType == null) {
                contentInfo = new ContentInfo(PKCSObjectIdentifiers.data,
                  sourceString);
            } else {
                contentInfo = new ContentInfo(new DERObjectIdentifier(contentType),
                  sourceString);
            }
        } else {
            /* CMS */
            if (contentType == null) {
                contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);
            } else {
                contentInfo = new ContentInfo(new DERObjectIdentifier(contentType), null);
            }
        }
        // The digestAlgorithms set lists the one digest used by the single SignerInfo. The reSign
        // methods later append one entry per added signer to this set.
        ASN1EncodableVector digestAlgorithmsVector = new ASN1EncodableVector();
        digestAlgorithmsVector.add(digestAlgorithm);
        BERSet digestAlgorithms = new BERSet(digestAlgorithmsVector);

        // The package starts with exactly one signer. Further signers can only be added by loading
        // the result and calling a reSign method.
        ASN1EncodableVector signerInfosVector = new ASN1EncodableVector();
        signerInfosVector.add(signInfo);
        DERSet signerInfos = new DERSet(signerInfosVector);

        /* 设置证书集合 */
        ASN1EncodableVector certsVector = new ASN1EncodableVector();
        // Every certificate in the chain, the signer's included, is embedded in order.
        // getSignerCerts returns them in that order when verification is called without trusted
        // certificates.
        for (int i = 0; i < certChain.length; i++) {
            certsVector.add(certChain[i].getCertStructure());
        }
        BERSet certs = new BERSet(certsVector);

        /* 设置CRLs */
        BERSet crl = null;
        // A null crls array leaves the CRL field out entirely, whereas an empty array produces an
        // empty set. The certsVector variable is reused to collect the CRL entries.
        if (crls != null) {
            certsVector = new ASN1EncodableVector();
            for (int i = 0; i < crls.length; i++) {
                certsVector.add(crls[i].getCertificateList());
            }
            crl = new BERSet(certsVector);
        }

        // Version 1 is written here and in SignerInfo. load expects an outer ContentInfo, so these
        // bare SignedData bytes must pass through generateSignedDataContent before they can be
        // loaded again.
        SignedData signedData = new SignedData(new DERInteger(1),
          digestAlgorithms, contentInfo, certs, crl, signerInfos);
        return Parser.writeDERObj2Bytes(signedData);
    }

    // 加密操作句柄
    private Session session = null;

    /*
     * 已加载的P7签名数据
     */
    private SignedData signedData = null;

    /**
     * 对数据签名，并返回签名数据.
     *
     * @param pkcsFlag
     *            : true(p7)/false(cms)
     *
     * @param contentType
     *            待签名数据类型的OID,如PKCSObjectIdentifiers.data.getId()
     * @param sourceData
     *            待签名的数据.
     * @param mech
     *            摘要算法：RSA私钥支持MD2、MD5、SHA1、SHA256，EC私钥支持SHA1、SHA256、SCH
     * @param signerPrvKey
     *            签名者私钥
     * @param certChain
     *            签名证书链
     * @param crls
     *            CRL列表
     * @return 待签名数据的签名值
     * @throws PKIException
     *             PKIException
     */
    public byte[] generateSignedData(boolean pkcsFlag, String contentType,
      byte[] sourceData, Mechanism mech, JKey signerPrvKey,
      X509Cert[] certChain, X509CRL[] crls) throws PKIException
    {
        /* 判断证书集合是否为空 */
        if (certChain == null) {
            // Same precondition as the other generators: a non-null array whose first element is
            // the signer's certificate.
            throw new PKIException("850615", "产生签名数据，证书集合为空");
        }

        /* 获取签名者证书中的颁发者和序列号 */
        BigInteger serialNumber = certChain[0]
          .getSerialNumber();
        String issuer = certChain[0].getIssuer();
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(new X509Name(
          issuer), serialNumber);

        AlgorithmIdentifier digestEncryptionAlgorithm;
        AlgorithmIdentifier digestAlgorithm;
        Mechanism signMechanism;

        // This is the same key-type and mechanism mapping as in the MAC variant. verifySignerInfo
        // keeps its own matching table from OIDs to mechanisms, so adding an algorithm means
        // updating both places.
        if (signerPrvKey.getKeyType().equals("RSA_Private")
                || signerPrvKey.getKeyType().equals("RSA_PrivateID")) {
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              PKCSObjectIdentifiers.rsaEncryption, new DERNull());

            if (mech.getMechanismType().equals("MD2")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.md2, new DERNull());
                signMechanism = new Mechanism("MD2withRSAEncryption");
            } else if (mech.getMechanismType().equals("MD5")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.md5, new DERNull());
                signMechanism = new Mechanism("MD5withRSAEncryption");
            } else if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha1, new DERNull());
                signMechanism = new Mechanism("SHA1withRSAEncryption");
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
                signMechanism = new Mechanism("SHA256withRSAEncryption");
            } else {
                digestAlgorithm = null;
                signMechanism = null;
            }
        } else if (signerPrvKey.getKeyType().equals("ECDES_Private")
                       || signerPrvKey.getKeyType().equals("ECDES_PrivateID")) {
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha1, new DERNull());
                signMechanism = new Mechanism("SHA1withECDSA");
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
                signMechanism = new Mechanism("SHA256withECDSA");
            } else if (mech.getMechanismType().equals("SCH")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sm3, new DERNull());
                signMechanism = new Mechanism("SCHwithECDSA");
            } else {
                digestAlgorithm = null;
                signMechanism = null;
            }

        } else {
            throw new PKIException("850653", "产生签名数据时私钥类型不支持");
        }

        /* 生成签名值 */
        byte[] signature = session.sign(signMechanism, signerPrvKey, sourceData);

        // Here the signature was computed straight over sourceData. Passing null as the attribute
        // set below sends verifySignerInfo into its direct-signature branch, which checks the
        // content in the same way.
        DEROctetString digest = new DEROctetString(signature);
        //对于带属性列表的，unAuthAttrs设为null（未认证属性一般用于数字信封的数字签名）
        SignerInfo signInfo = new SignerInfo(new DERInteger(1), ias,
          digestAlgorithm, null, digestEncryptionAlgorithm, digest, null);

        // The OCTET STRING wrapper is only placed in the ContentInfo when pkcsFlag is true. The
        // detached layout discards it.
        DEROctetString sourceString = new DEROctetString(sourceData);

        // 设置签名数据contentInfo的content
        ContentInfo contentInfo = null;

        // The choice between an embedded (P7) and a detached (CMS) package has the same effect as
        // in generateSignedDataWithMAC. Only the P7 output can be verified later without the
        // caller supplying the data.
        if (pkcsFlag) {
            /* P7 */
            if (contentType == null) {
                contentInfo = new ContentInfo(PKCSObjectIdentifiers.data,
                  sourceString);
            } else {
                contentInfo = new ContentInfo(new DERObjectIdentifier(contentType),
                  sourceString);
            }
        } else {
            /* CMS */
            if (contentType == null) {
                contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);
            } else {
                contentInfo = new ContentInfo(new DERObjectIdentifier(contentType), null);
            }
        }
        // The digest set holds only this signer's algorithm. Verification reads each SignerInfo's
        // own digest field, not this set.
        ASN1EncodableVector digestAlgorithmsVector = new ASN1EncodableVector();
        digestAlgorithmsVector.add(digestAlgorithm);
        BERSet digestAlgorithms = new BERSet(digestAlgorithmsVector);

        ASN1EncodableVector signerInfosVector = new ASN1EncodableVector();
        signerInfosVector.add(signInfo);
        DERSet signerInfos = new DERSet(signerInfosVector);

        /* 设置证书集合 */
        ASN1EncodableVector certsVector = new ASN1EncodableVector();
        // The whole chain is embedded. The signer is the first entry, matching the
        // IssuerAndSerialNumber built from certChain[0].
        for (int i = 0; i < certChain.length; i++) {
            certsVector.add(certChain[i].getCertStructure());
        }
        BERSet certs = new BERSet(certsVector);

        /* 设置CRLs */
        BERSet crl = null;
        // A null array omits the CRL field, while an empty array yields an empty set. Each X509CRL
        // contributes its parsed CertificateList structure.
        if (crls != null) {
            certsVector = new ASN1EncodableVector();
            for (int i = 0; i < crls.length; i++) {
                certsVector.add(crls[i].getCertificateList());
            }
            crl = new BERSet(certsVector);
        }

        // The result is bare SignedData without the outer ContentInfo. generateSignedDataContent
        // adds that wrapper so that load can read it.
        SignedData signedData = new SignedData(new DERInteger(1),
          digestAlgorithms, contentInfo, certs, crl, signerInfos);
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 用摘要的方式产生签名数据包.
     *
     * @param contentType
     *            待签名的消息类型
     * @param hashData
     *            原文的摘要值
     * @param mech
     *            摘要算法：RSA私钥支持MD2、MD5、SHA1、SHA256，EC私钥支持SHA1、SHA256、SCH
     * @param signerPrvKey
     *            签名者私钥
     * @param certChain
     *            签名证书链
     * @param crls
     *            CRL列表
     * @return 签名数据包
     * @throws PKIException
     *             PKIException
     */
    public byte[] generateSignedDataByHash(String contentType, byte[] hashData,
      Mechanism mech, JKey signerPrvKey, X509Cert[] certChain, X509CRL[] crls)
      throws PKIException {
        /* 判断证书集合是否为空 */
        if (certChain == null) {
            // Only null is refused. The first certificate identifies the signer in the SignerInfo
            // built below.
            throw new PKIException("850615", "产生签名数据，证书集合为空");
        }

        /* 获取签名者证书中的颁发者和序列号 */
        BigInteger serialNumber = certChain[0]
          .getSerialNumber();
        String issuer = certChain[0].getIssuer();
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(new X509Name(
          issuer), serialNumber);

        // Both identifiers start as null and are set in the branches. No combined sign mechanism
        // is built here, because signing uses raw RSA encryption of a DigestInfo or NONEwithECDSA
        // on the hash.
        AlgorithmIdentifier digestEncryptionAlgorithm = null;
        AlgorithmIdentifier digestAlgorithm = null;

        // The key type decides both the signature algorithm identifier and, further down, whether
        // the hash is RSA-encrypted as a DigestInfo or signed with ECDSA.
        if (signerPrvKey.getKeyType().equals("RSA_Private")
                || signerPrvKey.getKeyType().equals("RSA_PrivateID")) {
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              PKCSObjectIdentifiers.rsaEncryption, new DERNull());

            if (mech.getMechanismType().equals("MD2")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.md2, new DERNull());
            } else if (mech.getMechanismType().equals("MD5")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.md5, new DERNull());
            } else if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha1, new DERNull());
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
            } else {
                digestAlgorithm = null;
            }
        } else if (signerPrvKey.getKeyType().equals("ECDES_Private")
                       || signerPrvKey.getKeyType().equals("ECDES_PrivateID")) {
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha1, new DERNull());
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
            } else if (mech.getMechanismType().equals("SCH")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sm3, new DERNull());
            } else {
                digestAlgorithm = null;
            }

        } else {
            throw new PKIException("850653", "产生签名数据时私钥类型不支持");
        }

        // The caller's hash is wrapped with its algorithm identifier. For example, a 32-byte
        // SHA256 value becomes SEQUENCE { sha256 AlgorithmIdentifier with NULL parameter, OCTET
        // STRING of 32 bytes }. The length of hashData is not checked against the algorithm here.
        DigestInfo digestInfo = new DigestInfo(digestAlgorithm, hashData);
        // The RSA branch below encrypts this DER DigestInfo with the private key under PKCS#1
        // padding. verifySignerInfoByHash decrypts with the public key and compares the result to
        // a DigestInfo it rebuilds. The EC branch ignores these bytes and signs hashData as is
        // with NONEwithECDSA.
        byte[] baDigestInfo = Parser.writeDERObj2Bytes(digestInfo);

        /* 生成签名值：RSA私钥加密DigestInfo，EC私钥对摘要做ECDSA签名 */
        byte[] signature = digestEncryptionAlgorithm.getObjectId().equals(X9ObjectIdentifiers.id_ecPublicKey)
          ? session.sign(new Mechanism("NONEwithECDSA"), signerPrvKey, hashData)
          : session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), signerPrvKey, baDigestInfo);

        // The signature value goes into encryptedDigest. The SignerInfo carries no attributes,
        // matching the direct comparison that verifySignerInfoByHash performs.
        DEROctetString digest = new DEROctetString(signature);
        //对于带属性列表的，unAuthAttrs设为null（未认证属性一般用于数字信封的数字签名）
        SignerInfo signInfo = new SignerInfo(new DERInteger(1), ias,
          digestAlgorithm, null, digestEncryptionAlgorithm, digest, null);

        // 设置签名数据contentInfo的content，不含原文
        ContentInfo contentInfo = null;

        // Only the hash is known, so the ContentInfo never carries content. The package is always
        // detached and is checked with verifyP7SignedDataByHash using the same hash.
        if (contentType == null) {
            contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);
        } else {
            contentInfo = new ContentInfo(new DERObjectIdentifier(contentType), null);
        }

        // The single digest identifier is the one also written into SignerInfo. Verification reads
        // it from SignerInfo to pick the expected hash length.
        ASN1EncodableVector digestAlgorithmsVector = new ASN1EncodableVector();
        digestAlgorithmsVector.add(digestAlgorithm);
        BERSet digestAlgorithms = new BERSet(digestAlgorithmsVector);

        ASN1EncodableVector signerInfosVector = new ASN1EncodableVector();
        signerInfosVector.add(signInfo);
        DERSet signerInfos = new DERSet(signerInfosVector);

        /* 设置证书集合 */
        ASN1EncodableVector certsVector = new ASN1EncodableVector();
        // All certificates are embedded so that verification without trusted certificates can find
        // the signer among them.
        for (int i = 0; i < certChain.length; i++) {
            certsVector.add(certChain[i].getCertStructure());
        }
        BERSet certs = new BERSet(certsVector);

        /* 设置CRLs */
        BERSet crl = null;
        // CRLs follow the same null-versus-empty rule as the other generators.
        if (crls != null) {
            certsVector = new ASN1EncodableVector();
            for (int i = 0; i < crls.length; i++) {
                certsVector.add(crls[i].getCertificateList());
            }
            crl = new BERSet(certsVector);
        }
        // The output is bare SignedData. Wrap it with generateSignedDataContent before it is
        // loaded for verification.
        SignedData signedData = new SignedData(new DERInteger(1),
          digestAlgorithms, contentInfo, certs, crl, signerInfos);
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 复签已加载的签名数据包中的原文，并返回签名数据 .
     *
     * @param mech
     *            摘要算法：RSA私钥支持MD2、MD5、SHA1、SHA256，EC私钥支持SHA1、SHA256、SCH
     * @param signerPrvKey
     *            签名者私钥
     * @param certs
     *            签名证书链
     * @param crls
     *            CRL列表
     * @return 待签名数据的签名值
     * @throws PKIException
     *             PKIException
     */
    public byte[] reSignSignedData(Mechanism mech, JKey signerPrvKey,
      X509Cert[] certs, X509CRL[] crls) throws PKIException {

        /* 判断证书集合是否为空 */
        if (certs == null) {
            // The new signer's certificate is certs[0]. The full array is appended to the existing
            // certificate set further down.
            throw new PKIException("850615", "产生签名数据，证书集合为空");
        }

        /* 判断是否有需要复签的数据 */
        if (signedData == null) {
            // This method needs a prior load. The new signer is appended to that loaded
            // signedData, which is modified in place and then re-encoded.
            throw new PKIException("850648", "复签签名时，没有加载先前的签名数据");
        }

        ContentInfo encapsulatedContentinfo = signedData
          .getContentInfo();
        // Re-signing reads the content from the package, so a detached package is refused with
        // 850647. Use the byte-array or hash overloads for those.
        if (encapsulatedContentinfo.getContent() == null) {
            throw new PKIException("850647", "复签签名时，没有待签名的明文");
        }

        byte[] clearData;
        // For id-data and TSTInfo the content is an OCTET STRING, and its inner bytes are signed.
        // For any other content type the DER encoding of the whole content object is signed.
        // getContent and verifyP7SignedData apply the same rule, so signing and verification see
        // identical bytes.
        if (encapsulatedContentinfo.getContentType().equals(
          PKCSObjectIdentifiers.data)
                || encapsulatedContentinfo.getContentType().equals(
                  PKCSObjectIdentifiers.id_ct_TSTInfo)) {
            clearData = ((ASN1OctetString) encapsulatedContentinfo.getContent()).getOctets();
        } else {
            clearData = Parser.writeDERObj2Bytes(encapsulatedContentinfo
              .getContent().getDERObject());
        }

        // The existing sets are captured before any setter runs. Each set is then rebuilt as its
        // old members followed by the new ones.
        ASN1Set signerInfos = signedData.getSignerInfos();
        ASN1Set certificates = signedData.getCertificates();
        // The CRL set may be absent in the loaded package. The CRL merge below treats a null set
        // as empty.
        ASN1Set crl = signedData.getCrls();
        ASN1Set digestAlgorithms = signedData.getDigestAlgorithms();

        /* 获取签名者证书中的颁发者和序列号 */
        BigInteger serialNumber = certs[0]
          .getSerialNumber();
        String issuer = certs[0].getIssuer();
        // The new signer is identified by certs[0]'s issuer and serial, which getSignerCert must
        // later find among the merged certificates or the trusted ones.
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(new X509Name(
          issuer), serialNumber);

        AlgorithmIdentifier digestEncryptionAlgorithm;
        AlgorithmIdentifier digestAlgorithm;
        Mechanism signMechanism;

        // The key type and digest mapping is the same as in generateSignedData, so the added
        // signer uses the same algorithm pairs as a freshly generated one.
        if (signerPrvKey.getKeyType().equals("RSA_Private")
                || signerPrvKey.getKeyType().equals("RSA_PrivateID")) {
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              PKCSObjectIdentifiers.rsaEncryption, new DERNull());

            if (mech.getMechanismType().equals("MD2")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.md2, new DERNull());
                signMechanism = new Mechanism("MD2withRSAEncryption");
            } else if (mech.getMechanismType().equals("MD5")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.md5, new DERNull());
                signMechanism = new Mechanism("MD5withRSAEncryption");
            } else if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha1, new DERNull());
                signMechanism = new Mechanism("SHA1withRSAEncryption");
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
                signMechanism = new Mechanism("SHA256withRSAEncryption");
            } else {
                digestAlgorithm = null;
                signMechanism = null;
            }
        } else if (signerPrvKey.getKeyType().equals("ECDES_Private")
                       || signerPrvKey.getKeyType().equals("ECDES_PrivateID")) {
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha1, new DERNull());
                signMechanism = new Mechanism("SHA1withECDSA");
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
                signMechanism = new Mechanism("SHA256withECDSA");
            } else if (mech.getMechanismType().equals("SCH")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sm3, new DERNull());
                signMechanism = new Mechanism("SCHwithECDSA");
            } else {
                digestAlgorithm = null;
                signMechanism = null;
            }

        } else {
            throw new PKIException("850653", "产生签名数据时私钥类型不支持");
        }

        /* 生成签名值 */
        byte[] signature = session.sign(signMechanism, signerPrvKey, clearData);

        // Like generateSignedData with a byte array, the added SignerInfo has no signed
        // attributes. Its signature covers clearData directly.
        DEROctetString digest = new DEROctetString(signature);
        //对于带属性列表的，unAuthAttrs设为null（未认证属性一般用于数字信封的数字签名）
        SignerInfo signInfo = new SignerInfo(new DERInteger(1), ias,
          digestAlgorithm, null, digestEncryptionAlgorithm, digest, null);

        // Existing signers keep their relative order and the new SignerInfo is added last. The
        // DERSet encoding may still reorder members on output.
        ASN1EncodableVector signerInfosVector = new ASN1EncodableVector();
        Enumeration e1 = signerInfos.getObjects();
        while (e1.hasMoreElements()) {
            signerInfosVector.add((DEREncodable) e1.nextElement());
        }
        signerInfosVector.add(signInfo);
        DERSet signerInfosTemp = new DERSet(signerInfosVector);
        // The loaded object itself is updated. A later verify call on this instance therefore also
        // checks the new signer.
        signedData.setSignerInfos(signerInfosTemp);

        /* 设置证书集合 */
        ASN1EncodableVector certsVector = new ASN1EncodableVector();
        // The loaded package is expected to already contain a certificate set. Its members are
        // copied first and the new chain is appended, so a certificate present in both is kept
        // twice.
        e1 = certificates.getObjects();
        while (e1.hasMoreElements()) {
            certsVector.add((DEREncodable) e1.nextElement());
        }
        for (int i = 0; i < certs.length; i++) {
            certsVector.add(certs[i].getCertStructure());
        }
        BERSet certsTemp = new BERSet(certsVector);
        signedData.setCertificates(certsTemp);

        /* 设置CRLs */
        ASN1Set crlTemp = crl;
        // When crls is null the old CRL set, possibly null, is kept unchanged. Otherwise a missing
        // old set is treated as empty and the new CRLs follow the old ones.
        if (crls != null) {
            certsVector = new ASN1EncodableVector();
            e1 = (crl == null ? new DERSet() : crl).getObjects();
            while (e1.hasMoreElements()) {
                certsVector.add((DEREncodable) e1.nextElement());
            }

            for (int i = 0; i < crls.length; i++) {
                certsVector.add(crls[i].getCertificateList());
            }
            crlTemp = new BERSet(certsVector);
        }

        signedData.setCrls(crlTemp);

        /* 设置算法ID */
        certsVector = new ASN1EncodableVector();
        // The new digest identifier is appended even if an equal one is present. For example, two
        // SHA256 signers leave two sha256 entries, because a BERSet does not merge duplicates.
        e1 = digestAlgorithms.getObjects();
        while (e1.hasMoreElements()) {
            certsVector.add((DEREncodable) e1.nextElement());
        }
        certsVector.add(digestAlgorithm);
        BERSet digestAlgorithmsTemp = new BERSet(certsVector);
        signedData.setDigestAlgorithms(digestAlgorithmsTemp);

        // The bare SignedData is returned without the outer ContentInfo. Wrap it with
        // generateSignedDataContent to reload it elsewhere.
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 复签名文件的内容，并返回签名数据.
     *
     * @param signData
     *            签名原文
     * @param mech
     *            摘要算法：RSA私钥支持MD2、MD5、SHA1、SHA256，EC私钥支持SHA1、SHA256、SCH
     * @param signerPrvKey
     *            签名者私钥
     * @param certs
     *            签名证书链
     * @param crls
     *            CRL列表
     * @return 签名数据包
     * @throws PKIException
     *             PKIException
     */
    public byte[] reSignSignedData(byte[] signData, Mechanism mech,
      JKey signerPrvKey, X509Cert[] certs, X509CRL[] crls) throws PKIException {
        /* 判断证书集合是否为空 */
        if (certs == null) {
            // Only null is refused. certs[0] becomes the identity of the added signer.
            throw new PKIException("850615", "产生签名数据，证书集合为空");
        }

        /* 判断是否有需要复签的数据 */
        if (signedData == null) {
            // A loaded package is still required, because signers, certificates, CRLs and digest
            // algorithms are appended to it. The data to sign comes from signData, so the package
            // may be detached.
            throw new PKIException("850648", "复签签名时，没有加载先前的签名数据");
        }

        // The four existing sets are captured before they are replaced in place below.
        ASN1Set signerInfos = signedData.getSignerInfos();
        ASN1Set certificates = signedData.getCertificates();

        ASN1Set crl = signedData.getCrls();
        ASN1Set digestAlgorithms = signedData.getDigestAlgorithms();

        /* 获取签名者证书中的颁发者和序列号 */

        BigInteger serialNumber = certs[0].getSerialNumber();
        String issuer = certs[0].getIssuer();
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(new X509Name(
          issuer), serialNumber);

        // This starts as rsaEncryption and is only replaced in the EC branch, so the RSA branch
        // relies on this initial value.
        AlgorithmIdentifier digestEncryptionAlgorithm = new AlgorithmIdentifier(
          PKCSObjectIdentifiers.rsaEncryption, new DERNull());

        AlgorithmIdentifier digestAlgorithm;
        Mechanism signMechanism;

        // The mechanism mapping matches the other signing paths. Unlike generateSignedData, the
        // RSA branch does not assign the signature algorithm itself.
        if ((signerPrvKey.getKeyType().equals("RSA_Private"))
                || (signerPrvKey.getKeyType().equals("RSA_PrivateID"))) {
            if (mech.getMechanismType().equals("MD2")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2,
                  new DERNull());
                signMechanism = new Mechanism("MD2withRSAEncryption");
            } else if (mech.getMechanismType().equals("MD5")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5,
                  new DERNull());
                signMechanism = new Mechanism("MD5withRSAEncryption");
            } else if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1,
                  new DERNull());
                signMechanism = new Mechanism("SHA1withRSAEncryption");
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
                signMechanism = new Mechanism("SHA256withRSAEncryption");
            } else {
                digestAlgorithm = null;
                signMechanism = null;
            }
        } else if (signerPrvKey.getKeyType().equals("ECDES_Private")
                       || signerPrvKey.getKeyType().equals("ECDES_PrivateID")) {
            // EC keys switch the recorded signature algorithm to id_ecPublicKey, which
            // verifySignerInfo needs to pick its ECDSA table.
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha1, new DERNull());
                signMechanism = new Mechanism("SHA1withECDSA");
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
                signMechanism = new Mechanism("SHA256withECDSA");
            } else if (mech.getMechanismType().equals("SCH")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sm3, new DERNull());
                signMechanism = new Mechanism("SCHwithECDSA");
            } else {
                digestAlgorithm = null;
                signMechanism = null;
            }

        } else {
            throw new PKIException("850653", "产生签名数据时私钥类型不支持");
        }

        /* 生成签名值 */
        byte[] signature = session.sign(signMechanism, signerPrvKey, signData);

        // The signature over signData goes into encryptedDigest. No signed attributes are
        // attached, so verification checks signData directly against this value.
        DEROctetString digest = new DEROctetString(signature);
        SignerInfo signInfo = new SignerInfo(new DERInteger(1), ias,
          digestAlgorithm, null, digestEncryptionAlgorithm, digest, null);

        // Old signers are copied in their stored order and the new one is appended last before the
        // set is replaced.
        ASN1EncodableVector vector = new ASN1EncodableVector();
        Enumeration e1 = signerInfos.getObjects();
        while (e1.hasMoreElements())
          vector.add((DEREncodable) e1.nextElement());

        vector.add(signInfo);
        DERSet signerInfosTemp = new DERSet(vector);
        signedData.setSignerInfos(signerInfosTemp);

        // The existing certificates come first, then the whole new chain. This is the same merge
        // as in the content-based overload.
        vector = new ASN1EncodableVector();
        e1 = certificates.getObjects();
        while (e1.hasMoreElements())
          vector.add((DEREncodable) e1.nextElement());

        for (int i = 0; i < certs.length; i++) {
            vector.add(certs[i].getCertStructure());
        }
        BERSet certsTemp = new BERSet(vector);
        signedData.setCertificates(certsTemp);

        /* 设置CRLs */
        ASN1Set crlTemp = crl;
        // A null crls keeps the old CRL set as it is. A non-null array is appended after the old
        // entries, with a missing old set treated as empty.
        if (crls != null) {
            vector = new ASN1EncodableVector();
            e1 = (crl == null ? new DERSet() : crl).getObjects();
            while (e1.hasMoreElements()) {
                vector.add((DEREncodable) e1.nextElement());
            }

            for (int i = 0; i < crls.length; i++) {
                vector.add(crls[i].getCertificateList());
            }
            crlTemp = new BERSet(vector);
        }

        signedData.setCrls(crlTemp);

        // One digest entry is appended per added signer, even when the same algorithm is already
        // listed.
        vector = new ASN1EncodableVector();
        e1 = digestAlgorithms.getObjects();
        while (e1.hasMoreElements())
          vector.add((DEREncodable) e1.nextElement());

        vector.add(digestAlgorithm);
        BERSet digestAlgorithmsTemp = new BERSet(vector);
        signedData.setDigestAlgorithms(digestAlgorithmsTemp);
        // Returns the bare SignedData encoding. The in-memory signedData now contains the added
        // signer as well.
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 用摘要的方式复签名文件的内容，并返回签名数据.
     *
     * @param hashData
     *            签名原文摘要
     * @param mech
     *            摘要算法：RSA私钥支持MD2、MD5、SHA1、SHA256，EC私钥支持SHA1、SHA256、SCH
     * @param signerPrvKey
     *            签名者私钥
     * @param certs
     *            签名证书链
     * @param crls
     *            CRL列表
     * @return 签名数据包
     * @throws PKIException
     *             PKIException
     */
    public byte[] reSignSignedDataByHash(byte[] hashData, Mechanism mech,
      JKey signerPrvKey, X509Cert[] certs, X509CRL[] crls) throws PKIException
    {
        /* 判断证书集合是否为空 */
        if (certs == null) {
            // Only null is refused. certs[0] supplies the issuer and serial of the added signer.
            throw new PKIException("850615", "产生签名数据，证书集合为空");
        }

        /* 判断是否有需要复签的数据 */
        if (signedData == null) {
            // A loaded package is required as the base to extend. The hash comes from the caller,
            // so detached packages are allowed here.
            throw new PKIException("850648", "复签签名时，没有加载先前的签名数据");
        }

        // The existing sets are read before any setter replaces them.
        ASN1Set signerInfos = signedData.getSignerInfos();
        ASN1Set certificates = signedData.getCertificates();
        ASN1Set crl = signedData.getCrls();
        ASN1Set digestAlgorithms = signedData.getDigestAlgorithms();

        /* 获取签名者证书中的颁发者和序列号 */

        BigInteger serialNumber = certs[0].getSerialNumber();
        String issuer = certs[0].getIssuer();
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(new X509Name(
          issuer), serialNumber);

        // This defaults to rsaEncryption and is replaced only for EC keys. It also decides the
        // signing branch below, through its object identifier.
        AlgorithmIdentifier digestEncryptionAlgorithm = new AlgorithmIdentifier(
          PKCSObjectIdentifiers.rsaEncryption, new DERNull());

        // Only the digest identifier is chosen here, because signing uses raw RSA or
        // NONEwithECDSA, as in generateSignedDataByHash.
        AlgorithmIdentifier digestAlgorithm = null;

        if ((signerPrvKey.getKeyType().equals("RSA_Private"))
                || (signerPrvKey.getKeyType().equals("RSA_PrivateID"))) {
            if (mech.getMechanismType().equals("MD2")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2,
                  new DERNull());
            } else if (mech.getMechanismType().equals("MD5")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5,
                  new DERNull());
            } else if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1,
                  new DERNull());
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256,
                  new DERNull());
            } else {
                digestAlgorithm = null;
            }
        } else if (signerPrvKey.getKeyType().equals("ECDES_Private")
                       || signerPrvKey.getKeyType().equals("ECDES_PrivateID")) {
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
              X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (mech.getMechanismType().equals("SHA1")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha1, new DERNull());
            } else if (mech.getMechanismType().equals("SHA256")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sha256, new DERNull());
            } else if (mech.getMechanismType().equals("SCH")) {
                digestAlgorithm = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.sm3, new DERNull());
            } else {
                digestAlgorithm = null;
            }

        } else {
            throw new PKIException("850653", "产生签名数据时私钥类型不支持");
        }

        // The caller's hash is wrapped with its algorithm identifier. This encoding is used only
        // by the RSA branch, where verifySignerInfoByHash compares it byte for byte.
        DigestInfo digestInfo = new DigestInfo(digestAlgorithm, hashData);
        // RSA keys encrypt these DER bytes with PKCS#1 padding, while EC keys sign hashData
        // directly with NONEwithECDSA. The choice follows the identifier set above.
        byte[] baDigestInfo = Parser.writeDERObj2Bytes(digestInfo);

        /* 生成签名值：RSA私钥加密DigestInfo，EC私钥对摘要做ECDSA签名 */
        byte[] signature = digestEncryptionAlgorithm.getObjectId().equals(X9ObjectIdentifiers.id_ecPublicKey)
          ? session.sign(new Mechanism("NONEwithECDSA"), signerPrvKey, hashData)
          : session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), signerPrvKey, baDigestInfo);

        // The new SignerInfo carries no attributes, so it can only be checked by the hash-based
        // verification, not by content-based verification with attributes.
        DEROctetString digest = new DEROctetString(signature);
        //对于带属性列表的，unAuthAttrs设为null（未认证属性一般用于数字信封的数字签名）
        SignerInfo signInfo = new SignerInfo(new DERInteger(1), ias,
          digestAlgorithm, null, digestEncryptionAlgorithm, digest, null);

        // The old signers are copied first and the new signer is appended.
        ASN1EncodableVector vector = new ASN1EncodableVector();
        Enumeration e1 = signerInfos.getObjects();
        while (e1.hasMoreElements())
          vector.add((DEREncodable) e1.nextElement());

        vector.add(signInfo);
        DERSet signerInfosTemp = new DERSet(vector);
        signedData.setSignerInfos(signerInfosTemp);

        // Existing certificates are kept and the new chain is appended unchanged, duplicates
        // included.
        vector = new ASN1EncodableVector();
        e1 = certificates.getObjects();
        while (e1.hasMoreElements())
          vector.add((DEREncodable) e1.nextElement());

        for (int i = 0; i < certs.length; i++) {
            vector.add(certs[i].getCertStructure());
        }
        BERSet certsTemp = new BERSet(vector);
        signedData.setCertificates(certsTemp);

        /* 设置CRLs */
        ASN1Set crlTemp = crl;
        // CRLs are merged in the same way as in the other reSign overloads. A null crls argument
        // leaves the old set untouched.
        if (crls != null) {
            vector = new ASN1EncodableVector();
            e1 = (crl == null ? new DERSet() : crl).getObjects();
            while (e1.hasMoreElements()) {
                vector.add((DEREncodable) e1.nextElement());
            }
            for (int i = 0; i < crls.length; i++) {
                vector.add(crls[i].getCertificateList());
            }
            crlTemp = new BERSet(vector);
        }
        signedData.setCrls(crlTemp);

        // The digest identifier is appended once for the added signer.
        vector = new ASN1EncodableVector();
        e1 = digestAlgorithms.getObjects();
        while (e1.hasMoreElements())
          vector.add((DEREncodable) e1.nextElement());

        vector.add(digestAlgorithm);
        BERSet digestAlgorithmsTemp = new BERSet(vector);
        signedData.setDigestAlgorithms(digestAlgorithmsTemp);

        // The bare SignedData bytes are returned. The loaded object has been updated in place.
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 产生带签名内容的签名数据包.
     *
     * @param contentInfo
     *            签名的媒体内容
     * @return 签名数据包
     * @throws PKIException
     *             PKIException
     */
    public byte[] generateSignedDataContent(byte[] contentInfo)
      throws PKIException {

        // Parses bare SignedData bytes, as produced by the generate and reSign methods, and wraps
        // them in a ContentInfo of type signedData. That outer form is what load and its variants
        // expect.
        SignedData sigData = SignedData.getInstance(Parser.writeBytes2DERObj(contentInfo));
        return Parser.writeDERObj2Bytes(new ContentInfo(
          PKCSObjectIdentifiers.signedData, sigData));
    }

    /**
     * 装载 PKCS#7签名数据包(base64或der格式).
     *
     * @param p7SignedData
     *            p7SignedData签名数据包
     * @throws PKIException
     *             PKIException
     */
    public void load(byte[] p7SignedData) throws PKIException {
        InputStream is;
        // Parser inspects the bytes to decide the encoding. Base64 input is first normalised with
        // convertBase64 and decoded, and anything else is parsed as DER.
        if (Parser.isBase64Encode(p7SignedData)) {
            byte[] rawData = Base64
              .decode(Parser.convertBase64(p7SignedData));
            is = new ByteArrayInputStream(rawData);
        } else {
            is = new ByteArrayInputStream(p7SignedData);
        }
        // Both encodings converge on the stream loader, which replaces signedData only after a
        // successful parse.
        load(is);
    }

    /**
     * 装载base64格式的P7签名数据包.
     *
     * @param p7SignedData
     *            base64格式的p7SignedData签名数据包
     * @throws PKIException
     *             PKIException
     */
    public void loadBase64(byte[] p7SignedData) throws PKIException {
        // No encoding detection is done here. The input is always treated as base64 after
        // convertBase64 normalises it.
        byte[] rawData = Base64.decode(Parser.convertBase64(p7SignedData));
        load(new ByteArrayInputStream(rawData));
    }

    /**
     * 装载der格式的P7签名数据包.
     *
     * @param p7SignedData
     *            der格式的p7SignedData签名数据包
     * @throws PKIException
     *             PKIException
     */
    public void loadDer(byte[] p7SignedData) throws PKIException {
        // The bytes are parsed as DER with no base64 check. Use load(byte[]) when the encoding is
        // unknown.
        InputStream is = new ByteArrayInputStream(p7SignedData);
        load(is);
    }

    /**
     * 用指定的签名数据的ASN.1格式加载p7数据.
     *
     * @param sigData
     *            签名数据ASN.1格式.
     * @throws PKIException
     *             PKIException.
     */
    public void load(SignedData sigData) throws PKIException {
        // The given structure is stored as is without any check. Passing null clears the loaded
        // package, and the later methods then have nothing to read.
        signedData = sigData;
    }

    /**
     * 装载der格式的文件中的P7签名数据包.
     *
     * @param p7SignedDataFile
     *            der格式的p7SignedData签名数据包文件
     * @throws PKIException
     *             PKIException
     */
    public void loadDer(String p7SignedDataFile) throws PKIException {
        byte[] p7SignedData = null;
        try {
            // The file is read into a buffer sized by available() with a single read call. The
            // buffer is then parsed by loadDer.
            FileInputStream fis = new FileInputStream(p7SignedDataFile);
            p7SignedData = new byte[fis.available()];
            fis.read(p7SignedData);
            fis.close();
        } catch (Exception e) {
            // Any I/O error is reported as 850604, the same code the parser uses, so an unreadable
            // file and a malformed package look alike to callers.
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }

        // Parsing happens outside the try block, so a parse failure keeps its own 850604
        // PKIException from the stream loader.
        loadDer(p7SignedData);
    }

    /**
     * 装载base64码格式的文件中的P7签名数据包.
     *
     * @param p7SignedDataFile
     *            base64码格式的p7SignedData签名数据包文件
     * @throws PKIException
     *             PKIException
     */
    public void loadBase64(String p7SignedDataFile) throws PKIException {
        byte[] p7SignedData = null;
        try {
            FileInputStream fis = new FileInputStream(p7SignedDataFile);
            p7SignedData = new byte[fis.available()];
            fis.read(p7SignedData);
            fis.close();
        } catch (Exception e) {
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }

        // The file content is always treated as base64 here.
        loadBase64(p7SignedData);
    }

    /**
     * 装载base64码或者der编码格式的文件中的P7签名数据包.
     *
     * @param signedDataFile
     *            base64码或者der编码格式P7签名数据包文件
     * @throws PKIException
     *             PKIException
     */
    public void load(String signedDataFile) throws PKIException {
        // This local array shadows the signedData field. It only holds raw file bytes until they
        // are parsed by load(byte[]).
        byte[] signedData = null;
        try {
            FileInputStream fis = new FileInputStream(signedDataFile);
            signedData = new byte[fis.available()];
            fis.read(signedData);
            fis.close();
        } catch (Exception e) {
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }

        // load(byte[]) decides between base64 and DER, so this variant accepts files in either
        // encoding.
        load(signedData);
    }

    /* 以流的方式从签名数据包中载入数据 */
    private void load(InputStream is) throws PKIException {

        // The first ASN.1 object must be a ContentInfo SEQUENCE. Its content is read as SignedData
        // without checking the outer content type.
        ASN1InputStream inputStream = new ASN1InputStream(is);
        SignedData loaded = null;
        try {
            ContentInfo contentInfo = ContentInfo
              .getInstance((ASN1Sequence) inputStream.readObject());
            // Any cast or structure error in these steps is caught below and reported as 850604.
            loaded = SignedData.getInstance(contentInfo
              .getContent());
            // Both streams are closed only on the success path, after parsing has finished.
            is.close();
            inputStream.close();
        } catch (Exception e) {
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }

        // The field is replaced only after a successful parse, so a failed load leaves any earlier
        // package in place.
        this.signedData = loaded;
    }

    /**
     * 获取签名媒体内容.
     *
     * @return 媒体内容
     * @throws PKIException
     *             PKIException
     */
    public byte[] getContent() throws PKIException {
        // A package must have been loaded first. For a detached package the result is null, not an
        // exception.
        ContentInfo encapsulatedContentinfo = signedData
          .getContentInfo();
        if (encapsulatedContentinfo.getContent() == null) {
            return null;
        }

        byte[] clearData;
        // This uses the same unwrapping rule as reSignSignedData and verifyP7SignedData: the inner
        // octets for id-data and TSTInfo, and the DER of the content object for other types.
        if (encapsulatedContentinfo.getContentType().equals(
          PKCSObjectIdentifiers.data)
                || encapsulatedContentinfo.getContentType().equals(
                  PKCSObjectIdentifiers.id_ct_TSTInfo)) {
            clearData = ((ASN1OctetString) encapsulatedContentinfo.getContent()).getOctets();
        } else {
            clearData = Parser.writeDERObj2Bytes(encapsulatedContentinfo
              .getContent().getDERObject());
        }
        return clearData;
    }

    /**
     * 获取签名包含的证书集合.
     *
     * @return 签名数据包包含的证书集
     * @throws PKIException
     *             PKIException
     */
    public X509Cert[] getSignerCerts() throws PKIException {
        // The set is expected to be present. Every certificate in it is converted in stored order,
        // which includes non-signer certificates of a chain.
        ASN1Set certificates = signedData.getCertificates();
        X509Cert[] certs = new X509Cert[certificates.size()];
        for (int i = 0; i < certificates.size(); i++) {
            // Each member is parsed as an X509 certificate structure. A non-certificate entry
            // makes getInstance fail, and the caller's catch turns that into 850604.
            X509CertificateStructure x509CertStruct = X509CertificateStructure
              .getInstance(certificates.getObjectAt(i));
            certs[i] = new X509Cert(x509CertStruct);
        }
        return certs;
    }

    /**
     * Checks every SignerInfo against sourceData. The result starts false and becomes true through
     * a matching messageDigest attribute or a valid direct signature, and any failed check returns
     * false at once. An empty signer set returns false, and a missing certificate or an unknown
     * algorithm throws instead of returning false.
     */
    private boolean verifySignerInfo(byte[] sourceData, ASN1Set signerInfos,
                                     X509Cert[] certs) throws PKIException {
        try {
            // With no trusted certificates given, signers are looked up among the package's own
            // certificates through getSignerCerts.
            if (certs == null)
              certs = getSignerCerts();

            Enumeration e = signerInfos.getObjects();
            boolean signed = false;

            while (e.hasMoreElements()) {
                SignerInfo p7SignerInfo = SignerInfo.getInstance(e
                  .nextElement());
                X509Cert signerCert;
                // The signer is located by the IssuerAndSerialNumber stored in its SignerInfo.
                signerCert = getSignerCert(certs,
                  p7SignerInfo.getIssuerAndSerialNumber());

                if (signerCert == null) {
                    throw new PKIException("850649", "验证签名时，签名数据中缺少签名者证书");
                }

                DERObjectIdentifier digestEncryptionAlgorithm = p7SignerInfo
                  .getDigestEncryptionAlgorithm().getObjectId();
                // Only rsaEncryption and id_ecPublicKey are accepted as signature algorithms.
                // Anything else throws 850629, which the catch below rewraps.
                if (!(digestEncryptionAlgorithm
                  .equals(PKCSObjectIdentifiers.rsaEncryption)
                  || digestEncryptionAlgorithm
                    .equals(X9ObjectIdentifiers.id_ecPublicKey))) {
                    throw new PKIException("850629", "解析数字签名数据,算法不支持");
                }

                Mechanism signMechanism;

                DERObjectIdentifier digestAlgorithm = p7SignerInfo
                  .getDigestAlgorithm().getObjectId();
                // This maps the stored OIDs back to the same mechanism names the signing methods
                // used. For example, rsaEncryption with sha1 gives SHA1withRSAEncryption, and
                // id_ecPublicKey with sm3 gives SCHwithECDSA.
                if (digestEncryptionAlgorithm
                  .equals(PKCSObjectIdentifiers.rsaEncryption)) {
                    if (digestAlgorithm.equals(PKCSObjectIdentifiers.md2)) {
                        signMechanism = new Mechanism("MD2withRSAEncryption");
                    } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.md5)) {
                        signMechanism = new Mechanism("MD5withRSAEncryption");
                    } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.sha1)) {
                        signMechanism = new Mechanism("SHA1withRSAEncryption");
                    } else if (digestAlgorithm
                      .equals(PKCSObjectIdentifiers.sha256)) {
                        signMechanism = new Mechanism("SHA256withRSAEncryption");
                    } else {
                        throw new PKIException("850629", "解析数字签名数据,算法不支持");
                    }
                } else {
                    if (digestAlgorithm.equals(PKCSObjectIdentifiers.sha1)) {
                        signMechanism = new Mechanism("SHA1withECDSA");
                    } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.sha256)) {
                        signMechanism = new Mechanism("SHA256withECDSA");
                    } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.sm3)) {
                        signMechanism = new Mechanism("SCHwithECDSA");
                    } else {
                        throw new PKIException("850629", "解析数字签名数据,算法不支持");
                    }
                }

                JKey sigKey = signerCert.getPublicKey();
                byte[] signature = p7SignerInfo.getEncryptedDigest()
                  .getOctets();

                ASN1Set authenticatedAttributes = p7SignerInfo
                  .getAuthenticatedAttributes();
                // A present attribute set switches to the two-stage check used for packages from
                // generateSignedDataWithMAC. An absent set means the signature was made over the
                // content itself.
                if (authenticatedAttributes != null) {
                    // 有签名属性时，签名值覆盖的是签名属性，原文通过messageDigest属性校验
                    byte[] authenticatedAttributesBS = Parser
                      .writeDERObj2Bytes(authenticatedAttributes);
                    // The received attribute SET is re-encoded to DER and checked against the
                    // signature first. If that check fails, the content is not hashed at all.
                    if (!session.verifySign(signMechanism, sigKey,
                      authenticatedAttributesBS, signature)) {
                        return false;
                    }
                    // The attributes are scanned by OID string. Only messageDigest and the MAC
                    // attribute are acted on, and other attributes are passed over.
                    for (int k = 0; k < authenticatedAttributes.size(); k++) {
                        DERSequence tempSequence;

                        tempSequence = (DERSequence) authenticatedAttributes
                          .getObjectAt(k).getDERObject();
                        if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest
                          .toString().equalsIgnoreCase(
                            tempSequence.getObjectAt(0).toString())) {
                            // The first member of the attribute's value SET holds the value,
                            // matching the layout built in generateSignedDataWithMAC.
                            DERSet tempSet = (DERSet) tempSequence.getObjectAt(1);
                            DEREncodable tempEnco = tempSet.getObjectAt(0);
                            if (tempEnco instanceof ASN1OctetString) {
                                byte[] addinDigest = ((ASN1OctetString) tempEnco)
                                  .getOctets();
                                String signType = signMechanism.getMechanismType();
                                // The digest name is the part of the sign mechanism before "with".
                                // For example, SHA256withRSAEncryption gives SHA256, and
                                // SCHwithECDSA gives SCH, the same names the signer hashed with.
                                Mechanism digestMech = new Mechanism(signType.substring(0, signType.indexOf("with")));
                                byte[] calcDigest = session.digest(digestMech,
                                  sourceData);

                                DEROctetString calcDigestString = new DEROctetString(
                                  calcDigest);
                                DEROctetString signedDigestString = new DEROctetString(
                                  addinDigest);
                                // Both digests are wrapped as OCTET STRINGs and compared through
                                // their string forms, ignoring case.
                                if (calcDigestString.toString().equalsIgnoreCase(
                                  signedDigestString.toString())) {
                                    // The signer counts as verified only once both the attribute
                                    // signature and the content digest have matched.
                                    signed = true;
                                } else {
                                    return false;
                                }
                            }
                        } else if (PKCSObjectIdentifiers.id_ct_MACAddress
                          .toString().equalsIgnoreCase(
                          tempSequence.getObjectAt(0).toString())) {
                            DERSet tempSet = (DERSet) tempSequence.getObjectAt(1);
                            DEREncodable tempEnco = tempSet.getObjectAt(0);
                            if (tempEnco instanceof ASN1OctetString) {
                                byte[] mac = ((ASN1OctetString) tempEnco)
                                  .getOctets();
                                // The MAC attribute is decoded with the platform default charset.
                                // If the CFCA_MAC_ID marker occurs anywhere, the text after the
                                // marker's length is kept, e.g. the marker followed by "xyz" gives
                                // "xyz". Without the marker the stored value is null.
                                this.signedMAC = new String(mac);
                                if (signedMAC.indexOf(CFCA_MAC_ID) == -1) {
                                    this.signedMAC = null;
                                } else {
                                    this.signedMAC = signedMAC.substring(CFCA_MAC_ID.length());
                                }
                            }
                        }
                    }
                } else {
                    // Without attributes the signature is checked directly over sourceData. A
                    // failure returns false for the whole package.
                    signed = session.verifySign(signMechanism, sigKey,
                      sourceData, signature);
                    if (!signed) {
                        return false;
                    }
                }
            }

            // With several signers this is true only if every signer passed, because any failure
            // returned earlier.
            return signed;
        } catch (Exception e) {
            // Every exception raised inside is rewrapped here as 850604, including the 850649 and
            // 850629 PKIExceptions thrown above. Callers get that outer code with the specific one
            // as the cause.
            throw new PKIException("850604", "验证PKCS7签名失败", e);
        }
    }

    /**
     * This is the streaming counterpart of the byte-array check. The content is digested or
     * verified from the stream, and all signers must pass. Unlike the byte-array path, it never
     * reads the MAC attribute, so signedMAC keeps its previous value.
     */
    private boolean verifySignerInfo(InputStream sourceData,
                                     ASN1Set signerInfos, X509Cert[] certs)
      throws PKIException {
        try {
            if (certs == null)
              certs = getSignerCerts();

            Enumeration e = signerInfos.getObjects();
            boolean signed = false;
            // 多个签名者时每个签名者都从头读原文
            if (signerInfos.size() > 1) {
                // With more than one signer the stream is wrapped and marked with an unlimited
                // read limit so it can be rewound for each signer. This can buffer the whole
                // content in memory. A single signer reads the stream once.
                sourceData = new BufferedInputStream(sourceData);
                sourceData.mark(Integer.MAX_VALUE);
            }

            while (e.hasMoreElements()) {
                SignerInfo p7SignerInfo = SignerInfo.getInstance(e
                  .nextElement());
                X509Cert signerCert;
                signerCert = getSignerCert(certs,
                  p7SignerInfo.getIssuerAndSerialNumber());

                if (signerCert == null) {
                    throw new PKIException("850649", "验证签名时，签名数据中缺少签名者证书");
                }

                DERObjectIdentifier digestEncryptionAlgorithm = p7SignerInfo
                  .getDigestEncryptionAlgorithm().getObjectId();
                if (!(digestEncryptionAlgorithm
                  .equals(PKCSObjectIdentifiers.rsaEncryption)
                  || digestEncryptionAlgorithm
                    .equals(X9ObjectIdentifiers.id_ecPublicKey))) {
                    throw new PKIException("850629", "解析数字签名数据,算法不支持");
                }

                Mechanism signMechanism;

                DERObjectIdentifier digestAlgorithm = p7SignerInfo
                  .getDigestAlgorithm().getObjectId();
                if (digestEncryptionAlgorithm
                  .equals(PKCSObjectIdentifiers.rsaEncryption)) {
                    if (digestAlgorithm.equals(PKCSObjectIdentifiers.md2)) {
                        signMechanism = new Mechanism("MD2withRSAEncryption");
                    } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.md5)) {
                        signMechanism = new Mechanism("MD5withRSAEncryption");
                    } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.sha1)) {
                        signMechanism = new Mechanism("SHA1withRSAEncryption");
                    } else if (digestAlgorithm
                      .equals(PKCSObjectIdentifiers.sha256)) {
                        signMechanism = new Mechanism("SHA256withRSAEncryption");
                    } else {
                        throw new PKIException("850629", "解析数字签名数据,算法不支持");
                    }
                } else {
                    if (digestAlgorithm.equals(PKCSObjectIdentifiers.sha1)) {
                        signMechanism = new Mechanism("SHA1withECDSA");
                    } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.sha256)) {
                        signMechanism = new Mechanism("SHA256withECDSA");
                    } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.sm3)) {
                        signMechanism = new Mechanism("SCHwithECDSA");
                    } else {
                        throw new PKIException("850629", "解析数字签名数据,算法不支持");
                    }
                }

                byte[] signature = p7SignerInfo.getEncryptedDigest()
                  .getOctets();
                JKey sigKey = signerCert.getPublicKey();
                ASN1Set authenticatedAttributes = p7SignerInfo
                  .getAuthenticatedAttributes();
                if (authenticatedAttributes != null) {
                    // 有签名属性时，签名值覆盖的是签名属性，原文通过messageDigest属性校验
                    String signType = signMechanism.getMechanismType();
                    // The content digest uses the part of the sign mechanism before "with", as in
                    // the byte-array path, and is read from the stream in chunks.
                    byte[] calcDigest = session.digest(new Mechanism(signType.substring(0, signType.indexOf("with"))),
                      sourceData, 4096);
                    // AttributeTable looks up messageDigest by type instead of scanning the
                    // attributes by index. A missing attribute yields null.
                    Attribute digestAttr = new AttributeTable(authenticatedAttributes).get(CMSAttributes.messageDigest);
                    // The conditions are evaluated in order. A missing messageDigest attribute or
                    // a digest mismatch gives false before the signature over the re-encoded
                    // attributes is checked.
                    signed = digestAttr != null
                      && Arrays.equals(calcDigest, ((ASN1OctetString) digestAttr.getAttrValues().getObjectAt(0)).getOctets())
                      && session.verifySign(signMechanism, sigKey, Parser.writeDERObj2Bytes(authenticatedAttributes), signature);
                } else {
                    // Without attributes the signature is verified over the stream content
                    // directly.
                    signed = session.verifySign(signMechanism, sigKey, sourceData,
                      signature);
                }
                if (!signed) {
                    return false;
                }
                // The stream is rewound only between signers. With a single signer no mark was
                // set, and this reset is never reached.
                if (e.hasMoreElements()) {
                    sourceData.reset();
                }
            }

            return signed;
        } catch (Exception e) {
            // As in the byte-array path, any exception, including a missing signer certificate, is
            // reported as 850604.
            throw new PKIException("850604", "验证PKCS7签名失败", e);
        }
    }

    /**
     * Verifies a caller-supplied hash instead of content. Only the first SignerInfo is examined
     * and any further signers are ignored. An empty signer set ends in the final return false.
     */
    private boolean verifySignerInfoByHash(byte[] sourceData,
                                           ASN1Set signerInfos, X509Cert[] certs)
      throws PKIException {

        try {
            if (certs == null)
              certs = getSignerCerts();

            Enumeration e = signerInfos.getObjects();

            // 只验证第一个签名者
            if (e.hasMoreElements()) {
                SignerInfo p7SignerInfo = SignerInfo.getInstance(e
                  .nextElement());
                X509Cert signerCert;
                signerCert = getSignerCert(certs,
                  p7SignerInfo.getIssuerAndSerialNumber());

                if (signerCert == null) {
                    throw new PKIException("850649", "验证签名时，签名数据中缺少签名者证书");
                }
                DERObjectIdentifier digestEncryptionAlgorithm = p7SignerInfo
                  .getDigestEncryptionAlgorithm().getObjectId();
                if (!(digestEncryptionAlgorithm
                  .equals(PKCSObjectIdentifiers.rsaEncryption)
                  || digestEncryptionAlgorithm
                    .equals(X9ObjectIdentifiers.id_ecPublicKey))) {
                    throw new PKIException("850629", "解析数字签名数据,算法不支持");
                }
                DERObjectIdentifier digestAlgorithm = p7SignerInfo
                  .getDigestAlgorithm().getObjectId();
                // The supplied hash length must match the recorded digest: 16 bytes for MD2 and
                // MD5, 20 for SHA1, 32 for SHA256. A mismatch throws 850652, and any other digest
                // OID is refused as unsupported.
                if (digestAlgorithm.equals(PKCSObjectIdentifiers.md2)
                        || digestAlgorithm.equals(PKCSObjectIdentifiers.md5)) {
                    if (sourceData.length != 16) {
                        throw new PKIException("850652",
                          "文摘值与签名数据中的签名算法不匹配");
                    }
                } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.sha1)) {
                    if (sourceData.length != 20) {
                        throw new PKIException("850652",
                          "文摘值与签名数据中的签名算法不匹配");
                    }
                } else if (digestAlgorithm.equals(PKCSObjectIdentifiers.sha256)) {
                    if (sourceData.length != 32) {
                        throw new PKIException("850652",
                          "文摘值与签名数据中的签名算法不匹配");
                    }
                } else {
                    throw new PKIException("850629", "解析数字签名数据,算法不支持");
                }

                byte[] signature = p7SignerInfo.getEncryptedDigest()
                  .getOctets();
                JKey sigKey = signerCert.getPublicKey();

                // The DigestInfo is rebuilt with a NULL parameter, exactly as
                // generateSignedDataByHash encoded it, so a byte comparison is possible.
                AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(
                  digestAlgorithm, new DERNull());

                DigestInfo digestInfo = new DigestInfo(digestAlgId,
                  sourceData);
                byte[] baDigestInfo = Parser.writeDERObj2Bytes(digestInfo);

                // RSA：用公钥解密签名值，与期望的DigestInfo比较；EC：验证对摘要的ECDSA签名
                Mechanism deMech;
                // RSA signers are checked by decrypting. EC signers return straight away with the
                // result of a NONEwithECDSA check on the raw hash.
                if (digestEncryptionAlgorithm
                  .equals(PKCSObjectIdentifiers.rsaEncryption)) {
                    deMech = new Mechanism("RSA/ECB/PKCS1PADDING");
                } else {
                    return session.verifySign(new Mechanism("NONEwithECDSA"), sigKey, sourceData, signature);
                }
                // Decrypting with the public key recovers the DigestInfo bytes that the signer
                // encrypted.
                byte[] decryptData = session.decrypt(deMech, sigKey, signature);

                // The comparison is byte for byte, so both the algorithm identifier and the hash
                // must match the rebuilt DigestInfo.
                return Arrays.equals(decryptData, baDigestInfo);
            }
        } catch (Exception e) {
            throw new PKIException("850604", "验证PKCS7签名失败", e);
        }
        // Reached only when the package has no signer.
        return false;
    }

    /**
     * 检查P7数字签名的合法性，原文取自签名数据包.
     *
     * @param trustCerts
     *            用于验证P7数据包的可信赖的证书
     * @return true-通过
     * @throws PKIException
     *             PKIException
     */
    public boolean verifyP7SignedData(X509Cert[] trustCerts)
      throws PKIException {
        // A package must have been loaded. The content embedded in it is the data that gets
        // verified.
        ContentInfo encapsulatedContentinfo = signedData
          .getContentInfo();

        byte[] clearData;
        // For id-data and TSTInfo a detached package throws 850604 here. Other content types are
        // verified against the DER encoding of the content object.
        if (encapsulatedContentinfo.getContentType().equals(
          PKCSObjectIdentifiers.data)
                || encapsulatedContentinfo.getContentType().equals(
                  PKCSObjectIdentifiers.id_ct_TSTInfo)) {
            if (encapsulatedContentinfo.getContent() == null) {
                throw new PKIException("850604", "验证PKCS7签名失败", new Exception(
                  "no sourceData to be verify."));
            }

            clearData = ((ASN1OctetString) encapsulatedContentinfo.getContent()).getOctets();
        } else {
            clearData = Parser.writeDERObj2Bytes(encapsulatedContentinfo
              .getContent().getDERObject());
        }

        ASN1Set signerInfos = signedData.getSignerInfos();

        // trustCerts replaces the package's own certificates when locating each signer. A null
        // array falls back to those embedded certificates.
        return verifySignerInfo(clearData, signerInfos, trustCerts);
    }

    /**
     * 检查P7数字签名的合法性.
     *
     * @return true-通过
     * @throws PKIException
     *             PKIException
     */
    public boolean verifyP7SignedData() throws PKIException {
        ContentInfo encapsulatedContentinfo = signedData
          .getContentInfo();

        byte[] clearData;
        if (encapsulatedContentinfo.getContentType().equals(
          PKCSObjectIdentifiers.data)
                || encapsulatedContentinfo.getContentType().equals(
                  PKCSObjectIdentifiers.id_ct_TSTInfo)) {
            if (encapsulatedContentinfo.getContent() == null) {
                throw new PKIException("850604", "验证PKCS7签名失败", new Exception(
                  "no sourceData to be verify."));
            }

            clearData = ((ASN1OctetString) encapsulatedContentinfo.getContent()).getOctets();
        } else {
            clearData = Parser.writeDERObj2Bytes(encapsulatedContentinfo
              .getContent().getDERObject());
        }

        ASN1Set signerInfos = signedData.getSignerInfos();
        // Verification works on a copy of the extracted content bytes and looks signers up among
        // the package's own certificates.
        return verifySignerInfo(clearData.clone(), signerInfos, null);
    }

    /**
     * 检查P7数字签名的合法性.
     *
     * @param sourceData
     *            待验证签名的原文
     * @param trustCerts
     *            用于验证P7数据包的可信赖的证书
     * @return true-通过
     * @throws PKIException
     *             PKIException
     */
    public boolean verifyP7SignedData(byte[] sourceData, X509Cert[] trustCerts)
      throws PKIException {
        // Detached verification: the caller supplies the content, and any content embedded in the
        // package is ignored.
        ASN1Set signerInfos = signedData.getSignerInfos();
        return verifySignerInfo(sourceData, signerInfos, trustCerts);
    }

    /**
     * 检查P7数字签名的合法性.
     *
     * @param sourceData
     *            待验证签名的原文
     * @return true-通过
     * @throws PKIException
     *             PKIException
     */
    public boolean verifyP7SignedData(byte[] sourceData) throws PKIException {

        ASN1Set signerInfos = signedData.getSignerInfos();
        // Signers are looked up among the certificates in the package, since no trusted
        // certificates are given.
        return verifySignerInfo(sourceData, signerInfos, null);

    }

    /**
     * 检查P7数字签名的合法性.
     *
     * @param sourceData
     *            待验证签名的原文Hash
     * @return true-通过
     * @throws PKIException
     *             PKIException
     */
    public boolean verifyP7SignedDataByHash(byte[] sourceData)
      throws PKIException {
        ASN1Set signerInfos = signedData.getSignerInfos();
        // The hash must have the length of the first signer's digest, and signers are looked up in
        // the package's certificates.
        return verifySignerInfoByHash(sourceData, signerInfos, null);
    }

    /**
     * 检查P7数字签名的合法性.
     *
     * @param sourceData
     *            待验证签名的原文Hash
     * @param trustCerts
     *            用于验证P7数据包的可信赖的证书
     * @return true-通过
     * @throws PKIException
     *             PKIException
     */
    public boolean verifyP7SignedDataByHash(byte[] sourceData,
                                            X509Cert[] trustCerts)
      throws PKIException {
        // The trusted certificates are used instead of the embedded ones to find the first signer.
        ASN1Set signerInfos = signedData.getSignerInfos();
        return verifySignerInfoByHash(sourceData, signerInfos, trustCerts);
    }

    /**
     * 检查P7数字签名的合法性.
     *
     * @param sourceData
     *            待验证签名的原文
     * @param trustCerts
     *            用于验证P7数据包的可信赖的证书
     * @return true-通过
     * @throws PKIException
     *             PKIException
     */
    public boolean verifyP7SignedData(InputStream sourceData,
                                      X509Cert[] trustCerts)
      throws PKIException {
        ASN1Set signerInfos = signedData.getSignerInfos();
        // Streaming detached verification. With several signers the stream is buffered so it can
        // be reread once per signer.
        return verifySignerInfo(sourceData, signerInfos, trustCerts);
    }

    /**
     * 检查P7数字签名的合法性.
     *
     * @param sourceData
     *            待验证签名的原文
     * @return true-通过
     * @throws PKIException
     *             PKIException
     */
    public boolean verifyP7SignedData(InputStream sourceData)
      throws PKIException {

        ASN1Set signerInfos = signedData.getSignerInfos();
        // Streaming verification against the package's own certificates. The stream's position is
        // not restored afterwards.
        return verifySignerInfo(sourceData, signerInfos, null);
    }

    /* 从签名数据中包含的证书集合中获取相应的签名者证书 */
    private X509Cert getSignerCert(
      X509Cert[] certs, IssuerAndSerialNumber issuerAndSerial)
      throws PKIException {

        // The name's toString() form is compared with X509Cert.getIssuer(). The match depends on
        // both producing the same text for the same name.
        String issuer = issuerAndSerial.getName().toString();
        BigInteger serial = issuerAndSerial.getCertificateSerialNumber().getValue();
        for (int i = 0; i < certs.length; i++) {
            String tIssuer = certs[i].getIssuer();
            BigInteger tSerial = certs[i].getSerialNumber();
            // Serial numbers are compared numerically, and issuers by exact string equality. The
            // first matching certificate wins.
            if (tIssuer.equals(issuer) && tSerial.compareTo(serial) == 0) {
                return certs[i];
            }
        }
        // A null result makes every caller throw 850649.
        return null;
    }

    /**
     * 获取签名数据包中的设备MAC地址.
     *
     * @return 设备MAC地址
     */
    public String getSignedMAC() {
        // Holds the value from the most recent byte-array verification that met a MAC attribute.
        // It is null before any such verification, or when the last MAC attribute seen lacked the
        // CFCA_MAC_ID marker.
        return signedMAC;
    }
}
