/*
 * Checks that ConnectionService returns the seal server's time reply and turns failures into short
 * status codes, and how Xmlread and SqlServlet treat empty or error input.
 */
package org.melrodex.pdfdroid.servert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.melrodex.pdfdroid.analysis.Xmlread;
import org.melrodex.pdfdroid.sql.SqlServlet;
import org.melrodex.sealserver.SealServer;

/** The seal server's replies and the status words that stand for its failures. */
public class ConnectionServiceTest {

	@Test
	public void serviceTimeComesBackAndFailuresBecomeStatusWords() throws Exception {
		SealServer server = new SealServer(0);
		String reply = ConnectionService.getOutputStreamexternal(SqlServlet.getURLServiceTime(server.getUrl()), null);
		// The reply is passed as the assertion message, so a mismatch shows the raw text.
		assertTrue(reply, Xmlread.getServiceTimeAnalysis(reply).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("", Xmlread.getServiceTimeAnalysis("<DATA ERROR=\"1\"/>")); // an error reply has no DOCUMENT
		// A seal image request for id "1" returns the code "4", not data.
		assertEquals("4", ConnectionService.getOutputStreamexternal(SqlServlet.getURLSealImg(server.getUrl(), "1"), null));
		server.stop();
		// Once the server is stopped the same time request gives "1".
		assertEquals("1", ConnectionService.getOutputStreamexternal(SqlServlet.getURLServiceTime(server.getUrl()), null));
		// An empty server address builds no URL.
		assertEquals(null, SqlServlet.getURLServiceTime(""));
	}
}
