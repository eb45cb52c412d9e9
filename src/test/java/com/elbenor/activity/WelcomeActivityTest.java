/*
 * Runs the app's start through WelcomeActivity against the local update server from UpdateCheck
 * and checks the Intent it opens Main with. That Intent carries an UpdateBean under
 * "updateMessgae" only when the served version is newer, and Main then shows or omits its prompt.
 * When nothing answers, Main still opens. The last test checks HttpSender's GET request against a
 * JDK HttpServer bound to loopback.
 */
package com.elbenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.elbenor.activity.homepage.Main;
import com.elbenor.bean.UpdateBean;
import com.elbenor.interfaceclass.OnHttpResListener;
import com.elbenor.tool.HttpSender;
import com.elbenor.updateserver.UpdateServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.common.Callback;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	/**
	 * JUnit makes a new instance for each test, so this is null unless the test called serve; the
	 * third test leaves it null so nothing listens on the update_url port.
	 */
	private UpdateServer server;

	@After
	public void stopServer() {
		// Needed because mainOpensAlsoWhenTheServerDoesNotAnswer never starts a server.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void startChecksForUpdateAndMainPromptsForANewerVersion() throws Exception {
		server = UpdateCheck.serve("2.0");
		Intent main = UpdateCheck.start();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		UpdateBean bean = (UpdateBean) main.getSerializableExtra("updateMessgae");
		assertEquals("2.0", bean.newVersion);
		// Main is built from the exact Intent WelcomeActivity produced, so it reads the extra as
		// on a real start; the prompt text must equal the notes string UpdateCheck.serve passes.
		Robolectric.buildActivity(Main.class, main).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertEquals("修复了若干问题", shadowOf(prompt).getMessage().toString());
	}

	@Test
	public void noPromptWhenTheServerOffersNoNewerVersion() throws Exception {
		// The null extra asserted below requires the app to treat 1.0 as not newer than its own
		// version.
		server = UpdateCheck.serve("1.0");
		Intent main = UpdateCheck.start();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertNull(main.getSerializableExtra("updateMessgae"));
		Robolectric.buildActivity(Main.class, main).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mainOpensAlsoWhenTheServerDoesNotAnswer() throws Exception {
		// With no server the request fails, yet WelcomeActivity must still start Main, and without
		// the extra.
		Intent main = UpdateCheck.start();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertNull(main.getSerializableExtra("updateMessgae"));
	}

	@Test
	public void aGetRequestSendsEachValueWhole() throws Exception {
		// One-element arrays let the handler thread and the callback write results that the test
		// reads after the wait.
		String[] query = new String[1];
		// Port 0 lets the system pick a free port; the real one is read back for the URL.
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		page.start();
		boolean[] done = new boolean[1];
		try {
			// The JSON value holds a space, & and = and non-ASCII text; the check below expects it
			// as the query's q parameter, decoding back to that exact value.
			new HttpSender("http://127.0.0.1:" + page.getAddress().getPort() + "/query", "查询", "{\"q\":\"a b&c=签\"}",
					RuntimeEnvironment.getApplication(), new OnHttpResListener() {
						public void onSuccess(String response) { }
						public void onError(Throwable ex, boolean isOnCallback) { }
						public void onCancelled(Callback.CancelledException cex) { }
						// onFinished sets the flag that idleWhile polls, for at most 10 s.
						public void onFinished(String resMode) { done[0] = true; }
					}, false).send(HttpSender.HttpMode.Get);
			UpdateCheck.idleWhile(() -> !done[0]);
		} finally {
			// Stopping in finally frees the port even if send throws.
			page.stop(0);
		}
		// Only the part after "q=" is decoded and compared.
		assertEquals("a b&c=签", URLDecoder.decode(query[0].substring("q=".length()), "UTF-8"));
	}
}
