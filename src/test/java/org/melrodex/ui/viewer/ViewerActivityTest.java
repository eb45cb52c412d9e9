/*
 * Tests what the viewer does with a PDF that was signed before it opened. setUp signs page 1
 * through MuPdfDecodeService with a seal centred at (100, 150). Each test then opens the file
 * through JarOpenPDFSignInface and taps that seal, picking from the dialog that the tap shows. The
 * result is checked through the signStatus extra, the details screen, the annotations left on disk
 * and PDFBox's signature fields. Other tests cover batch validation, the single-page and
 * horizontal reading modes, and two-phase signing, where ADigitalSignFuntion returns data to sign
 * and embeds a PKCS#7 made with BouncyCastle.
 */
package org.melrodex.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.melrodex.ui.viewer.TestDocuments.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melrodex.core.models.DocumentModel;
import org.melrodex.droids.mupdf.codec.MuPdfDecodeService;
import org.melrodex.openApp.service.JarOpenPDFSignInface;
import org.melrodex.pdfdroid.analysis.PFXControl;
import org.melrodex.sealserver.SealServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Verifying, showing, deleting and batch-checking the signatures of a signed PDF, and the reading modes. */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
	/**
	 * A fresh folder for each test; the signed PDF lives here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Activity caller;
	private JarOpenPDFSignInface jar;
	/**
	 * The "Signer" certificate that signs page 1 in setUp and that tests store in the jar when
	 * they need the matching certificate.
	 */
	private byte[] pfx;
	private File pdf;

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted for the viewer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		caller = Robolectric.buildActivity(Activity.class).setup().get();
		jar = new JarOpenPDFSignInface(caller);
		pfx = TestDocuments.pfx("Signer", "123456");
		pdf = TestDocuments.pdf(folder.getRoot(), "Contract", "Page two");
		// Each test starts with page 1 already signed.
		sign(1, pfx);
	}

	/** Signs the PDF with a 40 x 20 seal centred at 100, 150 on the page. */
	private void sign(int page, byte[] certificate) throws Exception {
		MuPdfDecodeService core = new MuPdfDecodeService();
		core.open(pdf.getPath(), null);
		// Places the 40 x 20 PNG centred at (100, 150) on the page and signs it with the given
		// PKCS#12 and password "123456".
		core.addSignOrWriteAnnotation(page, "", 100, 150, 40, 20, TestDocuments.png(40, 20), 1, certificate, "123456",
				System.currentTimeMillis() / 1000, 1);
		// Written over the same file, so a second call adds to the earlier signature.
		core.savePDFFile(pdf.getPath());
	}

	private ViewerActivity openPdf() {
		// No extras, so the viewer only shows the document and offers the tap actions.
		jar.pdfSingAPPInface(pdf.getPath(), null, null);
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
				shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return viewer;
	}

	private static AlertDialog dialogTitled(String title) {
		// Polls until the newest dialog has this title, since the dialogs come up after background
		// work.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the signature (centre 100, 150 on page 1, drawn 1.6 times) and picks an item of the menu it offers. */
	private static void tapSignatureAndPick(ViewerActivity viewer, String menu, int item) {
		// Clears earlier dialogs, so one left over with the same title is not taken for the new
		// one.
		ShadowAlertDialog.reset();
		// Pixel (160, 240) is point (100, 150) at a zoom of 1.6.
		TestDocuments.tap(viewer, 0, 160, 240);
		// The menu's title shows the state: "验证成功" once the signature has been checked against a
		// stored certificate, "菜单" when no certificate is stored.
		shadowOf(dialogTitled(menu)).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void storeCertificate(byte[] certificate) {
		jar.setCertificate(Base64.encodeToString(certificate, Base64.DEFAULT));
	}

	private void deleteWithPassword(ViewerActivity viewer) {
		// Item 1 of that menu deletes the seal, and the viewer then asks for the certificate
		// password.
		tapSignatureAndPick(viewer, "验证成功", 1);
		AlertDialog password = dialogTitled("请输入证书密码");
		((EditText) shadowOf(password).getView()).setText("123456");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Counts the annotations on page 1 as saved on disk.
	 */
	private int annotations() {
		MuPdfDecodeService saved = new MuPdfDecodeService();
		saved.open(pdf.getPath(), null);
		return saved.findCurPageAllAnnotation(1).size();
	}

	@Test
	public void tapOnASignatureVerifiesItAndShowsItsDetails() {
		storeCertificate(pfx);
		ViewerActivity viewer = openPdf();
		tapSignatureAndPick(viewer, "验证成功", 0);
		// Item 0 starts SignInfoActivity with the verification result in its extras.
		Intent details = shadowOf(viewer).getNextStartedActivity();
		assertTrue(details.getBooleanExtra("isverifSucceed", false));
		SignInfoActivity info = Robolectric.buildActivity(SignInfoActivity.class, details).setup().get();
		assertEquals("CN=Signer", ((TextView) info.findViewById(R.id.cert_subject_name)).getText().toString());
		assertEquals("1", ((TextView) info.findViewById(R.id.flag)).getText().toString());
		// 19 characters, the length of a date in the form yyyy-MM-dd HH:mm:ss.
		assertEquals(19, ((TextView) info.findViewById(R.id.signDate)).getText().length());
		assertEquals("验证成功", ((TextView) info.findViewById(R.id.isverifSucceed)).getText().toString());
	}

	@Test
	public void theSignersCertificateDeletesTheSignature() throws Exception {
		// Adds a second signature on page 2 with a different certificate before the viewer opens.
		sign(2, TestDocuments.pfx("Second", "123456"));
		storeCertificate(pfx);
		ViewerActivity viewer = openPdf();
		deleteWithPassword(viewer);
		idleUntil(() -> "文档已保存".equals(ShadowToast.getTextOfLatestToast()));
		viewer.finish();
		// "2" is the status returned after a deletion.
		assertEquals("2", shadowOf(viewer).getResultIntent().getStringExtra("signStatus"));
		assertEquals(0, annotations());
		try (PDDocument saved = Loader.loadPDF(pdf)) {
			// PDFBox sees only the page-2 signature field, so the field was removed along with the
			// annotation.
			assertEquals("CN=Second", saved.getSignatureFields().get(0).getSignature().getName());
			assertEquals(1, saved.getSignatureFields().size());
		}
		MuPdfDecodeService core = new MuPdfDecodeService();
		core.open(pdf.getPath(), null);
		assertTrue(core.verifUserAnnotationSign(2, 0)); // the other signature stays valid
	}

	@Test
	public void anotherCertificateCannotDeleteTheSignature() throws Exception {
		// A certificate whose subject differs from the signer's.
		storeCertificate(TestDocuments.pfx("Other", "123456"));
		ViewerActivity viewer = openPdf();
		deleteWithPassword(viewer);
		idleUntil(() -> "证书与签章不匹配".equals(ShadowToast.getTextOfLatestToast()));
		viewer.finish();
		// A refused deletion leaves the status at "3", as for viewing only, and keeps the
		// annotation.
		assertEquals("3", shadowOf(viewer).getResultIntent().getStringExtra("signStatus"));
		assertEquals(1, annotations());
	}

	@Test
	public void withoutACertificateATapOffersVerifyAndViewOnly() throws Exception {
		ViewerActivity viewer = openPdf();
		// Item 0 verifies the seal and reports the result only as a toast.
		tapSignatureAndPick(viewer, "菜单", 0);
		idleUntil(() -> "验证成功".equals(ShadowToast.getTextOfLatestToast()));
		tapSignatureAndPick(viewer, "菜单", 1);
		// the caller's start of the viewer stays on the list of started activities: wait for the details screen on top
		idleUntil(() -> SignInfoActivity.class.getName().equals(shadowOf(viewer).peekNextStartedActivity().getComponent().getClassName()));
		Intent details = shadowOf(viewer).getNextStartedActivity();
		// The details screen receives the seal's flag "1".
		assertEquals("1", details.getStringExtra("sealFlag"));
		SignInfoActivity info = Robolectric.buildActivity(SignInfoActivity.class, details).setup().get();
		// No verification result was passed, so that field is empty.
		assertEquals("", ((TextView) info.findViewById(R.id.isverifSucceed)).getText().toString());
	}

	@Test
	public void viewingASignatureThatIsNotThereReportsAnError() throws Exception {
		ViewerActivity viewer = openPdf();
		// A separate model on the same file, for InsertBitmapFuntion to read from.
		DocumentModel model = new DocumentModel();
		model.decodeService.open(pdf.getPath(), null);
		final List<Integer> messages = new ArrayList<Integer>();
		// The handler records only each message's what code.
		InsertBitmapFuntion stamp = new InsertBitmapFuntion(viewer, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		}, pdf.getPath(), 1, null, null, null, "3", model);
		stamp.readSignInfo(2, 0); // page 2 has no signature: the decoder throws
		// The test passes once message 17 arrives.
		idleUntil(() -> messages.contains(17));
	}

	@Test
	public void batchValidationAndVerifyingAllSealsListEachSignature() throws Exception {
		// Opens the viewer in batch mode, which lists the result for each signature in one dialog.
		jar.batchValidation("7", pdf.getPath(), "doc.pdf");
		Robolectric.buildActivity(ViewerActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup();
		CharSequence[] items = shadowOf(dialogTitled("批量验证结果")).getItems();
		assertEquals(1, items.length);
		// Each item gives the field name, the result and the signer's subject on separate lines.
		assertTrue(items[0].toString(), items[0].toString().startsWith("Signature1 验证成功\nCN=Signer\n"));
		// The last line of the item holds a value, not the text "null".
		assertFalse(items[0].toString().endsWith("null"));

		SealServer server = new SealServer(0);
		ShadowAlertDialog.reset();
		// Given a server URL, openAPPInface shows the same batch dialog.
		jar.openAPPInface("7", pdf.getPath(), "doc.pdf", server.getUrl());
		Robolectric.buildActivity(ViewerActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup();
		assertEquals(1, shadowOf(dialogTitled("批量验证结果")).getItems().length);
		server.stop();
	}

	@Test
	public void singlePageAndHorizontalReadingModes() {
		// The viewer reads reading_model from the preferenceTest preferences when it opens.
		caller.getSharedPreferences("preferenceTest", Context.MODE_PRIVATE).edit().putString("reading_model", "SINGLE_PAGE").commit();
		ViewerActivity viewer = openPdf();
		List<ImageView> pages = TestDocuments.pages(viewer.getWindow().getDecorView(), new ArrayList<ImageView>());
		// Single-page mode shows one ImageView instead of one per page.
		assertEquals(1, pages.size());
		assertEquals(266, pages.get(0).getDrawable().getIntrinsicWidth());
		caller.getSharedPreferences("preferenceTest", Context.MODE_PRIVATE).edit().putString("reading_model", "HORIZONTAL").commit();
		viewer = openPdf();
		// In horizontal mode the content root holds a HorizontalScrollView, which still shows both
		// pages.
		assertTrue(viewer.findViewById(android.R.id.content) instanceof android.view.ViewGroup
				&& ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0) instanceof HorizontalScrollView);
		assertEquals(2, TestDocuments.pages(viewer.getWindow().getDecorView(), new ArrayList<ImageView>()).size());
	}

	@Test
	public void twoPhaseSigningEmbedsAPkcs7MadeOutside() throws Exception {
		ViewerActivity viewer = openPdf();
		DocumentModel model = new DocumentModel();
		model.decodeService.open(pdf.getPath(), null);
		// Built directly on a separate model, with a zoom of 1f.
		ADigitalSignFuntion sign = new ADigitalSignFuntion(viewer, new Handler(Looper.getMainLooper()), pdf.getPath(), 1,
				null, null, null, "3", model, 1f);
		PFXControl pfxControl = new PFXControl();
		X509Certificate certificate = (X509Certificate) pfxControl.getCertificate(pfx, null, "123456");
		// Returns Base64 data for page 2 that must be signed outside and handed back through
		// addP7Data.
		String toSign = sign.getAddSealEx(2, certificate.getEncoded(), 100, 150, 1, 0, 0, 20, 40);

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSigner(pfxControl.GetPvkformPfx(pfx, "123456"), certificate, CMSSignedDataGenerator.DIGEST_SHA256);
		// Puts the signer's certificate into the PKCS#7.
		generator.addCertificatesAndCRLs(java.security.cert.CertStore.getInstance("Collection",
				new java.security.cert.CollectionCertStoreParameters(Collections.singletonList(certificate)), "BC"));
		// false leaves the signed data out, giving a detached PKCS#7 over the decoded bytes.
		byte[] p7 = generator.generate(new CMSProcessableByteArray(Base64.decode(toSign, Base64.DEFAULT)), false, "BC").getEncoded();
		sign.addP7Data(p7, 2);

		// "1" shows that the file was changed and saved.
		assertEquals("1", sign.getIsFileAlert());
		MuPdfDecodeService saved = new MuPdfDecodeService();
		saved.open(pdf.getPath(), null);
		assertTrue(saved.verifUserAnnotationSign(2, 0));
		// Page 1's earlier signature also still verifies after the new one is embedded.
		assertTrue(saved.verifUserAnnotationSign(1, 0));
	}
}
