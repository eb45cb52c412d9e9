package org.melrodex.pdfdroid.servert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * HTTP to the seal server. Each call returns the reply body, or a status word: "1" when the
 * server can't be reached, "4" when it answers with an HTTP error, "TIMEOUT" when it is too slow.
 */
public class ConnectionService {
	private static final int TIMEOUT = 15000;

	/** Sends the XML body with POST, or GETs the URL when there is none. */
	public static String getOutputStreamexternal(String url, String xmlDoc) {
		return request(url, xmlDoc == null ? null : xmlDoc.getBytes());
	}

	/** Sends the file's bytes with POST, or GETs the URL when there are none. */
	public static String downLoadORUploadPDFFile(String url, byte[] data) {
		return request(url, data);
	}

	private static String request(String url, byte[] body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "4";
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			return "TIMEOUT";
		} catch (IOException e) {
			return "1";
		}
	}
}
