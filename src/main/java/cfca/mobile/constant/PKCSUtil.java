/*
 * Turns certificates, signatures and signed XML into the forms a mobile signing client needs. It
 * wraps a raw PKCS#1 RSA signature and its signer certificate into a DER PKCS#7 SignedData
 * envelope, and it strips an X.509 certificate down to the bare RSA public key bytes by walking
 * the DER by hand. It also pulls four payment fields out of a Base64-encoded XML message.
 * getPKCS7ByPKCS1 uses getPKIBaseAlgorithm for its digest identifier, and asn1PublicKey hands the
 * certificate's encoded key to getRFCPublicKey, which uses btod for length bytes. The methods keep
 * no state between calls.
 */
package cfca.mobile.constant;

import android.util.Log;

import cfca.mobile.exception.CodeException;

import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTags;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 公共工具类
 */
public class PKCSUtil {

    //1024位RSA证书公钥头,带algorithm OID
    public static byte[] CERT_1024_HEADER = {0x30, (byte) 0x81, (byte) 0x9F, 0x30,
                                                0x0D, 0x06, 0x09, 0x2A, (byte) 0x86,
                                                0x48, (byte) 0x86, (byte) 0xF7, 0x0D,
                                                0x01, 0x01, 0x01, 0x05, 0x00, 0x03,
                                                (byte) 0x81, (byte) 0x8D, 0x00};

    //2048位RSA证书公钥头,带algorithm OID
    public static byte[] CERT_2048_HEADER = {0x30, (byte) 0x82, 0x01, 0x22, 0x30,
                                                0x0D, 0x06, 0x09, 0x2A, (byte) 0x86,
                                                0x48, (byte) 0x86, (byte) 0xF7, 0x0D,
                                                0x01, 0x01, 0x01, 0x05, 0x00, 0x03,
                                                (byte) 0x82, 0x01, 0x0F, 0x00};

    /**
     * 获取摘要算法标识
     *
     * @param algorithm   原文hash算法
     * @return 摘要算法对应的ASN1结构 AlgorithmIdentifier
     */
    public static AlgorithmIdentifier getPKIBaseAlgorithm(CFCAPublicConstant.HashAlgorithm algorithm) {

        // A null algorithm makes the enum switch throw NullPointerException; each listed case
        // pairs the digest OID with NULL parameters.
        switch (algorithm) {
            case SHA1_RSA:
                return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
            case SHA256_RSA:
                return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
            case MD5_RSA:
                return new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
        }
        // Any enum value without a case gets null, and getPKCS7ByPKCS1 passes that on unchecked as
        // both the signer digest and the digestAlgorithms entry.
        return null;
    }

    /**
     * PKCS1格式签名包装成PKCS7格式
     *
     * @param pkcs1sign          PKCS1签名值
     * @param algorithm          算法
     * @param attach             是否包含原文
     * @param content            原文
     * @param certificate        证书内容
     * @return PKCS7签名
     */
    public static byte[] getPKCS7ByPKCS1(byte[] pkcs1sign, CFCAPublicConstant.HashAlgorithm algorithm, boolean attach, byte[] content, byte[] certificate) throws Exception {

        //生成ASN1元素.
        DEROctetString signature = new DEROctetString(pkcs1sign);
        //生成系列号
        InputStream in = new ByteArrayInputStream(certificate);
        // The certificate is decoded here only for its serial number and issuer name, which
        // together identify the signer inside SignerInfo; the issuer is re-read from the
        // principal's encoded bytes to get an ASN.1 X509Name.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) factory.generateCertificate(in);
        BigInteger serialNumber = cert.getSerialNumber();
        X509Name issuer = X509Name.getInstance(ASN1Object.fromByteArray(cert.getIssuerX500Principal().getEncoded()));
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(issuer, serialNumber);

        // The signature algorithm is fixed to rsaEncryption, so pkcs1sign must be an RSA value
        // made with the same hash as `base`; nothing here recomputes or checks the digest.
        AlgorithmIdentifier dealgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
        AlgorithmIdentifier base = getPKIBaseAlgorithm(algorithm);
        // Version 1 with null authenticated and unauthenticated attributes, so the signature value
        // stands directly for the content digest.
        SignerInfo signerInfo = new SignerInfo(new DERInteger(1), ias, base, null, dealgorithm, signature, null);
        DEROctetString dsContent = new DEROctetString(content);

        ContentInfo conInfo;
        // With attach false the ContentInfo carries no content, giving a detached signature;
        // dsContent is built either way but only used when attaching.
        if (attach)
            conInfo = new ContentInfo(PKCSObjectIdentifiers.data, dsContent);
        else
            conInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);

