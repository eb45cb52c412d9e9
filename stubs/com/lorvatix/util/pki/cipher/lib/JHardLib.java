package com.lorvatix.util.pki.cipher.lib;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Stand-in for the "JHARD_LIB" hardware crypto device (a signing/encryption card that keeps its
 * private keys inside). The private key of a generated pair stays in this object and the caller
 * gets a handle, a JKey of type "RSA_PrivateID" or "ECDES_PrivateID" holding the key number;
 * GenKeyAttribute.setIsExport(true) hands the key out instead. The work is done in software
 * through JSoftLib.
 */
public class JHardLib implements Session {

    private final JSoftLib soft = new JSoftLib();
    private final Hashtable keys = new Hashtable();
    private int nextKeyNum = 1;

    /** The device key behind a handle; "RC4_KEY", the device's RC4 session key, is an RC4 key; any other key is used as it is. */
    private JKey inner(JKey key) throws PKIException {
        if (key != null && key.getKeyType().equals("RC4_KEY")) {
            return new JKey("RC4", key.getKey());
        }
        if (key == null || !key.getKeyType().endsWith("ID")) {
            return key;
        }
        JKey k = (JKey) keys.get(new String(key.getKey()));
        if (k == null) {
            throw new PKIException("850220", "设备中没有该密钥 " + new String(key.getKey()));
        }
        return k;
    }

    public byte[] digest(Mechanism mechanism, byte[] data) throws PKIException {
        return soft.digest(mechanism, data);
    }

    public byte[] digest(Mechanism mechanism, InputStream in, int bufSize) throws PKIException {
        return soft.digest(mechanism, in, bufSize);
    }

    public byte[] sign(Mechanism mechanism, JKey priKey, byte[] data) throws PKIException {
        return soft.sign(mechanism, inner(priKey), data);
    }

    public boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] data, byte[] signature) throws PKIException {
        return soft.verifySign(mechanism, inner(pubKey), data, signature);
    }

    public boolean verifySign(Mechanism mechanism, JKey pubKey, InputStream in, byte[] signature) throws PKIException {
        return soft.verifySign(mechanism, inner(pubKey), in, signature);
    }

    public byte[] encrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        return soft.encrypt(mechanism, inner(key), data);
    }

    public byte[] decrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        return soft.decrypt(mechanism, inner(key), data);
    }

    public JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException {
        return soft.generateKey(mechanism, keyLength);
    }

    public synchronized JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        JKeyPair pair = soft.generateKeyPair(mechanism, keyLength);
        GenKeyAttribute attr = mechanism.getParam() instanceof GenKeyAttribute ? (GenKeyAttribute) mechanism.getParam() : null;
        if (attr != null && attr.getIsExport()) {
            return pair;
        }
        while (keys.containsKey(String.valueOf(nextKeyNum))) {
            nextKeyNum++;
        }
        int keyNum = attr != null && attr.getKeyNum() > 0 ? attr.getKeyNum() : nextKeyNum;
        keys.put(String.valueOf(keyNum), pair.getPrivateKey());
        JKey handle = new JKey(pair.getPrivateKey().getKeyType() + "ID", String.valueOf(keyNum).getBytes());
        return new JKeyPair(pair.getPublicKey(), handle);
    }

    public JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException {
        return soft.generatePBEKey(mechanism, password);
    }
}
