/*
 * Round-trips PKCS7EnvelopedData: content is enveloped to one or more recipient certificates, the
 * encoded result is loaded into a fresh instance, and each recipient's private key must recover it
 * while a key that is not the recipient's raises PKIException. Runs cover six symmetric ciphers
 * with RSA recipients, an EC recipient key under two kinds of issuer, a signed-then-enveloped
 * CryptoAPI form, and a key pair generated in the JHARD_LIB session.
 */
package com.lorvatix.util.pki.pkcs;

import static com.lorvatix.util.pki.PkiTestSupport.cert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;

import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PKCS7EnvelopedDataTest {

    /** Job 3: envelope to two recipients in every cipher, load, each opens it; a key that is not the recipient's fails;
     *  signed content in a CryptoAPI envelope opens too. */
    @Test
    public void envelopesAndOpens() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair k1 = PkiTestSupport.rsa();
        JKeyPair k2 = PkiTestSupport.rsa();
        X509Cert c1 = cert("CN=CA,OU=Unit,O=Org,C=CN", ca, "CN=Dan,O=Org,C=CN", k1, 91);
        X509Cert c2 = cert("CN=CA,OU=Unit,O=Org,C=CN", ca, "CN=Eva,O=Org,C=CN", k2, 92);
        byte[] msg = "secret".getBytes();
        // The 8-byte IV serves the DESede and RC2 CBC runs, whose blocks are 64 bits; AES uses the
        // 16-byte one below, and the ECB modes and RC4 get no IV.
        CBCParam iv = new CBCParam();
        iv.setIv(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        CBCParam iv16 = new CBCParam();
        iv16.setIv(new byte[16]);
        for (Mechanism m : new Mechanism[]{new Mechanism("DESede/CBC/PKCS7Padding", iv), new Mechanism("RC4"),
                new Mechanism("RC2/CBC/PKCS7Padding", iv), new Mechanism("RC2/ECB/PKCS7Padding"),
                new Mechanism("AES/CBC/PKCS7Padding", iv16), new Mechanism("AES/ECB/PKCS7Padding")}) {
            PKCS7EnvelopedData env = new PKCS7EnvelopedData(s);
            env.addRecipient(c1);
            env.addRecipient(c2);
            // RC4 runs label the content SIGNED_DATA and the rest DATA, so both types go through
            // the envelope; the label does not change the bytes recovered.
            String type = m.getMechanismType().equals("RC4") ? PKCS7SignedData.SIGNED_DATA : PKCS7SignedData.DATA;
            // generateEnvelopedData builds the envelope and generateEnvelopedDataContent encodes
            // it into the bytes that loadDer reads.
            byte[] ci = env.generateEnvelopedDataContent(env.generateEnvelopedData(type, msg, m));
            // A separate instance is loaded so that opening relies only on the encoded bytes, not
            // on state left in env.
            PKCS7EnvelopedData open = new PKCS7EnvelopedData(s);
            open.loadDer(ci);
            assertArrayEquals(msg, open.getContent(c1, k1.getPrivateKey()));
            assertArrayEquals(msg, open.getContent(c2, k2.getPrivateKey()));
            try {
                // Pairing c2 with k1 must throw rather than return other bytes.
                open.getContent(c2, k1.getPrivateKey());
                fail("opened with another recipient's key");
            } catch (PKIException expected) {
                // RSA decryption of the session key fails
            }
            // The same instance is loaded again, now with content that k1 signs before it is
            // enveloped; c2's key must open it through the CryptoAPI reader.
            open.loadDer(env.generateCryptoAPISignAndEnvContent(env.generateSignAndEnvDataExtendCryptAPI(type, msg,
                    CMSSignedDataGenerator.DIGEST_SHA1, m, k1.getPrivateKey(), c1, c2)));
            assertArrayEquals(msg, open.getContentExtendCryptoAPI(c2, k2.getPrivateKey()));
        }
    }

    /** Job 3 to an EC certificate, self-signed or issued by an RSA CA: the certificate's EC key opens the envelope, another EC key does not. */
    @Test
    public void envelopesToEcCertificate() throws Exception {
        Session s = PkiTestSupport.soft();
        // One 256-bit EC key is the recipient key and, in the first loop run, also the self-signed
        // issuer.
        JKeyPair ec = s.generateKeyPair(new Mechanism("EC"), 256);
        // The second run has a new RSA key issue the certificate for the same EC subject key, so
        // the issuer's key type must not matter.
        for (JKeyPair issuer : new JKeyPair[]{ec, PkiTestSupport.rsa()}) {
            X509Cert c = cert("CN=Fay,O=Org,C=CN", issuer, "CN=Fay,O=Org,C=CN", ec, 93);
            PKCS7EnvelopedData env = new PKCS7EnvelopedData(s);
            // The recipient certificate is passed as the last argument, so no addRecipient call is
            // made, and the content type is null.
            byte[] ci = env.generateEnvelopedDataContent(env.generateEnvelopedData(null, "secret".getBytes(), new Mechanism("RC4"), c));
            PKCS7EnvelopedData open = new PKCS7EnvelopedData(s);
            open.loadDer(ci);
            assertArrayEquals("secret".getBytes(), open.getContent(c, ec.getPrivateKey()));
            try {
                // A freshly generated EC key must make getContent throw.
                open.getContent(c, s.generateKeyPair(new Mechanism("EC"), 256).getPrivateKey());
                fail("opened with another key");
            } catch (PKIException expected) {
            }
        }
    }

    /** Job 3 on the JHARD_LIB device: an RC4 envelope to the device's certificate opens with its key handle. */
    @Test
    public void rc4EnvelopeOpensWithKeyHandle() throws Exception {
        // The JHARD_LIB provider is initialized before a session on it is opened.
        JCrypto.getInstance().initialize("JHARD_LIB", null);
        Session hard = JCrypto.getInstance().openSession("JHARD_LIB");
        // The key pair is generated in the device session, and its private key is what getContent
        // receives below.
        JKeyPair dev = hard.generateKeyPair(new Mechanism("RSA"), 1024);
        // A software RSA key issues the certificate for the device's public key.
        X509Cert c = cert("CN=CA,O=Org,C=CN", PkiTestSupport.rsa(), "CN=Gus,O=Org,C=CN", dev, 94);
        PKCS7EnvelopedData env = new PKCS7EnvelopedData(hard);
        byte[] ci = env.generateEnvelopedDataContent(env.generateEnvelopedData(null, "secret".getBytes(), new Mechanism("RC4"), c));
        PKCS7EnvelopedData open = new PKCS7EnvelopedData(hard);
        open.loadDer(ci);
        assertArrayEquals("secret".getBytes(), open.getContent(c, dev.getPrivateKey()));
    }
}
