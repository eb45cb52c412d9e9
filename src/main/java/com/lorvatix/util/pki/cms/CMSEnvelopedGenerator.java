package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 数字信封产生类的基类: 收集密钥传输接收者
 */
public class CMSEnvelopedGenerator {

	protected Collection recipientInfs = new ArrayList();

	/**
	 * 添加接收者, 以证书的颁发者和序列号标识
	 * @param cert 接收者证书
	 * @throws PKIException 读取证书公钥失败
	 */
	public void addKeyTransRecipient(X509Cert cert) throws PKIException {
		recipientInfs.add(new RecipientInf(cert));
	}

	/**
	 * 添加接收者, 以主题密钥标识符标识
	 * @param pubKey 接收者公钥
	 * @param subKeyId 主题密钥标识符
	 */
	public void addKeyTransRecipient(JKey pubKey, byte[] subKeyId) {
		recipientInfs.add(new RecipientInf(pubKey, subKeyId));
	}
}
