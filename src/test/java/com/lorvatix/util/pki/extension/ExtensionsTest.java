/*
 * Round-trips the extension classes without a certificate around them. Each is built from values,
 * encoded, parsed back into an ASN.1 object through Parser and fed to the matching constructor.
 * The values and encodings read back are then compared with those built. A second test checks that
 * PKIException refuses extensions left empty, an empty encoding name, and a value that does not
 * fit its encoding name.
 */
package com.lorvatix.util.pki.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.PkiTestSupport;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.UserNotice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    /**
     * Turns an extension's encoded value into a DER object that the type-specific constructors
     * take back; a failure in either step propagates as PKIException.
     */
    private static DERObject parse(Extension e) throws PKIException {
        return Parser.writeBytes2DERObj(e.encode());
    }

    /** Job 6: the extensions build, encode and parse back to the values they were built with. */
    @Test
    public void extensionsRoundTrip() throws Exception {
        KeyUsageExt ku = new KeyUsageExt();
        ku.addKeyUsage(KeyUsageExt.NON_REPUDIATION);
        ku.addKeyUsage(KeyUsageExt.DECIPHER_ONLY);
        // KeyUsage numbers its bits from digitalSignature at 0 to decipherOnly at 8.
        // nonRepudiation plus decipherOnly therefore give nine booleans, true at indexes 1 and 8.
        boolean[] bits = new KeyUsageExt((DERBitString) parse(ku)).getKeyUsageForBoolean();
        assertArrayEquals(new boolean[]{false, true, false, false, false, false, false, false, true}, bits);

        // Each pair gives an encoding name and the text value that must read back unchanged under
        // it.
        String[][] selfDef = {{"Boolean", "true"}, {"IA5 String", "a@b.cn"}, {"Integer", "-5"},
                {"Printable String", "P 1"}, {"User Defined", "AQI="}, {"UTF-8 String", "值"}};
        for (String[] c : selfDef) {
            SelfDefExtension e = new SelfDefExtension();
            e.setOID("1.2.3.4");
            e.setEncoding(c[0]);
            e.setExtensionValue(c[1]);
            // User Defined output is wrapped in an OCTET STRING instead of being parsed as DER,
            // and the constructor is told the encoding name to read it back with.
            DERObject d = c[0].equals("User Defined") ? new org.bouncycastle.asn1.DEROctetString(e.encode()) : parse(e);
            SelfDefExtension read = new SelfDefExtension(d, c[0]);
            assertEquals(c[0], c[1], read.getExtensionValue());
            assertArrayEquals(c[0], e.encode(), read.encode());
        }

        // Only the second of the three numbers, the military officer card, is given; the first,
        // the residenter card, stays null after the round trip.
        IdentifyCodeExt id = new IdentifyCodeExt(null, "军官证123", null);
        assertEquals("军官证123", id.getMilitaryOfficerCardNumber());
        IdentifyCodeExt idRead = new IdentifyCodeExt((ASN1Set) parse(id));
        assertNull(idRead.getResidenterCardNumber());
        assertEquals("军官证123", idRead.getMilitaryOfficerCardNumber());

        // Only the second value, read back as inhibitPolicyMapping, is checked.
        PolicyConstraintsExt pc = new PolicyConstraintsExt(-1, 3);
        PolicyConstraintsExt pcRead = new PolicyConstraintsExt((ASN1Sequence) parse(pc));
        assertEquals(3, pcRead.getInhibitPolicyMapping());

        PolicyInformationExt policy = new PolicyInformationExt("1.2.3.4");
        Vector numbers = new Vector();
        numbers.add(new Integer(7));
        // The four-argument form builds a user notice qualifier, checked below by its qualifier id
        // and its explicit text.
        policy.addPolicyQualifierinfo(0, "Org", numbers, "notice");
        // Policy information is not passed through parse, so it is serialized and parsed with
        // Parser directly.
        PolicyInformationExt policyRead = new PolicyInformationExt(
                (ASN1Sequence) Parser.writeBytes2DERObj(Parser.writeDERObj2Bytes(policy.getSeqPolicyInformation())));
        assertEquals("1.2.3.4", policyRead.GetID());
        assertEquals(PolicyQualifierId.id_qt_unotice, policyRead.GetPolicyQualifierInfo(0).getPolicyQualifierId());
        UserNotice notice = new UserNotice((ASN1Sequence) policyRead.GetPolicyQualifierInfo(0).getQualifier());
        assertEquals("notice", notice.getExplicitText().getString());

        NameConstraintsExt nc = new NameConstraintsExt(); // only one of the two lists
        nc.addExcluded(NameConstraintsExt.DNSNAME, "bad.example.cn", null, null);
        NameConstraintsExt ncRead = new NameConstraintsExt((ASN1Sequence) parse(nc));
        // No permitted subtrees were added, so the count is zero and parsing must cope with the
        // absent list.
        assertEquals(0, ncRead.getPermittedCount());
        assertEquals("bad.example.cn", ncRead.getExcludedForBase(0));

        SubjectAltNameExt san = new SubjectAltNameExt();
        san.setName(SubjectAltNameExt.DN_TYPE_NAME, "CN=Alt,C=CN");
        san.setOtherName("1.3.6.1.4.1.311.25.1", "00112233445566778899aabbccddeeff");
        SubjectAltNameExt sanRead = new SubjectAltNameExt((ASN1Sequence) parse(san));
        assertArrayEquals(san.encode(), sanRead.encode());
        // The other name is the second entry of the sequence, so names keep the order in which
        // they were set.
        assertEquals(GeneralName.otherName, GeneralName.getInstance(((ASN1Sequence) parse(san)).getObjectAt(1)).getTagNo());

        NetscapeCertTypeExt ns = new NetscapeCertTypeExt();
        ns.addCertType(NetscapeCertTypeExt.SSL_CLIENT);
        ns.addCertType(NetscapeCertTypeExt.SMIME);
        // The expected bit string ORs the library's sslClient and smime flags, the same bits the
        // two addCertType calls set.
        assertEquals(new NetscapeCertType(NetscapeCertType.sslClient | NetscapeCertType.smime), parse(ns));
        assertEquals("ST-1", ((DERPrintableString) parse(new StationCodeExt("ST-1"))).getString());
        CRLNumberExt crlNumber = new CRLNumberExt();
        crlNumber.SetCRLNumber(BigInteger.valueOf(42));
        // The CRL number encodes as a plain INTEGER.
        assertEquals(BigInteger.valueOf(42), ((DERInteger) parse(crlNumber)).getValue());

        AuthorityKeyIdentifierExt aki = new AuthorityKeyIdentifierExt(PkiTestSupport.rsa().getPublicKey());
        // The AKI built from an RSA key is compared by its whole encoding after parsing.
        assertArrayEquals(aki.encode(), new AuthorityKeyIdentifierExt((ASN1Sequence) parse(aki)).encode());
    }

    /** Empty values are refused when encoding, as are an empty encoding name and an unknown one. */
    @Test
    public void emptyValuesAreRefused() throws Exception {
        // Each of these is constructed without a value, so encode has nothing to write and must
        // throw.
        Extension[] empty = {new CRLNumberExt(), new OrganizationCodeExt(), new IdentifyCodeExt(), new GeneralNamesExt()};
        for (Extension e : empty) {
            try {
                e.encode();
                fail(e.getClass().getName());
            } catch (PKIException expected) {
            }
        }
        // An empty encoding name is refused as soon as setEncoding is called.
        SelfDefExtension e = new SelfDefExtension();
        try {
            e.setEncoding("");
            fail();
        } catch (PKIException expected) {
        }
        // "Bit String" is accepted as a name and the setter takes the value "1"; the value is
        // refused only when encode runs.
        e.setEncoding("Bit String");
        e.setExtensionValue("1");
        try {
            e.encode();
            fail();
        } catch (PKIException expected) {
        }
    }
}
