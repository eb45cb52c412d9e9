package com.elbenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.elbenor.activity.homepage.Main;
import com.elbenor.bean.UpdateBean;
import com.elbenor.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	private UpdateServer server;

	@After
	public void stopServer() {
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
		Robolectric.buildActivity(Main.class, main).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertEquals("修复了若干问题", shadowOf(prompt).getMessage().toString());
	}

	@Test
	public void noPromptWhenTheServerOffersNoNewerVersion() throws Exception {
		server = UpdateCheck.serve("1.0");
		Intent main = UpdateCheck.start();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertNull(main.getSerializableExtra("updateMessgae"));
		Robolectric.buildActivity(Main.class, main).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mainOpensAlsoWhenTheServerDoesNotAnswer() throws Exception {
		Intent main = UpdateCheck.start();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertNull(main.getSerializableExtra("updateMessgae"));
	}
}
