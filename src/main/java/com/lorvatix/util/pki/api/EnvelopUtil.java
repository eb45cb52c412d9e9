/*
 * Builds and opens digital envelopes: data is encrypted with a content cipher chosen from the RC4,
 * DES and DESede constants, and its key is wrapped for recipient certificates, either in memory
 * with a Base64 result or streamed from one file to another. Recipient certificates collected with
 * addRecipient stay on the instance, so they must be added before envelopeMessage or envelopeFile,
 * and every later envelope from the same instance goes to all of them. setCMSFlag changes how
 * recipients are identified, using the public key with its subject key identifier instead of the
 * whole certificate. Opening reads the recipient entries, picks the one matching the given
 * certificate by key identifier or by issuer and serial number, and decrypts it with the private
 * key through the Bouncy Castle provider. envelopeMS and openEnvelopedMS use a separate
 * signed-and-enveloped format built by PKCS7EnvelopedData.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSEnvelopedData;
import com.lorvatix.util.pki.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import com.lorvatix.util.pki.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.util.encoders.Base64;
import com.lorvatix.util.pki.pkcs.PKCS7EncryptedData;
import com.lorvatix.util.pki.pkcs.PKCS7EnvelopedData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 数字信封辅助类
 */
public class EnvelopUtil
{
	/**
	 * Recipients gathered by addRecipient; nothing in this class removes entries, so the list only
	 * grows over the instance's life and is not checked for duplicates.
	 */
	private List recipientCerts = new ArrayList();

	/**
	 * When true, recipients are added by public key plus subject key identifier; when false, by
	 * the whole certificate.
	 */
	public boolean cmsFlag = false;

	/**
	 * 加密算法RC4
	 */
	public static final String RC4 = "RC4";

	/**
	 * 加密算法DES/ECB/PKCS7Padding
	 */
	public static final String DES_ECB = "DES/ECB/PKCS7Padding";

	/**
	 * 加密算法DES/CBC/PKCS7Padding
	 */
	public static final String DES_CBC = "DES/CBC/PKCS7Padding";

	/**
	 * 加密算法DESede/ECB/PKCS7Padding
	 */
	public static final String DES3_ECB = "DESede/ECB/PKCS7Padding";

	/**
	 * 加密算法DESede/CBC/PKCS7Padding
	 */
	public static final String DES3_CBC = "DESede/CBC/PKCS7Padding";
	/**
	 * 文摘算法SHA1
	 */
	public static final String DIGEST_SHA1 = "1.3.14.3.2.26";
	/**
	 * 文摘算法MD5
	 */
	public static final String DIGEST_MD5 = "1.2.840.113549.2.5";

	/**
	 * 添加接收者证书
	 * 
	 * @param cert
	 *            证书
	 * @throws PKIException
	 */
	public void addRecipient(X509Cert cert) throws PKIException
	{
		// The certificate is stored as given and is used by every later envelopeMessage or
		// envelopeFile call on this instance.
		recipientCerts.add(cert);
	}

	/**
	 * There is no way to turn the flag back off, so an instance keeps the key-identifier mode once
	 * it is set.
	 */
	public void setCMSFlag()
	{
		cmsFlag = true;

	}

