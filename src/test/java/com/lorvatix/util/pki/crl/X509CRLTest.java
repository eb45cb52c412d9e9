/*
 * Builds CRLs with X509CRLGenerator, signs them through a Session, and reads them back with
 * X509CRL and with the JDK's X.509 CertificateFactory. The generator is given the issuer, update
 * times, signature algorithm, revoked serials and extensions before generateCRL signs with a
 * private key. The reader then answers revocation queries, returns the AKI extension and verifies
 * against a public key. An EC key from the hardware device, the SM2 fixture and an RSA key each
 * sign one test's CRLs.
 */
package com.lorvatix.util.pki.crl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.CRLNumberExt;

import org.bouncycastle.asn1.DEROctetString;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class X509CRLTest {

    /** Job 3 on the hardware device's EC key: revoked serials with reasons, CRL number and AKI, isRevoke, verify. */
    @Test
    public void generatedCrlReadsBack() throws Exception {
        // The hardware device must be initialized before a session can be opened on it.
        JCrypto.getInstance().initialize("JHARD_LIB", null);
        Session hard = JCrypto.getInstance().openSession("JHARD_LIB");
        JKeyPair ca = hard.generateKeyPair(new Mechanism("EC"), 256);
        // A fixed instant is used so thisUpdate can be compared exactly after the round trip.
        Date now = new Date(1760000000000L);
        X509CRLGenerator gen = new X509CRLGenerator();
        gen.setIssuer("CN=Test CA,C=CN");
        gen.setThisUpdate(now);
        // 86400000 ms is 24 hours, so nextUpdate falls one day after thisUpdate.
        gen.setNextUpdate(new Date(now.getTime() + 86400000L));
        gen.setSignatureAlg("SHA256withECDSA");
        // The string serial is read as hex, as the lookup of 0xA111 below shows, and CA_COMPROMISE
        // becomes its reason code.
        gen.addRevokeCert("A111", now, X509CRLGenerator.CA_COMPROMISE);
        // This serial is added without a reason, so its entry carries no reason code and the JDK
        // reports null.
        gen.addRevokeCert(BigInteger.valueOf(0xB222), now);
        CRLNumberExt number = new CRLNumberExt();
        number.SetCRLNumber(BigInteger.valueOf(500));
        gen.addExtension(number);
        AuthorityKeyIdentifierExt aki = new AuthorityKeyIdentifierExt(ca.getPublicKey());
        // Besides the key identifier, the AKI carries an issuer name and a serial, so its full
        // encoding is compared after reading.
        aki.setAuthorityCertIssuer("CN=Root,C=CN");
        aki.setAuthorityCertSerialNumber(BigInteger.valueOf(8888));
        gen.addExtension(aki);
        byte[] der = gen.generateCRL(ca.getPrivateKey(), hard);

        X509CRL crl = new X509CRL(der);
        assertEquals("CN=Test CA,C=CN", crl.getIssuer());
        assertEquals("SHA256withECDSA", crl.getSignatureAlgName());
        assertEquals(now, crl.getThisUpdate());
        // Lower-case "a111" still matches "A111", so hex serial strings are compared by value, not
        // by case.
        assertTrue(crl.isRevoke("a111"));
        assertTrue(crl.isRevoke(BigInteger.valueOf(0xB222)));
        assertFalse(crl.isRevoke("C333"));
        assertArrayEquals(aki.encode(), crl.getAuthorityKeyIdentifierExt().encode());
        assertTrue(crl.verify(ca.getPublicKey(), hard));
        // A new EC key from the software session is a different key, so the signature must not
        // check out.
        assertFalse(crl.verify(PkiTestSupport.soft().generateKeyPair(new Mechanism("EC"), 256).getPublicKey(), hard));

        // Parsing with the JDK checks the DER apart from X509CRL.
        java.security.cert.X509CRL jdk = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(der));
        assertEquals(CRLReason.CA_COMPROMISE, jdk.getRevokedCertificate(BigInteger.valueOf(0xA111)).getRevocationReason());
        assertNull(jdk.getRevokedCertificate(BigInteger.valueOf(0xB222)).getRevocationReason());
        assertArrayEquals(new DEROctetString(number.encode()).getEncoded(), jdk.getExtensionValue("2.5.29.20"));
    }

    /** Job 3 with SM2: a SCHwithECDSA CRL of OpenSSL's key verifies with its public key, not with another SM2 key. */
    @Test
    public void sm2Crl() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.sm2();
        X509CRLGenerator gen = new X509CRLGenerator();
        gen.setIssuer("CN=SM2 CA,O=Lorvatix,C=CN");
        gen.setThisUpdate(new Date());
        gen.setSignatureAlg("SCHwithECDSA");
        gen.addRevokeCert("A111", new Date());
        X509CRL crl = new X509CRL(gen.generateCRL(ca.getPrivateKey(), s));
        assertTrue(crl.isRevoke("a111"));
        assertTrue(crl.verify(ca.getPublicKey(), s));
        // The bytes of other.pem are used as a public key of type "ECDES_Public" that did not sign
        // this CRL.
        assertFalse(crl.verify(new JKey("ECDES_Public", PkiTestSupport.sm2Pem("other.pem")), s));
    }

    /** A CRL without extensions has no AKI; an unknown signature name is refused. */
    @Test
    public void plainCrlAndUnknownAlgorithm() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        X509CRLGenerator gen = new X509CRLGenerator();
        gen.setIssuer("CN=Test CA");
        gen.setThisUpdate(new Date());
        gen.setSignatureAlg("SHA1withRSAEncryption");
        X509CRL crl = new X509CRL(gen.generateCRL(ca.getPrivateKey(), s));
        // With no extensions added, the AKI getter returns null.
        assertNull(crl.getAuthorityKeyIdentifierExt());
        // No serials were added, so nothing reads as revoked.
        assertFalse(crl.isRevoke(BigInteger.ONE));
        assertTrue(crl.verify(ca.getPublicKey(), s));
        try {
            // The setter itself rejects a name it does not know, before any CRL is generated.
            gen.setSignatureAlg("SHA512withRSA");
            fail();
        } catch (PKIException expected) {
        }
    }
}
