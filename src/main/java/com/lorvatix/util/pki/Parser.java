/*
 * Converts keys, certificates and signatures between the JKey wrapper, BouncyCastle ASN.1
 * structures, JCA key and certificate objects, and fixed raw byte layouts that the method names
 * call hard keys. All methods are static, and the only shared state is the constant Base64
 * character table read by isBase64Encode. writeDERObj2Bytes and writeBytes2DERObj are the common
 * DER encode and decode steps that the certificate, PKCS#8 and hard-key conversions call.
 * convertKey routes a JKey by its type string to convertSecretKey, convertPrivateKey or
 * convertPublicKey, which build keys through the "BC" provider, so that provider must be
 * registered before those calls. Most failures are wrapped in PKIException with a numeric code per
 * operation.
 */
package com.lorvatix.util.pki;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre><b>描述：</b><br>
 * 生成标准密钥信息类
 * </pre>
 */

public class Parser {

    // base64的字符表
    private final static byte[] b64Code = {(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
            (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
            (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
            (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
            (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
            (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y',
            (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) '+', (byte) '/', (byte) '=', (byte) '\r', (byte) '\n'};

    /**
     * <pre><b>描述：</b><br>
     * 对称密钥转换
     * </pre>
     *
     * @return javax.crypto.SecretKey 密钥类型
     * @params [key] CFCA JKey密钥类型
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */

    public static SecretKey convertSecretKey(JKey key) throws PKIException {

        // Password-based algorithm names take the first branch. Every other type string is wrapped
        // as raw key material with no check of its name or length. Any exception from either
        // branch, such as an unknown PBE name or an unregistered "BC" provider, becomes
        // PKIException 850301 with the original as cause.
        try {
            if (key.getKeyType().equals("PBEWithMD5AndDES") || key.getKeyType().equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC") || key.getKeyType().equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC") || key.getKeyType().equals("PBEWITHSHAAND40BITRC4") || key.getKeyType().equals("PBEWITHSHAAND128BITRC4") || key.getKeyType().equals("PBEWithMD5AndRC2") || key.getKeyType().equals("PBEWithSHA1AndRC2") || key.getKeyType().equals("PBEWithSHA1AndDES")) {
                // The key bytes are the password; they are decoded into characters with the
                // platform default charset.
                char[] passWord = new String(key.getKey()).toCharArray();
                // The spec carries only the password; no salt or iteration count is set here.
                PBEKeySpec pbeKeySpec = new PBEKeySpec(passWord);
                // Requires a provider registered under the name "BC"; the type string is passed to
                // it unchanged as the algorithm name.
                javax.crypto.SecretKeyFactory sf = javax.crypto.SecretKeyFactory.getInstance(key.getKeyType(), "BC");
                return sf.generateSecret(pbeKeySpec);
            } else {
                // For DES, AES and the other plain cipher names, the bytes are used as-is as the
                // key value.
                return new SecretKeySpec(key.getKey(), key.getKeyType());
            }

        } catch (Exception e) {
            throw new PKIException("850301", "对称密钥转换失败", e);
        }

    }

    /**
     * <pre><b>描述：</b><br>
     * 私钥转换
     * </pre>
     *
     * @return java.security.PrivateKey 密钥类型
     * @params [key] CFCA JKey密钥类型
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static PrivateKey convertPrivateKey(JKey key) throws PKIException {
        PrivateKey privKey = null;

        String keyType = key.getKeyType();

        // The type is checked before the try block. A rejected type therefore gives code 850302
        // with the type in the message and no cause. A null type string throws
        // NullPointerException instead.
        if (keyType.equals("RSA_Private") || keyType.equals("RSA_PrivateID") || keyType.equals("DSA_Private") || keyType.equals("ECDES_Private")) {
        } else {
            throw new PKIException("850302", "私钥转换失败 密钥类型不合法 " + keyType);
        }
        try {
            // The part before "_" names the algorithm for KeyFactory; "RSA_PrivateID" gives "RSA"
            // and "ECDES_Private" gives "EC". The bytes must be a PKCS#8 encoding.
            keyType = keyType.substring(0, keyType.indexOf("_")).replace("ECDES", "EC");

            // A missing provider or malformed key bytes both end in the catch below with code
            // 850302.
            KeyFactory keyFact = KeyFactory.getInstance(keyType, "BC");
            // 生成私钥
            privKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(key.getKey()));

        } catch (Exception e) {
            throw new PKIException("850302", "私钥转换失败", e);
        }
        return privKey;
    }

    /**
     * <pre><b>描述：</b><br>
     * 公钥转换
     * </pre>
     *
     * @return java.security.PublicKey 密钥类型
     * @params [key] CFCA JKey密钥类型
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static PublicKey convertPublicKey(JKey key) throws PKIException {

        PublicKey pubkey = null;

        String keyType = key.getKeyType();

        // Accepts the same names as convertPrivateKey, but for public keys. Other names, including
        // "ECDES_PublicID", are rejected with 850303 before any parsing.
        if (keyType.equals("RSA_Public") || keyType.equals("RSA_PublicID") || keyType.equals("DSA_Public") || keyType.equals("ECDES_Public")) {
        } else {
            throw new PKIException("850303", "公钥转换失败 密钥类型不合法 " + keyType);
        }

        try {
            // Uses the same prefix extraction as convertPrivateKey: "DSA_Public" becomes "DSA" and
            // "ECDES_Public" becomes "EC".
            keyType = keyType.substring(0, keyType.indexOf("_")).replace("ECDES", "EC");
            KeyFactory keyFact = KeyFactory.getInstance(keyType, "BC");
            // The bytes must be an X.509 SubjectPublicKeyInfo encoding, the same form that
            // key2SPKI reads and SPKI2Key writes.
            pubkey = keyFact.generatePublic(new X509EncodedKeySpec(key.getKey()));

        } catch (Exception e) {
            // Provider lookup and parse failures are both reported as 850303, with the original
            // exception attached.
            throw new PKIException("850303", "公钥转换失败", e);
        }

        return pubkey;
    }

    /**
     * <pre><b>描述：</b><br>
     * 密钥转换，按密钥类型转换为对称密钥、私钥或公钥
     * </pre>
     *
     * @return java.security.Key
     * @params [key] CFCA JKey密钥类型
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static Key convertKey(JKey key) throws PKIException {
        // Routes by exact, case-sensitive type string. Fifteen symmetric names go to
        // convertSecretKey, four private-key names go to convertPrivateKey and four public-key
        // names go to convertPublicKey.
        String keyType = key.getKeyType();
        if (keyType.equals("DES") || keyType.equals("DESede") || keyType.equals("RC2") || keyType.equals("RC4") || keyType.equals("CAST5") || keyType.equals("IDEA") || keyType.equals("AES") || keyType.equals("PBEWithMD5AndDES") || keyType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC") || keyType.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC") || keyType.equals("PBEWITHSHAAND40BITRC4") || keyType.equals("PBEWITHSHAAND128BITRC4") || keyType.equals("PBEWithMD5AndRC2") || keyType.equals("PBEWithSHA1AndRC2") || keyType.equals("PBEWithSHA1AndDES")) {
            return convertSecretKey(key);

        } else if (keyType.equals("RSA_Private") || keyType.equals("RSA_PrivateID") || keyType.equals("DSA_Private") || keyType.equals("ECDES_Private")) {
            return convertPrivateKey(key);
        } else if (keyType.equals("RSA_Public") || keyType.equals("RSA_PublicID") || keyType.equals("DSA_Public") || keyType.equals("ECDES_Public")) {
            return convertPublicKey(key);
        } else {
            // Any other name fails here with 850300, even one that convertSecretKey would accept
            // through its raw branch.
            throw new PKIException("850300", "密钥转换操作失败 密钥类型不合法 " + keyType);
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * 单行转多行
     * </pre>
     *
     * @return byte[] 类型
     * @params [orgData] 需要处理的数据
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static byte[] singleLine2MultiLine(byte[] orgData) throws PKIException {
        // Inserts CR LF before every 64th byte after the first. So 130 bytes become 64, CRLF, 64,
        // CRLF, 2. No separator is added at the start or end, so exactly 128 bytes gain only one
        // CRLF, and an empty array gives an empty result.
        ByteArrayOutputStream outPut = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < orgData.length; i++) {
                // With i != 0 and i % 64 == 0, the break goes before bytes 64, 128 and so on,
                // never before the first byte.
                if (i != 0 && i % 64 == 0) {
                    outPut.write("\r\n".getBytes());
                }

                outPut.write(orgData[i]);

            }
        } catch (Exception e) {
            // ByteArrayOutputStream.write(byte[]) declares IOException, which is why the loop sits
            // in a try; it is reported as 850310.
            throw new PKIException("850310", "单行数据转多行数据,添加回车换行失败", e);

        }
        return outPut.toByteArray();
    }

    /**
     * <pre><b>描述：</b><br>
     * CFCA密钥转换为公钥信息类
     * </pre>
     *
     * @return org.bouncycastle.asn1.x509.SubjectPublicKeyInfo 密钥类型
     * @params [pubKey] 需要转换的密钥
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static SubjectPublicKeyInfo key2SPKI(JKey pubKey) throws PKIException {
        String keyType = pubKey.getKeyType();
        // Only these four names are accepted; "RSA_PublicID" is not, unlike in convertPublicKey.
        if (keyType.equals("RSA_Public") || keyType.equals("DSA_Public") || keyType.equals("ECDES_Public") || keyType.equals("ECDES_PublicID")) {

        } else {
            throw new PKIException("850304", "公钥转换为主题公钥信息失败 密钥类型不合法 " + keyType);
        }

        // The key bytes are expected to be a DER SubjectPublicKeyInfo. Only the first ASN.1 object
        // is read, so any bytes after it are ignored.
        byte[] cpubkey = pubKey.getKey();

        ByteArrayInputStream bais = new ByteArrayInputStream(cpubkey);
        ASN1InputStream in = new ASN1InputStream(bais);
        SubjectPublicKeyInfo pkInfo;

        try {
            // A first object that is not a sequence fails the cast and is reported as 850304, like
            // any parse error.
            ASN1Sequence obj = (ASN1Sequence) in.readObject();
            pkInfo = new SubjectPublicKeyInfo(obj);
        } catch (Exception e) {
            throw new PKIException("850304", "公钥转换为主题公钥信息失败", e);
        }
        return pkInfo;
    }

    /**
     * <pre><b>描述：</b><br>
     * 公钥信息转换
     * </pre>
     *
     * @return com.lorvatix.util.pki.cipher.JKey 公钥类型
     * @params [pkInfo] 需要转换的公钥
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static JKey SPKI2Key(SubjectPublicKeyInfo pkInfo) throws PKIException {
        JKey cpub;
        // Re-encodes the structure to DER bytes, so the resulting JKey holds the encoding that
        // convertPublicKey and key2SPKI read.
        ByteArrayOutputStream bot = new ByteArrayOutputStream();
        DEROutputStream dos = new DEROutputStream(bot);
        try {
            dos.writeObject(pkInfo.getDERObject());
            byte[] cPub = bot.toByteArray();
            // Only two algorithm identifiers map to a key type: rsaEncryption gives "RSA_Public"
            // and id_ecPublicKey gives "ECDES_Public".
            if (pkInfo.getAlgorithmId().getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
                cpub = new JKey("RSA_Public", cPub);
            } else if (pkInfo.getAlgorithmId().getObjectId().equals(X9ObjectIdentifiers.id_ecPublicKey)) {
                cpub = new JKey("ECDES_Public", cPub);
            } else {
                // This exception is thrown inside the try, so the catch below rewraps it. The
                // caller sees code 850305 with this exception as the cause.
                throw new PKIException("850305", "主题公钥信息转换为公钥失败 密钥类型不合法");
            }
        } catch (Exception e) {
            throw new PKIException("850305", "主题公钥信息转换为公钥失败", e);
        }
        return cpub;
    }

    /**
     * <pre><b>描述：</b><br>
     * DER对象bytes字节编码
     * </pre>
     *
     * @return byte[] DER编码
     * @params [obj] 转换的DER对象
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static byte[] writeDERObj2Bytes(DEREncodable obj) throws PKIException {
        // Shared DER encoder used by most conversions in this class. The whole object is written
        // into memory and returned as one array.
        ByteArrayOutputStream bot = new ByteArrayOutputStream();
        DEROutputStream dos = new DEROutputStream(bot);
        try {
            dos.writeObject(obj);
            return bot.toByteArray();
        } catch (Exception e) {
            // An IOException from DEROutputStream.writeObject is reported as 850306.
            throw new PKIException("850306", "获取DER对象byte编码失败", e);
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * 使用bytes字节编码构造DER对象
     * </pre>
     *
     * @return org.bouncycastle.asn1.DERObject DER对象
     * @params [data] DER的编码数据
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static DERObject writeBytes2DERObj(byte[] data) throws PKIException {
        // Shared DER decoder. It reads only the first ASN.1 object from the bytes, so any data
        // after it is ignored; malformed input is reported as 850307.
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ASN1InputStream in = new ASN1InputStream(bais);
        DERObject der;
        try {
            der = in.readObject();
        } catch (Exception e) {
            throw new PKIException("850307", "使用byte构造DER对象失败", e);
        }
        return der;
    }

    /**
     * <pre><b>描述：</b><br>
     * 去除byte字节数组中的回车换行符
     * </pre>
     *
     * @return byte[] 处理后的数据
     * @params [data] byte字节数组
     */
    public static byte[] convertBase64(byte[] data) {
        // Copies every byte except CR and LF; other whitespace such as spaces and tabs is kept.
        // Example: "AB\r\nCD" becomes "ABCD".
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte bt;
        // 读到的值先转为byte再判断结束
        while ((bt = (byte) in.read()) != -1) {
            if (bt == '\n' || bt == '\r') {

                continue;
            }
            out.write(bt);
        }
        return out.toByteArray();
    }

    /**
     * <pre><b>描述：</b><br>
     * 是否Base64编码格式判断
     * </pre>
     *
     * @return boolean 是Base64编码格式返回true
     * @params [data] byte字节数组
     */
    public static boolean isBase64Encode(byte[] data) {
        // Returns true when every byte is one of the table's 67 characters: the 64 Base64 letters,
        // digits, '+' and '/', plus '=', CR and LF. It does not check where '=' appears or whether
        // the length is a multiple of four. An empty array gives true.
        boolean yes = true;
        for (int i = 0; i < data.length; i++) {
            boolean flag = false;
            // Scans the whole table for each input byte, stopping at the first match.
            for (int j = 0; j < b64Code.length; j++) {
                if (data[i] == b64Code[j]) {
                    flag = true;
                    break;
                }
            }
            // The first byte not found in the table ends the outer loop with false.
            if (!flag) {
                yes = false;
                break;
            }
        }

        return yes;
    }

    /**
     * <pre><b>描述：</b><br>
     * byte字节数组比较是否相等
     * </pre>
     *
     * @return boolean 相等返回true
     * @params left,right 比较的数组
     */

    public static boolean isEqualArray(byte[] left, byte[] right) {
        // Different lengths return false at once. Equal lengths are compared byte by byte, and the
        // first mismatch returns false. A null argument throws NullPointerException.
        if (left.length != right.length) {
            return false;
        } else {
            for (int i = 0; i < left.length; i++) {
                if (left[i] != right[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * DN项转换（将DN项按逗号分隔后倒序排列）
     * </pre>
     *
     * @return String 转换后的DN项
     * @params dnInfo 需要转换的DN项
     */
    public static String ReverseDN(String dnInfo) {
        // Splits the DN at each comma and trims each part, then joins the parts in reverse order
        // with commas and no spaces. Example: "CN=a, O=b, C=c" becomes "C=c,O=b,CN=a". A string
        // with no comma comes back trimmed.
        Vector ary = new Vector();

        String sub;

        // Each pass cuts off the text before the first comma and continues with the trimmed rest;
        // the part after the last comma is added after the loop.
        while (dnInfo.indexOf(",") != -1) {
            sub = dnInfo.substring(0, dnInfo.indexOf(",")).trim();
            ary.add(sub);
            dnInfo = dnInfo.substring(dnInfo.indexOf(",") + 1, dnInfo.length()).trim();
        }

        ary.add(dnInfo);

        String newDN = "";
        int i = 0;
        // Each part is prepended, so the first part ends up last. Only the first part, where i is
        // 0, gets no trailing comma.
        for (int j = 0, k = ary.size(); j < k; j++) {
            if (i == 0) {
                newDN = ary.get(j).toString().trim() + newDN;
            } else {
                newDN = ary.get(j).toString().trim() + "," + newDN;
            }
            i++;
        }

        return newDN;
    }

    /**
     * <pre><b>描述：</b><br>
     * CFCA证书类转换为BouncyCastle证书类
     * </pre>
     *
     * @return org.bouncycastle.asn1.x509.X509CertificateStructure 类转换结果类型
     * @params certStru 源数据信息
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static X509CertificateStructure convertCFCACertStruct2BCCertStruct(X509CertificateStructure certStru) throws PKIException {
        // 先转换成byte编码
        byte[] enc = writeDERObj2Bytes(certStru.getDERObject());
        // byte编码转换成DER对象
        ByteArrayInputStream in = new ByteArrayInputStream(enc);
        // Round-trips the structure through DER bytes, so the result is a new
        // X509CertificateStructure built from a freshly parsed sequence.
        ASN1InputStream iaIn = new ASN1InputStream(in);
        ASN1Sequence obj = null;
        try {
            // Only IOException is caught; a ClassCastException from a non-sequence would pass
            // through unwrapped.
            obj = (ASN1Sequence) iaIn.readObject();
            return new X509CertificateStructure(obj);
        } catch (IOException e) {
            throw new PKIException("", "convert CFCAX509CertStructure to BCX509CertStructure failture.", e);
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * CFCA证书撤销列表类转换为BouncyCastle证书撤销列表类
     * </pre>
     *
     * @return org.bouncycastle.asn1.x509.CertificateList 类转换结果类型
     * @params certList 源数据信息
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static CertificateList convertCFCACertList2BCCertList(CertificateList certList) throws PKIException {
        // 先转换成byte编码
        byte[] enc = writeDERObj2Bytes(certList.getDERObject());
        // byte编码转换成DER对象
        ByteArrayInputStream in = new ByteArrayInputStream(enc);
        // The same DER round trip as convertCFCACertStruct2BCCertStruct, applied to a certificate
        // revocation list.
        ASN1InputStream iaIn = new ASN1InputStream(in);
        ASN1Sequence obj = null;
        try {
            obj = (ASN1Sequence) iaIn.readObject();
            return new CertificateList(obj);
        } catch (IOException e) {
            throw new PKIException("", "convert CFCAX509CertStructure to BCX509CertStructure failture.", e);
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * 公钥转换
     * </pre>
     *
     * @return com.lorvatix.util.pki.cipher.JKey 转换结果类型
     * @params pubInfo 公钥信息
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static JKey convertCFCAPublicKey(PublicKey pubInfo) throws PKIException {
        // Accepts any algorithm name containing "RSA" and rejects others with 850303. The result
        // always carries the type "RSA_Public" and the key's own encoded form.
        if (pubInfo.getAlgorithm().indexOf("RSA") < 0) {
            throw new PKIException("850303", "公钥转换失败 密钥类型不合法 " + pubInfo.getAlgorithm());
        }

        return new JKey("RSA_Public", pubInfo.getEncoded());
    }

    /**
     * <pre><b>描述：</b><br>
     * 私钥转换 PKCS8私钥转换为CryptoAPI类型私钥
     * </pre>
     *
     * @return byte[] CryptoAPI类型私钥
     * @params [PKCS8PrvKey, keyLen] 私钥信息，私钥长度
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */

    public static byte[] cvtPKCS8PrvKeyToCryptoAPIKey(byte[] PKCS8PrvKey, int keyLen) throws PKIException {
        // keyLen is the modulus size in bits. Before reversal the output holds seven fixed-width
        // fields in this order: d, iqmp, dmq1, dmp1, q, p, n. d and n take keyLen/8 bytes each and
        // the other five take keyLen/16 each. For keyLen 1024 that is 128 + 5*64 + 128 = 576
        // bytes. The public exponent is not included.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(PKCS8PrvKey);
            ASN1InputStream in = new ASN1InputStream(bais);
            DERObject pk8 = in.readObject();

            // The input must be a PKCS#8 PrivateKeyInfo whose inner key is an RSAPrivateKey
            // sequence: version, n, e, d, p, q, dmp1, dmq1, iqmp at indexes 0 to 8.
            PrivateKeyInfo prvIfo = new PrivateKeyInfo((ASN1Sequence) pk8);
            ASN1Sequence prvStruct = (ASN1Sequence) prvIfo.getPrivateKey();

            int totalBytes, modulusBytes, primeBytes;

            // Division runs before multiplication, so keyLen should be a multiple of 16. For
            // keyLen 2048: total 1152, modulus 256, prime 128.
            totalBytes = keyLen / 16 * 9;
            modulusBytes = keyLen / 8;
            primeBytes = keyLen / 16;

            byte[] capiPrvKey = new byte[totalBytes];
            byte[] buf;
            int offset = 0;
            // Index 3 is d, the private exponent, and it goes into the first modulus-sized field.
            buf = BigIntegers.asUnsignedByteArray(((DERInteger) prvStruct.getObjectAt(3)).getValue());
            // Each value's unsigned bytes end at the end of its field; a shorter value is
            // left-padded with zeros.
            System.arraycopy(buf, 0, capiPrvKey, offset + modulusBytes - buf.length, buf.length);
            // The offset advances by the full field width whatever the value's length, so field
            // boundaries stay fixed. A value longer than its field gives a negative start index,
            // and the copy throws, which is reported as 850300.
            offset += modulusBytes;
            // Indexes 8, 7, 6, 5 and 4 follow in that order, each into a prime-sized field: iqmp,
            // dmq1, dmp1, q, p.
            buf = BigIntegers.asUnsignedByteArray(((DERInteger) prvStruct.getObjectAt(8)).getValue());
            System.arraycopy(buf, 0, capiPrvKey, offset + primeBytes - buf.length, buf.length);
            offset += primeBytes;
            buf = BigIntegers.asUnsignedByteArray(((DERInteger) prvStruct.getObjectAt(7)).getValue());
            System.arraycopy(buf, 0, capiPrvKey, offset + primeBytes - buf.length, buf.length);
            offset += primeBytes;
            buf = BigIntegers.asUnsignedByteArray(((DERInteger) prvStruct.getObjectAt(6)).getValue());
            System.arraycopy(buf, 0, capiPrvKey, offset + primeBytes - buf.length, buf.length);
            offset += primeBytes;
            buf = BigIntegers.asUnsignedByteArray(((DERInteger) prvStruct.getObjectAt(5)).getValue());
            System.arraycopy(buf, 0, capiPrvKey, offset + primeBytes - buf.length, buf.length);
            offset += primeBytes;
            buf = BigIntegers.asUnsignedByteArray(((DERInteger) prvStruct.getObjectAt(4)).getValue());
            System.arraycopy(buf, 0, capiPrvKey, offset + primeBytes - buf.length, buf.length);
            offset += primeBytes;
            // Index 1, the modulus n, fills the last modulus-sized field.
            buf = BigIntegers.asUnsignedByteArray(((DERInteger) prvStruct.getObjectAt(1)).getValue());
            System.arraycopy(buf, 0, capiPrvKey, offset + modulusBytes - buf.length, buf.length);

            // The whole buffer is reversed byte by byte. Every field becomes little-endian and the
            // field order flips to n, p, q, dmp1, dmq1, iqmp, d. Example: a buffer ending in 0x12
            // 0x34 starts with 0x34 0x12 after reversal.
            byte[] reversePkey = new byte[capiPrvKey.length];
            for (int j = 0; j < capiPrvKey.length; j++) {
                reversePkey[j] = capiPrvKey[capiPrvKey.length - j - 1];
            }

            return reversePkey;
        } catch (Exception e) {
            // Only the exception text goes into the message; the original exception is not
            // attached as a cause.
            throw new PKIException("850300", "密钥转换操作失败 " + e.toString());
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * CryptoAPI类型私钥转换到PKCS8私钥
     * </pre>
     *
     * @return byte[] PKCS8类型私钥
     * @params [capiPrvKey, keyLen] CryptoAPI类型的私钥，私钥长度
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static byte[] cvtCryptoAPIKeyToPKCS8PrvKey(byte[] capiPrvKey, int keyLen) throws PKIException {
        // Undoes the byte reversal of cvtPKCS8PrvKeyToCryptoAPIKey, so each field is big-endian
        // again before it is read.
        byte[] reversePkey = new byte[capiPrvKey.length];
        for (int j = 0; j < capiPrvKey.length; j++) {
            reversePkey[j] = capiPrvKey[capiPrvKey.length - j - 1];
        }

        int modulusBytes, primeBytes;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(reversePkey);

            // These widths must match those used when the blob was written: keyLen/8 for d and n,
            // keyLen/16 for the five other values. The input is expected to be keyLen/16*9 bytes
            // long.
            modulusBytes = keyLen / 8;
            primeBytes = keyLen / 16;

            // 倒序后的数据依次为 d, iqmp, dmq1, dmp1, q, p, n
            byte[] buf;
            buf = new byte[modulusBytes];
            // read copies only the bytes that remain in the stream and leaves the rest of buf
            // zero.
            bais.read(buf);
            // cvtDERInt prefixes a zero byte when the high bit is set, so every component is read
            // as a positive integer.
            DERInteger d = cvtDERInt(buf);
            buf = new byte[primeBytes];
            bais.read(buf);
            DERInteger iqmp = cvtDERInt(buf);
            buf = new byte[primeBytes];
            bais.read(buf);
            DERInteger dmq1 = cvtDERInt(buf);
            buf = new byte[primeBytes];
            bais.read(buf);
            DERInteger dmp1 = cvtDERInt(buf);
            buf = new byte[primeBytes];
            bais.read(buf);
            DERInteger q = cvtDERInt(buf);
            buf = new byte[primeBytes];
            bais.read(buf);
            DERInteger p = cvtDERInt(buf);
            buf = new byte[modulusBytes];
            bais.read(buf);
            DERInteger n = cvtDERInt(buf);
            // The blob carries no public exponent, so it is fixed at 0x010001, which is 65537; the
            // version is 0.
            DERInteger e = new DERInteger(new byte[]{0x01, 0x00, 0x01});
            DERInteger version = new DERInteger(new byte[]{0x00});
            // Components are added in RSAPrivateKey order: version, n, e, d, p, q, dmp1, dmq1,
            // iqmp.
            ASN1EncodableVector v1 = new ASN1EncodableVector();
            v1.add(version);
            v1.add(n);
            v1.add(e);
            v1.add(d);
            v1.add(p);
            v1.add(q);
            v1.add(dmp1);
            v1.add(dmq1);
            v1.add(iqmp);
            ASN1Sequence skStru = new DERSequence(v1);

            // The sequence is wrapped as PKCS#8 with the rsaEncryption identifier and no
            // parameters, then DER-encoded.
            AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
            RSAPrivateKeyStructure derObj = new RSAPrivateKeyStructure(skStru);
            return writeDERObj2Bytes(new PrivateKeyInfo(alg, derObj.getDERObject()));
        } catch (Exception e) {
            throw new PKIException("850300", "密钥转换操作失败 " + e.toString());
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * CFCA证书转换为X509证书
     * </pre>
     *
     * @return java.security.cert.X509Certificate 转换类型
     * @params cfcaCert 证书信息
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static X509Certificate convertX509Cert(X509Cert cfcaCert) throws PKIException {
        // Re-parses the certificate's encoding with the platform's default X.509
        // CertificateFactory. Failures are reported as 850311 with only the message text.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cfcaCert.getEncoded()));
        } catch (Exception e) {
            throw new PKIException("850311", "转换证书到X509Certificate失败 " + e.toString());
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * byte[]类型数据转换为DERInteger类型数据
     * </pre>
     *
     * @return org.bouncycastle.asn1.DERInteger 转换类型
     * @params data byte类型数据
     */
    private static DERInteger cvtDERInt(byte[] data) {
        // A negative first byte means the high bit is set, and a leading 0x00 keeps the DER
        // INTEGER positive. Example: {0x80} becomes {0x00, 0x80}, which is 128 instead of -128. An
        // empty array throws ArrayIndexOutOfBoundsException.
        if (data[0] < 0) {
            byte[] temp = new byte[data.length + 1];
            temp[0] = 0x00;
            System.arraycopy(data, 0, temp, 1, data.length);
            return new DERInteger(temp);
        } else {
            return new DERInteger(data);
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * Octet字节数组转换为ASN1Sequence顺序
     * </pre>
     *
     * @return org.bouncycastle.asn1.ASN1Sequence 转换类型
     * @params sig 签名信息
     */
    public static ASN1Sequence oct2Seq(ASN1OctetString sig) throws PKIException {
        // The octet string's content must itself be a DER-encoded sequence. Malformed content, or
        // content that is not a sequence, is reported as 850312.
        byte[] octets = sig.getOctets();
        ByteArrayInputStream bai = new ByteArrayInputStream(octets);
        ASN1InputStream in = new ASN1InputStream(bai);
        try {
            return (ASN1Sequence) in.readObject();
        } catch (Exception e) {
            throw new PKIException("850312", "使用OctetString构造DER对象失败", e);
        }
    }

    /**
     * <pre><b>描述：</b><br>
     * 硬件签名数据转换为标准格式签名数据
     * </pre>
     *
     * @return byte[] 转换类型
     * @params result 需要转换的签名值
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static byte[] customData2SoftSignData(byte[] result) throws PKIException {
        // Treats the input as r followed by s of equal length, each an unsigned big-endian number,
        // and re-encodes them as a DER SEQUENCE of two INTEGERs. Example: 64 bytes give a 32-byte
        // r and a 32-byte s. With an odd length, the last byte is left out of s.
        int half = result.length / 2;
        byte[] rb = new byte[half];
        byte[] sb = new byte[half];
        System.arraycopy(result, 0, rb, 0, half);
        System.arraycopy(result, half, sb, 0, half);

        // Signum 1 forces a positive value even when the top bit is set; DERInteger then adds a
        // sign byte where needed.
        BigInteger r = new BigInteger(1, rb);
        BigInteger s = new BigInteger(1, sb);

        DERInteger derR = new DERInteger(r);
        DERInteger derS = new DERInteger(s);

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(derR);
        v.add(derS);

        DERSequence derSig = new DERSequence(v);
        // No statement in this method throws PKIException itself.
        return derSig.getDEREncoded();
    }

    /**
     * <pre><b>描述：</b><br>
     * 自定义格式密钥转换为软件类型密钥
     * </pre>
     *
     * @return byte[] 转换类型
     * @params keyType n d e p q dmp1 dmq1 iqmp 需要转换的密钥类型，RSA私钥各分量
     */
    public static byte[] customData2SoftPrivateKey(String keyType, byte[] n, byte[] d, byte[] e, byte[] p, byte[] q, byte[] dmp1, byte[] dmq1, byte[] iqmp) throws PKIException {
        // Only "RSA_Private" is accepted; other types give 850308 before any component is read.
        if (!keyType.equals("RSA_Private")) {
            throw new PKIException("850308", "加密机密钥转换软库密钥失败 密钥类型不合法");
        }

        BigInteger modulus;
        BigInteger privateExponent;
        BigInteger publicExponent;
        BigInteger prime1;
        BigInteger prime2;
        BigInteger exponent1;
        BigInteger exponent2;
        BigInteger coefficient;

        // Each component is a big-endian unsigned value. A zero byte is prepended when the high
        // bit is set so that BigInteger reads it as positive. Example: {0xC1} gives 193 rather
        // than -63. An empty array throws ArrayIndexOutOfBoundsException, not PKIException.
        if (n[0] < 0) {
            byte[] temp = new byte[n.length + 1];
            temp[0] = 0x00;
            System.arraycopy(n, 0, temp, 1, n.length);
            modulus = new BigInteger(temp);
        } else {
            modulus = new BigInteger(n);
        }

        if (d[0] < 0) {
            byte[] temp = new byte[d.length + 1];
            temp[0] = 0x00;
            System.arraycopy(d, 0, temp, 1, d.length);
            privateExponent = new BigInteger(temp);
        } else {
            privateExponent = new BigInteger(d);
        }

        // The same sign handling applies to e, p, q and the three CRT values below.
        if (e[0] < 0) {
            byte[] temp = new byte[e.length + 1];
            temp[0] = 0x00;
            System.arraycopy(e, 0, temp, 1, e.length);
            publicExponent = new BigInteger(temp);
        } else {
            publicExponent = new BigInteger(e);
        }

        if (p[0] < 0) {
            byte[] temp = new byte[p.length + 1];
            temp[0] = 0x00;
            System.arraycopy(p, 0, temp, 1, p.length);
            prime1 = new BigInteger(temp);
        } else {
            prime1 = new BigInteger(p);
        }

        if (q[0] < 0) {
            byte[] temp = new byte[q.length + 1];
            temp[0] = 0x00;
            System.arraycopy(q, 0, temp, 1, q.length);
            prime2 = new BigInteger(temp);
        } else {
            prime2 = new BigInteger(q);
        }

        if (dmp1[0] < 0) {
            byte[] temp = new byte[dmp1.length + 1];
            temp[0] = 0x00;
            System.arraycopy(dmp1, 0, temp, 1, dmp1.length);
            exponent1 = new BigInteger(temp);
        } else {
            exponent1 = new BigInteger(dmp1);
        }

        if (dmq1[0] < 0) {
            byte[] temp = new byte[dmq1.length + 1];
            temp[0] = 0x00;
            System.arraycopy(dmq1, 0, temp, 1, dmq1.length);
            exponent2 = new BigInteger(temp);
        } else {
            exponent2 = new BigInteger(dmq1);
        }

        if (iqmp[0] < 0) {
            byte[] temp = new byte[iqmp.length + 1];
            temp[0] = 0x00;
            System.arraycopy(iqmp, 0, temp, 1, iqmp.length);
            coefficient = new BigInteger(temp);
        } else {
            coefficient = new BigInteger(iqmp);
        }
        // The constructor takes modulus, public exponent, private exponent, then p, q, dmp1, dmq1,
        // iqmp. So d and e swap places relative to this method's parameter order.
        RSAPrivateKeyStructure rsaStruct = new RSAPrivateKeyStructure(modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient);

        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);

        // The result is a PKCS#8 PrivateKeyInfo with rsaEncryption, the form convertPrivateKey
        // reads for "RSA_Private".
        PrivateKeyInfo pkey = new PrivateKeyInfo(alg, rsaStruct.getDERObject());
        return writeDERObj2Bytes(pkey.getDERObject());
    }

    /**
     * <pre><b>描述：</b><br>
     * 自定义格式密钥转换为软件类型密钥
     * </pre>
     *
     * @return byte[] 转换类型
     * @params n 密钥值
     */
    public static byte[] customData2SoftPrivateKey(byte[] n) throws PKIException {
        // Builds an ECPrivateKey structure from the unsigned scalar n and returns its DER
        // encoding. Unlike the RSA overload, the result is not wrapped in PKCS#8; the
        // "ECDES_Private" case of softKey2HardKey reads this same form.
        ECPrivateKeyStructure privateKey = new ECPrivateKeyStructure(new BigInteger(1, n));
        return writeDERObj2Bytes(privateKey.getDERObject());
    }

    /**
     * <pre><b>描述：</b><br>
     * 硬件密钥转换为软件密钥
     * </pre>
     *
     * @return byte[] 转换类型
     * @params keyType hardKey 需要转换的密钥类型，密钥值
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static byte[] hardKey2SoftKey(String keyType, byte[] hardKey) throws PKIException {
        byte[] softKey;

        // Only "RSA_Public" and "RSA_Private" are handled; any other type gives 850308.
        if (keyType.equals("RSA_Public")) {
            try {
                AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
                // hardKey becomes the bit-string content of a SubjectPublicKeyInfo with
                // rsaEncryption. The "RSA_Public" case of softKey2HardKey extracts exactly these
                // bytes.
                softKey = writeDERObj2Bytes(new SubjectPublicKeyInfo(alg, hardKey));
            } catch (Exception e) {
                throw new PKIException("850308", "加密机密钥转换软库密钥失败", e);
            }
        } else if (keyType.equals("RSA_Private")) {
            try {
                AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
                // hardKey must decode to an RSAPrivateKey sequence. It is wrapped as PKCS#8, the
                // reverse of the "RSA_Private" case of softKey2HardKey.
                RSAPrivateKeyStructure rsaStruct = new RSAPrivateKeyStructure((ASN1Sequence) writeBytes2DERObj(hardKey));
                softKey = writeDERObj2Bytes(new PrivateKeyInfo(alg, rsaStruct.getDERObject()));
            } catch (Exception e) {
                throw new PKIException("850308", "加密机密钥转换软库密钥失败", e);
            }
        } else {
            throw new PKIException("850308", "加密机密钥转换软库密钥失败 密钥类型不合法");
        }

        return softKey;
    }

    /**
     * <pre><b>描述：</b><br>
     * 软件密钥转换为硬件密钥
     * </pre>
     *
     * @return byte[] 转换类型
     * @params keyType softKey 需要转换的密钥类型，密钥值
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static byte[] softKey2HardKey(String keyType, byte[] softKey) throws PKIException {
        byte[] hardKey = null;

        // Handles four types. The two RSA types strip the standard wrappers, and the two EC types
        // produce fixed-size layouts that start with an 8-byte header. Any other type gives
        // 850309.
        if (keyType.equals("RSA_Public")) {
            try {
                ASN1Sequence asn1SequencePubStr = (ASN1Sequence) writeBytes2DERObj(softKey);
                SubjectPublicKeyInfo subHKI = new SubjectPublicKeyInfo(asn1SequencePubStr);
                // Returns the bit-string content of the SubjectPublicKeyInfo, the same value that
                // hardKey2SoftKey wraps back.
                hardKey = subHKI.getPublicKeyData().getBytes();

            } catch (Exception e) {
                throw new PKIException("850309", "软库密钥转换加密机密钥失败", e);
            }

        } else if (keyType.equals("RSA_Private")) {
            try {
                ASN1Sequence asn1SequencePriStr = (ASN1Sequence) writeBytes2DERObj(softKey);
                PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(asn1SequencePriStr);
                // Unwraps PKCS#8 and re-encodes the inner RSAPrivateKey on its own.
                ASN1Sequence asn1Object = (ASN1Sequence) privateKeyInfo.getPrivateKey();
                hardKey = writeDERObj2Bytes(new RSAPrivateKeyStructure(asn1Object));

            } catch (Exception e) {
                throw new PKIException("850309", "软库密钥转换加密机密钥失败", e);
            }
        } else if (keyType.equals("ECDES_Private")) {
            try {
                // The EC soft key here is a bare ECPrivateKey sequence, not a PKCS#8 wrapper.
                ASN1Sequence asn1SequencePriStr = (ASN1Sequence) writeBytes2DERObj(softKey);
                ECPrivateKeyStructure privateKeyInfo = new ECPrivateKeyStructure(asn1SequencePriStr);
                byte[] d = privateKeyInfo.getKey().toByteArray();
                // toByteArray adds a leading zero when the top bit is set, and dropping it leaves
                // the plain unsigned bytes. Example: a 256-bit d with its top bit set gives 33
                // bytes, trimmed to 32.
                if (d[0] == 0x00) {
                    byte[] temp = new byte[d.length - 1];
                    System.arraycopy(d, 1, temp, 0, temp.length);
                    d = temp;
                }
                byte[] head = new byte[]{0x00, (byte) 0xb4, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00};
                // The result is 8 header bytes followed by 32 bytes of d, 40 bytes in all. A d
                // shorter than 32 bytes is left-padded with zeros.
                hardKey = new byte[40];
                System.arraycopy(head, 0, hardKey, 0, 8);
                System.arraycopy(d, 0, hardKey, 40 - d.length, d.length);
            } catch (Exception e) {
                throw new PKIException("850309", "软库密钥转换加密机密钥失败", e);
            }
        } else if (keyType.equals("ECDES_Public")) {
            try {
                // The bit string must hold a prefix byte, a 32-byte X and a 32-byte Y, 65 bytes in
                // all. Shorter data makes a copy throw, which is reported as 850309.
                ASN1Sequence asn1SequencePubStr = (ASN1Sequence) writeBytes2DERObj(softKey);
                SubjectPublicKeyInfo subHKI = new SubjectPublicKeyInfo(asn1SequencePubStr);
                byte[] pubData = subHKI.getPublicKeyData().getBytes();

                byte[] head = new byte[]{0x00, (byte) 0xb4, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00};
                // 136 = 8 header bytes + four 32-byte slots: X (bytes 1..32 of the 04||X||Y point),
                // zeros, Y (bytes 33..64), zeros.
                byte[] key = new byte[136];
                byte[] zero = new byte[32];
                System.arraycopy(head, 0, key, 0, 8);
                System.arraycopy(pubData, 1, key, 8, 32);
                System.arraycopy(zero, 0, key, 40, 32);
                System.arraycopy(pubData, 33, key, 72, 32);
                System.arraycopy(zero, 0, key, 104, 32);
                hardKey = key;
            } catch (Exception e) {
                throw new PKIException("850309", "软库密钥转换加密机密钥失败", e);
            }
        } else {
            throw new PKIException("850309", "软库密钥转换加密机密钥失败 密钥类型不合法");
        }

        return hardKey;
    }

    /**
     * <pre><b>描述：</b><br>
     * 硬密钥转换为标准格式密钥
     * </pre>
     *
     * @return org.bouncycastle.asn1.pkcs.PrivateKeyInfo 转换类型
     * @params [mechanism, pkcs1key] 需要转换的密钥类型，密钥值
     * @exception com.lorvatix.util.pki.PKIException 密钥类操作异常
     */
    public static PrivateKeyInfo hardPriKey2PKCS8(Mechanism mechanism, byte[] pkcs1key) throws PKIException {
        AlgorithmIdentifier alg;

        try {
            if (mechanism.getMechanismType().equals("RSA")) {
                alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
            } else {
                alg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, null);
            }

            // The bytes are parsed and passed directly to PrivateKeyInfo, so they must already be
            // a PKCS#8 PrivateKeyInfo sequence. Parse and cast failures are reported as 850308.
            ASN1Sequence seq = (ASN1Sequence) writeBytes2DERObj(pkcs1key);
            return new PrivateKeyInfo(seq);
        } catch (Exception e) {
            throw new PKIException("850308", "加密机密钥转换软库密钥失败", e);
        }
    }

}
