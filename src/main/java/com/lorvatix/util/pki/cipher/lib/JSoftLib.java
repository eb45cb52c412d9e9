/*
 * JSoftLib does digests, signatures, symmetric and public-key encryption, and key generation in
 * software through the JCE. Every call picks its algorithm from the Mechanism's type string. The
 * "SM3" digest and "SM2" signature types go to a private Kona provider instance. "EC_DSA"
 * encryption goes to a BouncyCastle IES engine built directly. All other types go by name to the
 * provider registered as "BC". The constructor installs that provider, so a JSoftLib must exist,
 * or installProvider must have run, before any "BC" lookup. Each operation wraps failures in a
 * PKIException with its own code.
 */
package com.lorvatix.util.pki.cipher.lib;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

import com.tencent.kona.crypto.KonaCryptoProvider;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.IESParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.asymmetric.ec.ECUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The software Session: JCE with BouncyCastle's provider, registered as "BC". BouncyCastle 1.46 has no
 * SM2 or SM3: the SM3 digest ("SCH") and SM2 signatures with SM3 ("SCHwithECDSA", the default signer ID
 * 1234567812345678) come from Kona's pure-Java provider, which reads the ECDES keys on the SM2 curve.
 */
public class JSoftLib implements Session {

    /**
     * The Kona provider is never added to Security; callers pass this instance straight to
     * getInstance, so lookups by the name "BC" never reach it.
     */
    private static final Provider KONA = new KonaCryptoProvider();

    public JSoftLib() {
        // This runs on every construction. It is idempotent: once "BC" is a BouncyCastleProvider,
        // later calls only put the same aliases again.
        installProvider();
    }

    /** Puts BouncyCastle's provider under the name "BC", in place of any other provider of that name. */
    public static synchronized void installProvider() {
        Provider bc = Security.getProvider("BC");
        // Any provider already registered as "BC" that is not BouncyCastle's is removed, so that
        // every getInstance(..., "BC") here resolves to BouncyCastle.
        if (!(bc instanceof BouncyCastleProvider)) {
            Security.removeProvider("BC");
            Security.addProvider(new BouncyCastleProvider());
        }
        // DES and DESede in ECB mode by the OIW identifiers the envelopes carry, for CMS decryption by OID
        Security.getProvider("BC").put("Alg.Alias.Cipher.1.3.14.3.2.6", "DES");
        Security.getProvider("BC").put("Alg.Alias.Cipher.1.3.14.3.2.17", "DESede");
    }

    /** "SHA1" and "SHA256" are the JCE's "SHA-1" and "SHA-256"; other names are the JCE's own. */
    private static String digestName(String type) throws PKIException {
        if (type.equals("SHA1")) {
            return "SHA-1";
        } else if (type.equals("SHA256")) {
            return "SHA-256";
        } else if (type.equals("MD5") || type.equals("MD2")) {
            return type;
        }
        // Any other name, including null-free but unknown ones like "SHA512", fails here before
        // any provider lookup.
        throw new PKIException("850200", "不支持的摘要算法 " + type);
    }

    private static MessageDigest messageDigest(Mechanism mechanism) throws Exception {
        String type = mechanism.getMechanismType();
        // "SCH" is the only type served by Kona's SM3. Other types must pass digestName, so an
        // unsupported name raises 850200 rather than a provider error.
        return type.equals("SCH") ? MessageDigest.getInstance("SM3", KONA) : MessageDigest.getInstance(digestName(type), "BC");
    }

    private static boolean sm2(Mechanism mechanism) {
        return mechanism.getMechanismType().equals("SCHwithECDSA");
    }

    private static Signature signature(Mechanism mechanism) throws Exception {
        // Only "SCHwithECDSA" uses Kona's SM2. Any other type is taken unchanged as a BC signature
        // algorithm name, such as "SHA1withRSA".
        return sm2(mechanism) ? Signature.getInstance("SM2", KONA) : Signature.getInstance(mechanism.getMechanismType(), "BC");
    }

    private static PrivateKey privateKey(Mechanism mechanism, JKey key) throws Exception {
        // For SM2, the key bytes are read as PKCS#8 by Kona's EC key factory, so Kona's own key
        // class reaches its SM2 Signature. Other mechanisms leave key parsing to Parser.
        return sm2(mechanism) ? KeyFactory.getInstance("EC", KONA).generatePrivate(new PKCS8EncodedKeySpec(key.getKey()))
                : Parser.convertPrivateKey(key);
    }

