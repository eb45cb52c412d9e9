package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.x509.KeyUsage;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Vector;

/**
 * 密钥用途扩展域，实现 {@link com.lorvatix.util.pki.extension.StandardExtension} 接口。
 * 
 * @see com.lorvatix.util.pki.extension.StandardExtension
 */
public class KeyUsageExt extends AbstractStandardExtension {

	/**
	 * 使用 digitalSignature 密钥用图
	 */
	public static final String DIGITAL_SIGNATURE = "digitalSignature";
	/**
	 * 使用 nonRepudiation 密钥用图
	 */
	public static final String NON_REPUDIATION = "nonRepudiation";
	/**
	 * 使用 keyEncipherment 密钥用图
	 */
	public static final String KEY_ENCIPHERMENT = "keyEncipherment";
	/**
	 * 使用 dataEncipherment 密钥用图
	 */
	public static final String DATA_ENCIPHERMENT = "dataEncipherment";
	/**
	 * 使用 keyAgreement 密钥用图
	 */
	public static final String KEY_AGREEMENT = "keyAgreement";
	/**
	 * 使用 keyCertSign 密钥用图
	 */
	public static final String KEY_CERT_SIGN = "keyCertSign";
	/**
	 * 使用 cRLSign 密钥用图
	 */
	public static final String CRL_SIGN = "cRLSign";
	/**
	 * 使用 encipherOnly 密钥用图
	 */
	public static final String ENCIPHER_ONLY = "encipherOnly";
	/**
	 * 使用 decipherOnly 密钥用图
	 */
	public static final String DECIPHER_ONLY = "decipherOnly";

	/**
	 * encode() ORs bits into this mask and never clears it, so bits set by an earlier call stay
	 * set. The DERBitString constructor starts it with the decoded bits.
	 */
	private int iKeyUsage = 0;

	/**
	 * This list holds the names added through addKeyUsage and setKeyUsage, which encode() turns
	 * into bits.
	 */
	private Vector keyUsageVector = null;

	/**
	 * This is the decoded value from the DERBitString constructor. getKeyUsageForBoolean reads
	 * only this field, never the names added for encoding.
	 */
	private KeyUsage keyUsage = null;

	/**
	 * 构造对象
	 */
	public KeyUsageExt() {
		this.iKeyUsage = 0;
		this.keyUsageVector = new Vector();
		this.critical = false;
		this.OID = X509Extensions.KeyUsage.getId();
	}

	/**
	 * 构造对象
	 * 
	 * @param keyUsage
	 *            密钥用图，表示为{@link org.bouncycastle.asn1.DERBitString}对象
	 */
	public KeyUsageExt(DERBitString keyUsage) {
		this.OID = X509Extensions.KeyUsage.getId();
		this.keyUsage = new KeyUsage(keyUsage);
		this.iKeyUsage = keyUsage.intValue();
		this.keyUsageVector = new Vector();
	}

	/**
	 * 设置关键位
	 * 
	 * @param critical
	 *            关键位标志，true表示重要
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/**
	 * 获得关键位
	 * 
	 * @return 关键位标志，true表示重要
	 */
	public boolean getCritical() {
		return this.critical;
	}

	/**
	 * 获得OID
	 * 
	 * @return 标准扩展域的OID
	 */
	public String getOID() {
		return this.OID;
	}

	/**
	 * 增加特定密钥用途。
	 * 
	 * @param key
	 *            密钥用途
	 */
	public void addKeyUsage(String key) {
		this.keyUsageVector.add(key);
	}

	/**
	 * 设置全部密钥用途。
	 * 
	 * @param key
	 *            密钥用途
	 * @see #addKeyUsage
	 */
	public void setKeyUsage(Vector key) {
		// Appends to the existing names rather than replacing them. Every element must be a
		// String, or the cast throws ClassCastException.
		for (int i = 0; i < key.size(); i++) {
			this.keyUsageVector.add((String) key.get(i));
		}
	}

	/**
	 * 获得全部密钥用途
	 * 
	 * @return 密钥用途
	 */
	public Vector getKeyUsage() {
		return keyUsageVector;
	}

