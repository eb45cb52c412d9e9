/*
 * Streams CMS enveloped data: a symmetric session key is generated through the session, wrapped
 * once for each registered recipient, and used to encrypt whatever the caller writes. The public
 * open builds the recipient infos. The protected open then writes the BER headers (ContentInfo,
 * EnvelopedData, version, recipient set, EncryptedContentInfo with its algorithm identifier). It
 * returns a stream whose writes become the encrypted octet string. Buffer size and recipient-set
 * encoding are read when open runs, so they must be set before it. The caller must close the
 * returned stream so the cipher is finalized and every indefinite-length structure is terminated.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.pkcs.PKCS7EnvelopedData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

/**
 * 创建数字信封数据类
 */
public class CMSEnvelopedDataStreamGenerator
		extends CMSEnvelopedGenerator{

	private Object _originatorInfo = null;
	private Object _unprotectedAttributes = null;
	/**
	 * Zero, the default, leaves chunking to the octet-string generator's no-argument stream; any
	 * other value sets the buffer length for each chunk of encrypted content.
	 */
	private int _bufferSize;
	/**
	 * False by default, which writes the recipient infos as a DER set; true writes a BER set
	 * instead.
	 */
	private boolean _berEncodeRecipientSet;
	private Session session = null;

	/**
     * 创建一个实例对象
     * @param session 会话
     */
	public CMSEnvelopedDataStreamGenerator(Session session) {
        this.session = session;
	}

	/**
     * 设置缓冲区大小
     * @param bufferSize 缓冲区大小
     */
	public void setBufferSize(
			int bufferSize) {
		_bufferSize = bufferSize;
	}

	/**
     * 设置Ber接收者
     * @param berEncodeRecipients Ber接收者
     */
	public void setBEREncodeRecipients(
			boolean berEncodeRecipients) {
		_berEncodeRecipientSet = berEncodeRecipients;
	}

	// 获得版本号
	private DERInteger getVersion() {
		// Version 0 when neither originator info nor unprotected attributes is present, otherwise
		// 2; the value goes straight into the EnvelopedData header.
		if (_originatorInfo == null && _unprotectedAttributes == null) {
			return new DERInteger(0);
		} else {
			return new DERInteger(2);
		}
	}

	/**
     * 创建一个输出流对象用于向数字信封文件写入数据
     * @param os 打开的数字信封文件输出流
     * @param mechanism 加密算法
     * @return 数字信封数据输出流
     * @throws NoSuchAlgorithmException 没有该加密算法
     * @throws NoSuchProviderException 没有系统供应者
     * @throws CMSException CMS异常
     * @throws PKIException PKI异常
     */
	public OutputStream open(
			OutputStream os,
			Mechanism mechanism) throws NoSuchAlgorithmException,
			NoSuchProviderException, CMSException, PKIException {

		JKey sessionKey = null;

		try {
			// The key must exist before the recipient loop, since each recipient wraps this same
			// key and the protected open then encrypts the content with it.
			sessionKey = getSessionKey(mechanism, session);
		} catch (PKIException e) {
			throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败",
					e);
		}

		Iterator it = recipientInfs.iterator();

		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();

		// Recipients are converted in iteration order, and the first failure aborts the whole call
		// before anything has been written to os; with no recipients an empty set is written.
		while (it.hasNext()) {

			RecipientInf recipient = (RecipientInf) it.next();

			try {
				recipientInfos.add(recipient.toRecipientInfo(sessionKey,
						session));
			} catch (Exception e) {
				throw new PKIException("850651", "产生数字信封接收者失败", e);
			}
		}

		return open(os, mechanism, sessionKey, recipientInfos);
	}

	protected OutputStream open(
			OutputStream out,
			Mechanism mechanism,
			JKey sKey,
			ASN1EncodableVector recipientInfos) throws PKIException {

		try {

			BERSequenceGenerator cGen = new BERSequenceGenerator(out);

			cGen.addObject(CMSObjectIdentifiers.envelopedData);

			// Tag 0 explicit makes EnvelopedData the [0] content field of ContentInfo, written
			// into the outer sequence's raw stream.
			BERSequenceGenerator envGen = new BERSequenceGenerator(cGen
					.getRawOutputStream(), 0, true);

			envGen.addObject(getVersion());

			// DERSet orders its elements by their encodings as DER requires, while BERSet keeps
			// the order in which recipients were added.
			if (_berEncodeRecipientSet) {
				envGen.getRawOutputStream().write(
						new BERSet(recipientInfos).getEncoded());
			} else {
				envGen.getRawOutputStream().write(
						new DERSet(recipientInfos).getEncoded());
			}

			// cipher 是 Java 原生算法

			Cipher cipher = Cipher
					.getInstance(mechanism.getMechanismType(), "BC");

			// The whole transformation name is passed to the BC provider. A CBC transformation
			// needs the IV from its CBCParam, and getAlgorithmIdentifier writes that same IV so a
			// receiver can rebuild the cipher. This test is case-sensitive, unlike the one in
			// getSessionKey.
			if (mechanism.getMechanismType().indexOf("CBC") != -1) {
				CBCParam cbcParam = (CBCParam) mechanism.getParam();
				if (cbcParam != null) {
					IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
					cipher.init(Cipher.ENCRYPT_MODE, Parser
							.convertKey(sKey), iv);
				} else {
					throw new PKIException("CBC参数为空");
				}
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, Parser.convertKey(sKey));
			}

			// EncryptedContentInfo is an untagged sequence nested in EnvelopedData right after the
			// recipient set.
			BERSequenceGenerator eiGen = new BERSequenceGenerator(envGen
					.getRawOutputStream());

			eiGen.addObject(PKCSObjectIdentifiers.data);

			// The OID is looked up by the exact transformation string, so the name must match the
			// key used in that map.
			DERObjectIdentifier algIdentifier = (DERObjectIdentifier) PKCS7EnvelopedData.MECH_OID
					.get(mechanism.getMechanismType());

			AlgorithmIdentifier ai;

			try {
				ai = getAlgorithmIdentifier(mechanism, algIdentifier);
			} catch (Exception e1) {
				throw new PKIException("850623", "产生数字信封数据失败", e1);
			}

			eiGen.getRawOutputStream().write(ai.getEncoded());

			// Tag 0 implicit makes the encrypted bytes the [0] encryptedContent field, written as
			// a constructed BER octet string made of chunks.
			BEROctetStringGenerator octetGen = new BEROctetStringGenerator(
					eiGen.getRawOutputStream(), 0, false);

			/**
             * 判断是否软算法,软算法需要cipherOutputStream进行加密，所以要做一次区分
             */
            if (session instanceof JSoftLib) {
                CipherOutputStream cOut;

                // With a nonzero size, encrypted bytes are gathered in an array of that length
                // before each chunk is emitted; for example, 4096 gives segments of at most 4096
                // bytes.
                if (_bufferSize != 0){
                    cOut = new CipherOutputStream(octetGen.getOctetOutputStream(new byte[_bufferSize]),cipher);
                }else{
                    cOut = new CipherOutputStream(octetGen.getOctetOutputStream(),cipher);
                }

                return new CmsEnvelopedDataOutputStream(cOut, cGen, envGen, eiGen);
            }else {
                OutputStream octetOut;
                if (_bufferSize != 0){
                    octetOut = octetGen.getOctetOutputStream(new byte[_bufferSize]);
                }else{
                    octetOut = octetGen.getOctetOutputStream();
                }
                // 非软算法会话：数据经cipher加密后写入八位串输出流
                return new CmsHardEnvelopedDataOutputStream(new CipherOutputStream(octetOut, cipher), cGen, envGen, eiGen);
            }
		} catch (Exception e) {
			// A failure after the headers have started leaves out partly written; the cause is
			// kept inside the wrapped exception.
			throw new PKIException("850623", "产生数字信封数据失败", e);
		}
	}

	/**
     * 通过会话, 产生对称密钥
     * @param mechanism 加密算法
     * @param session 会话
     * @return JKey 对象
     * @throws PKIException PKI异常
     */
	public static JKey getSessionKey(
			Mechanism mechanism,
			Session session)
			throws PKIException {
		// Returns null when the transformation is none of the listed combinations. The mode branch
		// is chosen case-insensitively, but the algorithm match is exact, so aes/cbc/pkcs7padding
		// enters the CBC branch yet leaves key null.
		JKey key = null;

		if (mechanism.getMechanismType().toUpperCase()
				.indexOf("CBC") != -1) {
			CBCParam cbc = (CBCParam) mechanism.getParam();

			// A CBC transformation without an IV is rejected here, before any key is generated,
			// even though the key itself needs no IV.
			if (cbc != null) {

				if (mechanism.getMechanismType().equals(
						"DES/CBC/PKCS7Padding")) {

					// Sizes are in bits: 64 for DES and 192 for DESede include the parity bits,
					// and 128 is used for the others.
					key = session.generateKey(new Mechanism("DES"), 64);
				} else if (mechanism.getMechanismType().equals(
						"DESede/CBC/PKCS7Padding")) {

					key = session.generateKey(new Mechanism("DESede"), 192);
				} else if (mechanism.getMechanismType().equals(
						"RC2/CBC/PKCS7Padding")) {

					key = session.generateKey(new Mechanism("RC2"), 128);
				} else if (mechanism.getMechanismType().equals(
						"IDEA/CBC/PKCS7Padding")) {

					key = session.generateKey(new Mechanism("IDEA"), 128);
				} else if (mechanism.getMechanismType().equals(
						"AES/CBC/PKCS7Padding")) {

					key = session.generateKey(new Mechanism("AES"), 128);
				}
			} else {
				throw new PKIException("850622",
						"产生数字信封数据，CBC参数为空");
			}
		} else if (mechanism.getMechanismType().toUpperCase().indexOf("ECB") != -1) {

			if (mechanism.getMechanismType().equals("DES/ECB/PKCS7Padding")) {

				key = session.generateKey(new Mechanism("DES"), 64);
			} else if (mechanism.getMechanismType().equals(
					"DESede/ECB/PKCS7Padding")) {

				key = session.generateKey(new Mechanism("DESede"), 192);
			} else if (mechanism.getMechanismType().equals(
					"RC2/ECB/PKCS7Padding")) {

				key = session.generateKey(new Mechanism("RC2"), 128);
			} else if (mechanism.getMechanismType().equals(
					"IDEA/ECB/PKCS7Padding")) {
				key = session.generateKey(new Mechanism("IDEA"), 128);
			} else if (mechanism.getMechanismType().equals(
					"AES/ECB/PKCS7Padding")) {

				key = session.generateKey(new Mechanism("AES"), 128);
			}
		} else if (mechanism.getMechanismType().toUpperCase().equals("RC4")) {
			key = session.generateKey(new Mechanism("RC4"), 128);
		}

		return key;
	}

	/**
     * 获取AlgorithmIdentifier
     * 
     * @param mechanism
     *            加密算法
     * @param algIdentifier
     *            密钥算法标识符
     * @return AlgorithmIdentifier
     * @throws PKIException CBC参数为空
     */
	public static AlgorithmIdentifier getAlgorithmIdentifier(
			Mechanism mechanism,
			DERObjectIdentifier algIdentifier)
			throws PKIException {

		AlgorithmIdentifier ai;

		// Non-CBC transformations carry an explicit NULL parameter. For CBC it is replaced by the
		// IV as an OCTET STRING, so a 16-byte AES IV becomes a 16-byte octet string.
		ai = new AlgorithmIdentifier(algIdentifier, new DERNull());

		if (mechanism.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
			CBCParam cbc = (CBCParam) mechanism.getParam();
			if (cbc != null) {

				DEROctetString oct = new DEROctetString(cbc.getIv());

				ai = new AlgorithmIdentifier(algIdentifier, oct);

			} else {
				throw new PKIException("850622",
						"产生数字信封数据，CBC参数为空");
			}
		}

		return ai;

	}

	private static byte[] streamToByteArray(InputStream in) throws IOException {

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		int ch;
		// Reads one byte at a time until read returns -1 and returns every byte read; the stream
		// is left open.
		while ((ch = in.read()) >= 0){
			bOut.write(ch);
		}
		return bOut.toByteArray();
	}

	/**
	 * Handed to the caller for software sessions; writes go straight to the cipher stream, and
	 * close finishes the whole envelope.
	 */
	private class CmsEnvelopedDataOutputStream extends OutputStream {

		private CipherOutputStream _out;
		private BERSequenceGenerator _cGen;
		private BERSequenceGenerator _envGen;
		private BERSequenceGenerator _eiGen;

		/**
         * 创建一个数字信封数据输出流
         * 
         * @param out
         *            对称加密的输出流
         * @param cGen
         *            ContentInfo 序列生成器
         * @param envGen
         *            EnvelopedData 序列生成器
         * @param eiGen
         *            EncryptedContentInfo 序列生成器
         */
		public CmsEnvelopedDataOutputStream(
				CipherOutputStream out,
				BERSequenceGenerator cGen,
				BERSequenceGenerator envGen,
				BERSequenceGenerator eiGen) {
			_out = out;
			_cGen = cGen;
			_envGen = envGen;
			_eiGen = eiGen;
		}

		public void write(int b) throws IOException {
			_out.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			_out.write(b, off, len);
		}

		public void write(byte[] b) throws IOException {
			_out.write(b);
		}

		public void close() throws IOException {
			// Order matters: closing the cipher stream runs the final cipher step, writes the last
			// padded block and ends the octet string. The generators then close innermost first,
			// so each end-of-contents marker lands inside its parent.
			_out.close();
			_eiGen.close();
			_envGen.close();
			_cGen.close();
		}
	}
	
	/**
	 * Returned for sessions that are not JSoftLib; it wraps a plain OutputStream that already
	 * holds the cipher stream.
	 */
	private class CmsHardEnvelopedDataOutputStream extends OutputStream {
        private OutputStream _out;
        private BERSequenceGenerator _cGen;
        private BERSequenceGenerator _envGen;
        private BERSequenceGenerator _eiGen;

        public CmsHardEnvelopedDataOutputStream(OutputStream out, BERSequenceGenerator cGen, BERSequenceGenerator envGen, BERSequenceGenerator eiGen) {
            _out = out;
            _cGen = cGen;
            _envGen = envGen;
            _eiGen = eiGen;
        }

        public void write(int b) throws IOException {
            _out.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            _out.write(b, off, len);
        }

        public void write(byte[] b) throws IOException {
            _out.write(b);
        }

        public void close() throws IOException {
            // Same closing order as the software stream, for the same reason: the cipher's final
            // block must reach the octet string before the enclosing sequences end.
            _out.close();
            _eiGen.close();
            _envGen.close();
            _cGen.close();
        }
    }

}
