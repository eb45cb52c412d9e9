/*
 * Drives each entry point of JarOpenPDFSignInface under Robolectric, from the call to the file on
 * disk. Each test calls an entry point on a plain host activity and builds the ViewerActivity from
 * the intent that call started for result. It then plays the user's part: the certificate password
 * dialog, taps on a page, and the pad or hand-note screens, whose results are fed back into the
 * viewer. finish waits for the saved-document toast and reads signStatus from the result intent,
 * and saved reopens the file with a fresh decoder to check the kind, rectangle and signature of
 * what was written. Tests that sign first store a Base64 certificate in the jar, and tests that
 * need server time point the urlSign preference at a local SealServer.
 */
package org.melrodex.openApp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.melrodex.ui.viewer.TestDocuments.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import com.dratetro.azt.handnote.HandNoteActivity;
import com.dratetro.azt.handnote.HandNoteActivityTest;
import com.example.MainActivity;
import com.fenmevo.ElbeNor.R;
import com.fenmevo.signature.SignatureActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melrodex.droids.mupdf.codec.MuPdfDecodeService;
import org.melrodex.sealserver.SealServer;
import org.melrodex.ui.viewer.TestDocuments;
import org.melrodex.ui.viewer.ViewerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each entry point of JarOpenPDFSignInface, from the caller through the viewer to the saved file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JarOpenPDFSignInfaceTest {
	/**
	 * A fresh folder for each test, holding the PDF that every entry point reads and writes back.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Host activity whose started-for-result intents viewer() consumes.
	 */
	private Activity caller;
	private JarOpenPDFSignInface jar;
	/**
	 * The same path is reopened by saved() after the viewer has written to it.
	 */
	private File pdf;

	@Before
	public void setUp() throws Exception {
		// setup() takes the activity through create, start and resume, so it can start the viewer.
		caller = Robolectric.buildActivity(Activity.class).setup().get();
		jar = new JarOpenPDFSignInface(caller);
		// Two pages, "Contract" and "Page two", each 200 x 300 points with its text 100 points
		// from the top.
		pdf = TestDocuments.pdf(folder.getRoot(), "Contract", "Page two");
	}

	/**
	 * Runs only the tasks already posted to the main looper and does not wait for background work;
	 * idleUntil does that.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Consumes the caller's next started-for-result intent, so each entry-point call must come
	 * before one viewer() call.
	 */
	private ViewerActivity viewer() {
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
				shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
		// Lets the viewer finish the loading work it posted during setup.
		idle();
		return viewer;
	}

	/**
	 * Assumes the latest dialog is the certificate password prompt and that its view is a single
	 * EditText.
	 */
	private static void enterPassword(String password) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		// Presses OK, which lets the viewer go on to its signing step.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Waits for the saved toast before finishing; finishing earlier could return before the file
	 * is written.
	 */
	private static String finish(ViewerActivity viewer) {
		idleUntil(() -> "文档已保存".equals(ShadowToast.getTextOfLatestToast()));
		viewer.finish();
		// Result code 1 is asserted for each finished flow here, whatever signStatus says.
		assertEquals(1, shadowOf(viewer).getResultCode());
		return shadowOf(viewer).getResultIntent().getStringExtra("signStatus");
	}

	/**
	 * Reads the file as saved, not the viewer's in-memory document.
	 */
	private MuPdfDecodeService saved() {
		MuPdfDecodeService saved = new MuPdfDecodeService();
		saved.open(pdf.getPath(), null);
		return saved;
	}

	private void storeCertificate(String name) throws Exception {
		// The jar takes the PKCS#12 bytes as Base64 text; "123456" is the password that
		// enterPassword later types.
		jar.setCertificate(Base64.encodeToString(TestDocuments.pfx(name, "123456"), Base64.DEFAULT));
	}

	private SealServer sealServer() throws Exception {
		// The caller stops the returned server when the test is done.
		SealServer server = new SealServer(0);
		// Without this preference the image stamp fails with a toast, as
		// imageStampOnlyAsksTheSealServerForItsTime shows.
		caller.getSharedPreferences("preferenceTest", Context.MODE_PRIVATE).edit().putString("urlSign", server.getUrl()).commit();
		return server;
	}

	@Test
	public void demoCallerSignsWhereTheUserTapsAndToastsSignStatus1() throws Exception {
		// The demo screen takes the certificate as a file path, so the PKCS#12 bytes are written
		// to disk first.
		File pfx = folder.newFile("huada.pfx");
		Files.write(pfx.toPath(), TestDocuments.pfx("Huada", "123456"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.editText)).setText(pdf.getPath());
		((EditText) main.findViewById(R.id.editTextCert)).setText(pfx.getPath());
		main.findViewById(R.id.button).performClick();
		// Kept so the viewer's result can be delivered back to the same request at the end.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, started.intent).setup().get();
		idle();
		enterPassword("123456");
		// At a zoom of 1.6, pixel (160, 240) is point (100, 150) on page 1, where the seal is
		// placed.
		TestDocuments.tap(viewer, 0, 160, 240);
		finish(viewer);
		// Feeds the viewer's result back into MainActivity, which then shows path and status in a
		// toast.
		shadowOf(main).receiveResult(started.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("文件路径::" + pdf.getPath() + ",签章状态::1"));
		// A fresh decoder each time, so both checks read annotation 0 of page 1 from disk.
		assertTrue(saved().verifUserAnnotationSign(1, 0));
		assertEquals("CN=Huada", saved().findCurPageAnnotation(1, 0).getCert_subject());
	}

	@Test
	public void demoCallerWantsBothPaths() {
		// With an empty PDF path the check fails first; the certificate field is tested only once
		// the path is set.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.editText)).setText("");
		main.findViewById(R.id.button).performClick();
		assertEquals("签章文档路径不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.editText)).setText(pdf.getPath());
		((EditText) main.findViewById(R.id.editTextCert)).setText("");
		main.findViewById(R.id.button).performClick();
		assertEquals("证书路径不能为空", ShadowToast.getTextOfLatestToast());
		// Neither failed click started any activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void homeScreensOpenShowsThePagesAndReturnsSignStatus3() throws Exception {
		// With no extras the viewer only shows the document.
		jar.pdfSingAPPInface(pdf.getPath(), null, null);
		ViewerActivity viewer = viewer();
		List<ImageView> pages = TestDocuments.pages(viewer.getWindow().getDecorView(), new ArrayList<ImageView>());
		assertEquals(2, pages.size());
		// A 200-point page drawn at 1.6 gives 320 pixels.
		assertEquals(320, pages.get(1).getDrawable().getIntrinsicWidth());
		viewer.finish();
		assertEquals(pdf.getPath(), shadowOf(viewer).getResultIntent().getStringExtra("PdfFilePath"));
		// "3" is the status returned for a document that was only viewed.
		assertEquals("3", shadowOf(viewer).getResultIntent().getStringExtra("signStatus"));

		// '#' and '%' have special meaning in URIs, so the path must come back exactly as given.
		File odd = TestDocuments.pdf(folder.newFolder("#1 100%"), "Contract"); // '#' and '%' stay in the path
		jar.pdfSingAPPInface(odd.getPath(), null, null);
		viewer = viewer();
		viewer.finish();
		assertEquals(odd.getPath(), shadowOf(viewer).getResultIntent().getStringExtra("PdfFilePath"));
		assertEquals("3", shadowOf(viewer).getResultIntent().getStringExtra("signStatus"));
	}

	@Test
	public void aMissingOrBrokenFileReturnsSignStatusMinus1() throws Exception {
		// A path to a file that was never created.
		jar.pdfSingAPPInface(new File(folder.getRoot(), "none.pdf").getPath(), null, null);
		ViewerActivity missing = viewer();
		// The viewer closes itself during setup, with no user step.
		assertTrue(missing.isFinishing());
		assertEquals("-1", shadowOf(missing).getResultIntent().getStringExtra("signStatus"));
		assertEquals("文档打开失败", ShadowToast.getTextOfLatestToast());
		// A PDF header with no body gives the same -1.
		Files.write(pdf.toPath(), "%PDF-1.4 broken".getBytes());
		jar.pdfSingAPPInface(pdf.getPath(), null, null);
		assertEquals("-1", shadowOf(viewer()).getResultIntent().getStringExtra("signStatus"));
	}

	@Test
	public void sealAtCoordinatesWithASealDrawnOnTheSignaturePad() throws Exception {
		storeCertificate("Pad");
		// Point (65, 95) on page 2 lies within "Page two", which starts at x 40 with its baseline
		// at y 100.
		jar.addSealFormCoordInface("7", pdf.getPath(), "doc.pdf", 65, 95, 2, "1"); // over the page's text
		ViewerActivity viewer = viewer();
		enterPassword("123456");
		// After the password the viewer opens the signature pad.
		Intent pad = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals("com.fenmevo.signature.SignatureActivity", pad.getComponent().getClassName());
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, pad).setup().get();
		// Strokes running through pad pixels (40, 40), (70, 55) and (100, 70).
		HandNoteActivityTest.stroke(signature.findViewById(R.id.signature_pad), 40, 40, 70, 55, 100, 70);
		signature.findViewById(R.id.completeButton).performClick();
		// The pad's drawing is delivered to the viewer as the result of its request.
		shadowOf(viewer).receiveResult(pad, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

		assertEquals("1", finish(viewer));
		Rect seal = saved().imageRect(2, 0);
		// The strokes span x 40 to 100, so a width under 80 shows the stamp was cut to them rather
		// than to the whole pad.
		assertTrue(seal.width() < 80 && seal.left > 0 && seal.top > 0); // the strokes alone, on the page
		// Each kind of stamp is stored with its own code: 6 here, 3 for the image stamp and 5 for
		// written text.
		assertEquals(6, saved().isCurAnnotationForSign(2, 0));
		assertTrue(saved().verifUserAnnotationSign(2, 0));
		android.graphics.Bitmap page = saved().renderBitmap(2, 1);
		// Page 2 is rendered and its text box scanned: 50 x 12 = 600 pixels.
		int text = 0; // "Page two" stands at x 40-90, y 88-100: the seal leaves it readable
		for (int x = 40; x < 90; x++) {
			for (int y = 88; y < 100; y++) {
				// A red channel under 100 is counted as dark, the text's black.
				text += android.graphics.Color.red(page.getPixel(x, y)) < 100 ? 1 : 0;
			}
		}
		// More than 20 dark pixels means the text still shows through the seal.
		assertTrue(text > 20);
	}

	@Test
	public void imageStampOnlyAsksTheSealServerForItsTime() throws Exception {
		// No urlSign preference is stored yet, so the stamp cannot fetch the server time.
		jar.addSealFormImageOrCoor("7", pdf.getPath(), "doc.pdf", 100, 150, 1, "1", TestDocuments.png(40, 20));
		viewer();
		idleUntil(() -> "没有设置服务器地址".equals(ShadowToast.getTextOfLatestToast()));
		// The failed stamp left nothing on the page.
		assertTrue(saved().findCurPageAllAnnotation(1).isEmpty());

		SealServer server = sealServer();
		jar.addSealFormImageOrCoor("7", pdf.getPath(), "doc.pdf", 100, 150, 1, "1", TestDocuments.png(40, 20));
		// The same call with a server running signs and saves.
		assertEquals("1", finish(viewer()));
		server.stop();
		assertEquals(3, saved().isCurAnnotationForSign(1, 0));
		// A 40 x 20 image centred on (100, 150): left 100 - 20 = 80, top 150 - 10 = 140, right
		// 120, bottom 160.
		assertEquals(new Rect(80, 140, 120, 160), saved().imageRect(1, 0));
	}

	@Test
	public void sealByKeyword() throws Exception {
		storeCertificate("Keyword");
		// Searches for "two" and places a 20 x 20 image 10 points below it.
		jar.addSignFormTheKeyWordOrBitmap("7", pdf.getPath(), "doc.pdf", "two", 0, 10, 4, TestDocuments.png(20, 20), 2);
		ViewerActivity viewer = viewer();
		enterPassword("123456");
		assertEquals("1", finish(viewer));
		// "two" stands at x 71-90 with its middle at y 97 on page 2; the seal's centre is 10 below that.
		assertEquals(new Rect(71, 97, 91, 117), saved().imageRect(2, 0));
		assertTrue(saved().verifUserAnnotationSign(2, 0));

		// A keyword that the document does not contain.
		jar.addSignFormTheKeyWord("7", pdf.getPath(), "doc.pdf", "absent", 0, 0, 4, 1);
		viewer = viewer();
		enterPassword("123456");
		// After the password the viewer asks for a drawing; answering with result code 5 and an
		// image lets it go on to the keyword search.
		shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, 5,
				new Intent().putExtra("handWrittenData", TestDocuments.png(20, 20)));
		idleUntil(() -> "没有找到关键字，签章失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void annotationIsDrawnOnTheHandNoteScreenAndStamped() throws Exception {
		SealServer server = sealServer();
		// Page 2 needs scrolling to reach.
		jar.addNotationInface("7", pdf.getPath(), "doc.pdf", 2); // below the first screen
		ViewerActivity viewer = viewer();
		Intent note = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals("com.dratetro.azt.handnote.HandNoteActivity", note.getComponent().getClassName());
		// "2" marks an annotation; text writing passes "1".
		assertEquals("2", note.getStringExtra("isIdeaOrWriteSign"));
		assertEquals(3, note.getIntExtra("num", 0));
		// The hand-note screen receives the viewer's zoom of 1.6.
		assertEquals(1.6f, note.getFloatExtra("zoom", 0), 0.01f);
		HandNoteActivity hand = Robolectric.buildActivity(HandNoteActivity.class, note).setup().get();
		HandNoteActivityTest.stroke(hand.findViewById(R.id.handtextinputview), 50, 100, 90, 120, 130, 150);
		shadowOf(hand).clickMenuItem(3); // 完成签名
		Intent drawn = shadowOf(hand).getResultIntent();
		// The drawing's result carries its bounds as minX and maxX in screen pixels.
		shadowOf(viewer).receiveResult(note, shadowOf(hand).getResultCode(), drawn);
		assertEquals("1", finish(viewer));
		server.stop();
		Rect box = saved().imageRect(2, 0);
		// The stored box width is the drawn span divided by the zoom, rounded: a span of 80 pixels
		// gives 50.
		assertEquals(Math.round((drawn.getFloatExtra("maxX", 0) - drawn.getFloatExtra("minX", 0)) / 1.6f), box.width());
		// The strokes run 80 pixels wide, so a box wider than 40 shows they were not shrunk
		// further.
		assertTrue(box.width() > 40);
	}

	@Test
	public void textIsWrittenOnTheHandNoteScreenAndSigned() throws Exception {
		storeCertificate("Text");
		jar.addTextInface("7", pdf.getPath(), "doc.pdf", 2);
		ViewerActivity viewer = viewer();
		enterPassword("123456");
		Intent note = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals("1", note.getStringExtra("isIdeaOrWriteSign"));
		// The password typed in the viewer is passed to the hand-note screen, where the text is
		// signed.
		assertEquals("123456", note.getStringExtra("certPassword"));
		HandNoteActivity hand = Robolectric.buildActivity(HandNoteActivity.class, note).setup().get();
		// Writes text on the hand-note screen.
		HandNoteActivityTest.write(hand);
		shadowOf(hand).clickMenuItem(3); // 完成签名
		shadowOf(viewer).receiveResult(note, shadowOf(hand).getResultCode(), shadowOf(hand).getResultIntent());
		assertEquals("1", finish(viewer));
		assertEquals(5, saved().isCurAnnotationForSign(2, 0));
		assertTrue(saved().verifUserAnnotationSign(2, 0));
		Rect text = saved().imageRect(2, 0);
		// The bottom under 300, the page's height in points, keeps the box on page 2.
		assertTrue(text.left > 0 && text.top > 0 && text.height() > 0 && text.bottom < 300); // on the page, where the note began
	}

	@Test
	public void aWrongCertificatePasswordIsAskedForAgain() throws Exception {
		// The certificate comes with the call and with the wrong password "654321"; no certificate
		// was stored beforehand.
		jar.openAPPInface("7", pdf.getPath(), "doc.pdf", null, TestDocuments.pfx("Temp", "123456"), "654321",
				TestDocuments.png(20, 20));
		ViewerActivity viewer = viewer();
		// The wrong password is reported, and the viewer then asks for the password again.
		assertEquals("证书密码错误", ShadowToast.getTextOfLatestToast());
		enterPassword("123456");
		TestDocuments.tap(viewer, 0, 160, 240);
		assertEquals("1", finish(viewer));
		// The seal carries the subject of the certificate passed in with the call.
		assertEquals("CN=Temp", saved().findCurPageAnnotation(1, 0).getCert_subject());
	}
}
