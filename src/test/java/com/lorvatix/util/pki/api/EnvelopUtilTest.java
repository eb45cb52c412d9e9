/*
 * Round-trips enveloped data through EnvelopUtil, using RSA keys from the software session and
 * certificates issued by one test CA. The first test envelopes a message and a file for two
 * recipients under each cipher. It identifies recipients by issuer and serial, then by subject key
 * identifier after setCMSFlag. It checks that each recipient can open the result and a
 * non-recipient certificate cannot. The second test covers the signed envelope for CryptoAPI,
 * which only the recipient's key opens.
 */
package com.lorvatix.util.pki.api;

import static com.lorvatix.util.pki.PkiTestSupport.cert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;

import org.bouncycastle.asn1.DEROctetString;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EnvelopUtilTest {

    private static final String CA = "CN=CA,OU=Unit,O=Org,L=Town,C=CN";
    /**
     * Both tests repeat their checks for each of these five ciphers.
     */
    private static final String[] CIPHERS = {EnvelopUtil.RC4, EnvelopUtil.DES_ECB, EnvelopUtil.DES_CBC,
            EnvelopUtil.DES3_ECB, EnvelopUtil.DES3_CBC};

    private static X509Cert user(JKeyPair ca, JKeyPair k, String name, int serial) throws Exception {
        return cert(CA, ca, "CN=" + name + ",O=Org,C=CN", k, serial,
                PkiTestSupport.ext("2.5.29.14", false, new DEROctetString(("ski-" + name).getBytes())));
    }

    /** Job 2: messages and files for every cipher, by issuer-serial and by SKI, two recipients; a stranger's key fails. */
    @Test
    public void envelopesMessagesAndFiles() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair k1 = PkiTestSupport.rsa();
        JKeyPair k2 = PkiTestSupport.rsa();
        X509Cert c1 = user(ca, k1, "Ann", 61);
        X509Cert c2 = user(ca, k2, "Bob", 62);
        // Eve's certificate holds Ann's own key but a new serial and no SKI, so opening with it
        // must fail. The recipient is found by certificate identity, not by whether the key would
        // decrypt.
        X509Cert stranger = cert(CA, ca, "CN=Eve,O=Org,C=CN", k1, 63);
        // 3000 bytes counting 0 to 255 repeatedly. With the 512-byte block size, the file path
        // runs five full blocks and a last one of 440.
        byte[] msg = new byte[3000];
        for (int i = 0; i < msg.length; i++) {
            msg[i] = (byte) i;
        }
        File dir = Files.createTempDirectory("env").toFile();
        String in = new File(dir, "in").getPath();
        String env = new File(dir, "env").getPath();
        String out = new File(dir, "out").getPath();
        Files.write(new File(in).toPath(), msg);
        for (boolean bySki : new boolean[]{false, true}) {
            // A fresh builder per mode, so the issuer-serial pass runs on an instance that never
            // had setCMSFlag called.
            EnvelopUtil eu = new EnvelopUtil();
            eu.addRecipient(c1);
            eu.addRecipient(c2);
            if (bySki) {
                eu.setCMSFlag();
            }
            for (String cipher : CIPHERS) {
                byte[] e = eu.envelopeMessage(msg, cipher, s);
                // Opening uses new instances, so nothing from enveloping is carried over. Either
                // recipient's key and certificate open the same envelope.
                assertArrayEquals(cipher, msg, new EnvelopUtil().openEnvelopedMessage(e, k2.getPrivateKey(), c2, s));
                assertArrayEquals(cipher, msg, new EnvelopUtil().openEnvelopedMessage(e, k1.getPrivateKey(), c1, s));
                try {
                    new EnvelopUtil().openEnvelopedMessage(e, k1.getPrivateKey(), stranger, s);
                    fail("opened by a certificate that is not a recipient");
                } catch (PKIException expected) {
                    // 850634 inside 850935
                }
                // The same in, env and out paths are rewritten on every cipher pass.
                eu.envelopeFile(in, env, 512, cipher, s);
                new EnvelopUtil().openEnvelopedFile(env, out, 512, k2.getPrivateKey(), c2, s);
                assertArrayEquals(cipher, msg, Files.readAllBytes(new File(out).toPath()));
            }
        }
    }

    /** Job 2: the CryptoAPI signed envelope opens with the recipient's key and its signature is checked; the sender's key fails. */
    @Test
    public void envelopesSignedMessagesForCryptoApi() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair sender = PkiTestSupport.rsa();
        JKeyPair recipient = PkiTestSupport.rsa();
        X509Cert sc = user(ca, sender, "Sender", 71);
        X509Cert rc = user(ca, recipient, "Recipient", 72);
        byte[] msg = "sealed and signed".getBytes();
        EnvelopUtil eu = new EnvelopUtil();
        for (String cipher : CIPHERS) {
            // The message is signed with the sender's key and certificate, then enveloped for the
            // recipient's certificate, with SHA1 as the digest.
            byte[] e = eu.envelopeMS(msg, cipher, EnvelopUtil.DIGEST_SHA1, sender.getPrivateKey(), sc, rc, s);
            assertArrayEquals(cipher, msg, eu.openEnvelopedMS(e, recipient.getPrivateKey(), s));
            try {
                // The envelope is addressed to the recipient only, so the sender's own key cannot
                // open what it sealed.
                eu.openEnvelopedMS(e, sender.getPrivateKey(), s);
                fail("opened with the sender's key");
            } catch (PKIException expected) {
                // the session key does not decrypt
            }
        }
    }
}
