package com.lorvatix.util.pki.cipher.param;

import java.security.SecureRandom;

/**
 * Password-based encryption parameters: a salt (8 random bytes when created) and an iteration
 * count.
 */
public class PBEParam {

    private byte[] salt = new byte[8];
    private int iterations = 1024;

    public PBEParam() {
        new SecureRandom().nextBytes(salt);
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }
}