	/**
	 * 封装消息数字信封, 结果由BASE64编码
	 * 
	 * @param data
	 *            原始消息
	 * @param keyAlgo
	 *            密钥算法
	 * @param session
	 *            会话环境
	 * 
	 * @return 成功后，返回消息数字信封编码
	 * @throws PKIException
	 *             PKIException
	 */
	public byte[] envelopeMessage(byte[] data, String keyAlgo, Session session) throws PKIException
	{
		// Only the five constant names pass; any other string is rejected, and a null keyAlgo
		// throws NullPointerException rather than a PKIException.
		if (!(keyAlgo.equals(RC4) || keyAlgo.equals(DES_ECB) || keyAlgo.equals(DES_CBC) || keyAlgo.equals(DES3_ECB) || keyAlgo.equals(DES3_CBC)))
		{
			throw new PKIException("850916", "不支持的加密算法类型");
		}

		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator(session);

		// The algorithm is checked first, so an unsupported name is reported even when no
		// recipients were added.
		if (recipientCerts.size() == 0)
		{
			throw new PKIException("850917", "数字信封接收者证书为空");
		}

		Iterator it = recipientCerts.iterator();

		while (it.hasNext())
		{
			X509Cert cert = (X509Cert) it.next();
			// With cmsFlag, a certificate lacking a subject key identifier aborts the whole call,
			// even after earlier recipients were added to the generator.
			if (cmsFlag)
			{
				JKey pubKey = cert.getPublicKey();
				if (cert.getSubjectKeyIdentifier() == null)
				{
					throw new PKIException("850933", "证书中不包含主题密钥标识符");
				}
				generator.addKeyTransRecipient(pubKey, cert.getSubjectKeyIdentifier().getSubKeyIdentifier());
			}
			else
			{
				generator.addKeyTransRecipient(cert);
			}

		}

		Mechanism alg = null;

		// CBC names get a fixed IV from EncryptUtil; others carry no parameter. For example
		// "DES/CBC/PKCS7Padding" has "CBC" at index 4 and gets IV_8, while "RC4" gives -1 and
		// falls through to a plain Mechanism.
		if (keyAlgo.indexOf("CBC") > 0 && keyAlgo.indexOf("AES") > 0)
		{
			CBCParam cbcParam = new CBCParam();
			cbcParam.setIv(EncryptUtil.IV_16);
			alg = new Mechanism(keyAlgo, cbcParam);
		}
		else if (keyAlgo.indexOf("CBC") > 0)
		{
			CBCParam cbcParam = new CBCParam();
			cbcParam.setIv(EncryptUtil.IV_8);
			alg = new Mechanism(keyAlgo, cbcParam);
		}
		else
		{
			alg = new Mechanism(keyAlgo);
		}

		try
		{
			CMSProcessableByteArray processable = new CMSProcessableByteArray(data);
			// The whole message is encrypted in memory and the encoded envelope is Base64-encoded;
			// any failure here becomes error 850932 with the cause attached.
			return Base64.encode(generator.generate(processable, alg).getEncoded());
		}
		catch (Exception e)
		{
			throw new PKIException("850932", "产生消息数字信封失败", e);
		}

	}

	/**
	 * 打开消息数字信封
	 * 
	 * @param epan
	 *            数字信封编码
	 * @param key
	 *            私钥
	 * @param signCert
	 *            接收者证书
	 * @param session
	 *            会话环境
	 * 
	 * @return 成功后，返回消息数字信封明文
	 * @throws PKIException
	 *             PKIException
	 */
	public byte[] openEnvelopedMessage(byte[] epan, JKey key, X509Cert signCert, Session session) throws PKIException
	{
		try
		{
			// This check sits inside the try, so its PKIException is rewrapped by the catch as
			// 850935, with the original kept as the cause.
			if (signCert == null || key == null)
			{
				throw new PKIException("850918", "解析文件数字信封，接收者私钥和证书不能为空");
			}

			// Input must be Base64 text as produced by envelopeMessage.
			epan = Base64.decode(epan);
			CMSEnvelopedData cmsep = new CMSEnvelopedData(epan);
			RecipientInformationStore infoST = cmsep.getRecipientInfos();
			Iterator it = infoST.getRecipients().iterator();

			byte[] plainText = null;

			RecipientInformation recInfo = null;

			boolean hasFound = false;
			String issuerDn = signCert.getIssuer();
			BigInteger snBI = signCert.getSerialNumber();
			// A certificate without a subject key identifier gives a null keyID, which can then
			// only match by issuer and serial number.
			byte[] keyID = signCert.getSubjectKeyIdentifier() == null ? null : signCert.getSubjectKeyIdentifier().getSubKeyIdentifier();

			while (it.hasNext())
			{
				recInfo = (RecipientInformation) it.next();

				RecipientId rId = recInfo.getRID();
				// The recipient's issuer is rebuilt as an X509Name string so it can be compared as
				// text with getIssuer(); a match therefore depends on both giving the same DN
				// string form.
				String rIssuer = rId.getIssuerAsBytes() == null ? null : new X509Name((ASN1Sequence) ASN1Object.fromByteArray(rId.getIssuerAsBytes())).toString();
				BigInteger rSN = rId.getSerialNumber();
				// The stored identifier is an encoded OCTET STRING, so its octets are unwrapped
				// before comparing raw bytes with keyID.
				byte[] rKeyID = rId.getSubjectKeyIdentifier() == null ? null : ((ASN1OctetString) ASN1Object.fromByteArray(rId.getSubjectKeyIdentifier())).getOctets();
				if (rKeyID != null)
				{
					if (Arrays.equals(rKeyID, keyID))
					{
						hasFound = true;
					}
				}
				// Either test can set hasFound, so an entry matches by key identifier or by issuer
				// plus serial number.
				if (issuerDn.equals(rIssuer) && snBI.compareTo(rSN) == 0)
				{
					hasFound = true;
				}

				// only the recipient entry addressed to this certificate can be decrypted with its key
				if (hasFound)
				{
					// The first matching entry is decrypted and the loop stops; later entries are
					// not examined.
					plainText = recInfo.getContent(Parser.convertPrivateKey(key), "BC");
					break;
				}
			}

			// Reached when no entry matched; like the other checks, this error ends up wrapped as
			// 850935.
			if (!hasFound)
			{
				throw new PKIException("850634", "使用的私钥证书和封装数字信封的公钥证书不匹配");
			}

			return plainText;
		}
		catch (Exception e)
		{
			throw new PKIException("850935", "解析消息数字信封失败 " + e.toString(), e);
		}
	}

