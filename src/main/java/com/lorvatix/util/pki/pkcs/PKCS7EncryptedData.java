/*
 * Builds and unpacks PKCS#7 encrypted-data structures, handing every cipher operation to the
 * Session given at construction. generateEncryptedContentInfo maps the mechanism name to an
 * algorithm OID and encrypts the content. It also records in the AlgorithmIdentifier the
 * parameters that decryption will need: a CBC IV, or a PBE salt and iteration count through
 * generatePBEECI. getContent reverses this. It maps the OID back to a mechanism name, rebuilds the
 * same parameters from the encoded identifier and decrypts. generateEncryptedDataContent and
 * getEncryptedDataFromContent wrap and unwrap an EncryptedData inside a ContentInfo tagged with
 * the encryptedData OID.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

public class PKCS7EncryptedData {

	/**
	 * Content type names are taken from PKCS7SignedData so that both classes expose the same
	 * values.
	 */
	public static final String SIGNED_DATA = PKCS7SignedData.SIGNED_DATA;
	public static final String ENVELOPED_DATA = PKCS7SignedData.ENVELOPED_DATA;
	public static final String SIGNED_ENVELOPED_DATA = PKCS7SignedData.SIGNED_ENVELOPED_DATA;
	public static final String DIGESTED_DATA = PKCS7SignedData.DIGESTED_DATA;
	public static final String ENCRYPTED_DATA = PKCS7SignedData.ENCRYPTED_DATA;
	public static final String DATA;

	static {
		DATA = PKCS7SignedData.DATA;
	}

	/**
	 * Does every encrypt and decrypt for this object; it is set once by the constructor and never
	 * replaced.
	 */
	private Session session = null;

	public PKCS7EncryptedData(Session jSession) {
		this.session = jSession;
	}

	/**
	 * An unsupported mechanism name fails in getAlgOID with 850610 before anything is encrypted.
	 * sContentType must be a dotted OID string; it is stored unencrypted as the content type.
	 */
	public EncryptedContentInfo generateEncryptedContentInfo(String sContentType, Mechanism sCipherAlgo, byte[] baContent, JKey jSessionKey)
			throws PKIException {
		DERObjectIdentifier derSymmID = getAlgOID(sCipherAlgo);
		AlgorithmIdentifier aiCEA = new AlgorithmIdentifier(derSymmID);

		byte[] baEncryptedContent;
		// The PBE test comes first and matches case-insensitively anywhere in the name. So
		// PBEWithSHA1AndDES takes the PBE path, and the aiCEA built above goes unused.
		if (sCipherAlgo.getMechanismType().toUpperCase().indexOf("PBE") != -1) {
			return generatePBEECI(new DERObjectIdentifier(sContentType), sCipherAlgo, derSymmID, jSessionKey, baContent);
		} else if (sCipherAlgo.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
			// A CBC mechanism must carry its CBCParam. The IV goes into the identifier's
			// parameters because getContent reads it back from there. An ECB name keeps the
			// parameterless identifier.
			if (sCipherAlgo.getParam() == null) {
				throw new PKIException("850611",
						"产生加密数据，加密机制中的CBC参数为空");

			}
			CBCParam cbcParam = (CBCParam) sCipherAlgo.getParam();
			DEROctetString derIV = new DEROctetString(cbcParam.getIv());

			aiCEA = new AlgorithmIdentifier(derSymmID, derIV);
		}

		// The mechanism is passed unchanged, so the session encrypts with the same IV that was
		// just encoded.
		baEncryptedContent = this.session.encrypt(sCipherAlgo, jSessionKey, baContent);

		DEROctetString derEncryptedContent = new DEROctetString(baEncryptedContent);

		return new EncryptedContentInfo(new DERObjectIdentifier(sContentType), aiCEA, derEncryptedContent);
	}

	/**
	 * A fresh PBEParam supplies the salt and iteration count, encoded as SEQUENCE { salt OCTET
	 * STRING, iterations INTEGER }. The same object is handed to encrypt, so the encoded values
	 * are exactly those used. Any param on the incoming mechanism is ignored, and getContent
	 * parses this sequence in the same order.
	 */
	private EncryptedContentInfo generatePBEECI(DERObjectIdentifier derContentType, Mechanism me,
			DERObjectIdentifier algID, JKey jSessionKey, byte[] content) throws PKIException {
		PBEParam param = new PBEParam();

		ASN1EncodableVector asn1params = new ASN1EncodableVector();
		DEROctetString derSalt = new DEROctetString(param.getSalt());
		DERInteger derIterationCount = new DERInteger(param.getIterations());
		asn1params.add(derSalt);
		asn1params.add(derIterationCount);
		DERSequence asn1EncodableEKE = new DERSequence(asn1params);

		AlgorithmIdentifier algEncrKey = new AlgorithmIdentifier(algID, asn1EncodableEKE);

		byte[] baEncryptedContent = this.session.encrypt(new Mechanism(me.getMechanismType(), param), jSessionKey, content);

		DEROctetString derEncryptedContent = new DEROctetString(baEncryptedContent);

		return new EncryptedContentInfo(derContentType, algEncrKey, derEncryptedContent);
	}

	/**
	 * Exact, case-sensitive match on the mechanism name. For example, DESede/CBC/PKCS7Padding
	 * gives des3CBCEncryption, while desede/cbc/pkcs7padding throws 850610.
	 */
	private DERObjectIdentifier getAlgOID(Mechanism cipherAlgo) throws PKIException {
		String type = cipherAlgo.getMechanismType();
		if (type.equals("DES/ECB/PKCS7Padding")) {
			return PKCSObjectIdentifiers.desEncryption;
		} else if (type.equals("DES/CBC/PKCS7Padding")) {
			return PKCSObjectIdentifiers.desCBCEncryption;
		} else if (type.equals("DESede/ECB/PKCS7Padding")) {
			return PKCSObjectIdentifiers.des3Encryption;
		} else if (type.equals("DESede/CBC/PKCS7Padding")) {
			return PKCSObjectIdentifiers.des3CBCEncryption;
		} else if (type.equals("RC2/ECB/PKCS7Padding")) {
			return PKCSObjectIdentifiers.rc2Encryption;
		} else if (type.equals("RC2/CBC/PKCS7Padding")) {
			return PKCSObjectIdentifiers.rc2CBCEncryption;
		} else if (type.equals("PBEWithSHA1AndDES")) {
			return PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC;
		} else if (type.equals("PBEWithSHA1AndRC2")) {
			return PKCSObjectIdentifiers.pbeWithSHA1AndRC2_CBC;
		} else if (type.equals("PBEWithMD5AndDES")) {
			return PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC;
		} else if (type.equals("PBEWithMD5AndRC2")) {
			return PKCSObjectIdentifiers.pbeWithMD5AndRC2_CBC;
		} else {
			throw new PKIException("850610",
					"产生加密数据，加密机制不支持");

		}
	}

	/**
	 * Tags the EncryptedData with the encryptedData OID, the type that getEncryptedDataFromContent
	 * checks for.
	 */
	public ContentInfo generateEncryptedDataContent(EncryptedData encryptedData) {
		ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.encryptedData, encryptedData);
		return ci;
	}

	/**
	 * Rejects any other content type with 850616 before parsing the content as EncryptedData.
	 */
	public EncryptedData getEncryptedDataFromContent(ContentInfo contentInfo) throws PKIException {
		if (!contentInfo.getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
			throw new PKIException("850616",
					"解析加密数据,数据类型不是加密数据");
		}
		
		return EncryptedData.getInstance(contentInfo.getContent());
	}

	/**
	 * Turns the identifier's OID into a mechanism name through PKCS7EnvelopedData.OID_MECH,
	 * rebuilds the parameters that generateEncryptedContentInfo encoded, and decrypts with
	 * sessionKey. Every exception, including the PKIExceptions thrown inside the try, reaches the
	 * caller as 850618 with the original as cause.
	 */
	public byte[] getContent(EncryptedContentInfo encryptedContentInfo, JKey sessionKey) throws PKIException {
		try {
			if (null == encryptedContentInfo) {
				throw new PKIException("850616",
						"解析加密数据,数据内容为空");
			}
			byte[] contentByte = null;
			if (encryptedContentInfo.getContentType().equals(PKCSObjectIdentifiers.data)) {
				if (encryptedContentInfo.getEncryptedContent() == null) {
					throw new PKIException("8506");
				}
				contentByte = encryptedContentInfo.getEncryptedContent().getOctets();
			} else {
				contentByte = encryptedContentInfo.getEncryptedContent().getOctets();
			}

			DERObjectIdentifier encAlgId = encryptedContentInfo.getContentEncryptionAlgorithm().getObjectId();
			AlgorithmIdentifier encAlg = encryptedContentInfo.getContentEncryptionAlgorithm();
			String algStr = PKCS7EnvelopedData.OID_MECH.get(encAlgId).toString();

			Mechanism me = null;
			// For a non-PBE CBC name, the identifier's parameters are read as the IV octet string.
			// For example, DES/CBC/PKCS7Padding yields a DES CBC mechanism with that IV.
			if (algStr.toUpperCase().indexOf("CBC") != -1 && algStr.toUpperCase().indexOf("PBE") == -1) {
				CBCParam cbc = new CBCParam();
				cbc.setIv(((DEROctetString) encAlg.getParameters()).getOctets());
				if (algStr.equals("DES/CBC/PKCS7Padding")) {
					me = new Mechanism("DES/CBC/PKCS7Padding", cbc);
				} else {
					if (algStr.equals("DESede/CBC/PKCS7Padding") || algStr.equals("RC2/CBC/PKCS7Padding")) {
						me = new Mechanism(algStr, cbc);
					}
				}
			} else {
				if (algStr.toUpperCase().indexOf("PBE") != -1) {
					ASN1Sequence aseq = (ASN1Sequence) encAlg.getParameters();
					if (aseq == null) {
						throw new PKIException("850617",
								"产生PKCS7加密数据，加密机制中的PBE参数为空");
					}

					// Element 0 is the salt and element 1 the iteration count, matching the order
					// generatePBEECI writes.
					byte[] saltByte = ((ASN1OctetString) aseq.getObjectAt(0)).getOctets();
					int iteration = ((DERInteger) aseq.getObjectAt(1)).getValue().intValue();
					PBEParam pbe = new PBEParam();
					pbe.setIterations(iteration);
					pbe.setSalt(saltByte);
					if (algStr.equals("PBEWithMD5AndDES")) {
						me = new Mechanism("PBEWithMD5AndDES", pbe);
					} else if (algStr.equals("PBEWithSHA1AndDES")) {
						me = new Mechanism("PBEWithSHA1AndDES", pbe);
					} else if (algStr.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")) {
						me = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", pbe);
					} else if (algStr.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")) {
						me = new Mechanism("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", pbe);
					} else if (algStr.equals("PBEWithSHA1AndRC2")) {
						me = new Mechanism("PBEWithSHA1AndRC2", pbe);
					} else if (algStr.equals("PBEWithMD5AndRC2")) {
						me = new Mechanism("PBEWithMD5AndRC2", pbe);
					} else if (algStr.equals("PBEWITHSHAAND128BITRC4") || algStr.equals("PBEWITHSHAAND40BITRC4")) {
						me = new Mechanism(algStr, pbe);
					}
				} else {
					// Names with neither CBC nor PBE, such as the ECB ones, need no parameters.
					me = new Mechanism(algStr);
				}

			}

			return this.session.decrypt(me, sessionKey, contentByte);
		} catch (Exception e) {
			throw new PKIException("850618",
					"解析加密数据包失败", e);
		}
	}
}
