package com.lorvatix.util.pki;

import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.Extension;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

/** Keys and certificates for the PKI tests, made with BouncyCastle 1.46's generator, or for SM2 by OpenSSL 3 (resources sm2/). */
public class PkiTestSupport {

    public static Session soft() throws PKIException {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        return JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    public static JKeyPair rsa() throws PKIException {
        return soft().generateKeyPair(new Mechanism("RSA"), 1024);
    }

    /** An extension of any encodable value. */
    public static Extension ext(final String oid, final boolean critical, final DEREncodable value) {
        return new Extension() {
            public String getOID() {
                return oid;
            }

            public boolean getCritical() {
                return critical;
            }

            public void setCritical(boolean c) {
            }

            public byte[] encode() {
                return value.getDERObject().getDEREncoded();
            }
        };
    }

    /** A certificate of subject for subjectKeys, signed SHA256withRSA (SHA256withECDSA by an EC key) by issuerKeys, with the given extensions. */
    public static X509Cert cert(String issuer, JKeyPair issuerKeys, String subject, JKeyPair subjectKeys, long serial,
                                Extension... exts) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(serial));
        g.setIssuerDN(new X509Name(issuer));
        g.setSubjectDN(new X509Name(subject));
        g.setNotBefore(new Date(1700000000000L));
        g.setNotAfter(new Date(2000000000000L));
        g.setPublicKey(Parser.convertPublicKey(subjectKeys.getPublicKey()));
        g.setSignatureAlgorithm(issuerKeys.getPublicKey().getKeyType().startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA");
        g.setIssuerUniqueID(new boolean[]{true, false, true});
        g.setSubjectUniqueID(new boolean[]{false, true});
        for (Extension e : exts) {
            g.addExtension(e.getOID(), e.getCritical(), e.encode());
        }
        return new X509Cert(g.generate(Parser.convertPrivateKey(issuerKeys.getPrivateKey()), "BC").getEncoded());
    }

    /** The DER inside the PEM file sm2/name: key.pem, cert.pem (self-signed, SM2 with SM3), req.pem, other.pem (another public key). */
    public static byte[] sm2Pem(String name) throws IOException {
        String pem = new String(PkiTestSupport.class.getResourceAsStream("sm2/" + name).readAllBytes());
        return Base64.decode(pem.replaceAll("-----[^-]+-----|\\s", ""));
    }

    /** The SM2 key pair of sm2/key.pem and sm2/cert.pem. */
    public static JKeyPair sm2() throws Exception {
        return new JKeyPair(new X509Cert(sm2Pem("cert.pem")).getPublicKey(), new JKey("ECDES_Private", sm2Pem("key.pem")));
    }
}
