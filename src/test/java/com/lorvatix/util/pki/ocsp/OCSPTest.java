/*
 * Checks the library's OCSP types against BouncyCastle's. A CertificateID built three ways must
 * match BouncyCastle's for the same CA and serial. A request goes through OCSPReqGenerator and is
 * read back by OCSPReq, both unsigned and signed, and a response encoded by BouncyCastle's
 * generators is read by OCSPResp. The request and response steps both use the CertificateID and
 * the serial set up at the start, so they depend on the ID matching first.
 */
package com.lorvatix.util.pki.ocsp;

import static com.lorvatix.util.pki.PkiTestSupport.cert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OCSPTest {

    /** Job 4: CertificateID, unsigned and signed requests read back and verified, a built response read. */
    @Test
    public void requestsAndResponses() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair user = PkiTestSupport.rsa();
        X509Cert caCert = cert("CN=Test CA,C=CN", ca, "CN=Test CA,C=CN", ca, 1);
        X509Cert userCert = cert("CN=Test CA,C=CN", ca, "CN=User,C=CN", user, 0x1234);
        BigInteger sn = userCert.getSerialNumber();

        // HASH_SHA1 selects the hash used over the CA's name and key; comparing the ASN.1 form
        // below checks the encoding itself, not only equals.
        CertificateID id = new CertificateID(CertificateID.HASH_SHA1, caCert, sn, s);
        org.bouncycastle.ocsp.CertificateID bcId =
                new org.bouncycastle.ocsp.CertificateID(CertificateID.HASH_SHA1, Parser.convertX509Cert(caCert), sn);
        assertEquals(bcId.toASN1Object(), id.toASN1Object());
        // Passes only if the serial string is read as hexadecimal: "1234" gives 0x1234, the serial
        // given to cert above, not decimal 1234.
        assertEquals(id, new CertificateID(CertificateID.HASH_SHA1, caCert, "1234", s));
        // Built from the issuer name and public key bytes alone, without the whole CA certificate,
        // the ID must still come out equal.
        assertEquals(id, new CertificateID(CertificateID.HASH_SHA1, caCert.getIssuer(), caCert.getPublicKeyData(), sn, s));

        OCSPReqGenerator gen = new OCSPReqGenerator();
        gen.addRequest(id);
        gen.setRequestorName("CN=Requestor,C=CN", 4);
        // Encoding and parsing again makes the checks below read the DER rather than the
        // generator's own objects.
        OCSPReq unsigned = new OCSPReq(gen.generateRequest().getEncoded());
        assertFalse(unsigned.isSigned());
        assertEquals(1, unsigned.getVersion());
        assertEquals("CN=Requestor,C=CN", unsigned.getRequestorName());
        assertEquals(sn, unsigned.getRequestList()[0].getCertID().getSerialNumber());
        // Verifying an unsigned request must throw PKIException rather than return false.
        try {
            unsigned.verify(ca.getPublicKey(), s);
            fail();
        } catch (PKIException expected) {
        }

        OCSPReq signed = new OCSPReq(gen.generateRequest("SHA256withRSAEncryption", user.getPrivateKey(),
                new X509Cert[]{userCert}, s).getEncoded());
        assertTrue(signed.isSigned());
        assertEquals("1.2.840.113549.1.1.11", signed.getSignatureAlgOID());
        assertArrayEquals(userCert.getEncoded(), signed.getCerts()[0].getEncoded());
        assertTrue(signed.verify(user.getPublicKey(), s));
        // A signed request checked with another key returns false instead of throwing, unlike the
        // unsigned case above.
        assertFalse(signed.verify(ca.getPublicKey(), s));

        // The response is built entirely by BouncyCastle, with the responder identified by the
        // CA's public key, so OCSPResp is tested on bytes it did not produce.
        BasicOCSPRespGenerator bg = new BasicOCSPRespGenerator(Parser.convertPublicKey(ca.getPublicKey()));
        bg.addResponse(bcId, CertificateStatus.GOOD);
        BasicOCSPResp basic = bg.generate("SHA1withRSA", Parser.convertPrivateKey(ca.getPrivateKey()), null, new Date(), "BC");
        OCSPResp resp = new OCSPResp(new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic).getEncoded());
        assertEquals(0, resp.getStatus());
        BasicOCSPResp read = (BasicOCSPResp) resp.getResponseObject();
        assertEquals(bcId, read.getResponses()[0].getCertID());
        // BouncyCastle represents a GOOD status as null, so null here means the status came
        // through the round trip.
        assertNull(read.getResponses()[0].getCertStatus());
        // The responder's key hash must equal what RespID computes from the same CA public key.
        assertArrayEquals(read.getResponderId().toASN1Object().getKeyHash(), new RespID(ca.getPublicKey()).getIDByKey());
        assertEquals("CN=Responder,C=CN", new RespID("CN=Responder,C=CN").getIDByName());
    }
}