	/**
	 * 编码扩展域内容（未签名）
	 * 
	 * @return 编码后的扩展域内容
	 */
	public byte[] encode() {
		// Unknown names are ignored, and a duplicate name sets the same bit again. The bits follow
		// KeyUsage BIT STRING order, with digitalSignature as the top bit of the first byte; for
		// example, digitalSignature plus keyEncipherment gives 0x80 | 0x20 = 0xA0.
		if (keyUsageVector.contains(DIGITAL_SIGNATURE))
			iKeyUsage |= KeyUsage.digitalSignature;
		if (keyUsageVector.contains(NON_REPUDIATION))
			iKeyUsage |= KeyUsage.nonRepudiation;
		if (keyUsageVector.contains(KEY_ENCIPHERMENT))
			iKeyUsage |= KeyUsage.keyEncipherment;
		if (keyUsageVector.contains(DATA_ENCIPHERMENT))
			iKeyUsage |= KeyUsage.dataEncipherment;
		if (keyUsageVector.contains(KEY_AGREEMENT))
			iKeyUsage |= KeyUsage.keyAgreement;
		if (keyUsageVector.contains(KEY_CERT_SIGN))
			iKeyUsage |= KeyUsage.keyCertSign;
		if (keyUsageVector.contains(CRL_SIGN))
			iKeyUsage |= KeyUsage.cRLSign;
		if (keyUsageVector.contains(ENCIPHER_ONLY))
			iKeyUsage |= KeyUsage.encipherOnly;
		// decipherOnly is the ninth bit, the top bit of the second byte, so its value is 0x8000
		// rather than a first-byte value.
		if (keyUsageVector.contains(DECIPHER_ONLY))
			iKeyUsage |= KeyUsage.decipherOnly;
		KeyUsage KU = new KeyUsage(iKeyUsage);
		return new DEROctetString(KU.getDERObject()).getOctets();
	}

	/**
	 * 得到密钥用图，表示为boolean数组。
	 * 
	 * @return 密钥用图，boolean数组中的换算为：
	 *         <table cellspacing=0 cellpadding=5 border=1 class="WDStrip">
	 *         <tr>
	 *         <td><div align="center"> <strong>数组索引</strong> </div></td>
	 *         <td><div align="center"> <strong>换算</strong> </div></td>
	 *         </tr>
	 *         <tr>
	 *         <td><div align="center">0</div></td>
	 *         <td><div align="left">digitalSignature</div></td>
	 *         </tr>
	 *         <tr>
	 *         <td><div align="center">1</div></td>
	 *         <td><div align="left">nonRepudiation</div></td>
	 *         </tr>
	 *         <tr>
	 *         <td><div align="center">2</div></td>
	 *         <td><div align="left">keyEncipherment</div></td>
	 *         </tr>
	 *         <tr>
	 *         <td><div align="center">3</div></td>
	 *         <td><div align="left">dataEncipherment</div></td>
	 *         </tr>
	 *         <tr>
	 *         <td><div align="center">4</div></td>
	 *         <td><div align="left">keyAgreement</div></td>
	 *         </tr>
	 *         <tr>
	 *         <td><div align="center">5</div></td>
	 *         <td><div align="left">keyCertSign</div></td>
	 *         </tr>
	 *         <tr>
	 *         <td><div align="center">6</div></td>
	 *         <td><div align="left">cRLSign</div></td>
	 *         </tr>
	 *         <tr>
	 *         <td><div align="center">7</div></td>
	 *         <td><div align="left">encipherOnly</div></td>
	 *         </tr>
	 *         <tr>
	 *         <td><div align="center">8</div></td>
	 *         <td><div align="left">decipherOnly</div></td>
	 *         </tr>
	 *         </table>
	 */
	public boolean[] getKeyUsageForBoolean() {
		// Null unless the object was built from a DERBitString.
		if (this.keyUsage == null)
			return null;
		return this.keyUsage.getKeyUsage();
	}

	/**
	 * 
	 * 根据密钥用图名得到{@link java.lang.Boolean} 属性。
	 * 
	 * @param keyUsage
	 *            密钥用图名
	 * @return true意味着密钥用图激活，false意味着密钥用图未激活
	 * @see #getKeyUsageForBoolean
	 */
	public boolean getKeyUsageByName(String keyUsage) {
		boolean b = false;
		// Matching ignores case and surrounding spaces. A null name throws NullPointerException
		// here, and an unknown name returns false.
		keyUsage = keyUsage.trim();
		boolean keyUsages[] = getKeyUsageForBoolean();
		if (keyUsages == null)
			b = false;
		else if (DIGITAL_SIGNATURE.equalsIgnoreCase(keyUsage))
			b = keyUsages[0]; // 0
		else if (NON_REPUDIATION.equalsIgnoreCase(keyUsage))
			b = keyUsages[1]; // 1
		else if (KEY_ENCIPHERMENT.equalsIgnoreCase(keyUsage))
			b = keyUsages[2]; // 2
		else if (DATA_ENCIPHERMENT.equalsIgnoreCase(keyUsage))
			b = keyUsages[3]; // 3
		else if (KEY_AGREEMENT.equalsIgnoreCase(keyUsage))
			b = keyUsages[4]; // 4
		else if (KEY_CERT_SIGN.equalsIgnoreCase(keyUsage))
			b = keyUsages[5]; // 5
		else if (CRL_SIGN.equalsIgnoreCase(keyUsage))
			b = keyUsages[6]; // 6
		else if (ENCIPHER_ONLY.equalsIgnoreCase(keyUsage))
			b = keyUsages[7]; // 7
		else if (DECIPHER_ONLY.equalsIgnoreCase(keyUsage))
			b = keyUsages[8]; // 8
		return b;
	}
}
