/*
 * Builds, serializes, parses and verifies PKCS#7/CMS SignedData through a crypto Session that does
 * the digesting, signing, signature checks and RSA decryption. To sign, callers add certificates,
 * CRLs and signers, then call Generate, which asks each inner Signer for a SignerInfo and
 * assembles the result in the signedData field. The GetSignedData… methods then serialize it. To
 * verify, a structure is loaded (or kept from Generate), and the verify overloads find each
 * signer's certificate. They check the signing time against it and pass on to doVerify. That step
 * compares digests and attributes and checks the signature. The msg field is shared by both paths:
 * Generate fills it, load clears it, and getContent refills it from the embedded content.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 该类提供PKCS7签名数据包的生成、解析和验证功能
 */
public class CMSSignedDataCFCA {
	// 证书集合：针对多个签名
	private ASN1EncodableVector certs = new ASN1EncodableVector();

	/**
	 * CRLs in BouncyCastle form, added by AddCRL; every later Generate writes all of them into the
	 * SignedData crls set.
	 */
	private ASN1EncodableVector crls = new ASN1EncodableVector();

	// 签名者集合
	private ArrayList signers = new ArrayList();

	/**
	 * Session shared with every Signer; it performs all digest, sign, verifySign and decrypt
	 * calls, so it must be open before Generate or verify is used.
	 */
	private Session session = null;

	/** SignedData对象 */
	private SignedData signedData = null;

	/**
	 * Original content: set by Generate, reset to null by every load, filled lazily by getContent,
	 * and used by doVerify when no message is passed in.
	 */
	private byte[] msg = null;

	/**
	 * The session is stored as given and also handed to each Signer created later.
	 */
	public CMSSignedDataCFCA( Session session) {
		this.session = session;
	}

	/**
	 * 
	 * [添加证书]
	 * 
	 * @param x509cert
	 * @throws PKIException 
	 */
	public void AddCert( X509Cert x509cert ) throws PKIException {
		// Converts to the BouncyCastle certificate structure so the DERSet built in Generate can
		// encode it; certificates are kept in insertion order and added unconditionally, so
		// duplicates stay.
		certs.add( Parser.convertCFCACertStruct2BCCertStruct( x509cert.getCertStructure() ) );
	}

	/**
	 * 
	 * [添加CRL]
	 * 
	 * @param x509CRL
	 * @throws PKIException 
	 */
	public void AddCRL( X509CRL x509CRL ) throws PKIException {
		// Same conversion path as AddCert, for a CRL; the result goes into the SignedData crls
		// set.
		crls.add( Parser.convertCFCACertList2BCCertList( x509CRL.getCertificateList() ) );
	}

	/**
	 * 
	 * [添加签名者]<br>
	 * 实例化一个内部签名者，将其加入到签名者集合中
	 * 
	 * @param privateKey
	 * @param x509cert
	 * @param signMech
	 */
	public void AddSigner( JKey privateKey, X509Cert x509cert, Mechanism signMech ) {
		// Without attribute tables, toSignerInfo adds contentType, signingTime and messageDigest
		// only when showTime is true; otherwise it signs the raw message.
		signers.add( new Signer( session ,privateKey, x509cert, signMech ) );
	}

	/**
	 * 
	 * [添加带属性的签名者]
	 * 
	 * @param privateKey
	 * @param x509cert
	 * @param signMech
	 * @param sAttr
	 * @param unsAttr
	 */
	public void AddSigner( JKey privateKey, X509Cert x509cert, Mechanism signMech, AttributeTable sAttr, AttributeTable unsAttr ) {
		signers
				.add( new Signer( session , privateKey, x509cert, signMech, sAttr, unsAttr ) );
	}

	/**
	 * 
	 * [签名数据的Byte]<br>
	 * 将SignedData封装成ContentInfo，以byte数组返回
	 * 
	 * @return
	 * @throws PKIException
	 * @throws IOException
	 */
	public byte[] GetSignedDataForByte() throws PKIException, IOException {
		// Returns null before Generate or any load has set signedData.
		if ( signedData == null )
			return null;
		// 封装成ContentInfo
		ContentInfo contentInfo = new ContentInfo(
				PKCSObjectIdentifiers.signedData, signedData );
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The ContentInfo is encoded to bytes first; closing the streams afterwards does not alter
		// the returned array.
		ASN1OutputStream derOutputStream = new ASN1OutputStream( baos );
		derOutputStream.writeObject( contentInfo );
		byte[] signedDgst = baos.toByteArray();
		derOutputStream.flush();
		derOutputStream.close();
		baos.flush();
		baos.close();
		return signedDgst;
	}

	/**
	 * 
	 * [签名数据的InputStream]<br>
	 * 将SignedData封装成ContentInfo，返回其InputStream
	 * 
	 * @return InputStream 签名数据的InputStream
	 * @throws PKIException
	 *             API异常
	 * @throws IOException
	 */
	public InputStream GetSignedDataForInputStream() throws PKIException, IOException {
		// Wraps the same encoding that GetSignedDataForByte produces.
		return new ByteArrayInputStream( GetSignedDataForByte() );
	}

	/**
	 * 
	 * [返回SignedData数据]<br>
	 * 返回当前的SignedData对象
	 * 
	 * @return SignedData
	 * @throws PKIException
	 */
	public SignedData GetSignedData() throws PKIException {
		return signedData;
	}

	/**
	 * 
	 * [将签名数据写入本地]
	 * 
	 * @param fileName
	 * @throws PKIException
	 * @throws IOException
	 */
	public void GetSignedDataForFile( String fileName ) throws PKIException, IOException {
		OutputStream os = new FileOutputStream( fileName );
		os.write( GetSignedDataForByte() );
		os.flush();
		os.close();
	}

	/**
	 * 
	 * [生成数字签名]<br>
	 * 给需要签名的原文加入一个类型标识符（ "1.2.840.113549.1.7.1"）
	 * 
	 * @param msg 需要签名的原文
	 * @param encapsulate 是否要在签名数据中携带原文
	 * @param showCert true 用颁发者名称和序列号标识签名者，false 用主体密钥标识符标识签名者
	 * @throws PKIException
	 * @throws IOException
	 */
	public void Generate( byte[] msg, boolean encapsulate, boolean showCert ) throws PKIException, IOException {
		// Uses the id-data content type, so getContent later returns the raw octets of the
		// encapsulated content.
		Generate( PKCSObjectIdentifiers.data.getId(), msg, encapsulate, showCert );
	}

	/**
	 * 
	 * [生成数字签名]<br>
	 * 给需要签名的原文加入一个类型标识符（ "1.2.840.113549.1.7.1"）
	 * 
	 * @param msg
	 *            需要签名的原文
	 * @param encapsulate
	 *            是否要在签名数据中携带原文
	 * @param showTime
	 *            未指定签名属性时，是否添加签名属性（内容类型、签名时间、消息摘要）
	 * @param showCert
	 *            true 用颁发者名称和序列号标识签名者，false 用主体密钥标识符标识签名者
	 * @throws PKIException
	 * @throws IOException
	 */
	public void Generate( byte[] msg, boolean encapsulate, boolean showTime, boolean showCert ) throws PKIException, IOException {
		Generate( PKCSObjectIdentifiers.data.getId(), msg, encapsulate, showTime, showCert );
	}

