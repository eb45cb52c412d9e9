/*
 * Round-trips the library's PKCS encodings: PKCS10 requests for RSA, EC and SM2 keys, PKCS8
 * encrypted private keys under a PIN, P7B certificate bundles, and PKCS7EncryptedData under
 * symmetric keys and password-derived keys. Each test builds data with one object and reads it
 * back through DER or Base64. Where a key or password is involved, it also checks that a wrong one
 * does not give back the original. The last test runs the PKCS8 and PKCS10 main methods and reads
 * what they print.
 */
package com.lorvatix.util.pki.pkcs;

import static com.lorvatix.util.pki.PkiTestSupport.cert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.PkiTestSupport;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PkcsTest {

    /** Job 5: PKCS#10 for RSA, EC and SM2 (OpenSSL's key) keys, loaded back from DER and Base64 with the signature checked; OpenSSL's SM2 request loads. */
    @Test
    public void pkcs10GeneratesAndLoads() throws Exception {
        Session s = PkiTestSupport.soft();
        // Each case pairs a key pair with the name of the signature algorithm used to sign its
        // request.
        Object[][] cases = {{s.generateKeyPair(new Mechanism("RSA"), 1024), "SHA256withRSAEncryption"},
                {s.generateKeyPair(new Mechanism("EC"), 256), "SHA256withECDSA"}, {PkiTestSupport.sm2(), "SCHwithECDSA"}};
        for (Object[] c : cases) {
            JKeyPair kp = (JKeyPair) c[0];
            PKCS10 p10 = new PKCS10(s);
            byte[] b64 = p10.generateCertificationRequestData_B64((String) c[1], "CN=User,O=Lorvatix,C=CN", kp.getPublicKey(), null,
                    kp.getPrivateKey());
            PKCS10 read = new PKCS10(s);
            // load takes the Base64 output directly; the subject and public key must come back as
            // given.
            read.load(b64);
            assertEquals("CN=User,O=Lorvatix,C=CN", read.getSubject());
            assertArrayEquals(kp.getPublicKey().getKey(), read.getPubKey().getKey());
            byte[] der = Base64.decode(b64);
            // The last byte of the DER lies in the signature, so flipping its lowest bit spoils
            // only the signature, and load must then throw.
            der[der.length - 1] ^= 1; // spoil the signature
            try {
                read.load(der);
                fail((String) c[1]);
            } catch (PKIException expected) {
            }
        }
        PKCS10 read = new PKCS10(s);
        // The PEM file's bytes are Base64-encoded before load.
        read.load(Base64.encode(PkiTestSupport.sm2Pem("req.pem")));
        assertEquals("CN=SM2 User,O=Lorvatix,C=CN", read.getSubject());
        // The request must carry the same public key as the SM2 key pair from PkiTestSupport.
        assertArrayEquals(PkiTestSupport.sm2().getPublicKey().getKey(), read.getPubKey().getKey());
    }

    /** Job 5: PKCS#8 encrypted private key round trip; a wrong PIN does not give the key back. */
    @Test
    public void pkcs8RoundTrip() throws Exception {
        Session s = PkiTestSupport.soft();
        JKey key = PkiTestSupport.rsa().getPrivateKey();
        PKCS8 p8 = new PKCS8(s);
        // The key is encrypted under the PIN 1234; decoding with the same PIN must return
        // identical key bytes.
        byte[] epki = p8.generateEPKI(key, "1234".toCharArray());
        assertArrayEquals(key.getKey(), p8.decodeEPKI(epki, "1234".toCharArray()).getKey());
        try {
            // Either outcome is accepted for a wrong PIN: a PKIException or key bytes that differ.
            assertFalse(java.util.Arrays.equals(key.getKey(), p8.decodeEPKI(epki, "4321".toCharArray()).getKey()));
        } catch (PKIException expected) {
        }
    }

    /** Job 5: P7B of two certificates, generated and parsed back from DER and Base64, and from a stream that comes in two parts. */
    @Test
    public void p7bGeneratesAndParses() throws Exception {
        JKeyPair ca = PkiTestSupport.rsa();
        X509Cert[] certs = {cert("CN=CA", ca, "CN=CA", ca, 1), cert("CN=CA", ca, "CN=User", PkiTestSupport.rsa(), 2)};
        P7B p7b = new P7B();
        // The same parseP7b call reads both the DER and the Base64 output.
        for (byte[] data : new byte[][]{p7b.generateP7bData_DER(certs), p7b.generateP7bData_B64(certs)}) {
            // Splitting after 10 bytes makes the parser read across two streams.
            X509Cert[] read = p7b.parseP7b(new SequenceInputStream(new ByteArrayInputStream(Arrays.copyOf(data, 10)),
                    new ByteArrayInputStream(Arrays.copyOfRange(data, 10, data.length))));
            assertEquals(2, read.length);
            for (int i = 0; i < 2; i++) {
                // The certificates must come back in the order they were given.
                assertArrayEquals(certs[i].getEncoded(), read[i].getEncoded());
            }
        }
    }

    /** Job 5: PKCS#7 EncryptedData round trips for DES, DESede and RC2, through EncryptedData and ContentInfo; content of another type. */
    @Test
    public void pkcs7EncryptedDataRoundTrips() throws Exception {
        Session s = PkiTestSupport.soft();
        CBCParam iv = new CBCParam();
        iv.setIv(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // Each case holds the key algorithm, the key size in bits and the transformation.
        String[][] cases = {{"DES", "64", "DES/CBC/PKCS7Padding"}, {"DES", "64", "DES/ECB/PKCS7Padding"},
                {"DESede", "192", "DESede/CBC/PKCS7Padding"}, {"RC2", "128", "RC2/ECB/PKCS7Padding"},
                {"RC2", "128", "RC2/CBC/PKCS7Padding"}};
        byte[] data = "encrypted content".getBytes();
        PKCS7EncryptedData p7 = new PKCS7EncryptedData(s);
        for (String[] c : cases) {
            JKey key = s.generateKey(new Mechanism(c[0]), Integer.parseInt(c[1]));
            EncryptedContentInfo eci = p7.generateEncryptedContentInfo(PKCS7EncryptedData.DATA,
                    new Mechanism(c[2], c[2].contains("CBC") ? iv : null), data, key);
            ContentInfo ci = p7.generateEncryptedDataContent(new EncryptedData(eci.getContentType(),
                    eci.getContentEncryptionAlgorithm(), eci.getEncryptedContent()));
            // Encoding the ContentInfo to DER and parsing it back makes
            // getEncryptedDataFromContent read real encoded bytes.
            EncryptedData ed = p7.getEncryptedDataFromContent(
                    ContentInfo.getInstance((ASN1Sequence) Parser.writeBytes2DERObj(Parser.writeDERObj2Bytes(ci))));
            // getContent takes an EncryptedContentInfo, so one is rebuilt from the parsed
            // EncryptedData's fields.
            byte[] plain = p7.getContent(new EncryptedContentInfo(ed.getContentType(), ed.getEncryptionAlgorithm(),
                    ed.getContent()), key);
            // The transformation name labels a failing case.
            assertArrayEquals(c[2], data, plain);
        }
        JKey key = s.generateKey(new Mechanism("DES"), 64);
        // Content typed SIGNED_DATA still decrypts; the type does not affect the plaintext.
        EncryptedContentInfo eci = p7.generateEncryptedContentInfo(PKCS7EncryptedData.SIGNED_DATA, new Mechanism("DES/ECB/PKCS7Padding"), data, key);
        assertArrayEquals(data, p7.getContent(eci, key));
        try {
            // A data ContentInfo with null content carries no EncryptedData, so the call must
            // throw.
            p7.getEncryptedDataFromContent(new ContentInfo(PKCSObjectIdentifiers.data, null));
            fail();
        } catch (PKIException expected) {
        }
    }

    /** Job 5: PKCS#7 EncryptedData under a password (PBE) opens with that password, not with another. */
    @Test
    public void pkcs7EncryptedDataWithPassword() throws Exception {
        Session s = PkiTestSupport.soft();
        byte[] data = "encrypted content".getBytes();
        PKCS7EncryptedData p7 = new PKCS7EncryptedData(s);
        for (String alg : new String[]{"PBEWithSHA1AndDES", "PBEWithMD5AndDES", "PBEWithSHA1AndRC2", "PBEWithMD5AndRC2"}) {
            Mechanism m = new Mechanism(alg);
            EncryptedContentInfo eci = p7.generateEncryptedContentInfo(PKCS7EncryptedData.DATA, m, data,
                    s.generatePBEKey(m, "1234".toCharArray()));
            // A second key derived from the same password and Mechanism must open the content.
            assertArrayEquals(alg, data, p7.getContent(eci, s.generatePBEKey(m, "1234".toCharArray())));
            try {
                // For a wrong password, either a PKIException or differing bytes is accepted.
                assertFalse(alg, java.util.Arrays.equals(data, p7.getContent(eci, s.generatePBEKey(m, "4321".toCharArray()))));
            } catch (PKIException expected) {
            }
        }
        // Content made elsewhere under the PKCS#12 password-based identifiers opens with its salt and iterations.
        String[] names = {"PBEWITHSHAAND3-KEYTRIPLEDES-CBC", "PBEWITHSHAAND128BITRC4"};
        ASN1ObjectIdentifier[] ids = {PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4};
        for (int i = 0; i < names.length; i++) {
            PBEParam pbe = new PBEParam();
            pbe.setSalt("saltsalt".getBytes());
            pbe.setIterations(2048);
            // The salt and iteration count travel in the Mechanism, so the derived key depends on
            // them.
            Mechanism m = new Mechanism(names[i], pbe);
            JKey key = s.generatePBEKey(m, "1234".toCharArray());
            // The EncryptedContentInfo is assembled by hand with BouncyCastle's PKCS12PBEParams
            // from the same salt and 2048 iterations, and the session encrypts the content
            // directly, so getContent must decrypt data that PKCS7EncryptedData did not produce.
            EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.data, new AlgorithmIdentifier(ids[i],
                    new PKCS12PBEParams(pbe.getSalt(), 2048).getDERObject()), new DEROctetString(s.encrypt(m, key, data)));
            assertArrayEquals(names[i], data, p7.getContent(eci, key));
        }
    }

    /** Job 7: the library's own examples print OK. */
    @Test
    public void mainExamplesPrintOk() throws Exception {
        // System.out is swapped for an auto-flushing buffer so the lines printed by the two main
        // methods can be compared.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            PKCS8.main(new String[0]);
            PKCS10.main(new String[0]);
        } finally {
            // Restored in finally so a failing main does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        // Carriage returns are stripped so the check holds with either line separator; each main
        // must print exactly one OK line.
        assertEquals("OK\nOK\n", buf.toString().replace("\r", ""));
    }
}
