/*
 * Wraps an RSA private key in a PKCS#8 EncryptedPrivateKeyInfo and unwraps it again, using
 * password-based triple-DES (PBEWITHSHAAND3-KEYTRIPLEDES-CBC) keyed from a PIN. Both directions
 * first derive the key from the PIN through the session. They then run the cipher with a mechanism
 * carrying the salt and iteration count, which generateEPKI writes into the algorithm parameters
 * and decodeEPKI reads back. main runs one round trip as a self-check.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.PBEParam;

public class PKCS8 {

	/**
	 * Performs PBE key derivation, encryption and decryption for both methods.
	 */
	private Session session;

	public PKCS8(Session session) {
		this.session = session;
	}

	/**
	 * Only keys typed RSA_Private are accepted; others fail with 850612. The salt and iteration
	 * count are read once from one PBEParam, so the values encoded below match those used to
	 * encrypt. Returns the DER encoding.
	 */
	public byte[] generateEPKI(JKey priKey, char[] pinCode) throws PKIException {
		if (!"RSA_Private".equals(priKey.getKeyType())) {
			throw new PKIException("850612",
					"产生PKCS8加密私钥信息，私钥类型不支持 : " + priKey.getKeyType());

		}

		byte[] plainPriKey = priKey.getKey();

		PBEParam param = new PBEParam();
		byte[] salt = param.getSalt();
		int iterations = param.getIterations();

		Mechanism pbeMe = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
		// The key is derived from the PIN alone; the salt and iterations reach the cipher through
		// paramME.
		JKey jPBEKey = this.session.generatePBEKey(pbeMe, pinCode);

		Mechanism paramME = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", param);
		byte[] cipherPriKey = this.session.encrypt(paramME, jPBEKey, plainPriKey);

		ASN1EncodableVector asn1params = new ASN1EncodableVector();
		DEROctetString derSalt = new DEROctetString(salt);
		DERInteger derIterationCount = new DERInteger(iterations);
		asn1params.add(derSalt);
		asn1params.add(derIterationCount);
		DERSequence asn1EncodableEKE = new DERSequence(asn1params);

		AlgorithmIdentifier algEncrKey = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC, asn1EncodableEKE);

		EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(algEncrKey, cipherPriKey);

		return Parser.writeDERObj2Bytes(epki);
	}

	public JKey decodeEPKI(byte[] epki, char[] pinCode) throws PKIException {
		ASN1Sequence epkiSeq = (ASN1Sequence) Parser.writeBytes2DERObj(epki);
		EncryptedPrivateKeyInfo epkInfo = new EncryptedPrivateKeyInfo(epkiSeq);
		AlgorithmIdentifier encAlg = epkInfo.getEncryptionAlgorithm();
		// Any algorithm other than pbeWithSHAAnd3DESCBC is rejected with 850613, since
		// generateEPKI writes only that one.
		if (!encAlg.getObjectId().equals(PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC)){
			throw new PKIException("850613",
					"解析PKCS8加密私钥信息，加密算法不支持 : " + encAlg.getObjectId().getId());
		}
		ASN1Sequence asn1Seq = (ASN1Sequence) encAlg.getParameters();

		ASN1OctetString derASN1OctetString = (ASN1OctetString) asn1Seq.getObjectAt(0);
		DERInteger derInteger = (DERInteger) asn1Seq.getObjectAt(1);
		
		byte[] salt = derASN1OctetString.getOctets();
		// intValue keeps only the low 32 bits of the encoded count.
		int iterations = derInteger.getValue().intValue();

		PBEParam param = new PBEParam();
		param.setSalt(salt);
		param.setIterations(iterations);

		Mechanism me = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
		JKey jSymmKey = this.session.generatePBEKey(me, pinCode);

		Mechanism decodeME = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", param);
		byte[] cipherContent = epkInfo.getEncryptedData();
		byte[] plainContent = this.session.decrypt(decodeME, jSymmKey, cipherContent);

		// The result is always labelled RSA_Private, the only type generateEPKI accepts.
		return new JKey("RSA_Private", plainContent);
	}

	/**
	 * Generates a 1024-bit RSA key pair, then wraps and unwraps its private key with a fixed PIN.
	 * Prints OK when the bytes match and ERROR otherwise; any exception is printed to standard
	 * error.
	 */
	public static void main(String[] args) {
		try {
			JCrypto jcrypto = JCrypto.getInstance();
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");

			Mechanism keyAlg = new Mechanism("RSA");
			JKey priKey = session.generateKeyPair(keyAlg, 1024).getPrivateKey();
			byte[] priKeyByte = priKey.getKey();

			char[] pinCode = "1234567".toCharArray();

			PKCS8 p8 = new PKCS8(session);
			byte[] epki = p8.generateEPKI(priKey, pinCode);
			JKey newPriKey = p8.decodeEPKI(epki, pinCode);

			byte[] keyByte = newPriKey.getKey();

			if (Parser.isEqualArray(priKeyByte, keyByte))
				System.out.println("OK");
			else {
				System.out.println("ERROR");
			}
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
}