	/**
	 * 
	 * [生成数字签名]<br>
	 * 该方法用来实现给不同类型的文档加签名的接口，用户自定义文档类型ID后本方法可以生成相应类型的签名数据
	 * @param OID
	 *            文档类型的OID
	 * @param msg
	 *            需要签名的原文
	 * @param encapsulate
	 *            是否要在签名数据中携带原文
	 * @param showCert
	 *            true 用颁发者名称和序列号标识签名者，false 用主体密钥标识符标识签名者
	 * @throws PKIException
	 * @throws IOException
	 */
	public void Generate( String OID, byte[] msg, boolean encapsulate, boolean showCert ) throws PKIException, IOException {
		// Defaults showTime to true, so signers without their own attribute table get contentType,
		// signingTime and messageDigest signed attributes.
		Generate( OID, msg, encapsulate, true, showCert );
	}

	/**
	 * 
	 * [生成数字签名]<br>
	 * 该方法用来实现给不同类型的文档加签名的接口，用户自定义文档类型ID
	 * 
	 * @param OID
	 *            文档类型的OID
	 * @param msg
	 *            需要签名的原文
	 * @param encapsulate
	 *            是否要在签名数据中携带原文
	 * @param showTime
	 *            未指定签名属性时，是否添加签名属性（内容类型、签名时间、消息摘要）
	 * @param showCert
	 *            true 用颁发者名称和序列号标识签名者，false 用主体密钥标识符标识签名者
	 * @throws PKIException
	 * @throws IOException
	 * 
	 */
	public void Generate( String OID, byte[] msg, boolean encapsulate, boolean showTime, boolean showCert ) throws PKIException, IOException {
		// After a successful Generate both fields are set, so repeated calls keep the first
		// result. A load resets msg to null, so a Generate after a load rebuilds and replaces the
		// loaded structure.
		if ( this.msg != null && signedData != null )
			return;
		// 指定摘要算法的OID,由Signer对象Mech获得
		ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
		ASN1EncodableVector signerInfos = new ASN1EncodableVector();

		// 将用户输入的OID转化为ASN1ObjectIdentifier类型对象
		ASN1ObjectIdentifier contentTypeObj = new ASN1ObjectIdentifier( OID );
		// 进行签名
		for ( Iterator iterator = this.signers.iterator(); iterator.hasNext(); ) {
			Signer signTemp = (Signer) iterator.next();
			// Each signer adds one digest AlgorithmIdentifier with NULL parameters. Two signers
			// using the same digest therefore add two entries.
			digestAlgs.add( new AlgorithmIdentifier( new DERObjectIdentifier( signTemp.GetDigestTypeOID() ), new DERNull() ) );
			// The signer order here fixes the order of entries in the signerInfos vector; an
			// unsupported mechanism throws PKIException before any state is changed.
			signerInfos.add( signTemp.toSignerInfo( contentTypeObj, msg, showTime, showCert ) );
		}
		// 将到的签名结果添加在SignedData结构中
		// 加入数字证书
		DERSet derCerts = new DERSet( certs );
		DERSet crl = new DERSet( crls );

		// 将签名的原始数据也加入到SignedData结构中
		ContentInfo contentInfo = null;
		// With encapsulate the content travels inside the structure; without it the SignedData is
		// detached, and verification later needs the message from the caller or from this.msg.
		if ( encapsulate ) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write( msg );
			// The message is copied through a buffer and wrapped as a BER constructed octet
			// string; getContent reads it back with ASN1OctetString.getOctets.
			BERConstructedOctetString content = new BERConstructedOctetString( baos.toByteArray() );
			contentInfo = new ContentInfo( contentTypeObj, content );
			baos.flush();
			baos.close();
		} else {
			// A null content gives a ContentInfo holding only the content type, which is how a
			// detached signature is expressed.
			contentInfo = new ContentInfo( contentTypeObj, null );
		}

