package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import com.lorvatix.util.pki.asn1.ASN1SequenceExt;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

import java.math.BigInteger;

/**
 * 名字限制扩展域，实现 {@link com.lorvatix.util.pki.extension.StandardExtension} 接口。
 * 
 * @see com.lorvatix.util.pki.extension.StandardExtension
 */
public class NameConstraintsExt extends AbstractStandardExtension {
	/**
	 * RFC822NAME
	 */
	public static final short RFC822NAME = 0x01;
	/**
	 * DNSNAME
	 */
	public static final short DNSNAME = 0x02;
	/**
	 * X400ADDRESS
	 */
	public static final short X400ADDRESS = 0x03;
	/**
	 * DIRECTORYNAME
	 */
	public static final short DIRECTORYNAME = 0x04;
	/**
	 * UNIFORMRESOURCEIDENTIFIER
	 */
	public static final short UNIFORMRESOURCEIDENTIFIER = 0x06;
	/**
	 * IPADDRESS<br>
	 * 写作 a.b.c.d 或 a.b.c.d/掩码 的形式
	 */
	public static final short IPADDRESS = 0x07;

	/**
	 * These lists hold the entries for encode(): the subtrees decoded by the sequence constructor
	 * plus those added through addPermitted and addExcluded.
	 */
	private ASN1EncodableVector Permitted = new ASN1EncodableVector();
	private ASN1EncodableVector Excluded = new ASN1EncodableVector();

	/**
	 * These are set only by the ASN1Sequence constructor. The count and get*For* methods therefore
	 * see decoded entries only, never ones added later.
	 */
	private ASN1Sequence seqPermitted = null;
	private ASN1Sequence seqExcluded = null;

	/**
	 * 构造对象
	 */
	public NameConstraintsExt() {
		this.OID = X509Extensions.NameConstraints.getId();
		this.critical = false;
	}

	/**
	 * 构造对象
	 * 
	 * @param seq
	 *            名字限制内容，表示为{@link org.bouncycastle.asn1.ASN1Sequence}对象
	 */
	public NameConstraintsExt(ASN1Sequence seq) {
		this.OID = X509Extensions.NameConstraints.getId();
		// Every element must be a tagged object, or the cast throws ClassCastException. Tag 0 is
		// the permitted list and tag 1 the excluded list; any other tag is skipped.
		for (int i = 0; i < seq.size(); i++) {
			DERTaggedObject tagged = (DERTaggedObject) seq.getObjectAt(i).getDERObject();

			switch (tagged.getTagNo()) {
			case 0:
				seqPermitted = ASN1Sequence.getInstance(tagged, false);
				break;
			case 1:
				seqExcluded = ASN1Sequence.getInstance(tagged, false);
				break;
			}
		}
		// 许可名列表和排除名列表都是可选的
		if (seqPermitted != null) {
			for (int i = 0; i < seqPermitted.size(); i++) {
				Permitted.add(seqPermitted.getObjectAt(i));
			}
		}
		if (seqExcluded != null) {
			for (int i = 0; i < seqExcluded.size(); i++) {
				Excluded.add(seqExcluded.getObjectAt(i));
			}
		}
	}

	/**
	 * 获得许可名列表的个数
	 * 
	 * @return 许可名列表的个数
	 */
	public int getPermittedCount() {
		if (seqPermitted == null)
			return 0;
		return seqPermitted.size();
	}

	/**
	 * 获得排除名列表的个数
	 * 
	 * @return 排除名列表的个数
	 */
	public int getExcludedCount() {
		if (seqExcluded == null)
			return 0;
		return seqExcluded.size();
	}

	/**
	 * 获得特定许可名列表中基本名的类型<br>
	 * 基本名的类型有以下类型值：<br>
	 * 0: Other name&nbsp;&nbsp;1: RFC 822 Address <br>
	 * 2: DNS name&nbsp;&nbsp;3: X.400 Address <br>
	 * 4: Directory name&nbsp;&nbsp;5: EDI party name <br>
	 * 6: URI&nbsp;&nbsp;7: IP Address<br>
	 * 8: Registered ID
	 * 
	 * @param index
	 *            索引
	 * @return 类型标志
	 */
	public int getPermittedForBaseType(int index) {
		// The index is not range-checked; it goes straight to getObjectAt.
		if (seqPermitted == null)
			return 0;
		GeneralSubtree subtree = new GeneralSubtree(
				(ASN1Sequence) seqPermitted.getObjectAt(index));
		return subtree.getBase().getTagNo();
	}

