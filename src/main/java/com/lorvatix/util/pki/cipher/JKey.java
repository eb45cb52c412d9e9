package com.lorvatix.util.pki.cipher;

/**
 * A key as the library passes it around: its type ("RSA_Public", "RSA_Private", "ECDES_Public",
 * "ECDES_Private", a "..ID" type for a key kept inside a device, or a symmetric or PBE algorithm
 * name) and its bytes (SubjectPublicKeyInfo DER for public keys, PKCS#8 DER for private keys, the
 * raw key for symmetric keys, the password for PBE keys, the key's handle for ID keys).
 */
public class JKey {

    private String keyType;
    private byte[] key;

    public JKey(String keyType, byte[] key) {
        this.keyType = keyType;
        this.key = key;
    }

    public String getKeyType() {
        return keyType;
    }

    public byte[] getKey() {
        return key;
    }
}
