/*
 * Tests the about screen's update check against a local UpdateServer that UpdateCheck.serve starts
 * with a given version, while the app shows version 1.0. A newer server version shows the
 * new-version tag, and tapping the update row opens a dialog. The same version hides the tag, and
 * the row says no update is needed. With no server running, the row says the check failed.
 */
package com.elbenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.elbenor.updateserver.UpdateServer;
import com.fenmevo.ElbeNor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutPdfActivityTest {
	private UpdateServer server;

	/**
	 * Stops the server a test left running, so the next test starts without it.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Opens the about screen and waits until its update check is over (the waiting dialog closes). */
	private static AboutPdfActivity about() throws InterruptedException {
		AboutPdfActivity about = Robolectric.buildActivity(AboutPdfActivity.class).setup().get();
		// idleWhile keeps running while the latest dialog, the waiting dialog, is showing, so the
		// check's outcome is on screen before the asserts.
		UpdateCheck.idleWhile(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_tv_version)).getText().toString());
		return about;
	}

	@Test
	public void aNewerVersionShowsTheTagAndTheUpdateRowPrompts() throws Exception {
		server = UpdateCheck.serve("2.0");
		AboutPdfActivity about = about();
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_new_version_tv).getVisibility());
		about.findViewById(R.id.about_pdf_update_relat).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theSameVersionSaysLatestAndNoAnswerSaysTheCheckFailed() throws Exception {
		server = UpdateCheck.serve("1.0");
		AboutPdfActivity about = about();
		assertEquals(View.GONE, about.findViewById(R.id.about_new_version_tv).getVisibility());
		about.findViewById(R.id.about_pdf_update_relat).performClick();
		assertEquals("该版本已是最新版，无需更新", ShadowToast.getTextOfLatestToast());

		// Set to null so that @After does not stop the server again; the next about screen then
		// checks with nothing answering.
		server.stop();
		server = null;
		about().findViewById(R.id.about_pdf_update_relat).performClick();
		assertEquals("版本检测有误", ShadowToast.getTextOfLatestToast());
		// The back row is tapped on the first screen, which must then finish.
		about.findViewById(R.id.about_relat_back).performClick();
		assertEquals(true, about.isFinishing());
	}
}