	/**
	 * 获得基本名的值
	 * 
	 * @param index
	 *            索引
	 * @return 基本名
	 */
	public String getPermittedForBase(int index) {
		if (seqPermitted == null)
			return null;
		GeneralSubtree subtree = new GeneralSubtree(
				(ASN1Sequence) seqPermitted.getObjectAt(index));
		return GeneralNameToString(subtree.getBase());
	}

	/**
	 * 获取特定许可名列表中基本名的最小值
	 * 
	 * @param index
	 *            索引
	 * @return 最小值
	 */
	public int getPermittedForMinmum(int index) {
		if (seqPermitted == null)
			return 0;
		GeneralSubtree subtree = new GeneralSubtree(
				(ASN1Sequence) seqPermitted.getObjectAt(index));
		return subtree.getMinimum().intValue();
	}

	/**
	 * 获取特定许可名列表中基本名的最大值
	 * 
	 * @param index
	 *            索引
	 * @return 最大值，未设置时为-1
	 */
	public int getPermittedForMaxmum(int index) {
		if (seqPermitted == null)
			return 0;
		GeneralSubtree subtree = new GeneralSubtree(
				(ASN1Sequence) seqPermitted.getObjectAt(index));
		BigInteger maximum = subtree.getMaximum();
		if (maximum == null) {
			// 0xffffffff is the int value -1, returned when the subtree has no maximum. A maximum
			// too large for an int is truncated by intValue().
			return 0xffffffff;
		}
		return maximum.intValue();
	}

	/**
	 * 获得特定排除名列表中基本名的类型<br>
	 * 基本名的类型有以下类型值：<br>
	 * 0: Other name&nbsp;&nbsp;1: RFC 822 Address <br>
	 * 2: DNS name&nbsp;&nbsp;3: X.400 Address <br>
	 * 4: Directory name&nbsp;&nbsp;5: EDI party name <br>
	 * 6: URI&nbsp;&nbsp;7: IP Address<br>
	 * 8: Registered ID
	 * 
	 * @param index
	 *            索引
	 * @return 类型标志
	 */
	public int getExcludedForBaseType(int index) {
		if (seqExcluded == null)
			return 0;
		GeneralSubtree subtree = new GeneralSubtree(
				(ASN1Sequence) seqExcluded.getObjectAt(index));
		return subtree.getBase().getTagNo();
	}

	/**
	 * 获得基本名的值
	 * 
	 * @param index
	 *            索引
	 * @return 基本名
	 */
	public String getExcludedForBase(int index) {
		if (seqExcluded == null)
			return null;
		GeneralSubtree subtree = new GeneralSubtree(
				(ASN1Sequence) seqExcluded.getObjectAt(index));
		return GeneralNameToString(subtree.getBase());
	}

	/**
	 * 获得基本名的最小值
	 * 
	 * @param index
	 *            索引
	 * @return 最小值
	 */
	public int getExcludedForMinmum(int index) {
		if (seqExcluded == null)
			return 0;
		GeneralSubtree subtree = new GeneralSubtree(
				(ASN1Sequence) seqExcluded.getObjectAt(index));
		return subtree.getMinimum().intValue();
	}

	/**
	 * 获得基本名的最大值
	 * 
	 * @param index
	 *            索引
	 * @return 最大值，未设置时为-1
	 */
	public int getExcludedForMaxmum(int index) {
		if (seqExcluded == null)
			return 0;
		GeneralSubtree subtree = new GeneralSubtree(
				(ASN1Sequence) seqExcluded.getObjectAt(index));
		BigInteger maximum = subtree.getMaximum();
		if (maximum == null) {
			return 0xffffffff;
		}
		return maximum.intValue();
	}

