/*
 * Checks Parser's conversions between software key encodings and fixed-layout hardware key
 * buffers. EC public and private keys land at set offsets, RSA private keys survive a round trip,
 * and values shorter than their field are padded on the left. Keys come from the software session
 * in PkiTestSupport and from a fixed RSA key held as Base64.
 */
package com.lorvatix.util.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /** An RSA 1024 key (OpenSSL) whose CRT exponent dmp1 is 63 bytes, one short of its field. */
    private static final String RSA_SHORT_DMP1 = "MIICdiNKNLJDCvisznlL3r7VXUPIWZLNXqZxfyUbOvOCIzPENJr48hRl9oZ4hq5uh2XQqGn6b2SyCrIxX5jGnIZUHCWVCYSLXRgy"
            + "4z7S8ZJFOmbgyQDJ+jXMbH6d8/Wya2lq3/JiBR/a+4/4wNY6/vjThirbMT9r7qOVf/xqsgODAQLBLI0pS6iCwtyLR01nHoncUv4+"
            + "PXoYh0yd7P4OpuVSG2aSGtZMXFJJuCB9ku+Wo1Bt6tgh0BhEDf0hNxhOtG7Z7o8vR8N6tT+wtpl9Fyt/rvNUvjgyna+HCKFB/GVv"
            + "31vr//fV7G7+OwjE+x7+WzvtiyY5CMrCgB2AUHOct4EKcS+nyAsBDf38rdRm6vJuEGpzkbzF5BHaHlGYNfPZFm5sqpjMv0ljewJk"
            + "uQJBAIhtvJKTootXKtiX3SMIXpInKvImhFOS2yMPT4jKCYuZrjew9DaH2O0f7GfcJMe8jHfhikGJFgw5EkEpBFQhH30QGJTG4+j3"
            + "lCj1A9vM5EBhRcv2mIJVAkRDbqX/LaF6ziXCXt3wBjeJ3HiSoCy+IWuT1sW9hfAGw2p/Dt70tDQyMmDqGh1VKPOfWCZLP8qPdiMn"
            + "4QiIFhmGQg4SEB4GpOPzP4BXKonD9qVy7M9Wg4HeFik3vLCwgUkqGIf75qjfqmihRjzBIJGVcd3IizY347XcS8Zlx1OUAdeAoDEf"
            + "DQOERbEtOu3nlqzcmsxQzoY4GhZBMwGVIS1TTXMv4CGAXUBtFr3+/UwsJzUMphWA5q3ho2jo3C9caHWpRA3L9I9/I/BTumM1gptk"
            + "nYfFnd+qjyapEWTFEVYowUsnDhTAnIYt9Wwia0HDql+pdv==";

    /** Hardware key layouts: EC public X and Y at 8 and 72, EC private d at 8; RSA private keys round trip. */
    @Test
    public void softAndHardKeys() throws Exception {
        JKeyPair ec = PkiTestSupport.soft().generateKeyPair(new Mechanism("EC"), 256);
        // The subject public key bit string of an EC key is the uncompressed point: a 0x04 byte,
        // then X in bytes 1 to 32 and Y in bytes 33 to 64.
        byte[] point = Parser.key2SPKI(ec.getPublicKey()).getPublicKeyData().getBytes();
        byte[] hard = Parser.softKey2HardKey("ECDES_Public", ec.getPublicKey().getKey());
        // The hardware buffer is 136 bytes, with X copied to offsets 8 to 39 and Y to 72 to 103.
        assertEquals(136, hard.length);
        assertArrayEquals(Arrays.copyOfRange(point, 1, 33), Arrays.copyOfRange(hard, 8, 40));
        assertArrayEquals(Arrays.copyOfRange(point, 33, 65), Arrays.copyOfRange(hard, 72, 104));

        byte[] rsaPriv = PkiTestSupport.rsa().getPrivateKey().getKey();
        // Converting an RSA private key to the hardware layout and back yields identical bytes.
        assertArrayEquals(rsaPriv, Parser.hardKey2SoftKey("RSA_Private", Parser.softKey2HardKey("RSA_Private", rsaPriv)));
        SubjectPublicKeyInfo spki = Parser.key2SPKI(ec.getPublicKey());
        // SPKI2Key undoes key2SPKI byte for byte.
        assertArrayEquals(ec.getPublicKey().getKey(), Parser.SPKI2Key(spki).getKey());
        // Only the first two letters are checked, so any algorithm name beginning with EC passes.
        assertEquals("EC", Parser.convertPrivateKey(ec.getPrivateKey()).getAlgorithm().substring(0, 2));
    }

    /** A value shorter than its hardware field is left-padded with zeros: an EC scalar of 31 bytes, an RSA CRT exponent of 63. */
    @Test
    public void shortValuesFillTheirFields() throws Exception {
        byte[] d = new byte[31];
        Arrays.fill(d, (byte) 0x5A);
        // customData2SoftPrivateKey wraps the raw 31-byte scalar. In the 32-byte field from offset
        // 8, it lands at 9 to 39 behind one zero byte.
        byte[] hard = Parser.softKey2HardKey("ECDES_Private", Parser.customData2SoftPrivateKey(d));
        assertEquals(0, hard[8]);
        assertArrayEquals(d, Arrays.copyOfRange(hard, 9, 40));

        byte[] pk8 = Base64.decode(RSA_SHORT_DMP1);
        // A 1024-bit key round trips through the CryptoAPI form, and the 63-byte exponent must
        // come back with its value unchanged.
        byte[] back = Parser.cvtCryptoAPIKeyToPKCS8PrvKey(Parser.cvtPKCS8PrvKeyToCryptoAPIKey(pk8, 1024), 1024);
        // Only the inner private key octet strings are compared, not the whole PKCS#8 wrappers.
        assertEquals(new PrivateKeyInfo((ASN1Sequence) Parser.writeBytes2DERObj(pk8)).getPrivateKey(),
                new PrivateKeyInfo((ASN1Sequence) Parser.writeBytes2DERObj(back)).getPrivateKey());
    }
}
