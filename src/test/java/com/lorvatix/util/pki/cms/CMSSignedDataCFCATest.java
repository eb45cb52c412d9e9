package com.lorvatix.util.pki.cms;

import static com.lorvatix.util.pki.PkiTestSupport.cert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cert.X509Cert;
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
        Map skiToKey = new HashMap();
        for (int i = 0; i < 2; i++) {
            SubjectKeyIdentifier ski = new SubjectKeyIdentifier(Parser.key2SPKI(k[i].getPublicKey()));
            c[i] = cert("CN=CA,OU=Unit,O=Org,C=CN", ca, "CN=Signer" + i + ",O=Org,C=CN", k[i], 100 + i,
                    PkiTestSupport.ext("2.5.29.14", false, ski));
            skiToKey.put(new String(Base64.encode(ski.getKeyIdentifier())), c[i].getIssuer() + c[i].getSerialNumber());
        }
        byte[] msg = "two hands".getBytes();
        File file = File.createTempFile("cfca", ".p7");
        for (boolean byIssuer : new boolean[]{true, false}) {
            CMSSignedDataCFCA gen = new CMSSignedDataCFCA(s);
            Map certs = new HashMap();
            for (int i = 0; i < 2; i++) {
                gen.AddCert(c[i]);
                gen.AddSigner(k[i].getPrivateKey(), c[i], new Mechanism("SHA256withRSAEncryption"));
                certs.put(c[i].getIssuer() + c[i].getSerialNumber(), c[i]);
            }
            gen.Generate(msg, true, byIssuer, byIssuer);
            gen.GetSignedDataForFile(file.getPath());

            CMSSignedDataCFCA v = new CMSSignedDataCFCA(s);
            v.load(Base64.encode(gen.GetSignedDataForByte()));
            assertArrayEquals(msg, v.getContent());
            assertTrue(v.verify());
            assertTrue(v.verify(msg));
            assertFalse(v.verify("two hand".getBytes()));
            assertTrue(v.verify(c));
            assertTrue(v.verify(msg, c));
            assertTrue(v.verify(msg, skiToKey, certs, true));
            for (int i = 0; i < 2; i++) {
                SignerInfo si = SignerInfo.getInstance(v.GetSignedData().getSignerInfos().getObjectAt(i));
                // the set is sorted: exactly one of the two certificates is this signer's
                assertTrue(v.verify(msg, c[0], si) != v.verify(msg, c[1], si));
            }
            v = new CMSSignedDataCFCA(s);
            v.load(file.getPath());
            String signer = v.verify(new ByteArrayInputStream(msg)).getSubject();
            assertTrue(signer.equals(c[0].getSubject()) || signer.equals(c[1].getSubject()));
            assertNull(v.verify(new ByteArrayInputStream("two hand".getBytes())));
        }
    }
}
