/*
 * Holds a public key and its matching private key, as returned by Session.generateKeyPair; both
 * are set once in the constructor and never changed.
 */
package com.lorvatix.util.pki.cipher;

/**
 * A public key and its private key.
 */
public class JKeyPair {

    private JKey publicKey;
    private JKey privateKey;

    public JKeyPair(JKey publicKey, JKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public JKey getPublicKey() {
        return publicKey;
    }

    public JKey getPrivateKey() {
        return privateKey;
    }
}
