/*
 * Builds and opens PKCS#7 enveloped data: content is encrypted once under a freshly generated
 * symmetric session key, and that key is encrypted to each recipient's certificate public key.
 * Every cryptographic operation goes to the Session given at construction, while the two static
 * tables translate between mechanism names and algorithm OIDs in both directions. On the sending
 * side, recipients are queued with addRecipient or passed directly, and generateEnvelopedData
 * returns a bare DER EnvelopedData that generateEnvelopedDataContent wraps in a ContentInfo. On
 * the receiving side, a load method parses a ContentInfo-wrapped package into the envelopedData
 * field, and getContent or getContentExtendCryptoAPI then decrypts it; the Crypto API variants
 * also carry a CMS signature inside the envelope.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.EnvelopedData;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;

/**
 * <p>
 * PKCS#7数字信封数据, 将证书的公钥加密技术和对称密钥加密技术用于
 * 大量数据的加密传输，既解决了公钥加密技术速度慢的问题，又解决了对
 * 称密钥加密技术密钥交换困难的问题。
 * </p>
 */
public class PKCS7EnvelopedData {
    /**
     * Maps a mechanism name, as returned by Mechanism.getMechanismType, to the OID written into
     * the content-encryption AlgorithmIdentifier. Generation looks up the caller's exact string,
     * so a name not listed here yields a null OID. The table is public, static and mutable, so any
     * change is seen by every instance.
     */
    public static Hashtable MECH_OID = new Hashtable();
    /**
     * Reverse table used when opening an envelope: the content-encryption OID read from the
     * package is turned back into a mechanism name. It holds every pair of MECH_OID inverted, plus
     * four password-based entries that exist only in this direction. Lookups depend on a parsed
     * OID comparing equal to the stored constant.
     */
    public static Hashtable OID_MECH = new Hashtable();

