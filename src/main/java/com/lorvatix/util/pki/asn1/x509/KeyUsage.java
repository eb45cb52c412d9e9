package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.DERBitString;

/**
 * BouncyCastle's KeyUsage, which also reads its nine bits back as booleans.
 */
public class KeyUsage extends org.bouncycastle.asn1.x509.KeyUsage {

    public KeyUsage(int usage) {
        super(usage);
    }

    public KeyUsage(DERBitString usage) {
        super(usage);
    }

    /** Bit i of the KeyUsage BIT STRING, digitalSignature (0) to decipherOnly (8). */
    public boolean[] getKeyUsage() {
        byte[] bytes = getBytes();
        boolean[] usage = new boolean[9];
        for (int i = 0; i < 9 && i / 8 < bytes.length; i++) {
            usage[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
        }
        return usage;
    }
}