		// 组装结果
		signedData = new SignedData( new DERSet( digestAlgs ), // digestAlgorithms
				contentInfo, // Content
				derCerts, // Certs
				crl, // CRLs
				new DERSet( signerInfos ) );
		// The message is kept so that verify() on this same instance can check the signatures
		// without the caller supplying the content again.
		this.msg = msg;
	}

	/**
	 * 
	 * [解析]<br>
	 * 解析已经生成的签名数据
	 * 
	 * @param signedDgst
	 *            签名数据，可为Base64编码
	 * @throws PKIException
	 *             API异常
	 */
	public void load( byte[] signedDgst ) throws PKIException {
		// 判断是否进行了Base64编码
		byte[] temp;
		// Input that Parser.isBase64Encode accepts is first normalised by Parser.convertBase64 and
		// then Base64-decoded; any other input is parsed as binary ASN.1.
		if ( Parser.isBase64Encode( signedDgst ) ) {
			temp = Base64.decode( Parser.convertBase64( signedDgst ) );
		} else {
			temp = signedDgst;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream( temp );
		load(bais );
	}

    public void load(InputStream is) throws PKIException {
        ASN1InputStream dis = new ASN1InputStream(is);

        try
        {
            // Reads exactly one ASN.1 object, expected to be a ContentInfo whose content is a
            // SignedData; any parse or cast failure is wrapped in PKIException.
            ContentInfo conInfo = ContentInfo.getInstance(dis.readObject());
            signedData = SignedData.getInstance(conInfo.getContent());
            is.close();
            dis.close();
            // Clearing msg makes later verification use either the caller's message or the content
            // embedded in the loaded structure, never the content of an earlier Generate.
            msg = null;
        }
        catch (Exception e1) {
        	throw new PKIException("850604",
				"解析PKCS7签名数据包失败", e1);
        }
	}
    public void load(SignedData signedData) throws PKIException {
    	// The structure is used as given, and msg is cleared for the same reason as in the stream
    	// loader.
    	this.signedData = signedData;
        msg = null;
	}


	/**
	 * 
	 * [解析文件中的签名数据]<br>
	 * 解析已经生成的签名数据文件,传入路径
	 * 
	 * @param signedDgstPath
	 *            签名数据文件的路径
	 * @throws PKIException
	 *             API异常
	 */
	public void load( String signedDgstPath ) throws PKIException {
		byte[] filebyte = null;
		try {
			FileInputStream is = new FileInputStream( signedDgstPath );
			// The whole file is read into one array and then goes through the Base64 check in
			// load(byte[]).
			filebyte = new byte[is.available()];
			is.read( filebyte );
			is.close();
		} catch ( Exception e ) {
			throw new PKIException("850604",
					"解析PKCS7签名数据包失败", e);
		}
		load( filebyte );
	}

	public byte[] getContent() throws PKIException {
		if ( msg == null && signedData == null )
			return null;
		// Only loaded structures need extraction; after Generate, msg already holds the signed
		// content and is returned directly.
		if ( msg == null && signedData != null ) {
			ContentInfo signedContentInfo = signedData.getEncapContentInfo();
			// For id-data and TSTInfo content the octet string is unwrapped to its raw bytes; any
			// other content type is returned as its DER encoding.
			if ( signedContentInfo.getContentType().equals( PKCSObjectIdentifiers.data ) ||
					signedContentInfo.getContentType().equals( PKCSObjectIdentifiers.id_ct_TSTInfo))
			{
				if (signedContentInfo.getContent() == null) {
					throw new PKIException(
							"850604",
							"解析PKCS7签名数据包失败 解析PKCS7签名数据包失败",
							new Exception("no sourceData to be verify."));
				}
				// A detached structure has no content here, so extraction fails with PKIException
				// instead of returning null.
				msg = ( (ASN1OctetString) signedContentInfo.getContent() ).getOctets();
			}
			else{
				// The extracted bytes are cached in msg, so later calls and doVerify reuse them
				// without parsing again.
				msg = writeDERObj2Bytes
						(signedContentInfo.getContent());
			}
			return msg;
		}
		return msg;
	}

	/**
	 * 
	 * [验证签名]
	 * 
	 * @param msg
	 * @param cert
	 * @param signerInfo
	 * @return 签名验签结果
	 */
	public boolean verify( byte[] msg, X509Cert cert, SignerInfo signerInfo ) {
		boolean result = true;
		try {
			// The X509Cert is turned into a JCA certificate via its encoding so checkValidity and
			// getPublicKey can be used. Any conversion or verification error gives false.
			X509Certificate x509Cert = (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( new ByteArrayInputStream( cert.getEncoded() ) );
			result = verifySignerInfo( msg, x509Cert, signerInfo, true );
		} catch (CertificateException e) {
			result = false;
		} catch (PKIException e) {
			result = false;
		}
		return result;
	}

	/**
	 * 
	 * [验签]
	 * 
	 * @param signersCert
	 * @return 签名验签结果
	 */
	public boolean verify( X509Cert[] signersCert ) {
		return verify( null, signersCert );
	}

	/**
	 * 验证签名
	 * 
	 * @param msg
	 *            原文byte数组
	 * @param signersCert
	 *            签名者证书列表
	 * @return boolean 是否为合法签名
	 */
	public boolean verify( byte[] msg, X509Cert[] signersCert ) {
		ArrayList x509Certs = new ArrayList();
		try {
			CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
			// Null entries in the array are skipped; the rest become JCA certificates for the
			// collection CertStore that selects each signer's certificate.
			for ( int i = 0; i < signersCert.length; i++ ) {
				if ( signersCert[i] != null )
					x509Certs.add( cf.generateCertificate( new ByteArrayInputStream(signersCert[i].getEncoded()) ) );
			}
		} catch (PKIException e) {
			return false;
		} catch (CertificateException e) {
			return false;
		}
		return verifySignerInfo( msg, x509Certs );
	}

	/**
	 * 用SignedData结构中携带的证书验证签名，msg为null时使用SignedData结构中的原文
	 * 
	 * @return boolean 是否为合法签名
	 */
	public boolean verify( byte[] msg ) {
		boolean result = true;
		ArrayList x509Certs = new ArrayList();
		// One buffer and output stream are reused for every embedded certificate. The buffer is
		// reset after each one, so each parse sees exactly one certificate's encoding.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ASN1OutputStream derOutputStream = new ASN1OutputStream( baos );
		ASN1Set certs = signedData.getCertificates();
		try {
			CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
			// A structure without a certificates set yields an empty list, and verifySignerInfo
			// then fails on the first signer because no certificate matches.
			if ( certs != null ) {
				Enumeration en = certs.getObjects();
				while ( en.hasMoreElements() ) {
					Object certObj = en.nextElement();
					derOutputStream.writeObject( certObj );
					x509Certs.add( cf.generateCertificate( new ByteArrayInputStream( baos.toByteArray() ) ) );
					baos.reset();
				}
			}
			derOutputStream.flush();
			derOutputStream.close();
			baos.flush();
			baos.close();
		} catch (IOException e) {
			result = false;
		} catch (CertificateException e) {
			result = false;
		}
		// The && short-circuits, so signatures are only checked when every embedded certificate
		// parsed.
		return result && verifySignerInfo( msg, x509Certs );
	}

	/**
	 * 验证包含在SignedData结构中的签名 直接用SignedData结构中的原文进行验签
	 * 
	 * @return boolean 是否为合法签名
	 */
	public boolean verify() {
		return verify( (byte[]) null );
	}

	/**
	 * 用SignedData结构中携带的证书验证签名，原文从输入流读取
	 * 
	 * @return X509Cert 验证通过的签名者证书，没有则为null
	 * @throws PKIException
	 *             异常
	 */
	public X509Cert verify(InputStream is) throws PKIException {
		ArrayList x509Certs = new ArrayList();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ASN1OutputStream derOutputStream = new ASN1OutputStream( baos );
		// Same certificate extraction as verify(byte[]), but failures become PKIException. The
		// result is the signer certificate that matched rather than a boolean.
		ASN1Set certs = signedData.getCertificates();
		CertificateFactory cf = null;
		try {
			cf = CertificateFactory.getInstance( "X.509" );
			if ( certs != null ) {
				Enumeration en = certs.getObjects();
				while ( en.hasMoreElements() ) {
					Object certObj = en.nextElement();
					derOutputStream.writeObject( certObj );
					x509Certs.add( cf.generateCertificate( new ByteArrayInputStream( baos.toByteArray() ) ) );
					baos.reset();
				}
			}
			derOutputStream.flush();
			derOutputStream.close();
			baos.flush();
			baos.close();
		} catch (IOException e) {
			throw new PKIException("验证数字签名失败，取签名者证书错误："+e.getMessage());
		} catch (CertificateException e) {
			throw new PKIException("验证数字签名失败，取签名者证书错误："+e.getMessage());
		}
		// The stream is digested inside doVerify and closed there once read.
		return  verifySignerInfo( is, x509Certs );
	}

	/**
	 * 用外部提供的证书验证SignedData结构中的所有签名
	 * 
	 * @return boolean [是否是有效地签名数据]
	 * @param msg 原文，为null时使用SignedData结构中的原文
	 * @param keyIdMap Base64编码的主体密钥标识符到证书键的映射
	 * @param certMap 证书键（颁发者DN加序列号，或keyIdMap中的值）到X509Cert的映射
	 * @param showSignTime 是否按签名时间检查证书有效期
	 */
	public boolean verify( byte[] msg, Map keyIdMap, Map certMap, boolean showSignTime ) {
		boolean result = false;
		// Every SignerInfo must pass; the first failure or missing certificate returns false. An
		// empty signerInfos set leaves result false.
		ASN1Set signerInfos = signedData.getSignerInfos();
		for ( int i = 0; i < signerInfos.size(); i++ ) {
			SignerInfo signerInfo = SignerInfo.getInstance( signerInfos.getObjectAt( i ) );
			SignerIdentifier signerIdentifier = signerInfo.getSID();
			X509Cert x509Cert = null;
			// A tagged SignerIdentifier carries a subject key identifier; an untagged one carries
			// issuer and serial number.
			if ( signerIdentifier.isTagged() ) {
				SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier
						.getInstance( signerIdentifier.getId() );
				// Lookup is two-step: the Base64 text of the key identifier bytes is the keyIdMap
				// key, and the value found is then the key into certMap.
				byte[] keyV = Base64.encode( subjectKeyIdentifier.getKeyIdentifier() );
				String subjDN = (String) keyIdMap.get( new String( keyV ) );
				x509Cert = (X509Cert) certMap.get( subjDN );
			} else {
				IssuerAndSerialNumber issuerAndSerialNumber = IssuerAndSerialNumber
						.getInstance( signerIdentifier.getId() );
				String issuerDN = issuerAndSerialNumber.getName().toString();
				BigInteger sn = issuerAndSerialNumber.getSerialNumber().getValue();
				// The certMap key is the issuer DN string followed directly by the decimal serial;
				// for example issuer "CN=Test" with serial 255 gives "CN=Test255".
				String certId = issuerDN + sn.toString();
				x509Cert = (X509Cert) certMap.get( certId );
			}
			// A signer with no certificate in the maps fails the whole check, even if other
			// signers would verify.
			if ( x509Cert == null )
				return false;
			try {
				X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( new ByteArrayInputStream( x509Cert.getEncoded() ) );
				result = verifySignerInfo( msg, x509Certificate, signerInfo, showSignTime);
				if ( !result )
					return false;
			} catch (CertificateException e) {
				return false;
			} catch (PKIException e) {
				return false;
			}
		}
		// Reached only when every signer verified, so result holds the last signer's true, or
		// false when there were no signers.
		return result;
	}

	private boolean verifySignerInfo( byte[] msg, ArrayList x509Certs ) {
		// Starts false, so a SignedData with no signerInfos does not verify.
		boolean result = false;
		CertStore certStore = null;
		try {
			certStore = CertStore.getInstance( "Collection",
					new CollectionCertStoreParameters( x509Certs ) );
		} catch (Exception e) {
			return false;
		}
		ASN1Set signerInfos = signedData.getSignerInfos();
		for ( int i = 0; i < signerInfos.size(); i++ ) {
			SignerInfo signerInfo = SignerInfo.getInstance( signerInfos.getObjectAt( i ) );
			SignerId signerId = new SignerId();
			SignerIdentifier signerIdentifier = signerInfo.getSID();
			// Builds an X509CertSelector that matches the signer's certificate in the collection
			// CertStore by subject key identifier or by issuer plus serial.
			if ( signerIdentifier.isTagged() ) {
				ASN1OctetString subjectKeyIdentifier = ASN1OctetString
						.getInstance( signerIdentifier.getId() );
				// X509CertSelector expects the DER encoding of the OCTET STRING, so the whole
				// encoded value is passed, not just the key bytes.
				signerId.setSubjectKeyIdentifier( subjectKeyIdentifier.getDEREncoded() );
			} else {
				IssuerAndSerialNumber issuerAndSerialNumber = IssuerAndSerialNumber
						.getInstance( signerIdentifier.getId() );
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ASN1OutputStream cryptoOs = new ASN1OutputStream( baos );
				try {
					// setIssuer takes the DER-encoded distinguished name, so the issuer name is
					// encoded before the selector is filled.
					cryptoOs.writeObject( issuerAndSerialNumber.getName() );
					signerId.setIssuer( baos.toByteArray() );
					cryptoOs.flush();
					cryptoOs.close();
					baos.flush();
					baos.close();
				} catch (IOException e) {
					return false;
				}
				// Together with the issuer, the serial number selects one certificate.
				signerId.setSerialNumber( issuerAndSerialNumber.getSerialNumber()
						.getValue() );
			}
			Collection cert = null;
			try {
				cert = certStore.getCertificates( signerId );
			} catch (Exception e) {
				result = false;
				return result;
			}
			// No matching certificate means that signer cannot be checked, so the whole
			// verification fails.
			if ( cert.isEmpty() )
				return false;
			// If several certificates match, only the first one the CertStore returns is used.
			X509Certificate x509Cert = (X509Certificate) cert.iterator().next();
			result = verifySignerInfo( msg, x509Cert, signerInfo, true );
			if ( !result )
				return result;
		}
		// True only when every signer verified; each signer is also checked against its signing
		// time.
		return result;
	}

	/**
	 * Returns the certificate of the first signer whose signature verifies, or null if none does.
	 * Signers whose certificate is missing are skipped instead of failing everything.
	 */
	private X509Cert verifySignerInfo( InputStream is, ArrayList x509Certs ) throws PKIException {
		boolean result = true;
		CertStore certStore = null;
		try {
			certStore = CertStore.getInstance( "Collection",
					new CollectionCertStoreParameters( x509Certs ) );
		} catch (Exception e) {
			throw new PKIException("验证数字签名失败，加载证书错误："+e.getMessage());
		}
		ASN1Set signerInfos = signedData.getSignerInfos();
		for ( int i = 0; i < signerInfos.size(); i++ ) {
			SignerInfo signerInfo = SignerInfo.getInstance( signerInfos.getObjectAt( i ) );
			SignerId signerId = new SignerId();
			SignerIdentifier signerIdentifier = signerInfo.getSID();
			if ( signerIdentifier.isTagged() ) {
				ASN1OctetString subjectKeyIdentifier = ASN1OctetString.getInstance( signerIdentifier.getId() );
				signerId.setSubjectKeyIdentifier( subjectKeyIdentifier.getDEREncoded() );
			} else {
				IssuerAndSerialNumber issuerAndSerialNumber = IssuerAndSerialNumber.getInstance( signerIdentifier.getId() );
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ASN1OutputStream cryptoOs = new ASN1OutputStream( baos );
				try {
					cryptoOs.writeObject( issuerAndSerialNumber.getName() );
					signerId.setIssuer( baos.toByteArray() );
					cryptoOs.flush();
					cryptoOs.close();
					baos.flush();
					baos.close();
				} catch (IOException e) {
					throw new PKIException("验证数字签名失败: "+e.getMessage());
				}
				signerId.setSerialNumber( issuerAndSerialNumber.getSerialNumber().getValue() );
			}
			Collection cert = null;
			try {
				cert = certStore.getCertificates( signerId );
			} catch (Exception e) {
				throw new PKIException("验证数字签名失败: "+e.getMessage());
			}
			// Unlike the byte-array variant, a missing certificate moves on to the next signer.
			if ( cert.isEmpty() )
				continue;
			X509Certificate x509Cert = (X509Certificate) cert.iterator().next();
			result = verifySignerInfo( is, x509Cert, signerInfo, true );
			// The matched JCA certificate is re-encoded into the library's X509Cert so callers get
			// the same type they pass in elsewhere.
			if ( result ) {
				try {
					return new X509Cert( x509Cert.getEncoded() );
				} catch (Exception e) {
					throw new PKIException("验证数字签名失败，解析签名者证书错误："+e.getMessage());
				}
			}
		}
		// null means no signer both matched a certificate and verified.
		return null;
	}

	private boolean verifySignerInfo( byte[] msg, X509Certificate x509Cert, SignerInfo signerInfo, boolean showSignTime ) {
		// 获取签名属性
		AttributeTable authenticatedAttrTable = signerInfo.getAuthenticatedAttributes() != null ? new AttributeTable(
				signerInfo.getAuthenticatedAttributes() )
				: null;
		boolean result = true;
		// The time check runs only when requested and signed attributes exist. Without a
		// signingTime attribute the certificate's validity period is not checked.
		if ( showSignTime && authenticatedAttrTable != null ) {
			Attribute signingTime = authenticatedAttrTable
					.get( CMSAttributes.signingTime );
			if ( signingTime != null ) {
				// Only the first value of the signingTime attribute is used; Time accepts both
				// UTCTime and GeneralizedTime.
				Time signTime = Time
						.getInstance( signingTime.getAttrValues().getObjectAt( 0 )
								.getDERObject() );
				try {
					// The certificate must be valid at the claimed signing moment, not now. An
					// expired certificate still passes if the signature time falls inside its
					// validity period.
					x509Cert.checkValidity( signTime.getDate() );
				} catch (CertificateNotYetValidException e) {
					result = false;
					return result;
				} catch (CertificateExpiredException e) {
					result = false;
					return result;
				}
			}
		}
		// A null mechanism from GetSignMechanism for an unsupported algorithm makes doVerify
		// return false.
		result = doVerify( x509Cert.getPublicKey(), authenticatedAttrTable,
				GetSignMechanism( signerInfo ), signerInfo.getAuthenticatedAttributes(),
				msg, signerInfo.getEncryptedDigest().getOctets() );
		return result;
	}

	private boolean verifySignerInfo( InputStream is, X509Certificate x509Cert, SignerInfo signerInfo, boolean showSignTime ) throws PKIException {
		// 获取签名属性
		AttributeTable authenticatedAttrTable = signerInfo.getAuthenticatedAttributes() != null ? new AttributeTable(
				signerInfo.getAuthenticatedAttributes()) : null;
		boolean result = true;
		// Same signing-time rule as the byte-array variant; a time outside the certificate's
		// validity period returns false before the stream is read.
		if ( showSignTime && authenticatedAttrTable != null ) {
			Attribute signingTime = authenticatedAttrTable
					.get( CMSAttributes.signingTime );
			if ( signingTime != null ) {
				Time signTime = Time
						.getInstance( signingTime.getAttrValues().getObjectAt( 0 )
								.getDERObject());
				try {
					x509Cert.checkValidity( signTime.getDate() );
				} catch (CertificateNotYetValidException e) {
					result = false;
					return result;
				} catch (CertificateExpiredException e) {
					result = false;
					return result;
				}
			}
		}
		// The stream is handed on unread; doVerify digests it in chunks.
		result = doVerify( x509Cert.getPublicKey(), authenticatedAttrTable,
				GetSignMechanism( signerInfo ), signerInfo.getAuthenticatedAttributes(),
				is, signerInfo.getEncryptedDigest().getOctets() );
		return result;
	}

	private Mechanism GetSignMechanism( SignerInfo signerInfo ) {
		// Mechanism is derived from two OIDs: the digest algorithm and the signature (digest
		// encryption) algorithm of the SignerInfo.
		String digestId = signerInfo.getDigestAlgorithm().getObjectId().getId();
		String digestENCId = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();
		// Under rsaEncryption only MD2, MD5, SHA-1 and SHA-256 digests are mapped; DSA is
		// recognised only through the sha1WithDSA OID, regardless of the digest field.
		if ( digestENCId.equals( PKCSObjectIdentifiers.rsaEncryption.getId() ) ) {
			// RSA
			if ( digestId.equals( PKCSObjectIdentifiers.md2.getId() ) ) {
				// md2 withRsa
				return new Mechanism( "MD2withRSAEncryption" );
			} else if ( digestId.equals( PKCSObjectIdentifiers.md5.getId() ) ) {
				// md5 withRsa
				return new Mechanism( "MD5withRSAEncryption" );
			} else if ( digestId.equals( PKCSObjectIdentifiers.sha1.getId() ) ) {
				// sha1 withRsa
				return new Mechanism( "SHA1withRSAEncryption" );
			} else if ( digestId.equals(PKCSObjectIdentifiers.sha256.getId()) ) {
		        // sha256 withRsa
		        return new Mechanism("SHA256withRSAEncryption");
		      }
		} else if ( digestENCId.equals( PKCSObjectIdentifiers.sha1WithDSA.getId() ) ) {
			// sha1 withDsa
			return new Mechanism( "SHA1withDSA" );
		}
		// Any other combination, for example rsaEncryption with a SHA-512 digest, yields null,
		// which doVerify treats as failure.
		return null;
	}

	/**
	 * Maps a signing mechanism name to the digest name used by session.digest and
	 * MessageDigest.getInstance; for example "SHA256withRSAEncryption" gives "SHA256".
	 */
	private String GetDigestTypeName( Mechanism signMech ) throws PKIException {
		String digestTypeName = "";
		if ( signMech.getMechanismType().equals( "MD2withRSAEncryption" ) ) {
			digestTypeName = "MD2";
		} else if ( signMech.getMechanismType().equals( "MD5withRSAEncryption" ) ) {
			digestTypeName = "MD5";
		} else if ( signMech.getMechanismType().equals( "SHA1withRSAEncryption" ) ) {
			digestTypeName = "SHA1";
		} else if ( signMech.getMechanismType().equals( "SHA256withRSAEncryption" ) ) {
		      digestTypeName = "SHA256";
		} else if ( signMech.getMechanismType().equals( "SHA1withDSA" ) ) {
			digestTypeName = "SHA1";
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append( "签名操作失败" ).append( " " ).append(
					"本操作不支持此种机制类型" ).append( " " ).append(
					signMech.getMechanismType() );
			throw new PKIException( "850205", sb.toString() );
		}
		return digestTypeName;
	}

	private boolean doVerify( PublicKey pubKey, AttributeTable attr, Mechanism signMech, ASN1Set signedIn, byte[] msg, byte[] encSignedDgst ) {
		// Message source order: the argument, then this.msg from Generate, then the encapsulated
		// content via getContent. A detached structure with no message therefore returns false.
		if ( msg == null ) {
			if ( this.msg != null ) {
				msg = this.msg;
			} else {
				try {
					msg = getContent();
				} catch (PKIException e) {
					return false;
				}
			}
			if ( msg == null ) {
				return false;
			}
		}
		// Reached with a null mechanism when the SignerInfo algorithms are unsupported.
		if ( signMech == null )
			return false;
		try {
			// The public key is wrapped as a JKey whose type is the JCA algorithm name plus
			// "_Public", for example "RSA_Public".
			JKey pk = new JKey( pubKey.getAlgorithm() + "_Public", pubKey.getEncoded() );
			// Without signed attributes the signature was made directly over the message, so it is
			// checked over the message.
			if ( attr == null ) {
				return session.verifySign( signMech, pk, msg, encSignedDgst );
			}
			// With signed attributes the message is tied to the signature only through the
			// messageDigest attribute, so that digest is recomputed and compared first.
			byte[] signedDgst = session.digest( new Mechanism(GetDigestTypeName( signMech )), msg );
			Attribute msgDgstAttr = attr.get( CMSAttributes.messageDigest );
			Attribute contentTypeAttr = attr.get( CMSAttributes.contentType );
			if ( msgDgstAttr == null ) {
				return false;
			}
			if ( contentTypeAttr == null ) {
				return false;
			}
			byte[] messageDigest = ( (ASN1OctetString) msgDgstAttr.getAttrValues().getObjectAt( 0 ) ).getOctets();
			// Both the messageDigest and contentType attributes are required; missing either gives
			// false, as does a digest mismatch.
			if ( !MessageDigest.isEqual( signedDgst, messageDigest ) ) {
				return false;
			}
			DERObjectIdentifier ctObj = (DERObjectIdentifier) contentTypeAttr.getAttrValues().getObjectAt( 0 );
			// The signed contentType must equal the encapsulated content type, so a signature
			// cannot be reused under a different content type.
			if ( !ctObj.equals( signedData.getEncapContentInfo().getContentType() ) ) {
				return false;
			}
			// 签名值是对DER编码的签名属性计算的
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The signature covers the DER encoding of the signed attributes as a SET, which
			// matches how toSignerInfo encodes the set before signing.
			DEROutputStream derOutputStream = new DEROutputStream( baos );
			derOutputStream.writeObject( signedIn );
			byte[] signedAttrBytes = baos.toByteArray();
			derOutputStream.flush();
			derOutputStream.close();
			baos.flush();
			baos.close();
			// Any PKIException or IOException in the steps above is reported as false.
			return session.verifySign( signMech, pk, signedAttrBytes, encSignedDgst );
		} catch (PKIException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	private boolean doVerify( PublicKey pubKey, AttributeTable attr, Mechanism signMech, ASN1Set signedIn, InputStream is,
			byte[] encSignedDgst ) throws PKIException {
		// The streaming path cannot fall back to stored content: the stream is the only message
		// source.
		if ( signMech == null )
			return false;
		try {
			JKey pk = new JKey( pubKey.getAlgorithm() + "_Public", pubKey.getEncoded() );
			MessageDigest md = null;
			try
			{
				// The digest is taken from the BouncyCastle provider named "BC", which must be
				// registered; otherwise a PKIException is thrown.
				md = MessageDigest.getInstance(GetDigestTypeName(signMech), "BC");
			}
			catch (Exception e){
				throw new PKIException("验证数字签名失败，不支持的文摘算法："+e.getMessage());
			}
			byte[] buf = new byte[2048];
			int len = 0;
			byte[] signedDgst = null;
			try {
				// The stream is digested in 2048-byte chunks, so content of any size is never held
				// in memory; read returns -1 at the end, which ends the loop.
				while ((len = is.read(buf)) > 0)
					md.update(buf, 0, len);
				signedDgst = md.digest();
				is.close();
			} catch (IOException e) {
				throw new PKIException("验证数字签名失败，对原文做文摘错误："+e.getMessage());
			}
			// Without signed attributes a DSA signature is checked over the precomputed digest
			// using NONEwithDSA, since the message itself is no longer available.
			if ( attr == null && signMech.getMechanismType().equals( "SHA1withDSA" ) ) {
				// DSA签名值不能解密，直接对文摘验证
				return session.verifySign( new Mechanism( "NONEwithDSA" ), pk, signedDgst, encSignedDgst );
			}
			// For RSA without signed attributes, the signature is decrypted with the public key
			// and compared to the DER DigestInfo. For example "SHA256withRSAEncryption" becomes
			// "SHA256withRSA", whose signature identifier maps to the SHA-256 digest identifier.
			if ( attr == null ) {
				// 无签名属性时，解密签名值并与签名机制摘要算法的DigestInfo比较
				AlgorithmIdentifier hashAlg = new DefaultDigestAlgorithmIdentifierFinder().find(
						new DefaultSignatureAlgorithmIdentifierFinder().find( signMech.getMechanismType().replace( "Encryption", "" ) ) );
				DigestInfo dinfo = new DigestInfo( hashAlg, signedDgst );
				byte[] expectedDigestInfo = Parser.writeDERObj2Bytes( dinfo );
				// PKCS#1 v1.5 padding is removed during decryption, leaving the DigestInfo that
				// the signer encrypted.
				byte[] decryptedDigestInfo = session.decrypt( new Mechanism("RSA/ECB/PKCS1PADDING"), pk, encSignedDgst );
				// Compares the whole encoded DigestInfo, so both the digest algorithm and the
				// digest value must match.
				return MessageDigest.isEqual( decryptedDigestInfo, expectedDigestInfo );
			}
			// With signed attributes the rules are the same as the byte-array doVerify:
			// messageDigest and contentType must be present and match.
			Attribute msgDgstAttr = attr.get( CMSAttributes.messageDigest );
			Attribute contentTypeAttr = attr.get( CMSAttributes.contentType );
			if ( msgDgstAttr == null ) {
				return false;
			}
			if ( contentTypeAttr == null ) {
				return false;
			}
			byte[] messageDigest = ( (ASN1OctetString) msgDgstAttr.getAttrValues().getObjectAt( 0 ) ).getOctets();
			if ( !MessageDigest.isEqual( signedDgst, messageDigest ) ) {
				return false;
			}
			DERObjectIdentifier ctObj = (DERObjectIdentifier) contentTypeAttr.getAttrValues().getObjectAt( 0 );
			if ( !ctObj.equals( signedData.getEncapContentInfo().getContentType() ) ) {
				return false;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DEROutputStream derOutputStream = new DEROutputStream( baos );
			byte[] msg;
			try {
				derOutputStream.writeObject( signedIn );
				msg = baos.toByteArray();
				derOutputStream.flush();
				derOutputStream.close();
				baos.flush();
				baos.close();
			} catch (IOException e) {
				throw new PKIException("验证数字签名失败，序列化签名属性错误："+e.getMessage());
			}
			// Final check of the signature over the DER-encoded signed attribute SET.
			return session.verifySign( signMech, pk, msg, encSignedDgst );
		} catch (PKIException e) {
			// Unlike the byte-array variant, errors propagate to the caller as PKIException.
			throw e;
		}
	}

	/**
	 * 
	 * [DER对象的byte编码]
	 * 
	 * @param DERObj
	 * @return byte[]
	 * @throws PKIException
	 *             PKI异常
	 */
	private static byte[] writeDERObj2Bytes( DEREncodable DERObj ) throws PKIException {
		// DER-encodes any ASN.1 object; getContent uses it to return non-data content as bytes.
		// Every failure is wrapped in PKIException.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 实例化一个DER输出流
		DEROutputStream der_out = new DEROutputStream( baos );
		try {
			der_out.writeObject( DERObj );
			byte[] res = baos.toByteArray();
			der_out.flush();
			der_out.close();
			baos.flush();
			baos.close();
			return res;
		} catch (Exception e) {
			// 如果发生异常，则抛出异常
			throw new PKIException( "8503850306", "获取DER对象byte编码失败", e );
		}
	}

	/**
	 * Sample run: opens a session on the "JSOFT_LIB" provider, loads a signed-data file, verifies
	 * it against content streamed from a second file and prints the matched signer's subject. Any
	 * exception is printed.
	 */
	public static void main(String[] args) {
		try {
			JCrypto jcrypto = JCrypto.getInstance();	
			jcrypto.initialize("JSOFT_LIB", null);	
			Session session = jcrypto.openSession("JSOFT_LIB");
			try {
				Arrays.equals( "test".getBytes(), "test".getBytes() );
			} catch (Exception e1) {
			}

			CMSSignedDataCFCA cmsSignedDataCFCA = new CMSSignedDataCFCA( session );
			cmsSignedDataCFCA.load( "d:/gw/files/300Ms" );
			X509Cert cert = cmsSignedDataCFCA.verify( new FileInputStream(
					"d:/gw/files/测试300M8.enc" ) );
			
			System.out.println("cert info : "+cert.getSubject());
			

		} catch (Exception e) {
			System.out.println( "ex: " + e.toString() );
		}

	}

	/**
	 * 按颁发者、序列号或主体密钥标识符选择签名者证书
	 * 
	 */
	private class SignerId extends X509CertSelector {
		/**
		 * {@inheritDoc }
		 */
		public int hashCode() {
			// Combines serial, issuer string and key identifier bytes with XOR, so a selector
			// built from only one of them still hashes consistently.
			int code = 0;
			if ( getSerialNumber() != null ) {
				code ^= getSerialNumber().hashCode();
			}
			if ( getIssuerAsString() != null ) {
				code ^= getIssuerAsString().hashCode();
			}
			byte[] subjectKeyIdentifier = getSubjectKeyIdentifier();
			if ( subjectKeyIdentifier != null ) {
				for ( int i = 0; i != subjectKeyIdentifier.length; i++ ) {
					// Each key byte is shifted left by its index modulo 4 before XOR; for example
					// byte 0x01 at index 5 contributes 0x01 << 1 = 2.
					code ^= ( subjectKeyIdentifier[i] & 0xff ) << i % 4;
				}
			}
			return code;
		}

		/**
		 * {@inheritDoc }
		 */
		public boolean equals( Object o ) {
			// Fields set in the other selector must match this one; fields left null there are not
			// compared.
			if ( !( o instanceof SignerId ) ) {
				return false;
			}
			SignerId signerId = (SignerId) o;
			// Serial numbers are compared with BigInteger.equals.
			if ( signerId.getSerialNumber() != null
					&& !signerId.getSerialNumber().equals( this.getSerialNumber() ) ) {
				return false;
			}
			if ( signerId.getIssuerAsString() != null
					&& !signerId.getIssuerAsString().equals( this.getIssuerAsString() ) ) {
				return false;
			}
			// When this selector carries a key identifier, the other must carry an identical byte
			// array.
			byte[] subjectKeyIdentifier = this.getSubjectKeyIdentifier();
			if ( subjectKeyIdentifier != null ) {
				byte[] skiId = signerId.getSubjectKeyIdentifier();
				{
					if ( skiId == null ) {
						return false;
					}
					if ( !Arrays.equals( subjectKeyIdentifier, skiId ) ) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * One signer for Generate. It holds the private key, certificate, mechanism and optional
	 * attribute tables, and turns them into a SignerInfo through toSignerInfo.
	 */
	private class Signer {
		JKey privateKey = null;

		X509Cert cert = null;

		Mechanism sign_Mechanism = null;

		AttributeTable sAttr = null;

		AttributeTable unsAttr = null;

		/**
		 * Same Session as the outer object; used for the digest and the private-key signature.
		 */
		Session session = null;

		/**
		 * [签名结构中的签名者，保存签名值]
		 * 
		 * @param privateKey
		 * @param cert
		 * @param sign_Mechanism
		 */
		Signer( Session session,  JKey privateKey, X509Cert cert, Mechanism sign_Mechanism ) {
			this.session = session;
			this.privateKey = privateKey;
			this.cert = cert;
			this.sign_Mechanism = sign_Mechanism;
		}

		/**
		 * [签名结构中的签名者，保存签名值]
		 * 
		 * @param privateKey
		 * @param cert
		 * @param sign_Mechanism
		 * @param sAttr
		 * @param unsAttr
		 */
		Signer( Session session,  JKey privateKey, X509Cert cert, Mechanism sign_Mechanism, AttributeTable sAttr, AttributeTable unsAttr ) {
			this.session = session;
			this.privateKey = privateKey;
			this.cert = cert;
			this.sign_Mechanism = sign_Mechanism;
			this.sAttr = sAttr;
			this.unsAttr = unsAttr;
		}

		/**
		 * [返回sAttr]
		 * 
		 * @return AttributeTable
		 */
		AttributeTable getSignedAttributes() {
			return sAttr;
		}

		/**
		 * [返回unsAttr]
		 * 
		 * @return AttributeTable
		 */
		AttributeTable getUnsignedAttributes() {
			return unsAttr;
		}

		/**
		 * [签名私钥]
		 * 
		 * @return JKey
		 */
		JKey getKey() {
			return privateKey;
		}

		/**
		 * [签名证书]
		 * 
		 * @return X509Cert
		 */
		X509Cert getCertificate() {
			return cert;
		}

		/**
		 * [得到签名机制]
		 * 
		 * @return sign_Mechanism
		 */
		Mechanism getSignMechanism() {
			return sign_Mechanism;
		}

		/**
		 * [得到摘要算法名称]
		 * 
		 * @return String 摘要算法名称
		 * @throws PKIException
		 */
		String GetDigestTypeName() throws PKIException {

			// Maps the five supported mechanism names to digest names; any other name throws
			// PKIException with code 850205.
			String digestTypeName = "";
			if ( sign_Mechanism.getMechanismType().equals( "MD2withRSAEncryption" ) ) {
				digestTypeName = "MD2";
			} else if ( sign_Mechanism.getMechanismType().equals( "MD5withRSAEncryption" ) ) {
				digestTypeName = "MD5";
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA1withRSAEncryption" ) ) {
				digestTypeName = "SHA1";
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA256withRSAEncryption" ) ) {
				  digestTypeName = "SHA256";
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA1withDSA" ) ) {
				digestTypeName = "SHA1";
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append( "签名操作失败" ).append( " " ).append(
						"本操作不支持此种机制类型" ).append( " " ).append(
						sign_Mechanism.getMechanismType() );
				throw new PKIException( "850205", sb.toString() );
			}
			return digestTypeName;
		}

		/**
		 * [得到加密算法名称]
		 * 
		 * @return String
		 * @throws PKIException
		 */
		String GetEncTypeName() throws PKIException {
			// RSA for the four RSA mechanisms, DSA for SHA1withDSA; any other mechanism throws.
			String encTypeName = "";
			if ( sign_Mechanism.getMechanismType().equals( "MD2withRSAEncryption" ) ) {
				encTypeName = "RSA";
			} else if ( sign_Mechanism.getMechanismType().equals( "MD5withRSAEncryption" ) ) {
				encTypeName = "RSA";
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA1withRSAEncryption" ) ) {
				encTypeName = "RSA";
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA256withRSAEncryption" ) ) {
				encTypeName = "RSA";
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA1withDSA" ) ) {
				encTypeName = "DSA";
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append( "签名操作失败" ).append( " " ).append(
						"本操作不支持此种机制类型" ).append( " " ).append(
						sign_Mechanism.getMechanismType() );
				throw new PKIException( "850205", sb.toString() );
			}
			return encTypeName;
		}

		/**
		 * [得到摘要算法OID]
		 * 
		 * @return String
		 * @throws PKIException
		 */
		String GetDigestTypeOID() throws PKIException {
			// Digest OIDs for the SignerInfo and the SignedData digestAlgorithms set; SHA1withDSA
			// shares the SHA-1 OID with SHA1withRSAEncryption.
			String digestTypeOID = "";
			if ( sign_Mechanism.getMechanismType().equals( "MD2withRSAEncryption" ) ) {
				digestTypeOID = PKCSObjectIdentifiers.md2.getId();
			} else if ( sign_Mechanism.getMechanismType().equals( "MD5withRSAEncryption" ) ) {
				digestTypeOID = PKCSObjectIdentifiers.md5.getId();
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA1withRSAEncryption" ) ) {
				digestTypeOID = PKCSObjectIdentifiers.sha1.getId();
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA256withRSAEncryption" ) ) {
				digestTypeOID = PKCSObjectIdentifiers.sha256.getId();
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA1withDSA" ) ) {
				digestTypeOID = PKCSObjectIdentifiers.sha1.getId();
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append( "签名操作失败" ).append( " " ).append(
						"本操作不支持此种机制类型" ).append( " " ).append(
						sign_Mechanism.getMechanismType() );
				throw new PKIException( "850205", sb.toString() );
			}
			return digestTypeOID;
		}

		/**
		 * [得到加密算法OID]
		 * 
		 * @return String
		 * @throws PKIException
		 */
		String GetEncTypeOID() throws PKIException {
			// All RSA mechanisms use the rsaEncryption OID. DSA uses the combined sha1WithDSA OID,
			// which GetSignMechanism expects when verifying.
			String encTypeName = "";
			if ( sign_Mechanism.getMechanismType().equals( "MD2withRSAEncryption" ) ) {
				encTypeName = PKCSObjectIdentifiers.rsaEncryption.getId();
			} else if ( sign_Mechanism.getMechanismType().equals( "MD5withRSAEncryption" ) ) {
				encTypeName = PKCSObjectIdentifiers.rsaEncryption.getId();
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA1withRSAEncryption" ) ) {
				encTypeName = PKCSObjectIdentifiers.rsaEncryption.getId();
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA256withRSAEncryption" ) ) {
				encTypeName = PKCSObjectIdentifiers.rsaEncryption.getId();
			} else if ( sign_Mechanism.getMechanismType().equals( "SHA1withDSA" ) ) {
				encTypeName = PKCSObjectIdentifiers.sha1WithDSA.getId();
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append( "签名操作失败" ).append( " " ).append(
						"本操作不支持此种机制类型" ).append( " " ).append(
						sign_Mechanism.getMechanismType() );
				throw new PKIException( "850205", sb.toString() );
			}
			return encTypeName;
		}

		/**
		 * [生成签名者信息]
		 * 
		 * @param OID
		 *            文档类型OID
		 * @param msg
		 *            需要签名的原文
		 * @param showTime
		 *            未指定签名属性时，是否添加签名属性（内容类型、签名时间、消息摘要）
		 * @param showCert
		 *            true 用颁发者名称和序列号标识签名者，false 用主体密钥标识符标识签名者
		 * @return SignerInfo
		 * @throws PKIException
		 * @throws IOException
		 */
		SignerInfo toSignerInfo( DERObjectIdentifier OID, byte[] msg, boolean showTime, boolean showCert ) throws PKIException, IOException {
			// 指定摘要算法OID
			AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(
					new DERObjectIdentifier( GetDigestTypeOID() ), new DERNull() );
			// DSA gets an AlgorithmIdentifier without parameters, RSA one with explicit NULL
			// parameters.
			AlgorithmIdentifier encAlgorithm = null;
			if ( GetEncTypeOID().equals( PKCSObjectIdentifiers.sha1WithDSA.getId() ) ) {
				encAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier( GetEncTypeOID() ) );
			} else {
				encAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier( GetEncTypeOID() ), new DERNull() );
			}
			// 通过摘要算法，计算摘要值

			byte[] msgDigest = session.digest( new Mechanism(GetDigestTypeName()), msg );
			// The message digest is always computed over msg; it goes into the messageDigest
			// attribute whenever signed attributes are produced.
			AttributeTable signedAttr = getSignedAttributes();

			DERSet signed = null;
			// A caller-supplied table always produces signed attributes, whatever showTime says.
			if ( signedAttr != null ) {
				ASN1EncodableVector v = new ASN1EncodableVector();
				// A supplied contentType attribute is kept; otherwise one is built from the
				// document OID.
				if ( signedAttr.get( CMSAttributes.contentType ) == null ) {
					v.add( new Attribute(CMSAttributes.contentType, new DERSet(OID) ) );
				} else {
					v.add( signedAttr.get( CMSAttributes.contentType ) );
				}
				// A supplied signingTime is kept; otherwise the current time is added using Time,
				// which picks UTCTime or GeneralizedTime by date.
				if ( signedAttr.get( CMSAttributes.signingTime ) == null ) {
					v.add( new Attribute(CMSAttributes.signingTime, new DERSet(new Time( new Date() ) ) ) );
				} else {
					v.add( signedAttr.get( CMSAttributes.signingTime ) );
				}
				// messageDigest is always freshly computed; any value in the caller's table is
				// dropped below.
				v.add( new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString( msgDigest ) ) ) );
				// The three standard attributes are removed from a copy of the table, so only the
				// caller's extra attributes are appended after them.
				Hashtable hMap = signedAttr.toHashtable();
				hMap.remove( CMSAttributes.contentType );
				hMap.remove( CMSAttributes.signingTime );
				hMap.remove( CMSAttributes.messageDigest );
				Iterator it = hMap.values().iterator();
				while ( it.hasNext() ) {
					Attribute attr = Attribute.getInstance( it.next() );
					v.add( attr );
				}
				signed = new DERSet( v );
			} else {
				// Without a table, showTime adds the three standard attributes with a UTCTime
				// signing time. Otherwise signed stays null and the raw message is signed.
				if ( showTime ) {
					ASN1EncodableVector v = new ASN1EncodableVector();
					v.add( new Attribute(CMSAttributes.contentType, new DERSet(OID) ) );
					v.add( new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime( new Date() ) ) ) );
					v.add( new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString( msgDigest ) ) ) );
					signed = new DERSet( v );
				}
			}
			AttributeTable unsignedAttr = getUnsignedAttributes();
			DERSet unsigned = null;
			// Unsigned attributes are copied as given and are not covered by the signature.
			if ( unsignedAttr != null ) {
				Iterator iter = unsignedAttr.toHashtable().values().iterator();
				ASN1EncodableVector v = new ASN1EncodableVector();
				while ( iter.hasNext() ) {
					Attribute attr = Attribute.getInstance( iter.next() );
					v.add( attr );
				}
				unsigned = new DERSet( v );
			}

			// 进行签名
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Local array holding the signature value; it is separate from the outer signedData
			// field.
			byte[] signedData = null;
			// When signed attributes exist, the signature covers their DER SET encoding, the same
			// bytes doVerify rebuilds. Otherwise it covers the message.
			if ( signed != null ) {
				DEROutputStream derOutputStream = new DEROutputStream( baos );
				derOutputStream.writeObject( signed );
				derOutputStream.flush();
				derOutputStream.close();
			} else {
				baos.write( msg );
			}
			// The private key signs with the configured mechanism; the session does the hashing as
			// part of the mechanism.
			signedData = session.sign( sign_Mechanism, privateKey, baos.toByteArray() );
			DEROctetString encryptedDigest = new DEROctetString( signedData );

			// The certificate's TBS part is parsed to read the issuer name and serial number.
			ByteArrayInputStream bais = new ByteArrayInputStream( cert
					.getTBSCertificate() );
			ASN1InputStream asn1InputStream = new ASN1InputStream( bais );

			TBSCertificateStructure tbsCertificate = TBSCertificateStructure.getInstance( asn1InputStream
					.readObject() );
			SignerInfo signerInfo = null;
			// showCert selects the issuer-and-serial identifier; otherwise a subject key
			// identifier is used.
			if ( showCert ) {
				IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber( tbsCertificate.getIssuer(), tbsCertificate
						.getSerialNumber().getValue() );

				signerInfo = new SignerInfo( new SignerIdentifier(issuerAndSerialNumber ), digestAlgorithm, signed,
						encAlgorithm, encryptedDigest, unsigned );
			} else {
				SubjectPublicKeyInfo spb = cert.getCertStructure()
						.getSubjectPublicKeyInfo();
				// The key identifier is computed from the certificate's SubjectPublicKeyInfo by
				// BouncyCastle's SubjectKeyIdentifier. It is not read from the certificate's own
				// extension, so certificate matching during verification depends on the two values
				// agreeing.
				ASN1OctetString keyId = (ASN1OctetString) new SubjectKeyIdentifier( spb ).getDERObject();
				signerInfo = new SignerInfo( new SignerIdentifier(keyId), digestAlgorithm, signed, encAlgorithm, encryptedDigest, unsigned );
			}

			baos.flush();
			baos.close();
			asn1InputStream.close();
			bais.close();
			return signerInfo;
		}

	}
}