    static {
        MECH_OID.put("DES/CBC/PKCS7Padding", PKCSObjectIdentifiers.desCBCEncryption);
        MECH_OID.put("DES/ECB/PKCS7Padding", PKCSObjectIdentifiers.desEncryption);
        MECH_OID.put("DESede/CBC/PKCS7Padding", PKCSObjectIdentifiers.des3CBCEncryption);
        MECH_OID.put("DESede/ECB/PKCS7Padding", PKCSObjectIdentifiers.des3Encryption);
        MECH_OID.put("RSA/ECB/PKCS1PADDING", PKCSObjectIdentifiers.rsaEncryption);
        MECH_OID.put("EC_DSA", X9ObjectIdentifiers.id_ecPublicKey);
        MECH_OID.put("RC2/CBC/PKCS7Padding", PKCSObjectIdentifiers.rc2CBCEncryption);
        MECH_OID.put("RC2/ECB/PKCS7Padding", PKCSObjectIdentifiers.rc2Encryption);
        MECH_OID.put("AES/ECB/PKCS7Padding", PKCSObjectIdentifiers.AES_ECB);
        MECH_OID.put("AES/CBC/PKCS7Padding", PKCSObjectIdentifiers.AES_CBC);
        MECH_OID.put("RC4", PKCSObjectIdentifiers.rc4Encryption);
        MECH_OID.put("PBEWithMD5AndDES", PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC);
        MECH_OID.put("PBEWithSHA1AndDES", PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC);
        MECH_OID.put("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC);
        MECH_OID.put("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC);

        OID_MECH.put(PKCSObjectIdentifiers.desCBCEncryption, "DES/CBC/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.desEncryption, "DES/ECB/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.des3CBCEncryption, "DESede/CBC/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.des3Encryption, "DESede/ECB/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.rsaEncryption, "RSA/ECB/PKCS1PADDING");
        OID_MECH.put(X9ObjectIdentifiers.id_ecPublicKey, "EC_DSA");
        OID_MECH.put(PKCSObjectIdentifiers.rc2CBCEncryption, "RC2/CBC/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.rc2Encryption, "RC2/ECB/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.AES_ECB, "AES/ECB/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.AES_CBC, "AES/CBC/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.rc4Encryption, "RC4");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC, "PBEWithMD5AndDES");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC, "PBEWithSHA1AndDES");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC, "PBEWITHSHAAND2-KEYTRIPLEDES-CBC");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC, "PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
        // These four entries have no counterpart in MECH_OID. When an envelope is opened, their
        // names match none of the CBC, ECB or RC4 branches, so they end in the
        // unsupported-algorithm exception.
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHA1AndRC2_CBC, "PBEWithSHA1AndRC2");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithMD5AndRC2_CBC, "PBEWithMD5AndRC2");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4, "PBEWITHSHAAND128BITRC4");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC4, "PBEWITHSHAAND40BITRC4");

    }

    /**
     * Performs key generation and every symmetric and asymmetric encryption and decryption in this
     * class. It is set once, by the constructor.
     */
    private Session session = null;
    /**
     * Holds the parsed package read by getContent and getContentExtendCryptoAPI. It stays null
     * until a load method succeeds, so a load must come before either decrypting call.
     */
    private EnvelopedData envelopedData = null;
    /**
     * Recipients queued by addRecipient and read only by the generateEnvelopedData overload that
     * takes no certificate. Entries accumulate across calls and are never removed, so a second
     * envelope built by the same instance also goes to the earlier recipients.
     */
    private List recipientCerts = new ArrayList();

    /**
     * 创建一个PKCS7数字信封数据实例
     *
     * @param session 用于生成会话密钥、非对称加密等
     */
    public PKCS7EnvelopedData(Session session) {
        this.session = session;
    }

    /**
     * 添加一个信封接收方的证书
     *
     * @param cert 接收方证书
     * @throws PKIException 封装数字信封过程中的异常信息
     */
    public void addRecipient(X509Cert cert) throws PKIException {
        // Duplicates are kept, so adding the same certificate twice produces two RecipientInfo
        // entries with the same issuer and serial number.
        recipientCerts.add(cert);
    }

    /**
     * 产生数字信封数据包
     * <p>
     * 功能描述：<br>
     * &nbsp;&nbsp;对原始消息进行数字信封封时, 请调用该方法。 该方法产生一个随机会话密钥加密原始数据,
     * 然后使用数字证书的公钥加密该随机会话密钥。
     * </p>
     *
     * @param contentType 原始数据类型
     * @param data        原始数据
     * @param m           指定用session生成会话密钥的算法或以及算法参数、
     *                    使用会话密钥加密原始数据的算法或以及加密算法参数
     * @return 产生的数字信封数据包
     * @throws PKIException 产生数字信封过程中的异常信息
     */
    public byte[] generateEnvelopedData(String contentType, byte[] data, Mechanism m) throws PKIException {
        // A null content type falls back to PKCS7SignedData.DATA, which is then written as the OID
        // of the EncryptedContentInfo.
        if (contentType == null) {
            contentType = PKCS7SignedData.DATA;
        }
        // Fails before any key is generated when no recipient has been queued.
        if (recipientCerts.size() == 0) {
            throw new PKIException("850619", "产生数字信封数据，接收者证书为空");
        }
        // The AlgorithmIdentifier, including the IV for CBC, is built before the session key. A
        // CBC mechanism without parameters is therefore rejected before any key generation or
        // encryption takes place.
        AlgorithmIdentifier algorithmIdentifier = getAlgorithmIdentifier(m, (DERObjectIdentifier) MECH_OID.get(m.getMechanismType()));
        // getSessionKey returns null for a mechanism it does not recognise, and that null becomes
        // error 850620 here. For example, "AES/CBC/NoPadding" contains CBC but matches no exact
        // name.
        JKey sKey = getSessionKey(m);
        if (sKey == null) {
            throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
        }
        // Builds one RecipientInfo per queued certificate, in insertion order. Each holds the same
        // session key, encrypted under that certificate's public key.
        ASN1EncodableVector ecKeyInfoSet = new ASN1EncodableVector();
        for (int i = 0; i < recipientCerts.size(); i++) {
            X509Cert cert = (X509Cert) recipientCerts.get(i);
            BigInteger serialNumber = cert.getSerialNumber();
            String issuer = cert.getIssuer();
            // Recipients are identified by issuer name and serial number. getContent rebuilds the
            // same pair from the receiver's certificate and compares it with equals, so the issuer
            // string must convert through X509Name identically on both sides.
            IssuerAndSerialNumber iAndSN = new IssuerAndSerialNumber(new X509Name(issuer), serialNumber);
            byte[] encDesKey;
            AlgorithmIdentifier algIdentifier;
            Mechanism keyEncMech;
            // The key-encryption scheme is chosen by a substring of the public key type: a type
            // containing "RSA" uses RSA/ECB/PKCS1PADDING, otherwise one containing "EC" uses
            // EC_DSA. Any other type aborts the whole envelope, even when earlier recipients
            // succeeded.
            if (cert.getPublicKey().getKeyType().indexOf("RSA") != -1) {
                algIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
                keyEncMech = new Mechanism("RSA/ECB/PKCS1PADDING");
            } else if (cert.getPublicKey().getKeyType().indexOf("EC") != -1) {
                algIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new DERNull());
                keyEncMech = new Mechanism("EC_DSA");
            } else {
                throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
            }
            JKey usePK = cert.getPublicKey();
            // Only the raw session key bytes are encrypted to the recipient. The IV travels in
            // clear inside the content-encryption AlgorithmIdentifier.
            encDesKey = session.encrypt(keyEncMech, usePK, sKey.getKey());
            // Written as version 0 with issuer-and-serial identification. The key-encryption
            // AlgorithmIdentifier carries a NULL parameter for both RSA and EC.
            RecipientInfo recipientInfo = new RecipientInfo(new DERInteger(0), iAndSN, algIdentifier, new DEROctetString(encDesKey));
            ecKeyInfoSet.add(recipientInfo);
        }
        BERSet recipientInfos = new BERSet(ecKeyInfoSet);
        // The content is encrypted once, with the caller's mechanism and its IV, however many
        // recipients there are.
        byte[] encryptedData = session.encrypt(m, sKey, data);
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(new DERObjectIdentifier(contentType), algorithmIdentifier, new DEROctetString(encryptedData));
        // The result is a bare EnvelopedData, not a ContentInfo. Pass it through
        // generateEnvelopedDataContent before handing it to load, which expects the wrapped form.
        EnvelopedData encData = new EnvelopedData(new DERInteger(0), recipientInfos, encryptedContentInfo);
        return Parser.writeDERObj2Bytes(encData);
    }

    /**
     * 产生数字信封数据包
     * <p>
     * 功能描述：<br>
     * &nbsp;&nbsp;对原始消息进行数字信封封时, 请调用该方法。 该方法产生一个随机会话密钥加密原始数据,
     * 然后使用数字证书的公钥加密该随机会话密钥。
     * </p>
     *
     * @param contentType 原始数据类型
     * @param data        原始数据
     * @param m           指定用session生成会话密钥的算法或以及算法参数、
     *                    使用会话密钥加密原始数据的算法或以及加密算法参数
     * @param recipient   接收者证书
     * @return 产生的数字信封数据包
     * @throws PKIException 对外异常信息封装类
     */
    public byte[] generateEnvelopedData(String contentType, byte[] data, Mechanism m, X509Cert recipient) throws PKIException {
        // Single-recipient form. It follows the same steps as the list-based overload but never
        // reads recipientCerts, so queued recipients are not included.
        if (contentType == null) {
            contentType = PKCS7SignedData.DATA;
        }
        if (recipient == null) {
            throw new PKIException("850619", "产生数字信封数据，接收者证书为空");
        }
        BigInteger serialNumber = recipient.getSerialNumber();
        String issuer = recipient.getIssuer();
        IssuerAndSerialNumber iAndSN = new IssuerAndSerialNumber(new X509Name(issuer), serialNumber);
        AlgorithmIdentifier algorithmIdentifier = getAlgorithmIdentifier(m, (DERObjectIdentifier) MECH_OID.get(m.getMechanismType()));
        JKey sKey = getSessionKey(m);
        if (sKey == null) {
            throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
        }
        byte[] encDesKey;
        AlgorithmIdentifier algIdentifier;
        Mechanism keyEncMech;
        // Uses the same RSA-then-EC substring selection as the multi-recipient overload. RSA is
        // tested first, so a key type containing both substrings is treated as RSA.
        if (recipient.getPublicKey().getKeyType().indexOf("RSA") != -1) {
            algIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
            keyEncMech = new Mechanism("RSA/ECB/PKCS1PADDING");
        } else if (recipient.getPublicKey().getKeyType().indexOf("EC") != -1) {
            algIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new DERNull());
            keyEncMech = new Mechanism("EC_DSA");
        } else {
            throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
        }
        JKey usePK = recipient.getPublicKey();
        encDesKey = session.encrypt(keyEncMech, usePK, sKey.getKey());
        RecipientInfo recipientInfo = new RecipientInfo(new DERInteger(0), iAndSN, algIdentifier, new DEROctetString(encDesKey));
        ASN1EncodableVector ecKeyInfoSet = new ASN1EncodableVector();
        ecKeyInfoSet.add(recipientInfo);
        BERSet recipientInfos = new BERSet(ecKeyInfoSet);
        byte[] encryptedData = session.encrypt(m, sKey, data);
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(new DERObjectIdentifier(contentType), algorithmIdentifier, new DEROctetString(encryptedData));
        EnvelopedData encData = new EnvelopedData(new DERInteger(0), recipientInfos, encryptedContentInfo);
        return Parser.writeDERObj2Bytes(encData);
    }

    /**
     * 产生数字信封数据内容信息
     *
     * @param digEnvData 数字信封数据
     * @return 产生的数字信封数据内容信息
     * @throws PKIException 对外异常信息封装类
     */
    public byte[] generateEnvelopedDataContent(byte[] digEnvData) throws PKIException {
        // Parses the DER bytes as EnvelopedData and wraps them in a ContentInfo tagged with the
        // envelopedData OID, which is the form the load methods read.
        // getEnvelopedDataFromContentInfo performs the inverse.
        EnvelopedData envData = EnvelopedData.getInstance(Parser.writeBytes2DERObj(digEnvData));
        ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.envelopedData, envData);
        return Parser.writeDERObj2Bytes(ci);
    }

    /**
     * Applies the same wrapping as generateEnvelopedDataContent, byte for byte. Applied to the
     * output of generateSignAndEnvDataExtendCryptAPI, it yields the form load expects before
     * getContentExtendCryptoAPI is called.
     */
    public byte[] generateCryptoAPISignAndEnvContent(byte[] digEnvData) throws PKIException {
        EnvelopedData envData = EnvelopedData.getInstance(Parser.writeBytes2DERObj(digEnvData));
        ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.envelopedData, envData);
        return Parser.writeDERObj2Bytes(ci);
    }

    /**
     * Signs, then envelopes. The data first becomes an encapsulating CMS SignedData built with the
     * BC provider, and the encoded SignedData, not the raw data, becomes the encrypted content of
     * a single-recipient EnvelopedData. CMSALG is passed to addSigner as the digest algorithm
     * identifier. Only RSA recipients are accepted.
     */
    public byte[] generateSignAndEnvDataExtendCryptAPI(String contentType, byte[] data, String CMSALG, Mechanism m,
                                                       JKey signPriKey, X509Cert certChain, X509Cert certRecp) throws PKIException {
        if (certRecp == null) {
            throw new PKIException("850643", "产生Crypto API形式的签名数字信封数据，接收者证书为空");
        }
        // The signing key is converted to a JCA PrivateKey and the signer certificate is re-parsed
        // into a JCA X509Certificate, because the BouncyCastle CMS generator takes JCA types.
        PrivateKey privateKey = Parser.convertPrivateKey(signPriKey);
        X509Certificate signCert;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            signCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certChain.getEncoded()));
        } catch (Exception e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        }
        // Only the signer's own certificate goes into the store, so the SignedData carries that
        // one certificate. getContentExtendCryptoAPI later looks it up there by signer identifier.
        Collection storeCol = new ArrayList();
        storeCol.add(signCert);
        CollectionCertStoreParameters colParam = new CollectionCertStoreParameters(storeCol);
        CertStore certStore;
        try {
            // Requires the "BC" provider to be registered. Each checked exception from this step
            // and the signing steps below is rewrapped as 850642, with the cause attached.
            certStore = CertStore.getInstance("Collection", colParam, "BC");
        } catch (NoSuchProviderException e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        }
        CMSSignedDataGenerator cmsSignData = new CMSSignedDataGenerator();
        cmsSignData.addSigner(privateKey, signCert, CMSALG);
        try {
            cmsSignData.addCertificatesAndCRLs(certStore);
        } catch (CMSException e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        } catch (CertStoreException e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        }
        CMSProcessableByteArray msg = new CMSProcessableByteArray(data);
        CMSSignedData signedData;
        try {
            // Passing true encapsulates the data inside the SignedData, so the receiver can
            // recover the content from the signature structure alone.
            signedData = cmsSignData.generate(msg, true, "BC");
        } catch (CMSException e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        } catch (NoSuchProviderException e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        }
        byte[] signedMessage;
        try {
            signedMessage = signedData.getEncoded();
        } catch (IOException e) {
            throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", e);
        }

        // From here on the steps mirror the single-recipient generateEnvelopedData, except that
        // the plaintext is signedMessage.
        BigInteger serialNumber = certRecp.getSerialNumber();
        String issuer = certRecp.getIssuer();
        IssuerAndSerialNumber iAndSN = new IssuerAndSerialNumber(new X509Name(issuer), serialNumber);
        AlgorithmIdentifier algorithmIdentifier = getAlgorithmIdentifier(m, (DERObjectIdentifier) MECH_OID.get(m.getMechanismType()));
        JKey sKey = getSessionKey(m);
        if (sKey == null) {
            throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
        }
        byte[] encDesKey;
        AlgorithmIdentifier algIdentifier;
        Mechanism keyEncMech;
        // Only RSA recipients pass, which matches getContentExtendCryptoAPI: that method always
        // decrypts the session key with RSA/ECB/PKCS1PADDING.
        if (certRecp.getPublicKey().getKeyType().indexOf("RSA") != -1) {
            algIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
            keyEncMech = new Mechanism("RSA/ECB/PKCS1PADDING");
        } else {
            throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
        }
        JKey usePK = certRecp.getPublicKey();
        encDesKey = session.encrypt(keyEncMech, usePK, sKey.getKey());
        RecipientInfo recipientInfo = new RecipientInfo(new DERInteger(0), iAndSN, algIdentifier, new DEROctetString(encDesKey));
        ASN1EncodableVector ecKeyInfoSet = new ASN1EncodableVector();
        ecKeyInfoSet.add(recipientInfo);
        BERSet recipientInfos = new BERSet(ecKeyInfoSet);
        byte[] encryptedData = session.encrypt(m, sKey, signedMessage);
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(new DERObjectIdentifier(contentType), algorithmIdentifier, new DEROctetString(encryptedData));
        EnvelopedData encData = new EnvelopedData(new DERInteger(0), recipientInfos, encryptedContentInfo);
        return Parser.writeDERObj2Bytes(encData);
    }

    /**
     * 从数字信封内容中解析出数字信封数据
     *
     * @param digEnvDataContent 数字信封内容
     * @return 数字信封数据
     * @throws PKIException 对外异常信息封装类
     */
    public byte[] getEnvelopedDataFromContentInfo(byte[] digEnvDataContent) throws PKIException {
        // Unwraps a ContentInfo and returns the DER of its EnvelopedData. Any other content type
        // is rejected with 850632 instead of being parsed.
        ContentInfo ci = ContentInfo.getInstance(Parser.writeBytes2DERObj(digEnvDataContent));
        if (!ci.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
            throw new PKIException("850632", "数据类型不是数字信封");
        }
        EnvelopedData envData = EnvelopedData.getInstance(ci.getContent());
        return Parser.writeDERObj2Bytes(envData);
    }

    /**
     * get Algorithm Identifier
     */
    private AlgorithmIdentifier getAlgorithmIdentifier(Mechanism m, DERObjectIdentifier derObjectIdentifier) throws PKIException {
        // Starts with a NULL parameter, which stays for ECB and stream mechanisms. For example,
        // "AES/ECB/PKCS7Padding" gives (AES_ECB, NULL), while "AES/CBC/PKCS7Padding" with a
        // 16-byte IV gives (AES_CBC, an OCTET STRING of those 16 bytes). The OID comes from the
        // caller's MECH_OID lookup.
        AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(derObjectIdentifier, new DERNull());
        try {
            // CBC is detected case-insensitively anywhere in the name, so every mechanism
            // containing it must carry a CBCParam. A parameter of any other type fails the cast.
            if (m.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
                if (m.getParam() == null) {
                    // This exception is thrown inside the try and caught by the handler below.
                    // Callers therefore receive 850623, with 850622 as its cause.
                    throw new PKIException("850622", "产生数字信封数据，CBC参数为空");
                }
                CBCParam param = (CBCParam) m.getParam();
                DEROctetString encParams = new DEROctetString(param.getIv());
                algorithmIdentifier = new AlgorithmIdentifier(derObjectIdentifier, encParams);
            }
        } catch (Exception e) {
            throw new PKIException("850623", "产生数字信封数据失败", e);
        }
        return algorithmIdentifier;
    }

    /**
     * get Session Key
     */
    private JKey getSessionKey(Mechanism m) throws PKIException {
        // Returns null, not an exception, when the mechanism type matches none of the exact names
        // below; callers check for that null. Sizes are in bits: DES 64 (8 key bytes including
        // parity), DESede 192 (24 bytes), and RC2, IDEA, AES and RC4 128 (16 bytes).
        JKey sKey = null;
        try {
            // The CBC, ECB and RC4 tests ignore case, but the branches inside compare exact
            // strings. So "aes/cbc/pkcs7padding" passes the CBC test yet generates no key.
            if (m.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
                CBCParam param = (CBCParam) m.getParam();
                if (param == null) {
                    throw new PKIException("850622", "产生数字信封数据，CBC参数为空");
                }
                // fails on a missing IV
                new IvParameterSpec(param.getIv());
                if (m.getMechanismType().equals("DES/CBC/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("DES"), 64);
                } else if (m.getMechanismType().equals("DESede/CBC/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("DESede"), 192);
                } else if (m.getMechanismType().equals("RC2/CBC/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("RC2"), 128);
                } else if (m.getMechanismType().equals("IDEA/CBC/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("IDEA"), 128);
                } else if (m.getMechanismType().equals("AES/CBC/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("AES"), 128);
                }
            } else if (m.getMechanismType().toUpperCase().indexOf("ECB") != -1) {
                if (m.getMechanismType().equals("DES/ECB/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("DES"), 64);
                } else if (m.getMechanismType().equals("DESede/ECB/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("DESede"), 192);
                } else if (m.getMechanismType().equals("RC2/ECB/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("RC2"), 128);
                } else if (m.getMechanismType().equals("IDEA/ECB/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("IDEA"), 128);
                } else if (m.getMechanismType().equals("AES/ECB/PKCS7Padding")) {
                    sKey = session.generateKey(new Mechanism("AES"), 128);
                }
            } else if (m.getMechanismType().toUpperCase().equals("RC4")) {
                // Only a name equal to RC4, ignoring case, reaches here. No CBCParam or IV is
                // checked on this path.
                sKey = session.generateKey(new Mechanism("RC4"), 128);
            }
        } catch (Exception e) {
            // Any failure is reported as 850620 with the original as cause. This includes the
            // missing-CBCParam exception above and any key-generation error from the session.
            throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败", e);
        }
        return sKey;
    }

    /**
     * 解析待解析的数字信封数据包
     *
     * @param packData 待解析的数字信封数据包
     * @throws PKIException 对外异常信息封装类
     */
    public void load(byte[] packData) throws PKIException {
        byte[] tmp;
        // Detects the encoding. Input that Parser.isBase64Encode accepts is normalised by
        // Parser.convertBase64 and decoded; anything else is treated as DER. Either way, the
        // result must be a ContentInfo.
        if (Parser.isBase64Encode(packData)) {
            tmp = Base64.decode(Parser.convertBase64(packData));
        } else {
            tmp = packData;
        }
        load(new ByteArrayInputStream(tmp));
    }

    /**
     * 解析待解析的数字信封数据包
     *
     * @param filename 待解析的数字信封数据包文件，可为BASE64编码的数据包
     * @throws PKIException 对外异常信息封装类
     */
    public void load(String filename) throws PKIException {
        byte[] packData;
        try {
            FileInputStream fis = new FileInputStream(filename);
            // The buffer is sized from available() and filled by a single read call. The bytes
            // then go to load(byte[]), so Base64 or DER content is detected there.
            packData = new byte[fis.available()];
            fis.read(packData);
            fis.close();
        } catch (Exception e) {
            throw new PKIException("850624", "解析数字信封数据失败", e);
        }
        load(packData);
    }

    /**
     * 解析待解析的DER编码的数字信封数据包
     *
     * @param packData 待解析的DER编码的数字信封数据包
     * @throws PKIException 对外异常信息封装类
     */
    public void loadDer(byte[] packData) throws PKIException {
        // No Base64 detection: the bytes go straight to the DER parser.
        load(new ByteArrayInputStream(packData));
    }

    /**
     * 解析待解析的BASE64编码的数字信封数据包
     *
     * @param packData 待解析的BASE64编码的数字信封数据包
     * @throws PKIException 对外异常信息封装类
     */
    public void loadBase64(byte[] packData) throws PKIException {
        // Always decodes as Base64, so DER input must go through loadDer or load instead.
        byte[] tmp = Base64.decode(Parser.convertBase64(packData));
        load(new ByteArrayInputStream(tmp));
    }

    /**
     * 解析待解析的DER编码的数字信封数据包
     *
     * @param filename 待解析的DER编码的数字信封数据包文件
     * @throws PKIException 对外异常信息封装类
     */
    public void loadDer(String filename) throws PKIException {
        byte[] packData;
        try {
            FileInputStream fis = new FileInputStream(filename);
            // Reads the file the same way as load(String), but then forces DER parsing.
            packData = new byte[fis.available()];
            fis.read(packData);
            fis.close();
        } catch (Exception e) {
            throw new PKIException("850624", "解析数字信封数据失败", e);
        }
        loadDer(packData);
    }

    /**
     * 解析待解析的BASE64编码的数字信封数据包
     *
     * @param filename 待解析的BASE64编码的数字信封数据包文件
     * @throws PKIException 对外异常信息封装类
     */
    public void loadBase64(String filename) throws PKIException {
        byte[] packData;
        try {
            FileInputStream fis = new FileInputStream(filename);
            // Reads the file the same way as load(String), but then forces Base64 decoding.
            packData = new byte[fis.available()];
            fis.read(packData);
            fis.close();
        } catch (Exception e) {
            throw new PKIException("850624", "解析数字信封数据失败", e);
        }
        loadBase64(packData);
    }

    /**
     * 加载数字信封数据对象
     *
     * @param envelopedData 数字信封数据对象
     * @throws PKIException 对外异常信息封装类
     */
    public void load(EnvelopedData envelopedData) throws PKIException {
        // Stores an already parsed EnvelopedData, with no ContentInfo wrapper and no checks. It
        // replaces whatever an earlier load stored.
        this.envelopedData = envelopedData;
    }

    private void load(InputStream is) throws PKIException {
        // Reads a single ASN.1 object, which must be a SEQUENCE forming a ContentInfo; its content
        // is then parsed as EnvelopedData. Any bytes after that first object are not read.
        ASN1InputStream asn1InputStream = new ASN1InputStream(is);
        EnvelopedData data;
        try {
            ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
            ContentInfo cio = ContentInfo.getInstance(sequence);
            data = EnvelopedData.getInstance(cio.getContent());
            is.close();
            asn1InputStream.close();
        } catch (Exception e) {
            throw new PKIException("850624", "解析数字信封数据失败", e);
        }
        // Assigned only after parsing succeeds, so a failed load keeps the previously loaded
        // envelope.
        this.envelopedData = data;
    }

    /**
     * 解密数字信封，获得原文数据
     *
     * @param recipient 接收者证书
     * @param priKey    接收者私钥
     * @return 原文数据
     * @throws PKIException 对外异常信息封装类
     */
    public byte[] getContent(X509Cert recipient, JKey priKey) throws PKIException {
        try {
            // Every exception raised inside this try is caught at the end and rewrapped as 850624,
            // including the specific ones thrown below. The specific exception is kept as the
            // cause.
            EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();
            if (encryptedContentInfo == null) {
                throw new PKIException("850625", "待解析数字信封数据为空");
            }
            byte[] contentBytes;
            // Both branches read the same encrypted octets. The data-type branch only adds an
            // explicit check for absent content.
            if (encryptedContentInfo.getContentType().equals(PKCSObjectIdentifiers.data)) {
                if (encryptedContentInfo.getEncryptedContent() == null) {
                    throw new PKIException("850624", "解析数字信封数据失败", new Exception("no sourceData to be verify."));
                }
                contentBytes = encryptedContentInfo.getEncryptedContent().getOctets();
            } else {
                contentBytes = encryptedContentInfo.getEncryptedContent().getOctets();
            }
            ASN1Set recipientInfos = envelopedData.getRecipientInfos();
            boolean flag = false;
            byte[] dstData = null;
            // Walks every RecipientInfo and compares its issuer-and-serial with the pair rebuilt
            // from the given certificate. If more than one entry matches, each is decrypted in
            // turn and the last result is returned.
            for (int i = 0; i < recipientInfos.size(); i++) {
                RecipientInfo recipientInfo = RecipientInfo.getInstance(envelopedData.getRecipientInfos().getObjectAt(i));
                String issuer = recipient.getIssuer();
                BigInteger serialNumber = recipient.getSerialNumber();
                IssuerAndSerialNumber iAndS = new IssuerAndSerialNumber(new X509Name(issuer), serialNumber);
                if (iAndS.equals(recipientInfo.getIssuerAndSerialNumber())) {
                    byte[] enKey = recipientInfo.getEncryptedKey().getOctets();
                    AlgorithmIdentifier algorithmIdentifier = encryptedContentInfo.getContentEncryptionAlgorithm();
                    DERObjectIdentifier derObjectIdentifier = algorithmIdentifier.getObjectId();
                    Mechanism m;
                    JKey sKey;
                    Mechanism mEncrypt;
                    // The key-encryption OID selects the private-key mechanism. The RSA OID gives
                    // RSA/ECB/PKCS1PADDING, and any other OID is treated as EC_DSA.
                    if (recipientInfo.getKeyEncryptionAlgorithm().getObjectId().getId().equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
                        m = new Mechanism("RSA/ECB/PKCS1PADDING");
                    } else {
                        m = new Mechanism("EC_DSA");
                    }
                    // Recovers the raw session key bytes that the generator encrypted for this
                    // recipient.
                    byte[] desKey = session.decrypt(m, priKey, enKey);
                    // Maps the content-encryption OID back to a name through OID_MECH. That name
                    // decides both the symmetric mechanism and the algorithm label given to JKey.
                    String mechName = (String) OID_MECH.get(derObjectIdentifier);
                    if (mechName.indexOf("CBC") != -1) {
                        // For CBC names, the IV is read back from the AlgorithmIdentifier
                        // parameters written by getAlgorithmIdentifier, which must be an OCTET
                        // STRING.
                        DEROctetString encParams = (DEROctetString) algorithmIdentifier.getParameters();
                        CBCParam cbcParam = new CBCParam();
                        cbcParam.setIv(encParams.getOctets());
                        if (mechName.equals("DES/CBC/PKCS7Padding")) {
                            mEncrypt = new Mechanism("DES/CBC/PKCS7Padding", cbcParam);
                            sKey = new JKey("DES", desKey);
                        } else if (mechName.equals("DESede/CBC/PKCS7Padding")) {
                            mEncrypt = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
                            sKey = new JKey("DESede", desKey);
                        } else if (mechName.equals("RC2/CBC/PKCS7Padding")) {
                            mEncrypt = new Mechanism("RC2/CBC/PKCS7Padding", cbcParam);
                            sKey = new JKey("RC2", desKey);
                        } else if (mechName.equals("AES/CBC/PKCS7Padding")) {
                            mEncrypt = new Mechanism("AES/CBC/PKCS7Padding", cbcParam);
                            sKey = new JKey("AES", desKey);
                        } else {
                            mEncrypt = null;
                            sKey = null;
                        }
                    } else if (mechName.indexOf("ECB") != -1) {
                        if (mechName.equals("DES/ECB/PKCS7Padding")) {
                            mEncrypt = new Mechanism("DES/ECB/PKCS7Padding");
                            sKey = new JKey("DES", desKey);
                        } else if (mechName.equals("DESede/ECB/PKCS7Padding")) {
                            mEncrypt = new Mechanism("DESede/ECB/PKCS7Padding");
                            sKey = new JKey("DESede", desKey);
                        } else if (mechName.equals("RC2/ECB/PKCS7Padding")) {
                            mEncrypt = new Mechanism("RC2/ECB/PKCS7Padding");
                            sKey = new JKey("RC2", desKey);
                        } else if (mechName.equals("AES/ECB/PKCS7Padding")) {
                            mEncrypt = new Mechanism("AES/ECB/PKCS7Padding");
                            sKey = new JKey("AES", desKey);
                        } else {
                            mEncrypt = null;
                            sKey = null;
                        }
                    } else if (mechName.equals("RC4")) {
                        mEncrypt = new Mechanism("RC4");
                        // The RC4 key label depends on the session implementation: JSoftLib gets
                        // "RC4", and any other Session gets "RC4_KEY".
                        if (session instanceof JSoftLib) {
                            sKey = new JKey("RC4", desKey);
                        } else {
                            sKey = new JKey("RC4_KEY", desKey);
                        }
                    } else {
                        throw new PKIException("850629", "产生签名数字信封数据,算法不支持" + "Algorithm is:" + mechName);
                    }
                    // Decrypts with the recovered key and mechanism. For example, an envelope made
                    // with "DESede/CBC/PKCS7Padding" is opened with a 24-byte DESede JKey and the
                    // stored IV.
                    dstData = session.decrypt(mEncrypt, sKey, contentBytes);
                    flag = true;
                }
            }
            // Reached when no RecipientInfo matched the certificate. The 850634 error is then
            // wrapped as 850624, like the others.
            if (!flag) {
                throw new PKIException("850634", "使用的私钥证书和封装数字信封的公钥证书不匹配");
            }
            return dstData;
        } catch (Exception e) {
            throw new PKIException("850624", "解析数字信封数据失败", e);
        }
    }

    /**
     * Opens a Crypto API package without a recipient identity check: the first RecipientInfo is
     * used, whatever certificate it names.
     */
    public byte[] getContentExtendCryptoAPI(JKey priKey) throws PKIException {
        return getContentExtendCryptoAPI(null, priKey);
    }

    /**
     * Opens a package built by generateSignAndEnvDataExtendCryptAPI. It decrypts through the first
     * RecipientInfo only, parses the plaintext as CMS SignedData, verifies it and returns the
     * signed content. A non-null recipient must match that first entry's issuer and serial number,
     * while null skips the check. Every failure comes back as 850637, with the cause attached.
     */
    public byte[] getContentExtendCryptoAPI(X509Cert recipient, JKey priKey) throws PKIException {
        try {
            byte[] result = null;
            EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();
            if (encryptedContentInfo == null) {
                throw new PKIException("850638", "待解析的Crypto API签名数字信封数据中,加密信息为空");
            }
            byte[] contentBytes;
            if (encryptedContentInfo.getContentType().equals(PKCSObjectIdentifiers.data)) {
                if (encryptedContentInfo.getEncryptedContent() == null) {
                    throw new PKIException("850637", "解析Crypto API的签名数字信封数据失败", new Exception("no sourceData to be verify."));
                }
                contentBytes = encryptedContentInfo.getEncryptedContent().getOctets();
            } else {
                contentBytes = encryptedContentInfo.getEncryptedContent().getOctets();
            }
            ASN1Set recipientInfos = envelopedData.getRecipientInfos();
            // Only index 0 is read, so with several recipients only the first can open the package
            // here. getContent, by contrast, searches all entries.
            RecipientInfo recipientInfo = RecipientInfo.getInstance(recipientInfos.getObjectAt(0));
            byte[] enKey = recipientInfo.getEncryptedKey().getOctets();
            if (recipient != null) {
                String issuer = recipient.getIssuer();
                BigInteger serialNumber = recipient.getSerialNumber();
                IssuerAndSerialNumber iAndS = new IssuerAndSerialNumber(new X509Name(issuer), serialNumber);
                if (!iAndS.equals(recipientInfo.getIssuerAndSerialNumber())) {
                    throw new PKIException("850639", "待解析的Crypto API签名数字信封数据中,接收者证书不匹配");
                }
            }
            AlgorithmIdentifier algorithmIdentifier = encryptedContentInfo.getContentEncryptionAlgorithm();
            DERObjectIdentifier derObjectIdentifier = algorithmIdentifier.getObjectId();
            // The session key is always decrypted with RSA, matching the RSA-only rule of the
            // Crypto API generator.
            Mechanism m = new Mechanism("RSA/ECB/PKCS1PADDING");
            byte[] desKey = session.decrypt(m, priKey, enKey);
            String mechName = (String) OID_MECH.get(derObjectIdentifier);
            JKey sKey = null;
            Mechanism mEncrypt = null;
            // Uses the same name-to-mechanism mapping as getContent. For CBC names, the IV comes
            // from the OCTET STRING parameters.
            if (mechName.indexOf("CBC") != -1) {
                DEROctetString encParams = (DEROctetString) algorithmIdentifier.getParameters();
                CBCParam cbcParam = new CBCParam();
                cbcParam.setIv(encParams.getOctets());
                if (mechName.equals("DES/CBC/PKCS7Padding")) {
                    mEncrypt = new Mechanism("DES/CBC/PKCS7Padding", cbcParam);
                    sKey = new JKey("DES", desKey);
                } else if (mechName.equals("DESede/CBC/PKCS7Padding")) {
                    mEncrypt = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
                    sKey = new JKey("DESede", desKey);
                } else if (mechName.equals("RC2/CBC/PKCS7Padding")) {
                    mEncrypt = new Mechanism("RC2/CBC/PKCS7Padding", cbcParam);
                    sKey = new JKey("RC2", desKey);
                } else if (mechName.equals("AES/CBC/PKCS7Padding")) {
                    mEncrypt = new Mechanism("AES/CBC/PKCS7Padding", cbcParam);
                    sKey = new JKey("AES", desKey);
                } else {
                    mEncrypt = null;
                }
            } else if (mechName.indexOf("ECB") != -1) {
                if (mechName.equals("DES/ECB/PKCS7Padding")) {
                    mEncrypt = new Mechanism("DES/ECB/PKCS7Padding");
                    sKey = new JKey("DES", desKey);
                } else if (mechName.equals("DESede/ECB/PKCS7Padding")) {
                    mEncrypt = new Mechanism("DESede/ECB/PKCS7Padding");
                    sKey = new JKey("DESede", desKey);
                } else if (mechName.equals("RC2/ECB/PKCS7Padding")) {
                    mEncrypt = new Mechanism("RC2/ECB/PKCS7Padding");
                    sKey = new JKey("RC2", desKey);
                } else if (mechName.equals("AES/ECB/PKCS7Padding")) {
                    mEncrypt = new Mechanism("AES/ECB/PKCS7Padding");
                    sKey = new JKey("AES", desKey);
                } else {
                    sKey = null;
                }
            } else if (mechName.equals("RC4")) {
                // Unlike getContent, the RC4 key label here is always "RC4", whatever the Session
                // implementation.
                mEncrypt = new Mechanism("RC4");
                sKey = new JKey("RC4", desKey);
            } else {
                throw new PKIException("850640", "解析的Crypto API签名数字信封数据,加密算法不支持" + "Algorithm is:" + mechName);
            }
            byte[] dstData = session.decrypt(mEncrypt, sKey, contentBytes);
            // The decrypted bytes must be a DER CMS SignedData. Its embedded certificates, read
            // through the BC Collection store, supply the verification certificate.
            CMSSignedData signData = new CMSSignedData(dstData);
            CertStore certs = signData.getCertificatesAndCRLs("Collection", "BC");
            // Only the first signer is examined. When the SignedData has no signers at all, the
            // decrypted SignedData bytes are returned as they are, not its content.
            Iterator it = signData.getSignerInfos().getSigners().iterator();
            if (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                // Takes the first certificate whose identifier matches the signer. If none
                // matches, next() throws and the call fails with 850637.
                Collection certCollection = certs.getCertificates(signer.getSID());
                Iterator certIt = certCollection.iterator();
                X509Certificate cert = (X509Certificate) certIt.next();
                // A failed signature check throws 850641, which the outer handler then reports as
                // 850637.
                if (!signer.verify(cert, "BC")) {
                    throw new PKIException("850641", "850641");
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // On success, writes out the encapsulated content, which is the data
                    // originally passed to generateSignAndEnvDataExtendCryptAPI.
                    signData.getSignedContent().write(baos);
                    return baos.toByteArray();
                }
            } else {
                result = dstData;
            }
            return result;
        } catch (Exception e) {
            throw new PKIException("850637", "解析Crypto API的签名数字信封数据失败", e);
        }
    }

}
