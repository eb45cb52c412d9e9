/*
 * Runs the update prompt that Main shows after a start against a server offering 2.0. Cancelling
 * must store the version so the next start carries no UpdateBean; accepting must open the progress
 * dialog, download the served APK and then start an install Intent for the saved file. prompt
 * keeps the built Main in a field so the download test can watch what it starts.
 */
package com.elbenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.elbenor.activity.UpdateCheck;
import com.elbenor.activity.homepage.Main;
import com.elbenor.updateserver.UpdateServer;
import com.fenmevo.ElbeNor.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	private UpdateServer server;

	@Before
	public void offerVersion2() throws Exception {
		// Marked mounted because the download is saved under external storage, as the path checked
		// below shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = UpdateCheck.serve("2.0");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Main main;

	private AlertDialog prompt() throws Exception {
		main = Robolectric.buildActivity(Main.class, UpdateCheck.start()).setup().get();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void cancelRemembersTheVersionSoItIsNotOfferedAgain() throws Exception {
		prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The server still offers 2.0, so only the stored cancel can explain a start without the
		// extra.
		assertNull(UpdateCheck.start().getSerializableExtra("updateMessgae"));
	}

	@Test
	public void downloadFetchesTheApkWithItsProgressDialogAndAsksToInstall() throws Exception {
		AlertDialog prompt = prompt();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(progress.findViewById(R.id.progress_btn_cancel));
		// Polls up to 10 s while the download runs, until the install Intent is started.
		Intent install = UpdateCheck.nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.getPath().endsWith("AnyPDFReader/APK/AnyPDF.apk"));
		// Equal lengths show the whole served file was written.
		assertEquals(new File("target/resources.apk").length(), apk.length());
	}
}
