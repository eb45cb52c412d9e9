/*
 * Drives JCrypto sessions through digests, key generation, signing, and asymmetric, symmetric and
 * password-based encryption. It also checks that unknown devices, algorithms and keys raise
 * PKIException. Each session is obtained by initializing a device name on the JCrypto singleton
 * and then opening it, so initialize must come before openSession. The same assertions run for
 * both device names, so both must produce identical digests and round trips.
 */
package com.lorvatix.util.pki.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCryptoTest {

    /**
     * initialize runs on every call, so a test can open the same device several times; the second
     * argument is null throughout.
     */
    static Session open(String device) throws PKIException {
        JCrypto.getInstance().initialize(device, null);
        return JCrypto.getInstance().openSession(device);
    }

    /** Job 1 on both devices: digests (SM3 too), key pairs, sign/verify (SM2 with OpenSSL's key too), symmetric and PBE round trips. */
    @Test
    public void sessionsDoTheCryptoJobs() throws Exception {
        for (String device : new String[]{"JSOFT_LIB", "JHARD_LIB"}) {
            Session s = open(device);
            byte[] abc = "abc".getBytes();
            // These are the well-known MD5 and SHA-1 digests of "abc".
            assertEquals("900150983cd24fb0d6963f7d28e17f72", new String(Hex.encode(s.digest(new Mechanism("MD5"), abc))));
            assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new String(Hex.encode(s.digest(new Mechanism("SHA1"), abc))));
            // The stream overload with an extra int argument must give the same SHA-256 of "abc"
            // as hashing the array.
            assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                    new String(Hex.encode(s.digest(new Mechanism("SHA256"), new java.io.ByteArrayInputStream(abc), 2))));
            // The "SCH" mechanism is checked against a fixed expected value for "abc".
            assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                    new String(Hex.encode(s.digest(new Mechanism("SCH"), abc))));
            JKeyPair sm2 = PkiTestSupport.sm2();
            // The SM2 key pair comes from the OpenSSL fixture. Its signature must verify from a
            // stream and fail on "abd", which is one byte off.
            byte[] sm2Sig = s.sign(new Mechanism("SCHwithECDSA"), sm2.getPrivateKey(), abc);
            assertTrue(s.verifySign(new Mechanism("SCHwithECDSA"), sm2.getPublicKey(), new java.io.ByteArrayInputStream(abc), sm2Sig));
            assertFalse(s.verifySign(new Mechanism("SCHwithECDSA"), sm2.getPublicKey(), "abd".getBytes(), sm2Sig));

            JKeyPair rsa = s.generateKeyPair(new Mechanism("RSA"), 1024);
            JKeyPair ec = s.generateKeyPair(new Mechanism("EC"), 256);
            // The key type strings are the ones the session writes, so callers can tell the kind
            // of key from this string.
            assertEquals("RSA_Public", rsa.getPublicKey().getKeyType());
            assertEquals("ECDES_Public", ec.getPublicKey().getKeyType());
            byte[] sig = s.sign(new Mechanism("SHA1withRSAEncryption"), rsa.getPrivateKey(), abc);
            assertTrue(s.verifySign(new Mechanism("SHA1withRSAEncryption"), rsa.getPublicKey(), abc, sig));
            assertFalse(s.verifySign(new Mechanism("SHA1withRSAEncryption"), rsa.getPublicKey(), "abd".getBytes(), sig));
            sig = s.sign(new Mechanism("SHA256withECDSA"), ec.getPrivateKey(), abc);
            assertTrue(s.verifySign(new Mechanism("SHA256withECDSA"), ec.getPublicKey(), abc, sig));
            assertFalse(s.verifySign(new Mechanism("SHA256withECDSA"), ec.getPublicKey(), "abd".getBytes(), sig));

            // PKCS#1 v1.5 encryption is randomized, so only the round trip is checked, not the
            // ciphertext.
            byte[] rsaEnc = s.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), rsa.getPublicKey(), abc);
            assertArrayEquals(abc, s.decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), rsa.getPrivateKey(), rsaEnc));

            // An 8-byte IV fits the 8-byte block of DES and RC2, the CBC rows below.
            CBCParam iv = new CBCParam();
            iv.setIv(new byte[8]);
            // Each row gives the key algorithm, the key length in bits and the cipher
            // transformation; RC4 is a stream cipher with no mode or padding.
            String[][] ciphers = {{"DES", "64", "DES/CBC/PKCS7Padding"}, {"DESede", "192", "DESede/ECB/PKCS7Padding"},
                    {"RC2", "128", "RC2/CBC/PKCS7Padding"}, {"RC4", "128", "RC4"}, {"AES", "128", "AES/ECB/PKCS7Padding"}};
            for (String[] c : ciphers) {
                JKey key = s.generateKey(new Mechanism(c[0]), Integer.parseInt(c[1]));
                // Only the CBC transformations get the IV; the ECB rows and RC4 take no parameter.
                Mechanism m = new Mechanism(c[2], c[2].contains("CBC") ? iv : null);
                byte[] enc = s.encrypt(m, key, abc);
                // The three bytes of "abc" must not come back unchanged, and the padded modes also
                // lengthen them to a full block.
                assertFalse(c[2], java.util.Arrays.equals(abc, enc));
                assertArrayEquals(c[2], abc, s.decrypt(m, key, enc));
            }

            Mechanism pbe = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", new PBEParam());
            JKey pbeKey = s.generatePBEKey(pbe, "1234".toCharArray());
            byte[] enc = s.encrypt(pbe, pbeKey, abc);
            // A second key derived from the same password decrypts the data, so derivation from a
            // given PBEParam yields the same key each time.
            assertArrayEquals(abc, s.decrypt(pbe, s.generatePBEKey(pbe, "1234".toCharArray()), enc));
        }
    }

    /** Unknown devices, names and key handles are refused with PKIException. */
    @Test
    public void refusesWhatItDoesNotKnow() throws Exception {
        // Each name picks one call that must throw. The try sits inside the loop so every case
        // runs even after an earlier one has thrown.
        String[] calls = {"device", "digest", "keyPair", "handle", "keyType"};
        for (String call : calls) {
            try {
                if (call.equals("device")) {
                    JCrypto.getInstance().initialize("NO_SUCH_LIB", null);
                } else if (call.equals("digest")) {
                    // SHA512 is not among the digests the software device accepts.
                    open("JSOFT_LIB").digest(new Mechanism("SHA512"), new byte[1]);
                } else if (call.equals("keyPair")) {
                    // The session refuses to generate DSA key pairs.
                    open("JSOFT_LIB").generateKeyPair(new Mechanism("DSA"), 1024);
                } else if (call.equals("handle")) {
                    // The key has type "RSA_PrivateID" and id "999", which the hardware device
                    // does not hold.
                    open("JHARD_LIB").sign(new Mechanism("SHA1withRSAEncryption"), new JKey("RSA_PrivateID", "999".getBytes()), new byte[1]);
                } else {
                    // A DES key given to an RSA signature is refused because of its key type.
                    open("JSOFT_LIB").sign(new Mechanism("SHA1withRSAEncryption"), new JKey("DES", new byte[8]), new byte[1]);
                }
                // This line is reached only when the call did not throw; the message names the
                // case.
                fail(call);
            } catch (PKIException expected) {
            }
        }
    }
}