	/**
	 * 将类型调整为字符串
	 * 
	 * @param name
	 *            {@link org.bouncycastle.asn1.x509.GeneralName}对象
	 * @return 字符串
	 */
	private String GeneralNameToString(GeneralName name) {
		String s = null;
		// Types 1, 2 and 6 are read as IA5 strings, 4 as a distinguished name, 7 as an IP address
		// and 8 as an object identifier. X.400 and any other tag return null.
		switch (name.getTagNo()) {
		case RFC822NAME:
			s = ((DERIA5String) name.getName()).getString();
			break;
		case DNSNAME:
			s = ((DERIA5String) name.getName()).getString();
			break;
		case DIRECTORYNAME:
			s = X509Name.getInstance(name.getName()).toString();
			break;
		case UNIFORMRESOURCEIDENTIFIER:
			s = ((DERIA5String) name.getName()).getString();
			break;
		case IPADDRESS:
			StringBuffer sbIP = new StringBuffer();
			int val = 0;
			// Expects at least four octets: the first four are the address, and any further octets
			// are the mask.
			byte[] bRet = ((DEROctetString) name.getName()).getOctets();
			int i = 0;
			for (i = 0; i < 4; i++) {
				// Java bytes are signed, so 256 is added to negative values; for example, byte -64
				// becomes 192.
				val = bRet[i];
				if (val < 0) {
					val = 256 + val;
				}
				sbIP.append(String.valueOf(val));
				if (i < 3) {
					sbIP.append(".");
				}
			}
			if (bRet.length > 4) {
				sbIP.append("/");
				for (; i < bRet.length; i++) {
					val = bRet[i];
					if (val < 0) {
						val = 256 + val;
					}
					sbIP.append(String.valueOf(val));
					if (i < bRet.length - 1) {
						sbIP.append(".");
					}
				}
			}
			s = sbIP.toString();
			break;
		case X400ADDRESS:
			break;
		case GeneralName.registeredID:
			s = ((DERObjectIdentifier) name.getName()).getId();
			break;
		}
		return s;
	}

	/**
	 * 增加许可名列表中的名
	 * 
	 * @param type
	 *            一般名的类型
	 * @param name
	 *            一般名
	 * @param max
	 *            最大范围
	 * @param min
	 *            最小范围
	 * @throws PKIException
	 */
	public void addPermitted(short type, String name, Integer max, Integer min) throws PKIException {
		Permitted.add(GenDerObject(type, name, max, min));
	}

	/**
	 * 增加排除名列表中的名
	 * 
	 * @param type
	 *            一般名的类型
	 * @param name
	 *            一般名
	 * @param max
	 *            最大范围
	 * @param min
	 *            最小范围
	 * @throws PKIException
	 */
	public void addExcluded(short type, String name, Integer max, Integer min) throws PKIException {
		Excluded.add(GenDerObject(type, name, max, min));
	}

