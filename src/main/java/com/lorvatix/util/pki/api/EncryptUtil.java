package com.lorvatix.util.pki.api;

/**
 * The fixed initialisation vectors the envelope functions use with CBC ciphers: IV_8 for 8-byte
 * blocks (DES, DESede, RC2), IV_16 for AES.
 */
public class EncryptUtil {

    public static final byte[] IV_8 = {1, 2, 3, 4, 5, 6, 7, 8};
    public static final byte[] IV_16 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
}
