/*
 * Exercises PKCS7SignedData from generation through loading and verification. A signer builds the
 * encoded package, then a second instance loads it (as DER, as Base64 bytes or from a Base64 file)
 * and checks signatures against the embedded content, a chain, a stream or a precomputed hash.
 * Co-signing through reSignSignedData adds signer infos to a loaded package, and BouncyCastle's
 * CMSSignedData counts signers, certificates and CRLs to confirm the structure. RSA, EC and SM2
 * keys are covered, and CRLs come from the crl helper.
 */
package com.lorvatix.util.pki.pkcs;

import static com.lorvatix.util.pki.PkiTestSupport.cert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import com.lorvatix.util.pki.crl.X509CRLGenerator;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.security.cert.CertStore;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PKCS7SignedDataTest {

    /** Job 3: generate with a CRL, load from bytes and file, verify each way, content; SHA256 with MAC attribute, verified from bytes and from a stream. */
    @Test
    public void generatesLoadsAndVerifies() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair k = PkiTestSupport.rsa();
        X509Cert c = cert("CN=CA,O=Org,C=CN", ca, "CN=Carl,O=Org,C=CN", k, 81);
        X509Cert[] chain = {c};
        X509CRL crl = crl(s, ca);
        byte[] msg = "to be signed".getBytes();

        PKCS7SignedData p7 = new PKCS7SignedData(s);
        // The leading true keeps the content inside the package, which is why getContent and the
        // no-argument verify work below; the later runs with false need the message passed in.
        byte[] ci = p7.generateSignedDataContent(p7.generateSignedData(true, PKCS7SignedData.DATA, msg,
                new Mechanism("SHA256"), k.getPrivateKey(), chain, new X509CRL[]{crl}));
        // the certificate set holds the certificate and the CRL set the CRL
        CertStore store = new CMSSignedData(ci).getCertificatesAndCRLs("Collection", "BC");
        assertEquals(1, store.getCertificates(null).size());
        assertEquals(1, store.getCRLs(null).size());

        PKCS7SignedData v = new PKCS7SignedData(s);
        v.loadDer(ci);
        // Verification with no argument, with the chain, with a content stream, and with other
        // bytes; changing the last letter must fail.
        assertTrue(v.verifyP7SignedData());
        assertTrue(v.verifyP7SignedData(chain));
        assertTrue(v.verifyP7SignedData(new ByteArrayInputStream(msg)));
        assertFalse(v.verifyP7SignedData("to be signeD".getBytes()));
        assertArrayEquals(msg, v.getContent());
        assertEquals(c.getSubject(), v.getSignerCerts()[0].getSubject());
        // The Base64 copy goes to a temp file because loadBase64 takes a path.
        File f = File.createTempFile("pkcs7", ".b64");
        Files.write(f.toPath(), Base64.encode(ci));
        v = new PKCS7SignedData(s);
        v.loadBase64(f.getPath());
        assertTrue(v.verifyP7SignedData(msg, chain));

        // Detached this time, signed with a MAC attribute and no CRLs.
        byte[] mac = p7.generateSignedDataContent(p7.generateSignedDataWithMAC(false, PKCS7SignedData.DATA, msg,
                new Mechanism("SHA256"), k.getPrivateKey(), chain, null));
        v = new PKCS7SignedData(s);
        // load takes the Base64 text here and raw DER in signsWithSm2.
        v.load(Base64.encode(mac));
        assertTrue(v.verifyP7SignedData(msg));
        assertTrue(v.verifyP7SignedData(new ByteArrayInputStream(msg)));
        assertFalse(v.verifyP7SignedData(new ByteArrayInputStream("to be signeD".getBytes())));
        // The signed MAC attribute must hold this machine's address as MACAddressUtil reports it.
        assertEquals(MACAddressUtil.getMacAddress(), v.getSignedMAC());
        assertFalse(v.verifyP7SignedData("to be signeD".getBytes()));
    }

    /** Job 3 with SCH: attached and detached SM2 signatures of OpenSSL's key verify, not for changed content; a co-signature too. */
    @Test
    public void signsWithSm2() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair k = PkiTestSupport.sm2();
        // The certificate is loaded from PEM and paired with the SM2 private key above;
        // verification below depends on the two matching.
        X509Cert[] chain = {new X509Cert(PkiTestSupport.sm2Pem("cert.pem"))};
        byte[] msg = "to be signed".getBytes();
        PKCS7SignedData p7 = new PKCS7SignedData(s);
        PKCS7SignedData v = new PKCS7SignedData(s);
        v.load(p7.generateSignedDataContent(p7.generateSignedData(true, PKCS7SignedData.DATA, msg, new Mechanism("SCH"),
                k.getPrivateKey(), chain, null)));
        assertTrue(v.verifyP7SignedData());
        assertFalse(v.verifyP7SignedData("to be signeD".getBytes()));

        // reSignSignedData on the loaded package adds a second signer info, which CMSSignedData
        // counts as 2.
        byte[] both = p7.generateSignedDataContent(v.reSignSignedData(new Mechanism("SCH"), k.getPrivateKey(), chain, null));
        assertEquals(2, new CMSSignedData(both).getSignerInfos().size());
        // Loading into v again replaces the single-signer package, and the no-argument verify must
        // still succeed.
        v.load(both);
        assertTrue(v.verifyP7SignedData());

        // SM2 again, now detached and with the MAC attribute.
        v.load(p7.generateSignedDataContent(p7.generateSignedDataWithMAC(false, PKCS7SignedData.DATA, msg, new Mechanism("SCH"),
                k.getPrivateKey(), chain, null)));
        assertTrue(v.verifyP7SignedData(msg));
        assertFalse(v.verifyP7SignedData("to be signeD".getBytes()));
    }

    /**
     * Builds a CRL without entries under the CA's name, signed by the CA's key; only issuer,
     * thisUpdate and signature algorithm are set.
     */
    private static X509CRL crl(Session s, JKeyPair ca) throws Exception {
        X509CRLGenerator crlGen = new X509CRLGenerator();
        crlGen.setIssuer("CN=CA,O=Org,C=CN");
        crlGen.setThisUpdate(new Date());
        crlGen.setSignatureAlg("SHA1withRSAEncryption");
        return new X509CRL(crlGen.generateCRL(ca.getPrivateKey(), s));
    }

    /** Job 3 on streams and co-signs: a stream that comes in two parts is signed whole; co-signing a package without CRLs
     *  takes the given CRL, and a later co-sign without CRLs keeps it; a stream verifies against every signer. */
    @Test
    public void signsStreamsAndCoSignsWithCrls() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair k = PkiTestSupport.rsa();
        X509Cert[] chain = {cert("CN=CA,O=Org,C=CN", ca, "CN=Dora,O=Org,C=CN", k, 82)};
        byte[] msg = "to be signed".getBytes();
        PKCS7SignedData p7 = new PKCS7SignedData(s);
        PKCS7SignedData v = new PKCS7SignedData(s);
        // The 12-byte message arrives as 4 bytes and then 8 from a SequenceInputStream, so signing
        // must keep reading past the end of the first stream.
        v.loadDer(p7.generateSignedDataContent(p7.generateSignedData(true, PKCS7SignedData.DATA, new SequenceInputStream(
                new ByteArrayInputStream(msg, 0, 4), new ByteArrayInputStream(msg, 4, msg.length - 4)), new Mechanism("SHA256"),
                k.getPrivateKey(), chain, null)));
        // Equal content shows that both parts were read and kept in order.
        assertArrayEquals(msg, v.getContent());
        // The first co-sign, SHA1 with a CRL, is applied to a package that has no CRLs yet.
        v.loadDer(p7.generateSignedDataContent(v.reSignSignedData(new Mechanism("SHA1"), k.getPrivateKey(), chain,
                new X509CRL[]{crl(s, ca)})));
        // The second co-sign passes no CRLs; the package must keep the one added before.
        byte[] three = p7.generateSignedDataContent(v.reSignSignedData(new Mechanism("SHA256"), k.getPrivateKey(), chain, null));
        CMSSignedData cms = new CMSSignedData(three);
        // One original signer plus two co-signers gives 3.
        assertEquals(3, cms.getSignerInfos().size());
        assertEquals(1, cms.getCertificatesAndCRLs("Collection", "BC").getCRLs(null).size());
        v.loadDer(three);
        // A stream of the content must verify against the package's signers; a stream with one
        // changed letter must not.
        assertTrue(v.verifyP7SignedData(new ByteArrayInputStream(msg)));
        assertFalse(v.verifyP7SignedData(new ByteArrayInputStream("to be signeD".getBytes())));
    }

    /** Job 3 by hash with an EC key: signed and co-signed, the hash and the content verify; another hash does not. */
    @Test
    public void signsByHashWithEcKey() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ec = s.generateKeyPair(new Mechanism("EC"), 256);
        X509Cert[] chain = {cert("CN=Eli,O=Org,C=CN", ec, "CN=Eli,O=Org,C=CN", ec, 83)};
        byte[] msg = "to be signed".getBytes();
        // The SHA1 hash is computed here, outside the signer, and the mechanism passed with it
        // names the same digest.
        byte[] hash = s.digest(new Mechanism("SHA1"), msg);
        PKCS7SignedData p7 = new PKCS7SignedData(s);
        PKCS7SignedData v = new PKCS7SignedData(s);
        v.loadDer(p7.generateSignedDataContent(p7.generateSignedDataByHash(PKCS7SignedData.DATA, hash, new Mechanism("SHA1"),
                ec.getPrivateKey(), chain, null)));
        assertTrue(v.verifyP7SignedDataByHash(hash));
        // The hash of changed content must fail.
        assertFalse(v.verifyP7SignedDataByHash(s.digest(new Mechanism("SHA1"), "to be signeD".getBytes())));
        // Co-signs by hash on the loaded package; the plain content then verifies, so the verifier
        // digests msg itself.
        v.loadDer(p7.generateSignedDataContent(v.reSignSignedDataByHash(hash, new Mechanism("SHA1"), ec.getPrivateKey(), chain, null)));
        assertTrue(v.verifyP7SignedData(msg));
    }
}