	/**
	 * 编码扩展域内容（未签名）
	 * 
	 * @return 编码后的扩展域内容
	 * @throws PKIException
	 */
	public byte[] encode() throws PKIException {
		// At least one list must hold an entry, otherwise 850503 is thrown. A non-empty permitted
		// list goes under implicit tag [0] and a non-empty excluded list under [1], in that order.
		if (Permitted.size() > 0 || Excluded.size() > 0) {
			ASN1SequenceExt asn1 = new ASN1SequenceExt();

			DERTaggedObject Ptagged = new DERTaggedObject(false, 0,
					new DERSequence(Permitted));
			DERTaggedObject ExTagged = new DERTaggedObject(false, 1,
					new DERSequence(Excluded));
			if (Permitted.size() > 0)
				asn1.addObject(Ptagged);
			if (Excluded.size() > 0)
				asn1.addObject(ExTagged);

			NameConstraints nc = new NameConstraints(asn1);
			return new DEROctetString(nc.getDERObject()).getOctets();
		} else {
			throw new PKIException("850503",// 扩展项的数据项为空
					"扩展域的数据项为空");
		}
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
	 * 设置关键位
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/**
	 * 获得关键位
	 * 
	 * @return 关键位标志
	 */
	public boolean getCritical() {
		return this.critical;
	}

	/**
	 * 将一般名编码
	 * 
	 * @param type
	 *            一般名的类型
	 * @param base
	 *            基本名
	 * @param max
	 *            最大范围
	 * @param min
	 *            最小范围
	 * 
	 * @return {@link org.bouncycastle.asn1.DERObject} 对象
	 * @throws PKIException
	 */
	private DERObject GenDerObject(short type, String base, Integer max, Integer min) throws PKIException {
		ASN1SequenceExt asn1 = new ASN1SequenceExt();
		// The name type is also used as the GeneralName tag number. min is encoded under [0] and
		// max under [1], and a null value leaves that field out.
		asn1.addObject(new DERTaggedObject(type, TypeConversion(type, base)));
		if (min != null)
			asn1.addObject(new DERTaggedObject(0, new DERInteger(min.intValue())));
		if (max != null)
			asn1.addObject(new DERTaggedObject(1, new DERInteger(max.intValue())));
		GeneralSubtree subtree = new GeneralSubtree(asn1);
		return subtree.getDERObject();
	}

	/**
	 * 将一般名转换为相应的ASN1编码类型
	 * 
	 * @param type
	 *            一般名的类型
	 * @param base
	 *            一般名
	 * @return {@link org.bouncycastle.asn1.DEREncodable}对象
	 * @throws PKIException
	 */
	private DEREncodable TypeConversion(short type, String base) throws PKIException {
		DEREncodable d = null;
		// Only types 1, 2, 4, 6 and 7 are accepted. X.400 and any other value end in error 850504.
		switch (type) {
		case RFC822NAME:
			d = new DERIA5String(base);
			break;
		case DNSNAME:
			d = new DERIA5String(base);
			break;
		case X400ADDRESS:
			throw new PKIException("850504",// 扩展域的数据类型在该方法中不支持
					"扩展域的数据类型在该方法中不支持");
		case DIRECTORYNAME:
			d = new X509Name(base);
			break;
		case UNIFORMRESOURCEIDENTIFIER:
			d = new DERIA5String(base);
			break;
		case IPADDRESS:
			d = new DEROctetString(IP4Address(base));
			break;
		}
		if (d == null)
			throw new PKIException("850504",// 扩展域的数据类型在该方法中不支持
					"扩展域的数据类型在该方法中不支持");
		return d;
	}

	/**
	 * 生成GeneralName对象的IPAddress的字节数组串
	 * 
	 * @param base
	 *            基本名
	 * @return 字节数组
	 */
	private byte[] IP4Address(String base) {
		// "a.b.c.d/m.m.m.m" gives 8 bytes (address, then mask) and "a.b.c.d" gives 4 bytes. Any
		// other number of slashes returns null.
		String[] sp = base.split("/");
		byte[] ret = null;
		if (sp.length == 2) {
			ret = new byte[8];
			GenIP4Address(ret, sp[0]);
			byte[] res = new byte[4];
			GenIP4Address(res, sp[1]);
			System.arraycopy(res, 0, ret, 4, 4);
		} else if (sp.length == 1) {
			ret = new byte[4];
			GenIP4Address(ret, base);
		}
		return ret;
	}

	/**
	 * 生成GeneralName对象的IPAddress的字节数组串
	 * 
	 * @param ret
	 *            字节数组
	 * @param base
	 *            基本名
	 */
	private void GenIP4Address(byte[] ret, String base) {
		// Always fills four bytes. Each field keeps only its low byte, so 255 is stored as -1
		// (0xFF) and 256 as 0. A non-numeric field throws NumberFormatException.
		for (int i = 0; i < 4; i++) {
			int index = base.indexOf(".");
			if (index == -1) {
				ret[i] = Integer.valueOf(base).byteValue();
			} else {
				ret[i] = Integer.valueOf(base.substring(0, index))
						.byteValue();
			}
			// When no dot is left, index is -1 and substring(0) keeps the remaining text. A
			// shorter input therefore repeats its last field: "10.5" gives 10.5.5.5.
			base = base.substring(index + 1, base.length());
		}
	}
}
