package com.fenmevo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrodex.pdfdroid.analysis.AES;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	static final String SEGMENT = "1.0^No.7^财政厅^通知^财发〔2026〕3号^各市^关于预算的通知^秘密10年^特急^2026-01-05^公开^办公室^2026-01-06^备注";

	/** A 640x480 NV21 preview frame, as the camera gives, showing the code in its middle. */
	static byte[] frame(String text, BarcodeFormat format, int w, int h) throws Exception {
		BitMatrix code = new MultiFormatWriter().encode(text, format, w, h,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		int left = (640 - code.getWidth()) / 2, top = (480 - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					frame[(top + y) * 640 + left + x] = 0;
				}
			}
		}
		return frame;
	}

	/** Opens the capture screen from the scanner's launcher entry and shows the camera frames. */
	static ScanResultActivity scan(byte[]... frames) {
		StartScanActivity start = Robolectric.buildActivity(StartScanActivity.class).setup().get();
		start.findViewById(R.id.startScan).performClick();
		assertTrue(start.isFinishing());
		Intent intent = shadowOf(start).getNextStartedActivity();
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		for (byte[] frame : frames) {
			shadowOf(capture.camera).invokePreviewCallback(frame);
		}
		Intent result = shadowOf(capture).getNextStartedActivity();
		assertTrue(capture.isFinishing());
		assertNull(capture.camera);
		return Robolectric.buildActivity(ScanResultActivity.class, result).setup().get();
	}

	static String text(ScanResultActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ScanResultActivity show(String result) {
		return Robolectric.buildActivity(ScanResultActivity.class, new Intent().putExtra("result", result))
				.setup().get();
	}

	@Test
	public void encryptedQrCodeIsShownDecrypted() throws Exception {
		ScanResultActivity result = scan(frame("no code here", BarcodeFormat.QR_CODE, 0, 0),
				frame("<Azt>" + AES.jiami("Meeting at 9, room 402") + "</Azt>", BarcodeFormat.QR_CODE, 300, 300));
		assertEquals("Meeting at 9, room 402", text(result, R.id.scanResult));
	}

	@Test
	public void pdf417RecordFillsTheForm() throws Exception {
		ScanResultActivity result = scan(frame("<Segment>" + SEGMENT + "</Segment>", BarcodeFormat.PDF_417, 600, 240));
		assertEquals(View.VISIBLE, result.findViewById(R.id.pdf417Layout).getVisibility());
		assertEquals("财政厅", text(result, R.id.Units));
		assertEquals("秘密", text(result, R.id.Classified));
		assertEquals("10年", text(result, R.id.ConfidentialityPeriod));
		assertEquals("2026-01-06", text(result, R.id.ProductionDate));
		assertEquals("备注", text(result, R.id.CustomFields));
	}

	@Test
	public void payloadsAreShownByKind() {
		ScanResultActivity unit = show("<Azt><Ur>" + AES.jiami("Unit A") + "</Ur>" + AES.jiami("text") + "</Azt>");
		assertEquals("Unit A", text(unit, R.id.NotSegmentCreateUnit));
		assertEquals("text", text(unit, R.id.scan_result_info));
		assertEquals("http://example.org/x", text(show("http://example.org/x"), R.id.scanResult));
		assertEquals("扫描失败", text(show("<Azt>bm90IGEgY2lwaGVy</Azt>"), R.id.scanResult));

		ScanResultActivity plain = show("plain");
		plain.findViewById(R.id.rightfunction).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(plain).getNextStartedActivity().getAction());
		plain.findViewById(R.id.button_back).performClick();
		assertTrue(plain.isFinishing());
	}

	@Test
	public void aboutUsOpensItsPageInTheWebView() {
		AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.aboutuswebview);
		assertEquals("http://www.vendor.example/", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.vendor.example/a");
		assertEquals("http://www.vendor.example/a", shadowOf(web).getLastLoadedUrl());
	}
}