	/**
	 * 封装微软数字信封
	 * 
	 * @param data
	 *            原始数据
	 * @param contentEncryAlgo
	 *            数据加密算法
	 * @param digestAlgo
	 *            数字信封摘要算法
	 * @param sk
	 *            发送者私钥
	 * @param signCert
	 *            发送者证书
	 * @param recipientCert
	 *            接收者证书
	 * @param session
	 *            会话环境
	 * 
	 * @return 成功后，返回数字信封
	 * @throws PKIException
	 *             PKIException
	 */
	public byte[] envelopeMS(byte[] data, String contentEncryAlgo, String digestAlgo, JKey sk, X509Cert signCert, X509Cert recipientCert, Session session) throws PKIException
	{
		// Same five content ciphers as envelopeMessage; the digest must be one of the two OID
		// constants.
		if (!(contentEncryAlgo.equals(RC4) || contentEncryAlgo.equals(DES_ECB) || contentEncryAlgo.equals(DES_CBC) || contentEncryAlgo.equals(DES3_ECB) || contentEncryAlgo
				.equals(DES3_CBC)))
			throw new PKIException("850916", "不支持的加密算法类型");

		if (!(digestAlgo.equals(EnvelopUtil.DIGEST_SHA1) || digestAlgo.equals(EnvelopUtil.DIGEST_MD5)))
			throw new PKIException("850923", "不支持的文摘算法类型");

		Mechanism alg = null;

		if (contentEncryAlgo.indexOf("CBC") > 0 && contentEncryAlgo.indexOf("AES") > 0)
		{
			CBCParam cbcParam = new CBCParam();
			cbcParam.setIv(EncryptUtil.IV_16);
			alg = new Mechanism(contentEncryAlgo, cbcParam);
		}
		else if (contentEncryAlgo.indexOf("CBC") > 0)
		{
			CBCParam cbcParam = new CBCParam();
			cbcParam.setIv(EncryptUtil.IV_8);
			alg = new Mechanism(contentEncryAlgo, cbcParam);
		}
		else
			alg = new Mechanism(contentEncryAlgo);

		PKCS7EnvelopedData env = new PKCS7EnvelopedData(session);
		
		// The inner call builds signed-and-enveloped data from sk, signCert and recipientCert, the
		// outer call wraps that result, and Base64 is applied last. There is no try block, so
		// exceptions propagate as thrown, and recipientCerts and cmsFlag are not used.
		return Base64.encode(env.generateCryptoAPISignAndEnvContent(env.generateSignAndEnvDataExtendCryptAPI(PKCS7EncryptedData.DATA, data, digestAlgo, alg, sk, signCert, recipientCert)));
	}
	
	/**
	 * 解析微软数字信封
	 * 
	 * @param data 微软数字信封
	 * @param recipientSK 接收者私钥
	 * @param session 会话环境
	 * 
	 * @return 成功后，返回加密原文
	 * @throws PKIException
	 *             PKIException
	 */
	public byte[] openEnvelopedMS(byte[] data, JKey recipientSK, Session session) throws PKIException
	{
		if (recipientSK == null)
		{
			throw new PKIException("850918", "解析文件数字信封，接收者私钥和证书不能为空");
		}
		PKCS7EnvelopedData dec = new PKCS7EnvelopedData(session);
		// Input is expected in Base64 as returned by envelopeMS; no certificate is taken, so
		// recipient selection is left to PKCS7EnvelopedData.
		dec.loadBase64(data);
		return dec.getContentExtendCryptoAPI(recipientSK);
	}

