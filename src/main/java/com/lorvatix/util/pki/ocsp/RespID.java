/*
 * Wraps an OCSP ResponderID, built either from an X.500 distinguished-name string or from a SHA-1
 * hash of a public key, and exposes it as a name, as key-hash bytes or as the underlying ASN.1
 * object. Equality and hashing delegate to the wrapped ResponderID, so two wrappers match exactly
 * when their ResponderIDs do.
 */
package com.lorvatix.util.pki.ocsp;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cipher.JKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

public class RespID {
	ResponderID id;

	public RespID(ResponderID id) {
		this.id = id;
	}

	public RespID(String name) {
		this.id = new ResponderID(new X509Name(name));
	}

	/**
	 * Builds the by-key form: the key is converted to SubjectPublicKeyInfo, its public-key part is
	 * ASN.1-encoded, hashed with SHA-1 and wrapped in an octet string; any failure is rethrown as
	 * PKIException.
	 */
	public RespID(JKey key) throws PKIException {
		try {
			SubjectPublicKeyInfo spki = Parser.key2SPKI(key);

			MessageDigest dig = MessageDigest.getInstance("SHA1");

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();

			ASN1OutputStream aOut = new ASN1OutputStream(bOut);
			aOut.writeObject(spki.getPublicKey());

			dig.update(bOut.toByteArray());
			DEROctetString keyHash = new DEROctetString(dig.digest());

			this.id = new ResponderID(keyHash);
		} catch (Exception e) {
			throw new PKIException("850811", "构造状态查询响应中的响应者ID失败", e);
		}
	}

	/**
	 * Returns the ID only when it is held as a String; any other form gives null.
	 */
	public String getIDByName() {
		Object obj = this.id.getID();
		if (obj instanceof String)
			return (String) obj;

		return null;
	}

	public byte[] getIDByKey() {
		Object obj = this.id.getID();
		if (obj instanceof byte[])
			return (byte[]) obj;

		return null;
	}

	public ResponderID toASN1Object() {
		return this.id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RespID)) {
			return false;
		}
		RespID other = (RespID) o;

		return this.id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}
}
