package com.lorvatix.util.pki.cipher.lib;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The software Session: JCE with BouncyCastle's provider, registered as "BC".
 */
public class JSoftLib implements Session {

    public JSoftLib() {
        installProvider();
    }

    /** Puts BouncyCastle's provider under the name "BC", in place of any other provider of that name. */
    public static synchronized void installProvider() {
        Provider bc = Security.getProvider("BC");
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
        throw new PKIException("850200", "不支持的摘要算法 " + type);
    }

    public byte[] digest(Mechanism mechanism, byte[] data) throws PKIException {
        try {
            return MessageDigest.getInstance(digestName(mechanism.getMechanismType()), "BC").digest(data);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850201", "摘要操作失败", e);
        }
    }

    public byte[] digest(Mechanism mechanism, InputStream in, int bufSize) throws PKIException {
        try {
            MessageDigest md = MessageDigest.getInstance(digestName(mechanism.getMechanismType()), "BC");
            byte[] buf = new byte[bufSize];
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
            Signature sig = Signature.getInstance(mechanism.getMechanismType(), "BC");
            sig.initSign(Parser.convertPrivateKey(priKey));
            sig.update(data);
            return sig.sign();
        } catch (Exception e) {
            throw new PKIException("850202", "签名操作失败", e);
        }
    }

    public boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] data, byte[] signature) throws PKIException {
        try {
            Signature sig = Signature.getInstance(mechanism.getMechanismType(), "BC");
            sig.initVerify(Parser.convertPublicKey(pubKey));
            sig.update(data);
            return sig.verify(signature);
        } catch (Exception e) {
            throw new PKIException("850203", "验证签名操作失败", e);
        }
    }

    public boolean verifySign(Mechanism mechanism, JKey pubKey, InputStream in, byte[] signature) throws PKIException {
        try {
            Signature sig = Signature.getInstance(mechanism.getMechanismType(), "BC");
            sig.initVerify(Parser.convertPublicKey(pubKey));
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
            return cipher(Cipher.ENCRYPT_MODE, mechanism, key).doFinal(data);
        } catch (Exception e) {
            throw new PKIException("850204", "加密操作失败", e);
        }
    }

    public byte[] decrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        try {
            return cipher(Cipher.DECRYPT_MODE, mechanism, key).doFinal(data);
        } catch (Exception e) {
            throw new PKIException("850205", "解密操作失败", e);
        }
    }

    /** A cipher set up with the mechanism's CBC IV or PBE salt and iterations, where it has them. */
    private static Cipher cipher(int mode, Mechanism mechanism, JKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(mechanism.getMechanismType(), "BC");
        Object param = mechanism.getParam();
        if (param instanceof CBCParam) {
            cipher.init(mode, Parser.convertKey(key), new IvParameterSpec(((CBCParam) param).getIv()));
        } else if (param instanceof PBEParam) {
            PBEParam pbe = (PBEParam) param;
            cipher.init(mode, Parser.convertKey(key), new PBEParameterSpec(pbe.getSalt(), pbe.getIterations()));
        } else {
            cipher.init(mode, Parser.convertKey(key));
        }
        return cipher;
    }

    public JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException {
        try {
            KeyGenerator gen = KeyGenerator.getInstance(mechanism.getMechanismType(), "BC");
            gen.init(keyLength);
            return new JKey(mechanism.getMechanismType(), gen.generateKey().getEncoded());
        } catch (Exception e) {
            throw new PKIException("850206", "产生对称密钥失败", e);
        }
    }

    /** "RSA" gives RSA_Public/RSA_Private keys, "EC" ECDES_Public/ECDES_Private (keyLength 256: P-256). */
    public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        String type = mechanism.getMechanismType();
        if (!type.equals("RSA") && !type.equals("EC")) {
            throw new PKIException("850207", "产生密钥对失败 不支持的算法 " + type);
        }
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(type, "BC");
            gen.initialize(keyLength);
            KeyPair kp = gen.generateKeyPair();
            String prefix = type.equals("RSA") ? "RSA" : "ECDES";
            return new JKeyPair(new JKey(prefix + "_Public", kp.getPublic().getEncoded()),
                    new JKey(prefix + "_Private", kp.getPrivate().getEncoded()));
        } catch (Exception e) {
            throw new PKIException("850207", "产生密钥对失败", e);
        }
    }

    /** A PBE key holds the password; the salt and iterations come with the Mechanism at use. */
    public JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException {
        return new JKey(mechanism.getMechanismType(), new String(password).getBytes());
    }
}