	/**
	 * 以文件为输入，封装数字信封
	 * 
	 * @param finame
	 *            原文件全路径名称
	 * @param foname
	 *            输出文件全路径名称
	 * @param size
	 *            读写缓冲区大小
	 * @param keyAlgo
	 *            密钥算法
	 * @param session
	 *            会话环境
	 * 
	 * @see com.lorvatix.util.pki.api.EnvelopUtil#DES_CBC
	 * @see com.lorvatix.util.pki.api.EnvelopUtil#DES_ECB
	 * @see com.lorvatix.util.pki.api.EnvelopUtil#DES3_CBC
	 * @see com.lorvatix.util.pki.api.EnvelopUtil#DES3_ECB
	 * @see com.lorvatix.util.pki.api.EnvelopUtil#RC4
	 * @throws PKIException
	 *             PKIException
	 */
	public void envelopeFile(String finame, String foname, int size, String keyAlgo, Session session) throws PKIException
	{
		// The generator is created before the checks, and recipients are added to it only after
		// the algorithm is validated.
		CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator(session);

		if (recipientCerts.size() == 0)
		{
			throw new PKIException("850917", "数字信封接收者证书为空");
		}

		if (!(keyAlgo.equals(RC4) || keyAlgo.equals(DES_ECB) || keyAlgo.equals(DES_CBC) || keyAlgo.equals(DES3_ECB) || keyAlgo.equals(DES3_CBC)))
		{
			throw new PKIException("850916", "不支持的加密算法类型");
		}

		Mechanism alg = null;

		if (keyAlgo.indexOf("CBC") > 0 && keyAlgo.indexOf("AES") > 0)
		{
			CBCParam cbcParam = new CBCParam();
			cbcParam.setIv(EncryptUtil.IV_16);
			alg = new Mechanism(keyAlgo, cbcParam);
		}
		else if (keyAlgo.indexOf("CBC") > 0)
		{
			CBCParam cbcParam = new CBCParam();
			cbcParam.setIv(EncryptUtil.IV_8);
			alg = new Mechanism(keyAlgo, cbcParam);
		}
		else
		{
			alg = new Mechanism(keyAlgo);
		}

		Iterator it = recipientCerts.iterator();
		while (it.hasNext())
		{
			X509Cert recipientCert = (X509Cert) it.next();

			if (cmsFlag)
			{
				JKey pubKey = recipientCert.getPublicKey();
				if (recipientCert.getSubjectKeyIdentifier() == null)
				{
					throw new PKIException("850933", "证书中不包含主题密钥标识符");
				}
				generator.addKeyTransRecipient(pubKey, recipientCert.getSubjectKeyIdentifier().getSubKeyIdentifier());
			}
			else
			{
				generator.addKeyTransRecipient(recipientCert);
			}
		}

		try
		{
			OutputStream outf = null;
			OutputStream stOut = null;
			BufferedOutputStream outb = null;
			FileInputStream in = null;
			BufferedInputStream inb = null;

			int len;
			if (session instanceof JSoftLib)
			{
				// The output file is opened first; if the input file cannot be opened afterwards,
				// the output file has already been created.
				outf = new FileOutputStream(foname);

				stOut = generator.open(outf, alg);

				// size must be positive: BufferedOutputStream and BufferedInputStream reject zero
				// or negative sizes with IllegalArgumentException, reported here as error 850919.
				outb = new BufferedOutputStream(stOut, size);

				in = new FileInputStream(finame);
				inb = new BufferedInputStream(in, size);

				// The copy length is fixed by available() on the file before reading; e.g. a
				// 10000-byte file with size 4096 can read 4096, 4096 and 1808 bytes, and the loop
				// ends when avail reaches 10000.
				int total_len = in.available();
				byte[] buf = new byte[size];
				int avail = 0;
				while (avail < total_len)
				{
					len = inb.read(buf);
					if (len != -1)
					{
						outb.write(buf, 0, len);
						avail = avail + len;
					}
					else
					{
						// End of stream before total_len bytes aborts with an error; reaching it
						// with all bytes read just leaves the loop.
						if (total_len != avail)
						{
							throw new Exception("读取原文数据错误");
						}
						break;
					}
				}

				inb.close();

				// Closing outb flushes its buffer into stOut and closes it before the file stream
				// is closed; the other order would leave buffered bytes to be written into a
				// closed file.
				outb.close();

				outf.close();
			}
			else
			{
				outf = new FileOutputStream(foname);

				stOut = generator.open(outf, alg);

				outb = new BufferedOutputStream(stOut, size);

				in = new FileInputStream(finame);
				inb = new BufferedInputStream(in, size);

				int total_len = in.available();
				byte[] buf = new byte[size];
				int avail = 0;
				while (avail < total_len)
				{
					len = inb.read(buf);
					if (len != -1)
					{
						outb.write(buf, 0, len);
						avail = avail + len;
					}
					else
					{
						if (total_len != avail)
						{
							throw new Exception("读取原文数据错误");
						}
						break;
					}
				}

				inb.close();

				// Same close order as the other branch, for the same reason.
				outb.close();

				outf.close();
			}
		}
		catch (Exception e)
		{
			throw new PKIException("850919", "产生文件数字信封失败 " + e.getMessage(), e);
		}
	}

