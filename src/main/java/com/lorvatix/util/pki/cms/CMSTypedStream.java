/*
 * Extends BouncyCastle's typed content stream with drain methods that read the content to its end
 * into a file or a caller's stream, closing the content stream when done.
 */
package com.lorvatix.util.pki.cms;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 带类型的内容流, 可将内容读出写入文件或输出流
 */
public class CMSTypedStream extends org.bouncycastle.cms.CMSTypedStream {

	public CMSTypedStream(String oid, InputStream in, int bufSize) {
		super(oid, in, bufSize);
	}

	public CMSTypedStream(ASN1ObjectIdentifier oid, InputStream in) {
		super(oid, in);
	}

	/**
	 * 读完内容, 写入文件
	 * @param filePath 输出文件全路径名称
	 */
	public void drain(String filePath) throws IOException {
		// The file is created or truncated before reading starts, and the finally block closes it
		// even when draining fails.
		OutputStream out = new FileOutputStream(filePath);
		try {
			drain(out);
		} finally {
			out.close();
		}
	}

	/**
	 * 读完内容, 写入输出流
	 * @param out 输出流
	 */
	public void drain(OutputStream out) throws IOException {
		InputStream in = getContentStream();
		byte[] buf = new byte[4096];
		// The buffer is never empty, so read returns at least one byte or -1, and the loop ends at
		// end of stream.
		for (int n; (n = in.read(buf)) >= 0;) {
			out.write(buf, 0, n);
		}
		// The content stream is closed here, but out is not; the caller still owns it.
		in.close();
	}
}