    private static PublicKey publicKey(Mechanism mechanism, JKey key) throws Exception {
        // For SM2 the public key bytes are taken as an X.509 SubjectPublicKeyInfo; this mirrors
        // privateKey.
        return sm2(mechanism) ? KeyFactory.getInstance("EC", KONA).generatePublic(new X509EncodedKeySpec(key.getKey()))
                : Parser.convertPublicKey(key);
    }

    public byte[] digest(Mechanism mechanism, byte[] data) throws PKIException {
        try {
            return messageDigest(mechanism).digest(data);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850201", "摘要操作失败", e);
        }
    }

    public byte[] digest(Mechanism mechanism, InputStream in, int bufSize) throws PKIException {
        try {
            MessageDigest md = messageDigest(mechanism);
            // bufSize sets the read chunk size and must be positive.
            byte[] buf = new byte[bufSize];
            // The stream is read to its end but not closed; the caller keeps ownership of it.
            for (int n; (n = in.read(buf)) != -1; ) {
                md.update(buf, 0, n);
            }
            return md.digest();
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850201", "摘要操作失败", e);
        }
    }

    public byte[] sign(Mechanism mechanism, JKey priKey, byte[] data) throws PKIException {
        try {
            Signature sig = signature(mechanism);
            // The key is parsed per call, and the parser is chosen by the same mechanism test as
            // the Signature. An SM2 mechanism therefore always pairs Kona's key with Kona's
            // engine.
            sig.initSign(privateKey(mechanism, priKey));
            sig.update(data);
            return sig.sign();
        } catch (Exception e) {
            throw new PKIException("850202", "签名操作失败", e);
        }
    }

