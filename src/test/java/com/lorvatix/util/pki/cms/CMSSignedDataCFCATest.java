/*
 * Builds CMS signed-data packages with CMSSignedDataCFCA and reads them back into a fresh instance
 * to check each verify overload. A generator takes AddCert and AddSigner calls, then Generate, and
 * only after that hands out the package as bytes or writes it to a file. A reader must load a
 * package before any verify or getter. Signer certificates are issued here from a throwaway RSA
 * CA, and certificates are looked up by the issuer DN joined with the serial number.
 */
package com.lorvatix.util.pki.cms;

import static com.lorvatix.util.pki.PkiTestSupport.cert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CMSSignedDataCFCATest {

    /** Job 3: two signers, by issuer-serial with signed attributes and by SKI without; generate, load each way, every verify form. */
    @Test
    public void signsWithTwoSignersAndVerifies() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair[] k = {PkiTestSupport.rsa(), PkiTestSupport.rsa()};
        X509Cert[] c = new X509Cert[2];
        // Maps the Base64 of each signer's key identifier to the same issuer-plus-serial string
        // that keys the certificate map, so a signer named by SKI can be resolved to its
        // certificate.
        Map skiToKey = new HashMap();
        for (int i = 0; i < 2; i++) {
            // The identifier is derived from the SubjectPublicKeyInfo of the signer's public key
            // and then embedded in that signer's certificate.
            SubjectKeyIdentifier ski = new SubjectKeyIdentifier(Parser.key2SPKI(k[i].getPublicKey()));
            c[i] = cert("CN=CA,OU=Unit,O=Org,C=CN", ca, "CN=Signer" + i + ",O=Org,C=CN", k[i], 100 + i,
                    PkiTestSupport.ext("2.5.29.14", false, ski));
            skiToKey.put(new String(Base64.encode(ski.getKeyIdentifier())), c[i].getIssuer() + c[i].getSerialNumber());
        }
        byte[] msg = "two hands".getBytes();
        // One temp file serves both rounds, and the second Generate output overwrites the first.
        File file = File.createTempFile("cfca", ".p7");
        for (boolean byIssuer : new boolean[]{true, false}) {
            CMSSignedDataCFCA gen = new CMSSignedDataCFCA(s);
            Map certs = new HashMap();
            for (int i = 0; i < 2; i++) {
                gen.AddCert(c[i]);
                gen.AddSigner(k[i].getPrivateKey(), c[i], new Mechanism("SHA256withRSAEncryption"));
                certs.put(c[i].getIssuer() + c[i].getSerialNumber(), c[i]);
            }
            // The same flag goes to the last two arguments, so the issuer-serial round also
            // carries signed attributes and the SKI round carries none.
            gen.Generate(msg, true, byIssuer, byIssuer);
            gen.GetSignedDataForFile(file.getPath());

            CMSSignedDataCFCA v = new CMSSignedDataCFCA(s);
            // The reader is given the package Base64-encoded, so load has to accept text as well
            // as DER.
            v.load(Base64.encode(gen.GetSignedDataForByte()));
            assertArrayEquals(msg, v.getContent());
            assertTrue(v.verify());
            // Verifying against supplied content checks it too: "two hand", one byte shorter, must
            // fail.
            assertTrue(v.verify(msg));
            assertFalse(v.verify("two hand".getBytes()));
            assertTrue(v.verify(c));
            assertTrue(v.verify(msg, c));
            // The certificate map is keyed like the values of skiToKey; the final flag is passed
            // as true.
            assertTrue(v.verify(msg, skiToKey, certs, true));
            for (int i = 0; i < 2; i++) {
                // Signer infos are taken by index from the loaded set, whose order need not follow
                // the order of the AddSigner calls.
                SignerInfo si = SignerInfo.getInstance(v.GetSignedData().getSignerInfos().getObjectAt(i));
                // the set is sorted: exactly one of the two certificates is this signer's
                assertTrue(v.verify(msg, c[0], si) != v.verify(msg, c[1], si));
            }
            v = new CMSSignedDataCFCA(s);
            v.load(file.getPath());
            // The stream form returns the signer's certificate, or null when the content does not
            // match, and either of the two signers may be the one returned.
            String signer = v.verify(new ByteArrayInputStream(msg)).getSubject();
            assertTrue(signer.equals(c[0].getSubject()) || signer.equals(c[1].getSubject()));
            assertNull(v.verify(new ByteArrayInputStream("two hand".getBytes())));
        }
    }

    /** A package without signers, or whose signer's certificate is neither embedded nor given, verifies no way. */
    @Test
    public void verifyFailsWithoutAKnownSigner() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair k = PkiTestSupport.rsa();
        X509Cert c = cert("CN=CA,O=Org,C=CN", PkiTestSupport.rsa(), "CN=Ida,O=Org,C=CN", k, 110);
        byte[] msg = "unsigned".getBytes();
        CMSSignedDataCFCA gen = new CMSSignedDataCFCA(s);
        gen.AddCert(c);
        // No signer was added, so the package holds the certificate and the content but no
        // signature to check.
        gen.Generate(msg, true, true);
        CMSSignedDataCFCA v = new CMSSignedDataCFCA(s);
        v.load(gen.GetSignedDataForByte());
        assertFalse(v.verify());
        Map certs = new HashMap();
        certs.put(c.getIssuer() + c.getSerialNumber(), c);
        // Even with a certificate map supplied, an empty SKI map still gives false, since there is
        // no signer to match.
        assertFalse(v.verify(msg, new HashMap(), certs, true));

        // This package has a signer but embeds no certificate. verify() and the stream form have
        // nothing to check with, while a supplied certificate array lets it succeed.
        gen = new CMSSignedDataCFCA(s);
        gen.AddSigner(k.getPrivateKey(), c, new Mechanism("SHA1withRSAEncryption"));
        gen.Generate(msg, true, true);
        // The reader used for the first package is loaded again, this time with the second one.
        v.load(gen.GetSignedDataForByte());
        assertFalse(v.verify());
        assertNull(v.verify(new ByteArrayInputStream(msg)));
        assertTrue(v.verify(new X509Cert[]{c}));
    }

    /** Job 3 with SHA1withDSA: the signature this class makes verifies, with and without signed attributes, from bytes and from a stream. */
    @Test
    public void signsAndVerifiesWithDsa() throws Exception {
        Session s = PkiTestSupport.soft();
        // The DSA key pair comes from the JDK provider, since the session refuses to generate DSA
        // pairs.
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        // The JDK's encoded public and private keys are wrapped with the type strings the library
        // uses for DSA.
        JKeyPair k = new JKeyPair(new JKey("DSA_Public", kp.getPublic().getEncoded()), new JKey("DSA_Private", kp.getPrivate().getEncoded()));
        // The certificate is issued by a fresh RSA key that is not kept.
        X509Cert c = cert("CN=CA,O=Org,C=CN", PkiTestSupport.rsa(), "CN=Jon,O=Org,C=CN", k, 111);
        byte[] msg = "signed by DSA".getBytes();
        // Each round toggles signed attributes, so DSA signing is checked both over the attribute
        // set and directly over the content.
        for (boolean attributes : new boolean[]{true, false}) {
            CMSSignedDataCFCA gen = new CMSSignedDataCFCA(s);
            gen.AddCert(c);
            gen.AddSigner(k.getPrivateKey(), c, new Mechanism("SHA1withDSA"));
            gen.Generate(msg, true, attributes, true);
            CMSSignedDataCFCA v = new CMSSignedDataCFCA(s);
            v.load(gen.GetSignedDataForByte());
            assertTrue(v.verify());
            // Appending "!" changes the content, so verification must fail.
            assertFalse(v.verify("signed by DSA!".getBytes()));
            assertEquals(c.getSubject(), v.verify(new ByteArrayInputStream(msg)).getSubject());
        }
    }
}
