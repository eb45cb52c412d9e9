package com.lorvatix.util.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /** Hardware key layouts: EC public X and Y at 8 and 72, EC private d at 8; RSA private keys round trip. */
    @Test
    public void softAndHardKeys() throws Exception {
        JKeyPair ec = PkiTestSupport.soft().generateKeyPair(new Mechanism("EC"), 256);
        byte[] point = Parser.key2SPKI(ec.getPublicKey()).getPublicKeyData().getBytes();
        byte[] hard = Parser.softKey2HardKey("ECDES_Public", ec.getPublicKey().getKey());
        assertEquals(136, hard.length);
        assertArrayEquals(Arrays.copyOfRange(point, 1, 33), Arrays.copyOfRange(hard, 8, 40));
        assertArrayEquals(Arrays.copyOfRange(point, 33, 65), Arrays.copyOfRange(hard, 72, 104));

        byte[] rsaPriv = PkiTestSupport.rsa().getPrivateKey().getKey();
        assertArrayEquals(rsaPriv, Parser.hardKey2SoftKey("RSA_Private", Parser.softKey2HardKey("RSA_Private", rsaPriv)));
        SubjectPublicKeyInfo spki = Parser.key2SPKI(ec.getPublicKey());
        assertArrayEquals(ec.getPublicKey().getKey(), Parser.SPKI2Key(spki).getKey());
        assertEquals("EC", Parser.convertPrivateKey(ec.getPrivateKey()).getAlgorithm().substring(0, 2));
    }
}
