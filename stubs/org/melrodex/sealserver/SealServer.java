/*
 * Stand-in for the seal server that conUrl names (the signing back end), which can't be had here.
 * It answers on 127.0.0.1 what the reachable code asks of it: the service time that
 * InsertBitmapFuntion fetches before it stamps while online, as the XML Xmlread parses.
 * Run it with: java -cp target/classes org.melrodex.sealserver.SealServer [port]; it prints its base URL,
 * which goes into the conUrl extra or the urlSign setting.
 */
package org.melrodex.sealserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SealServer {
	private final HttpServer server;

	/** Starts on the given port of 127.0.0.1 (0: any free one). */
	public SealServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ServiceTime", exchange -> {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			byte[] reply = ("<SEAL ERROR=\"0\"><DOCUMENT TIME=\"" + time + "\"/></SEAL>").getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	/** The base URL to give as conUrl. */
	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new SealServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
	}
}
