/*
 * Tests SignatureUtil's PKCS#7 and PKCS#1 signing against certificates made by PkiTestSupport from
 * RSA keys. Signing and verifying use separate SignatureUtil instances. The signed content, signer
 * certificates and signed MAC are read from the verifying instance after its verify call, so those
 * getters depend on a verify having run first. The tests cover attached and detached messages,
 * signatures over a precomputed hash, co-signing and file signing in 1024-byte blocks. They also
 * cover time-stamp tokens built here with the BouncyCastle CMS generator, and PKCS#1 and hash
 * calls with refused algorithm names.
 */
package com.lorvatix.util.pki.api;

import static com.lorvatix.util.pki.PkiTestSupport.cert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SignatureUtilTest {

    /**
     * SHA1 with RSA, the algorithm most of the calls use.
     */
    private static final String SHA1 = SignatureUtil.SHA1_RSA;

    /** Job 1 in memory: attached, detached, by hash (SHA1, and SHA256 co-signed), with MAC; tampered content fails. */
    @Test
    public void signsAndVerifiesPkcs7Messages() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair k = PkiTestSupport.rsa();
        // The chain holds only the signer's certificate, not the CA's.
        X509Cert c = cert("CN=CA,O=Org,C=CN", ca, "CN=Alice,O=Org,C=CN", k, 11);
        X509Cert[] chain = {c};
        byte[] msg = "pay 100".getBytes();
        SignatureUtil su = new SignatureUtil();

        SignatureUtil v = new SignatureUtil();
        // With true the package is attached and carries msg, which verify then exposes through
        // getSignedContent.
        assertTrue(v.p7VerifySignMessage(su.p7SignMessage(true, msg, SHA1, k.getPrivateKey(), chain, s), s));
        assertArrayEquals(msg, v.getSignedContent());
        assertEquals(c.getSubject(), v.getSigerCert()[0].getSubject());

        assertTrue(new SignatureUtil().p7VerifySignMessage(
                su.p7SignMessage(true, msg, SignatureUtil.SHA256_RSA, k.getPrivateKey(), chain, s), s));

        byte[] detached = su.p7SignMessage(false, msg, SignatureUtil.MD5_RSA, k.getPrivateKey(), chain, s);
        // Detached verification needs the original bytes. Different bytes return false rather than
        // throwing.
        assertTrue(new SignatureUtil().p7VerifySignMessageDetached(msg, detached, s));
        assertFalse(new SignatureUtil().p7VerifySignMessageDetached("pay 900".getBytes(), detached, s));

        // The hash comes from the same utility, and its output is passed straight to p7SignByHash.
        byte[] hash = su.hash(msg, "SHA1", s);
        byte[] byHash = su.p7SignByHash(hash, SHA1, k.getPrivateKey(), chain, s);
        assertTrue(new SignatureUtil().p7VerifySignByHash(hash, byHash, s));
        // A package signed over one hash fails against the hash of other content.
        assertFalse(new SignatureUtil().p7VerifySignByHash(su.hash("x".getBytes(), "SHA1", s), byHash, s));
        byte[] hash256 = su.hash(msg, "SHA256", s);
        byHash = su.p7SignByHash(hash256, SignatureUtil.SHA256_RSA, k.getPrivateKey(), chain, s);
        // Re-signing a by-hash package adds another signature over the same SHA256 hash, and
        // verification still succeeds.
        byHash = su.p7ReSignByHash(hash256, byHash, SignatureUtil.SHA256_RSA, k.getPrivateKey(), chain, s);
        assertTrue(new SignatureUtil().p7VerifySignByHash(hash256, byHash, s));

        v = new SignatureUtil();
        assertTrue(v.p7VerifySignMessage(su.p7SignMessageWithMAC(true, msg, SHA1, k.getPrivateKey(), chain, s), s));
        // The signed MAC comes back equal to the value MACAddressUtil reports.
        assertEquals(MACAddressUtil.getMacAddress(), v.getSignedMAC());
    }

    /** Job 1 co-sign: a second and third signer on an attached and a detached signature; every signer verifies. */
    @Test
    public void coSignsPkcs7Messages() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair[] k = {PkiTestSupport.rsa(), PkiTestSupport.rsa(), PkiTestSupport.rsa()};
        X509Cert[] c = new X509Cert[3];
        for (int i = 0; i < 3; i++) {
            c[i] = cert("CN=CA,O=Org,C=CN", ca, "CN=Signer" + i + ",O=Org,C=CN", k[i], 20 + i);
        }
        byte[] msg = "contract".getBytes();
        SignatureUtil su = new SignatureUtil();
        // Signer 0 starts both packages, and the loop adds signers 1 and 2 to each.
        byte[] att = su.p7SignMessage(true, msg, SHA1, k[0].getPrivateKey(), new X509Cert[]{c[0]}, s);
        byte[] det = su.p7SignMessage(false, msg, SHA1, k[0].getPrivateKey(), new X509Cert[]{c[0]}, s);
        for (int i = 1; i < 3; i++) {
            att = su.p7ReSignMessage(att, SHA1, k[i].getPrivateKey(), new X509Cert[]{c[i]}, s);
            det = su.p7ReSignMessageDetached(msg, det, SHA1, k[i].getPrivateKey(), new X509Cert[]{c[i]}, s);
        }
        SignatureUtil v = new SignatureUtil();
        assertTrue(v.p7VerifySignMessage(att, s));
        assertArrayEquals(msg, v.getSignedContent());
        assertEquals(3, v.getSigerCert().length);
        // Signer certificates come back in signing order, so index 2 is the last co-signer.
        assertEquals(c[2].getSubject(), v.getSigerCert()[2].getSubject());
        v = new SignatureUtil();
        assertTrue(v.p7VerifySignMessageDetached(msg, det, s));
        assertEquals(3, v.getSigerCert().length);
        // One changed letter in the content makes the detached check fail.
        assertFalse(new SignatureUtil().p7VerifySignMessageDetached("contracT".getBytes(), det, s));
        // a package whose signer was changed after signing fails
        byte[] der = Base64.decode(att);
        // att is Base64 text, so it is decoded, one bit five bytes from the end of the DER is
        // flipped, and the result is encoded again. Verify returns false for it.
        der[der.length - 5] ^= 1;
        assertFalse(new SignatureUtil().p7VerifySignMessage(Base64.encode(der), s));
    }

    /** Job 1 files: attached, detached to a file and to a message, with MAC, co-sign of each; tampered file fails. */
    @Test
    public void signsAndVerifiesFiles() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair k1 = PkiTestSupport.rsa();
        JKeyPair k2 = PkiTestSupport.rsa();
        X509Cert c1 = cert("CN=CA,O=Org,C=CN", ca, "CN=One,O=Org,C=CN", k1, 31);
        X509Cert c2 = cert("CN=CA,O=Org,C=CN", ca, "CN=Two,O=Org,C=CN", k2, 32);
        File dir = Files.createTempDirectory("p7").toFile();
        String in = new File(dir, "in.txt").getPath();
        String p7 = new File(dir, "in.p7").getPath();
        String out = new File(dir, "out.txt").getPath();
        // 10000 bytes of i*7 mod 256: nine full 1024-byte blocks plus a last one of 784.
        byte[] content = new byte[10000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        Files.write(new File(in).toPath(), content);
        SignatureUtil su = new SignatureUtil();

        su.p7SignFileWithMAC(true, in, p7, 1024, SHA1, k1.getPrivateKey(), c1, s);
        SignatureUtil v = new SignatureUtil();
        // Verifying an attached file package writes the recovered content to out, which is
        // compared to the input next.
        assertTrue(v.p7VerifySignFile(out, p7, 1024, s));
        assertArrayEquals(content, Files.readAllBytes(new File(out).toPath()));
        assertEquals(MACAddressUtil.getMacAddress(), v.getSignedMAC());
        assertEquals(c1.getSubject(), v.getSigerCert()[0].getSubject());

        // SHA-256; a message verified before on the same instance leaves the file's signer as the answer
        v = new SignatureUtil();
        assertTrue(v.p7VerifySignMessage(su.p7SignMessage(true, content, SHA1, k2.getPrivateKey(), new X509Cert[]{c2}, s), s));
        // p7 is overwritten with a SHA256 package by k1, so the file verify must report c1, not
        // the c2 of the earlier message.
        su.p7SignFile(true, in, p7, 1024, SignatureUtil.SHA256_RSA, k1.getPrivateKey(), c1, s);
        assertTrue(v.p7VerifySignFile(out, p7, 1024, s));
        assertEquals(c1.getSubject(), v.getSigerCert()[0].getSubject());

        String p7b = new File(dir, "co.p7").getPath();
        // Co-signing reads the package at p7 and writes the two-signer result to a separate path.
        su.p7ReSignFile(p7, p7b, 1024, SHA1, k2.getPrivateKey(), c2, s);
        v = new SignatureUtil();
        assertTrue(v.p7VerifySignFile(out, p7b, 1024, s));
        assertEquals(2, v.getSigerCert().length);

        // p7 now holds a detached MD5 signature, and the co-sign adds SHA1 by k2, so one package
        // mixes digests.
        su.p7SignFile(false, in, p7, 1024, SignatureUtil.MD5_RSA, k1.getPrivateKey(), c1, s);
        su.p7ReSignFileDetached(in, p7, p7b, 1024, SHA1, k2.getPrivateKey(), c2, s);
        v = new SignatureUtil();
        // Detached file verification reads the content from in and the signatures from p7b.
        assertTrue(v.p7VerifySignFileDetached(in, p7b, 1024, s));
        assertEquals(2, v.getSigerCert().length);

        // The OutMsg variants return the package as bytes instead of writing a file. The MAC
        // variant starts it, and a co-sign adds the second signer.
        byte[] msg = su.p7SignFileDetachedOutMsgWithMAC(in, 1024, SHA1, k1.getPrivateKey(), c1, s);
        msg = su.p7ReSignFileDetachedOutMsg(in, msg, 1024, SHA1, k2.getPrivateKey(), c2, s);
        assertTrue(new SignatureUtil().p7VerifySignFileDetachedOutMsg(in, msg, 1024, s));
        byte[] plain = su.p7SignFileDetachedOutMsg(in, 1024, SHA1, k1.getPrivateKey(), c1, s);
        // One bit of the file is flipped after signing and written back.
        content[5000] ^= 1;
        Files.write(new File(in).toPath(), content);
        try {
            // Unlike the in-memory detached check, a mismatch on this file path throws
            // PKIException instead of returning false.
            new SignatureUtil().p7VerifySignFileDetachedOutMsg(in, plain, 1024, s);
            fail("tampered file verified");
        } catch (PKIException expected) {
            // BouncyCastle reports the message digest mismatch
        }
    }

    /** Job 1 time stamp: a TSTInfo token signed by a TSA verifies, and its signing time is read back. */
    @Test
    public void readsTimeStampTokens() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair tsa = PkiTestSupport.rsa();
        X509Cert c = cert("CN=CA,O=Org,C=CN", ca, "CN=TSA,O=Org,C=CN", tsa, 41);
        // Rounded down to whole seconds because the time read back is formatted to the second. A
        // token made at 12.7 s reads back as 12 s, which is still at or after before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        TSTInfo info = new TSTInfo(new DERObjectIdentifier("1.2.3.4"), new MessageImprint(new AlgorithmIdentifier(
                PKCSObjectIdentifiers.sha1), new byte[20]), new DERInteger(1), new DERGeneralizedTime(new Date()),
                null, null, null, null, null);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // The TSA signs with SHA1 and its certificate is embedded in the token, so verifyTimeStamp
        // has the signer certificate at hand.
        gen.addSigner(Parser.convertPrivateKey(tsa.getPrivateKey()), Parser.convertX509Cert(c), CMSSignedDataGenerator.DIGEST_SHA1);
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(Parser.convertX509Cert(c))), "BC"));
        // The TSTInfo is encapsulated (true) under the id-ct-TSTInfo content type, and the token
        // is Base64 text like the other packages.
        byte[] token = Base64.encode(gen.generate(PKCSObjectIdentifiers.id_ct_TSTInfo.getId(),
                new CMSProcessableByteArray(info.getEncoded()), true, "BC").getEncoded());

        SignatureUtil su = new SignatureUtil();
        assertTrue(su.verifyTimeStamp(token, s));
        assertEquals(c.getSubject(), su.getSigerCert()[0].getSubject());
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(su.getTimeFromTimeStamp(token)).getTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    /** Job 4: PKCS#1 sign and verify of a message and of a hash, MD5/SHA1/SHA256 hashes of bytes and of a file; other algorithms refused. */
    @Test
    public void signsPkcs1AndHashes() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair k = PkiTestSupport.rsa();
        // Self-signed: k is both issuer and subject.
        X509Cert c = cert("CN=Self", k, "CN=Self", k, 51);
        byte[] msg = "abc".getBytes();
        SignatureUtil su = new SignatureUtil();
        // hash returns printable text rather than raw digest bytes, hence the String comparison.
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", new String(su.hash(msg, "SHA1", s)));
        File f = File.createTempFile("hash", ".txt");
        Files.write(f.toPath(), msg);
        // The file form takes a path and a numeric argument, 2 here, before the algorithm name.
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", new String(su.hash(f.getPath(), 2, "MD5", s)));

        for (String alg : new String[]{SignatureUtil.MD5_RSA, SHA1, SignatureUtil.SHA256_RSA}) {
            byte[] sig = su.p1SignMessage(msg, alg, k.getPrivateKey(), s);
            assertTrue(su.p1VerifySignMessage(msg, sig, alg, c, s));
            assertFalse(su.p1VerifySignMessage("abd".getBytes(), sig, alg, c, s));
            // The digest name is the part of the algorithm name before with;
            // SHA512withRSAEncryption would give SHA512.
            String digest = alg.substring(0, alg.indexOf("with"));
            byte[] hash = su.hash(msg, digest, s);
            byte[] byHash = su.p1SignByHash(hash, alg, k.getPrivateKey(), s);
            // a signature by hash is the PKCS#1 signature of the message itself
            assertArrayEquals(sig, byHash);
            assertTrue(su.p1VerifySignByHash(hash, byHash, alg, c, s));
            // Verifying by hash against the hash of different content returns false.
            assertFalse(su.p1VerifySignByHash(su.hash("abd".getBytes(), digest, s), byHash, alg, c, s));
        }
        try {
            // SHA512 is refused for both signing and hashing, and each refusal is a PKIException
            // whose message carries its own code.
            su.p1SignMessage(msg, "SHA512withRSAEncryption", k.getPrivateKey(), s);
            fail();
        } catch (PKIException expected) {
            assertTrue(expected.getMessage().contains("850911"));
        }
        try {
            su.hash(msg, "SHA512", s);
            fail();
        } catch (PKIException expected) {
            assertTrue(expected.getMessage().contains("850923"));
        }
    }
}