        // digestAlgorithms and signerInfos each hold exactly one entry, so the envelope always
        // describes a single signer.
        ASN1EncodableVector digestAlgorithmVec = new ASN1EncodableVector();
        digestAlgorithmVec.add(base);
        BERSet digestAlgorithms = new BERSet(digestAlgorithmVec);
        ASN1EncodableVector signerInfoVec = new ASN1EncodableVector();
        signerInfoVec.add(signerInfo);
        DERSet signerInfos = new DERSet(signerInfoVec);
        ASN1EncodableVector certificateVec = new ASN1EncodableVector();

        // The same certificate bytes are read again as raw ASN.1 so the certificates set carries
        // its structure; only the first object is read and any trailing bytes are ignored.
        InputStream inStream = new ByteArrayInputStream(certificate);
        Object obj;

        ASN1InputStream p = new ASN1InputStream(inStream);
        obj = p.readObject();
        certificateVec.add(new X509CertificateStructure((ASN1Sequence) obj));

        BERSet certificates = new BERSet(certificateVec);
        // SignedData version 1 with a null CRL set.
        SignedData signedData = new SignedData(new DERInteger(1), digestAlgorithms, conInfo, certificates, null, signerInfos);
        // The outer ContentInfo is typed signedData and handed to Parser.writeDERObj2Bytes, whose
        // bytes are returned.
        return Parser.writeDERObj2Bytes(new ContentInfo(PKCSObjectIdentifiers.signedData, signedData));
    }

    /**
     * asn1solver 提供对公钥的转码及获取公钥内容的功能
     *
     * @param certificate 公钥证书DER
     * @return byte[] 公钥内容byte[]
     */
    public static byte[] asn1PublicKey(byte[] certificate) throws CodeException {
        // Null or empty input is rejected before any parsing.
        if (certificate == null || certificate.length <= 0) {
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "公钥证书格式错误,解析asn1标准公钥失败");
        }

        try {
            InputStream ins = new ByteArrayInputStream(certificate);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // PublicKey.getEncoded on a certificate key yields DER SubjectPublicKeyInfo, which
            // getRFCPublicKey then unwraps.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(ins);
            ins.close();
            PublicKey key = cert.getPublicKey();
            byte[] encoded = key.getEncoded();
            return getRFCPublicKey(encoded);

        } catch (CertificateException e) {
            // Both caught exception types become CodeException S_UNKOWN_ERROR with the cause kept;
            // a CodeException from getRFCPublicKey passes through unchanged.
            Log.i("asn1PublicKey()", "从公钥证书库中获得公钥错误 :" + e.getMessage(), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "从公钥证书库中获得公钥错误:" + e.getMessage(), e);

        } catch (IOException e) {
            Log.i("asn1PublicKey()", "从公钥证书库中获得公钥出现IO异常:" + e.getMessage(), e);
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "从公钥证书库中获得公钥出现IO异常:" + e.getMessage(), e);
        }
    }

    /**
     * asn1solver 提供对公钥的转码及获取公钥内容的功能
     *
     * @param ByteInput 原始公钥内容
     * @return byte[] 公钥内容byte[]
     */
    public static byte[] getRFCPublicKey(byte[] ByteInput) throws CodeException {
        // Expects DER SEQUENCE { AlgorithmIdentifier SEQUENCE, BIT STRING } and returns the bytes
        // after the BIT STRING's unused-bits byte; an empty array throws
        // ArrayIndexOutOfBoundsException.
        int iOffset = 0;

        //取得第一个Sequence序列的长度
        if (ByteInput[iOffset] == (byte) 0x30)
            iOffset++;
        else {
            Log.i("asn1PublicKey", "验证ROOT Sequence节点ID失败");
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "验证ROOT Sequence节点ID失败");
        }

        //根节点的第二个字节 用来表示节点长度  只支持0x82 0x81两种长度形式
        long lLenRoot;
        int iLenRootOff;
        // Only one- or two-byte long-form lengths are accepted, so a short-form length is rejected
        // as incorrect and 0x80 as indefinite; for 0x82 0x01 0x22 btod gives 290 and the content
        // starts at index 4.
        if (ByteInput[iOffset] == (byte) 0x82) {
            byte temp[] = new byte[2];
            temp[0] = ByteInput[iOffset + 1];
            temp[1] = ByteInput[iOffset + 2];
            lLenRoot = btod(temp);
            iLenRootOff = 4; //偏移量4个字节
        } else if (ByteInput[iOffset] == (byte) 0x81) {
            byte temp[] = new byte[1];
            temp[0] = ByteInput[iOffset + 1];
            lLenRoot = btod(temp);
            iLenRootOff = 3; //偏移量3个字节
        } else if (ByteInput[iOffset] == (byte) 0x80) {
            Log.i("asn1PublicKey", "Root节点长度不应为可变长度");
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "Root节点长度不应为可变长度");
        } else {
            Log.i("asn1PublicKey", "Root节点长度不正确");
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "Root节点长度不正确");
        }

        // bytRSA holds just the root's content; bytes past the declared length are dropped, and
        // input shorter than header plus length makes arraycopy throw.
        byte[] bytRSA = new byte[(int) lLenRoot];
        System.arraycopy(ByteInput, 0 + iLenRootOff, bytRSA, 0, bytRSA.length);

        //2、取得第二个Sequence序列的长度
        if (bytRSA[0] == (byte) 0x30) {
            iOffset = 0 + 1;
        } else {
            Log.i("asn1PublicKey", "验证子Sequence ID失败");
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "验证子Sequence ID失败");
        }

        // The AlgorithmIdentifier length is read as a single byte, so only short form works;
        // adding it skips to the last byte of that sequence, and the next step moves onto the
        // following tag.
        byte temp[] = new byte[1];
        temp[0] = bytRSA[iOffset];
        int iLenSequence = (int) btod(temp);
        iOffset = iOffset + iLenSequence;

        iOffset = iOffset + 1;

        // The key must follow the algorithm sequence directly as a BIT STRING.
        if (bytRSA[iOffset] == DERTags.BIT_STRING)
            iOffset++;
        else {
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "验证公钥内容属性失败");
        }

        //取得第三个长度的前面跳转字节数8X 4
        if (bytRSA[iOffset] == (byte) 0x81) {
            iOffset = 4 + iLenSequence + 1 + 1;
            byte[] bytResult = new byte[bytRSA.length - iOffset];
            System.arraycopy(bytRSA, iOffset, bytResult, 0, bytResult.length);
            return bytResult;
        } else if (bytRSA[iOffset] == (byte) 0x82) {
            iOffset = 4 + iLenSequence + 1 + 2;
            byte[] bytResult = new byte[bytRSA.length - iOffset];
            System.arraycopy(bytRSA, iOffset, bytResult, 0, bytResult.length);
            return bytResult;
        }

        // Any other BIT STRING length form is rejected.
        throw new CodeException(CodeException.S_UNKOWN_ERROR, "公钥证书格式错误,解析asn1标准公钥失败");
    }

    /**
     * 字节数组(大端)转整型
     *
     * @param bytes 字节数组
     * @return long 整型值
     */
    public static long btod(byte[] bytes) throws CodeException {
        // Input is right-aligned into a 4-byte big-endian buffer; an empty array yields 0, and
        // more than 4 bytes drives iDstOff below zero and throws ArrayIndexOutOfBoundsException.
        byte[] dst = new byte[4]; //整型手机中为4字节 故此处我们设为4字节

        //权值取0 上面定义了4字节
        dst[0] = 0;
        dst[1] = 0;
        dst[2] = 0;
        dst[3] = 0;

        //从尾到头取值
        int iArrayOff = bytes.length - 1;
        int iDstOff = 3;
        while (iArrayOff >= 0) {
            dst[iDstOff] = bytes[iArrayOff];
            iArrayOff--;
            iDstOff--;
        }
        // Each byte is masked so a high bit cannot sign-extend into its neighbours; {0x01,0x22}
        // gives 0x122 = 290. The sum is an int, so a top byte with its high bit set yields a
        // negative long.
        return (dst[3] & 0x00ff) | (dst[2] << 8 & 0x0000ff00) | (dst[1] << 16 & 0x00ff0000) | (dst[0] << 24 & 0xff000000);
    }

    /**
     * 获取签名数据中的交易信息
     *
     * @param signText 签名数据
     */
    public static HashMap<String, String> getXMLValue(byte[] signText) throws CodeException {
        byte[] baSignData = Base64.decode(signText);
        String strData;
        try {
            strData = new String(baSignData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.i("getXMLValue(", "" + CodeException.S_UNKOWN_ERROR + e.getMessage());
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "读取xml字符串IO错误", e);
        }

        HashMap<String, String> root = new HashMap<>();

        // Entity expansion is off, and DOCTYPE is forbidden where the parser supports that
        // feature; otherwise parsing goes on without it.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        //禁止DOCTYPE及实体展开,防止外部实体注入
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            //解析器不支持该特性
        }
        DocumentBuilder builder;
        Document document = null;
        InputStream inputStream = new ByteArrayInputStream(strData.getBytes());
        try {
            builder = factory.newDocumentBuilder();
            // Parser failures become S_UNKOWN_ERROR carrying only the message, without the cause.
            document = builder.parse(inputStream);
        } catch (ParserConfigurationException e) {
            throw new CodeException(CodeException.S_UNKOWN_ERROR, e.getMessage());
        } catch (SAXException e) {
            throw new CodeException(CodeException.S_UNKOWN_ERROR, e.getMessage());
        } catch (IOException e) {
            throw new CodeException(CodeException.S_UNKOWN_ERROR, e.getMessage());
        }

        NodeList nodeList;
        NodeList rootNode = document.getElementsByTagName("root");
        Node dataNode;
        String nodeValue;

        // Each field comes from the first element with that tag anywhere in the document, taking
        // its first child's value; a missing or empty element leaves its key out, so the map may
        // hold any subset of the four keys, or none.
        if (rootNode != null) {
            nodeList = document.getElementsByTagName("payAmount");
            if (nodeList != null) {
                dataNode = nodeList.item(0);
                if (dataNode != null && dataNode.getFirstChild() != null) {
                    nodeValue = dataNode.getFirstChild().getNodeValue();
                    root.put("payAmount", nodeValue);
                }
            }
            nodeList = document.getElementsByTagName("payeeName");
            if (nodeList != null) {
                dataNode = nodeList.item(0);
                if (dataNode != null && dataNode.getFirstChild() != null) {
                    nodeValue = dataNode.getFirstChild().getNodeValue();
                    root.put("payeeName", nodeValue);
                }
            }
            nodeList = document.getElementsByTagName("payeeAccount");
            if (nodeList != null) {
                dataNode = nodeList.item(0);

                if (dataNode != null && dataNode.getFirstChild() != null) {
                    nodeValue = dataNode.getFirstChild().getNodeValue();
                    root.put("payeeAccount", nodeValue);
                }

            }
            nodeList = document.getElementsByTagName("payAccount");
            if (nodeList != null) {
                dataNode = nodeList.item(0);
                if (dataNode != null && dataNode.getFirstChild() != null) {
                    nodeValue = dataNode.getFirstChild().getNodeValue();
                    root.put("payAccount", nodeValue);
                }
            }
        }
        return root;
    }

    /**
     * SHA1_RSA and SHA256_RSA map to the dotted OIDs of SHA-1 and SHA-256; any other value,
     * MD5_RSA included, falls back to the SHA-1 string, unlike getPKIBaseAlgorithm, which returns
     * null for values it has no case for.
     */
    public static String getStringFromAlgorithm(CFCAPublicConstant.HashAlgorithm algorithm) {

        switch (algorithm) {
            case SHA1_RSA:
                return "1.3.14.3.2.26";
            case SHA256_RSA:
                return "2.16.840.1.101.3.4.2.1";
            default:
                return "1.3.14.3.2.26";
        }
    }

    /**
     * Codes 0, 1 and 2 follow the case order; any other value maps to 0 like SIGN_PKCS1, and null
     * throws NullPointerException.
     */
    public static int getSignatureType(CFCAPublicConstant.SignatureType signatureType) {
        switch (signatureType) {
            case SIGN_PKCS1:
                return 0;
            case SIGN_PKCS7:
                return 1;
            case SIGN_PKCS7_DETACH:
                return 2;
            default:
                return 0;
        }
    }
}
