package com.lorvatix.util.pki.cipher.param;

/**
 * The initialisation vector of a CBC cipher.
 */
public class CBCParam {

    private byte[] iv;

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
