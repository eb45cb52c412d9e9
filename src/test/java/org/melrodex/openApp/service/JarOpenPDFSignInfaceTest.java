package org.melrodex.openApp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.melrodex.ui.viewer.TestDocuments.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.example.MainActivity;
import com.fenmevo.ElbeNor.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melrodex.droids.mupdf.codec.MuPdfDecodeService;
import org.melrodex.ui.viewer.TestDocuments;
import org.melrodex.ui.viewer.ViewerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JarOpenPDFSignInfaceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ShadowActivity.IntentForResult started(Activity caller) {
		return shadowOf(caller).getNextStartedActivityForResult();
	}

	private static ViewerActivity viewer(Intent intent) {
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return viewer;
	}

	@Test
	public void demoCallerSignsWhereTheUserTapsAndToastsSignStatus1() throws Exception {
		File pdf = TestDocuments.pdf(folder.getRoot(), "Contract");
		File pfx = folder.newFile("huada.pfx");
		Files.write(pfx.toPath(), TestDocuments.pfx("Huada", "123456"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.editText)).setText(pdf.getPath());
		((EditText) main.findViewById(R.id.editTextCert)).setText(pfx.getPath());
		main.findViewById(R.id.button).performClick();
		ShadowActivity.IntentForResult started = started(main);
		ViewerActivity viewer = viewer(started.intent);

		AlertDialog password = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(password).getView()).setText("123456");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestDocuments.tap(viewer, 0, 160, 240);
		idleUntil(() -> "文档已保存".equals(ShadowToast.getTextOfLatestToast()));
		viewer.finish();
		shadowOf(main).receiveResult(started.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("文件路径::" + pdf.getPath() + ",签章状态::1"));
		MuPdfDecodeService saved = new MuPdfDecodeService();
		saved.open(pdf.getPath(), null);
		assertTrue(saved.verifUserAnnotationSign(1, 0));
		assertEquals("CN=Huada", saved.findCurPageAnnotation(1, 0).getCert_subject());
	}
}
