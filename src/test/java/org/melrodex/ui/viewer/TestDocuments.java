/*
 * Builds test inputs on the spot: PDFs with PDFBox, self-signed PKCS#12 files with BouncyCastle
 * and PFXControl, and solid-colour PNGs with ImageIO. It also offers view helpers for the
 * Robolectric tests. pages collects the ImageViews that the tests treat as pages, tap sends a
 * touch to one of them, and idleUntil keeps running the main looper while background work posts
 * its results.
 */
package org.melrodex.ui.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.melrodex.pdfdroid.analysis.PFXControl;

/** Test files made on the spot: small PDFs, PKCS#12 certificates and stamp images. */
public class TestDocuments {

	/** A PDF of 200 x 300 point pages, each with its text at (40, 100) from the top. */
	public static File pdf(File dir, String... pageTexts) throws Exception {
		// The name is always doc.pdf, so a second call in the same folder overwrites the first.
		File file = new File(dir, "doc.pdf");
		try (PDDocument document = new PDDocument()) {
			for (String text : pageTexts) {
				PDPage page = new PDPage(new PDRectangle(200, 300));
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
					// PDF coordinates start at the bottom left, so y 200 on a page 300 high is 100
					// from the top.
					content.newLineAtOffset(40, 200);
					content.showText(text);
					content.endText();
				}
			}
			document.save(file);
		}
		return file;
	}

	/** A PKCS#12 file with a self-signed certificate for CN=name, opened by password. */
	public static byte[] pfx(String name, String password) throws Exception {
		// Registered once per process; cert.generate below names the "BC" provider.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
		// nanoTime gives each call its own serial number.
		cert.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		cert.setIssuerDN(new X500Principal("CN=" + name));
		cert.setSubjectDN(new X500Principal("CN=" + name));
		// Valid from one day (86,400,000 ms) back to 365 days ahead.
		cert.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		cert.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
		cert.setPublicKey(pair.getPublic());
		cert.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// PFXControl packs the certificate and private key into PKCS#12 bytes protected by the
		// password.
		return PFXControl.createPfx(password, cert.generate(pair.getPrivate(), "BC"), pair.getPrivate());
	}

	/** A PNG of one solid colour. */
	public static byte[] png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().setColor(Color.BLUE);
		image.getGraphics().fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes the image as PNG bytes in memory; nothing is written to disk.
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A tap at x, y (pixels) on the index-th page shown by the activity. */
	public static void tap(Activity activity, int index, float x, float y) {
		// index counts every ImageView under the decor view in depth-first order.
		View view = pages(activity.getWindow().getDecorView(), new java.util.ArrayList<ImageView>()).get(index);
		// A down and an up at the same point and time, in the view's own coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Appends each ImageView found to found, a parent before its children, and returns that same
	 * list.
	 */
	public static java.util.List<ImageView> pages(View view, java.util.List<ImageView> found) {
		if (view instanceof ImageView) {
			found.add((ImageView) view);
		}
		// The instanceof test stops the loop for views that have no children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			pages(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	/** Runs the main looper until done holds, while the workers of the viewer go on. */
	public static void idleUntil(BooleanSupplier done) {
		// Up to 500 rounds of 20 ms sleep, about ten seconds plus the time spent idling.
		for (int i = 0; i < 500; i++) {
			// Runs whatever the workers have posted back since the last round.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		// The latest toast usually says why the flow stopped.
		throw new AssertionError("timed out; last hint: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
