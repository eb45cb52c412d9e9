/*
 * Checks that X509Cert loads one certificate from DER, Base64, PEM and from a stream that arrives
 * in pieces, reports its header fields and extensions, and verifies its signature. The
 * certificates come from PkiTestSupport: a software Session, fresh RSA key pairs, SM2 fixture
 * files and the cert builder. That builder's fixed validity times and unique ids are the values
 * the getters are checked against. Extensions are built first, embedded by cert(...), then fetched
 * by the typed getters in the same order, so a built extension and its read-back copy share an
 * index.
 */
package com.lorvatix.util.pki.cert;

import static com.lorvatix.util.pki.PkiTestSupport.cert;
import static com.lorvatix.util.pki.PkiTestSupport.ext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.Extension;
import com.lorvatix.util.pki.extension.ICRegistrationNumberExt;
import com.lorvatix.util.pki.extension.IdentifyCodeExt;
import com.lorvatix.util.pki.extension.InsuranceNumberExt;
import com.lorvatix.util.pki.extension.IssuerAlternativeNamesExt;
import com.lorvatix.util.pki.extension.KeyUsageExt;
import com.lorvatix.util.pki.extension.NameConstraintsExt;
import com.lorvatix.util.pki.extension.OrganizationCodeExt;
import com.lorvatix.util.pki.extension.PolicyConstraintsExt;
import com.lorvatix.util.pki.extension.PolicyInformationExt;
import com.lorvatix.util.pki.extension.PolicyMappingsExt;
import com.lorvatix.util.pki.extension.SelfDefExtension;
import com.lorvatix.util.pki.extension.SubjectAltNameExt;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class X509CertTest {

    /** Job 2 for SM2: OpenSSL's self-signed SM2-with-SM3 certificate verifies with its key, and not once its signature is changed. */
    @Test
    public void verifiesAnSm2Certificate() throws Exception {
        // The software session is needed only for signature checks; the X509Cert constructor does
        // not take it.
        Session s = PkiTestSupport.soft();
        byte[] der = PkiTestSupport.sm2Pem("cert.pem");
        X509Cert c = new X509Cert(der);
        assertTrue(c.verify(c.getPublicKey(), s));
        // In DER the signature BIT STRING is the last field of a certificate, so flipping the low
        // bit of the last byte changes only the signature value and the bytes still parse.
        der[der.length - 1] ^= 1;
        // The altered bytes are parsed again into a new object and checked against the key read
        // from the unaltered certificate.
        assertFalse(new X509Cert(der).verify(c.getPublicKey(), s));
    }

    /** Job 2: DER, Base64, PEM and a stream in parts load; getters; every extension getter, each encoding again as built; verify with the right and a wrong key. */
    @Test
    public void readsCertificatesAndTheirExtensions() throws Exception {
        Session s = PkiTestSupport.soft();
        JKeyPair ca = PkiTestSupport.rsa();
        JKeyPair user = PkiTestSupport.rsa();
        // Key usage is marked critical so the criticality comparison in the read-back loop has a
        // true case to check.
        KeyUsageExt ku = new KeyUsageExt();
        ku.addKeyUsage(KeyUsageExt.DIGITAL_SIGNATURE);
        ku.addKeyUsage(KeyUsageExt.CRL_SIGN);
        ku.setCritical(true);
        SubjectAltNameExt san = new SubjectAltNameExt();
        san.setName(SubjectAltNameExt.DNS_TYPE_NAME, "www.example.cn");
        san.setOtherName("1.3.6.1.4.1.311.20.2.3", "user@example.cn");
        IssuerAlternativeNamesExt ian = new IssuerAlternativeNamesExt();
        // Tag 6 is the uniformResourceIdentifier choice of GeneralName; the 2 used for the name
        // constraints below is dNSName.
        ian.addGeneralName(6, "http://ca.example.cn");
        NameConstraintsExt nc = new NameConstraintsExt();
        nc.addPermitted((short) 2, "example.cn", null, null);
        nc.addExcluded((short) 2, "bad.example.cn", null, null);
        PolicyMappingsExt pm = new PolicyMappingsExt();
        pm.addPolicyMapping("1.2.3.4", "1.2.3.5");
        PolicyInformationExt policy = new PolicyInformationExt("1.2.3.4");
        policy.addPolicyQualifierinfo("http://ca.example.cn/cps");
        // The self-defined extension carries its own OID, so it is fetched back by that same OID
        // string.
        SelfDefExtension self = new SelfDefExtension();
        self.setOID("1.2.3.99");
        self.setEncoding("UTF-8 String");
        self.setExtensionValue("自定义");
        // The arguments fill residenter card, military officer card and passport number in that
        // order, as the getters here and in the extension tests show; the null one must read back
        // as null.
        IdentifyCodeExt idCode = new IdentifyCodeExt("110101199001011234", null, "P123");
        idCode.setCritical(true);
        DistributionPointName dpName = new DistributionPointName(
                new GeneralNames(new GeneralName(6, "http://ca.example.cn/ca.crl")));
        // The order here must match the getter array below, because the loop pairs exts[i] with
        // read[i]. For the extensions built from library types, ext(...) wraps a raw ASN.1 value
        // with an OID and a critical flag.
        Extension[] exts = {ku, san, ian, nc, pm, self, new PolicyConstraintsExt(0, 2),
                new ICRegistrationNumberExt("110000001"), new InsuranceNumberExt("SI123"),
                new OrganizationCodeExt("ORG-1"), idCode,
                new AuthorityKeyIdentifierExt(ca.getPublicKey()),
                ext(X509Extensions.SubjectKeyIdentifier.getId(), false, new DEROctetString(new byte[]{1, 2, 3})),
                ext(X509Extensions.BasicConstraints.getId(), true, new BasicConstraints(0)),
                ext(X509Extensions.CertificatePolicies.getId(), false, new DERSequence(new ASN1Encodable[]{
                        policy.getSeqPolicyInformation(), new PolicyInformation(new DERObjectIdentifier("1.2.3.6"))})),
                ext(X509Extensions.ExtendedKeyUsage.getId(), false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth)),
                ext(X509Extensions.CRLDistributionPoints.getId(), false,
                        new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(dpName, null, null)})),
                ext(X509Extensions.AuthorityInfoAccess.getId(), false, new AuthorityInformationAccess(
                        AccessDescription.id_ad_ocsp, new GeneralName(6, "http://ocsp.example.cn"))),
                ext(X509Extensions.TaxationNumber.getId(), false, new DERPrintableString("TAX-9"))};
        // Serial 0x1A2B is read back as the BigInteger 6699 and as the upper-case hex string
        // "1A2B".
        X509Cert der = cert("CN=Test CA,O=Lorvatix,C=CN", ca, "CN=User,O=Lorvatix,C=CN", user, 0x1A2B, exts);

        String b64 = new String(Base64.encode(der.getEncoded()));
        // The regex puts a newline after each run of 64 characters, which gives PEM's wrapped body
        // lines between the header and the footer.
        String pem = "-----BEGIN CERTIFICATE-----\n" + b64.replaceAll("(.{64})", "$1\n") + "\n-----END CERTIFICATE-----\n";
        byte[] enc = der.getEncoded();
        // SequenceInputStream hands out bytes from one inner stream per read. A single read
        // therefore gets at most the first 100 bytes, and the constructor has to keep reading to
        // the end.
        InputStream parts = new SequenceInputStream(new ByteArrayInputStream(Arrays.copyOf(enc, 100)),
                new ByteArrayInputStream(Arrays.copyOfRange(enc, 100, enc.length))); // arrives in two parts
        // Every load path must give back exactly the DER bytes of the original, with the original
        // included as the baseline.
        for (X509Cert c : new X509Cert[]{der, new X509Cert(b64.getBytes()), new X509Cert(pem.getBytes()), new X509Cert(parts)}) {
            assertArrayEquals(der.getEncoded(), c.getEncoded());
        }
        // A certificate with extensions is version 3, which DER stores as the integer 2; the
        // getter reports 3.
        assertEquals(3, der.getVersion());
        assertEquals("CN=Test CA,O=Lorvatix,C=CN", der.getIssuer());
        assertEquals("CN=User,O=Lorvatix,C=CN", der.getSubject());
        assertEquals(new BigInteger("1A2B", 16), der.getSerialNumber());
        assertEquals("1A2B", der.getStringSerialNumber());
        // Both validity instants are the fixed millisecond values the cert helper writes, so exact
        // equality holds.
        assertEquals(new Date(1700000000000L), der.getNotBefore());
        assertEquals(new Date(2000000000000L), der.getNotAfter());
        // The name and the OID are the two forms of SHA-256 with RSA, which the helper signs with.
        assertEquals("SHA256withRSAEncryption", der.getSignatureAlgName());
        assertEquals("1.2.840.113549.1.1.11", der.getSignatureAlgOID());
        assertArrayEquals(user.getPublicKey().getKey(), der.getPublicKey().getKey());
        // The one-byte unique ids are the ones the cert helper writes; the subject and issuer ids
        // differ, so a swap between them would be caught.
        assertArrayEquals(new byte[]{(byte) 0x40}, der.getSubjectUniqueId());
        assertArrayEquals(new byte[]{(byte) 0xA0}, der.getIssuerUniqueId());

        Extension[] read = {der.getKeyUsage(), der.getSubjectAltName(), der.getIssuerAlternativeNames(),
                der.getNameConstraints(), der.getPolicyMappings(), der.getSelfDefExtension("1.2.3.99"),
                der.getPolicyConstraints(), der.getICRegistrationNumber(), der.getInsuranceNumber(),
                der.getOrganizationCode(), der.getIdentifyCode(), der.getAuthorityKeyIdentifier(),
                der.getSubjectKeyIdentifier(), der.getBasicConstraints(), der.getCertificatePolicies(),
                der.getExtendedKeyUsage(), der.getCRLDistributionPoints(), der.getAuthorityInfoAccess(),
                der.getTaxationNumber()};
        // The OID is passed as the assertion message so that a failure names the extension.
        for (int i = 0; i < exts.length; i++) {
            assertEquals(exts[i].getOID(), read[i].getOID());
            assertEquals(exts[i].getOID(), exts[i].getCritical(), read[i].getCritical());
            assertArrayEquals(exts[i].getOID(), exts[i].encode(), read[i].encode());
        }
        // Index 0 is the first and only excluded subtree, and its base comes back as plain text.
        assertEquals("bad.example.cn", der.getNameConstraints().getExcludedForBase(0));
        assertEquals("1.2.3.5", der.getPolicyMappings().getSubjectDomainPolicy(0));
        assertEquals("P123", der.getIdentifyCode().getPassportNumber());
        assertNull(der.getIdentifyCode().getMilitaryOfficerCardNumber());
        assertTrue(der.getKeyUsage().getKeyUsageByName(KeyUsageExt.CRL_SIGN));
        assertEquals("自定义", der.getSelfDefExtension("1.2.3.99").getExtensionValue());
        assertArrayEquals(new byte[]{1, 2, 3}, der.getSubjectKeyIdentifier().getSubKeyIdentifier());

        // Passing no extensions builds a certificate whose extension getters must return null
        // rather than throw.
        X509Cert plain = cert("CN=Test CA", ca, "CN=Plain", user, 7);
        assertNull(plain.getKeyUsage());
        assertNull(plain.getAuthorityKeyIdentifier());
        assertNull(plain.getIdentifyCode());
        assertNull(plain.getSelfDefExtension("1.2.3.99"));

        // The certificate was signed with the CA's private key, so only the CA's public key
        // verifies it and the subject's own key must fail.
        assertTrue(der.verify(ca.getPublicKey(), s));
        assertFalse(der.verify(user.getPublicKey(), s));
    }
}