    public boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] data, byte[] signature) throws PKIException {
        try {
            Signature sig = signature(mechanism);
            sig.initVerify(publicKey(mechanism, pubKey));
            sig.update(data);
            return sig.verify(signature);
        } catch (Exception e) {
            throw new PKIException("850203", "验证签名操作失败", e);
        }
    }

    public boolean verifySign(Mechanism mechanism, JKey pubKey, InputStream in, byte[] signature) throws PKIException {
        try {
            Signature sig = signature(mechanism);
            sig.initVerify(publicKey(mechanism, pubKey));
            // The buffer size is fixed here, unlike the streaming digest; the stream is left open
            // for the caller.
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                sig.update(buf, 0, n);
            }
            return sig.verify(signature);
        } catch (Exception e) {
            throw new PKIException("850203", "验证签名操作失败", e);
        }
    }

    public byte[] encrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        try {
            // "EC_DSA" is not a JCE cipher name. It selects the ECIES routine below, with key
            // being an EC public key.
            if (mechanism.getMechanismType().equals("EC_DSA")) {
                return ecies(true, key, data);
            }
            return cipher(Cipher.ENCRYPT_MODE, mechanism, key).doFinal(data);
        } catch (Exception e) {
            throw new PKIException("850204", "加密操作失败", e);
        }
    }

    public byte[] decrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        try {
            if (mechanism.getMechanismType().equals("EC_DSA")) {
                return ecies(false, key, data);
            }
            return cipher(Cipher.DECRYPT_MODE, mechanism, key).doFinal(data);
        } catch (Exception e) {
            throw new PKIException("850205", "解密操作失败", e);
        }
    }

    /** A cipher set up with the mechanism's CBC IV or PBE salt and iterations, where it has them. */
    private static Cipher cipher(int mode, Mechanism mechanism, JKey key) throws Exception {
        // The mechanism type is the full BC transformation string, for example
        // "DESede/CBC/PKCS5Padding" or "RSA/ECB/PKCS1PADDING".
        Cipher cipher = Cipher.getInstance(mechanism.getMechanismType(), "BC");
        Object param = mechanism.getParam();
        // The parameter object's class, not the transformation string, decides what init gets. A
        // CBC transformation given without a CBCParam reaches the plain init below.
        if (param instanceof CBCParam) {
            cipher.init(mode, Parser.convertKey(key), new IvParameterSpec(((CBCParam) param).getIv()));
        } else if (param instanceof PBEParam) {
            PBEParam pbe = (PBEParam) param;
            cipher.init(mode, Parser.convertKey(key), new PBEParameterSpec(pbe.getSalt(), pbe.getIterations()));
        } else {
            // This is the case with no parameter, as for ECB modes and RSA.
            cipher.init(mode, Parser.convertKey(key));
        }
        return cipher;
    }

    /**
     * "EC_DSA": ECIES (ECDH, KDF2 and HMAC with SHA-1) to an EC public key from an ephemeral key, whose
     * encoded point, after its length byte, leads the output; the EC private key takes it off again.
     */
    private static byte[] ecies(boolean encrypt, JKey key, byte[] data) throws Exception {
        // A new engine is built per call, because an IESEngine holds its keys after init.
        IESEngine ies = new IESEngine(new ECDHBasicAgreement(), new KDF2BytesGenerator(new SHA1Digest()), new HMac(new SHA1Digest()));
        // The derivation and encoding vectors are empty, and the MAC key is 128 bits. Both sides
        // must use these same values or the MAC check fails on decryption.
        IESParameters param = new IESParameters(new byte[0], new byte[0], 128);
        if (encrypt) {
            ECPublicKeyParameters pub = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(Parser.convertPublicKey(key));
            ECKeyPairGenerator gen = new ECKeyPairGenerator();
            // The ephemeral key is generated on the recipient key's own domain parameters, so the
            // ECDH agreement is computed on one curve.
            gen.init(new ECKeyGenerationParameters(pub.getParameters(), new SecureRandom()));
            AsymmetricCipherKeyPair eph = gen.generateKeyPair();
            ies.init(true, eph.getPrivate(), pub, param);
            // The sender's ephemeral public point is prepended so the private-key holder can redo
            // the agreement; nothing else of the ephemeral key is kept.
            byte[] point = ((ECPublicKeyParameters) eph.getPublic()).getQ().getEncoded();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // write(int) keeps only the low 8 bits, so the encoded point must be shorter than 256
            // bytes for the length prefix to read back correctly.
            out.write(point.length);
            out.write(point);
            out.write(ies.processBlock(data, 0, data.length));
            return out.toByteArray();
        }
        ECPrivateKeyParameters pri = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(Parser.convertPrivateKey(key));
        // n is the offset of the IES data. For example, a 65-byte point gives data[0] = 65 and n =
        // 66: bytes 1 to 65 are the point, and the cipher text starts at offset 66. Empty data
        // fails here and surfaces as 850205.
        int n = (data[0] & 0xff) + 1;
        // The ephemeral point is decoded on the private key's curve and given the same domain
        // parameters, matching how the sender generated it.
        ies.init(false, pri, new ECPublicKeyParameters(pri.getParameters().getCurve().decodePoint(Arrays.copyOfRange(data, 1, n)),
                pri.getParameters()), param);
        return ies.processBlock(data, n, data.length - n);
    }

    public JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException {
        try {
            // The mechanism type is used as a BC key generator name, such as "DESede" or "AES".
            // keyLength is in bits, with the sizes that generator accepts.
            KeyGenerator gen = KeyGenerator.getInstance(mechanism.getMechanismType(), "BC");
            gen.init(keyLength);
            // The returned JKey carries the mechanism type as its key type and the raw encoded
            // secret bytes.
            return new JKey(mechanism.getMechanismType(), gen.generateKey().getEncoded());
        } catch (Exception e) {
            throw new PKIException("850206", "产生对称密钥失败", e);
        }
    }

    /** "RSA" gives RSA_Public/RSA_Private keys, "EC" ECDES_Public/ECDES_Private (keyLength 256: P-256). */
    public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        String type = mechanism.getMechanismType();
        // This check sits outside the try, so an unsupported type gets code 850207 with no cause
        // attached.
        if (!type.equals("RSA") && !type.equals("EC")) {
            throw new PKIException("850207", "产生密钥对失败 不支持的算法 " + type);
        }
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(type, "BC");
            // For "RSA" keyLength is the modulus size in bits; for "EC" it selects a curve by
            // field size.
            gen.initialize(keyLength);
            KeyPair kp = gen.generateKeyPair();
            // The type prefixes are what RecipientInf and the CMS signer test with startsWith. EC
            // pairs are therefore labelled "ECDES".
            String prefix = type.equals("RSA") ? "RSA" : "ECDES";
            return new JKeyPair(new JKey(prefix + "_Public", kp.getPublic().getEncoded()),
                    new JKey(prefix + "_Private", kp.getPrivate().getEncoded()));
        } catch (Exception e) {
            throw new PKIException("850207", "产生密钥对失败", e);
        }
    }

    /** A PBE key holds the password; the salt and iterations come with the Mechanism at use. */
    public JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException {
        // The password is encoded with the platform's default charset, so a non-ASCII password
        // gives bytes that depend on the JVM's settings.
        return new JKey(mechanism.getMechanismType(), new String(password).getBytes());
    }
}