	/**
	 * @param fiName
	 *            要解的包含文件数字信封的全路径名称
	 * @param foName
	 *            运行结果原文全路径名称
	 * @param size
	 *            读写单位大小
	 * @param sk
	 *            接收者私钥
	 * @param cert
	 *            接收者证书
	 * @param session
	 *            会话环境
	 * @throws PKIException
	 *             PKIException
	 */
	public void openEnvelopedFile(String fiName, String foName, int size, JKey sk, X509Cert cert, Session session) throws PKIException
	{
		try
		{
			// As in openEnvelopedMessage, this error is wrapped by the catch, here as 850934.
			if (cert == null || sk == null)
			{
				throw new PKIException("850918", "解析文件数字信封，接收者私钥和证书不能为空");
			}
			boolean found = false;
			String issuer = cert.getIssuer();
			BigInteger snBI = cert.getSerialNumber();
			byte[] keyID = cert.getSubjectKeyIdentifier() == null ? null : cert.getSubjectKeyIdentifier().getSubKeyIdentifier();

			FileInputStream fisf = new FileInputStream(fiName);
			BufferedInputStream bisf = new BufferedInputStream(fisf, size);

			// The parser reads the envelope as a stream, so content is decrypted while copying
			// rather than loaded whole; the file holds raw encoded bytes as written by
			// envelopeFile, not Base64.
			CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(bisf);

			Iterator it = ep.getRecipientInfos().getRecipients().iterator();

			while (it.hasNext())
			{
				RecipientInformation recipient = (RecipientInformation) it.next();

				RecipientId rId = recipient.getRID();

				String rIssuer = rId.getIssuerAsBytes() == null ? null : new X509Name((ASN1Sequence) ASN1Object.fromByteArray(rId.getIssuerAsBytes())).toString();
				BigInteger rSN = rId.getSerialNumber();

				byte[] rKeyID = rId.getSubjectKeyIdentifier() == null ? null : ((ASN1OctetString) ASN1Object.fromByteArray(rId.getSubjectKeyIdentifier())).getOctets();

				// Same matching rule as openEnvelopedMessage: equal subject key identifier, or
				// equal issuer string and serial number.
				if ((rKeyID != null && Arrays.equals(rKeyID, keyID)) || (issuer.equals(rIssuer) && snBI.compareTo(rSN) == 0))
				{
					found = true;

					InputStream is = recipient.getContentStream(Parser.convertPrivateKey(sk), "BC").getContentStream();
					BufferedInputStream bis = new BufferedInputStream(is, size);

					// The output file is opened only after a matching entry is found, so a
					// mismatch writes no output.
					FileOutputStream outfs = new FileOutputStream(foName);
					BufferedOutputStream buts = new BufferedOutputStream(outfs, size);

					int len = 0;
					byte[] bufdata = new byte[size];

					// read returns -1 at end of stream, which ends the loop; since bufdata holds
					// at least one byte, 0 is not returned before the end.
					while ((len = bis.read(bufdata, 0, bufdata.length)) > 0)
					{
						buts.write(bufdata, 0, len);
					}

					bis.close();
					// Closing buts flushes the remaining buffered plaintext into the output file.
					buts.close();

					break;
				}
			}
			ep.close();

			// No entry matched the certificate; the catch wraps this as 850934.
			if (!found)
			{
				throw new PKIException("850634", "使用的私钥证书和封装数字信封的公钥证书不匹配");
			}
		}
		catch (Exception e)
		{
			throw new PKIException("850934", "解析文件数字信封失败 " + e.toString(), e);
		}
	}

}
