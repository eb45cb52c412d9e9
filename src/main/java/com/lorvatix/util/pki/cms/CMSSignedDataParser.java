/*
 * Wraps BouncyCastle's CMSSignedDataParser so that detached or encapsulated signed content comes
 * back as this package's CMSTypedStream, which adds drain helpers.
 */
package com.lorvatix.util.pki.cms;

import org.bouncycastle.cms.CMSException;

import java.io.InputStream;

/**
 * BouncyCastle 的签名数据解析器, 签名内容以可写出的 CMSTypedStream 给出
 */
public class CMSSignedDataParser extends org.bouncycastle.cms.CMSSignedDataParser {

	public CMSSignedDataParser(InputStream sigData) throws CMSException {
		super(sigData);
	}

	public CMSSignedDataParser(org.bouncycastle.cms.CMSTypedStream signedContent, InputStream sigData)
			throws CMSException {
		super(signedContent, sigData);
	}

	public CMSTypedStream getSignedContent() {
		org.bouncycastle.cms.CMSTypedStream content = super.getSignedContent();
		// When the signed data carries no content, null is returned. Otherwise the same type and
		// stream are rewrapped without being read.
		return content == null ? null : new CMSTypedStream(content.getContentType(), content.getContentStream());
	}
}
