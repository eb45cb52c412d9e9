/*
 * Camera lifetime follows both the activity and the preview surface. The camera opens when the
 * surface is created, or on resume if the surface already exists, and it closes on pause. Each
 * preview frame is decoded in the camera callback. Frames without a code are dropped, and the
 * first frame that decodes closes the camera and hands its text on.
 */
package com.fenmevo.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenmevo.ElbeNor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫一扫: shows the camera's preview and decodes its frames until one holds a QR or PDF417 code,
 * then opens ScanResultActivity with the code's text in "result".
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface;
	/**
	 * The hints set below restrict it to QR and PDF417, which cuts the decoding work for each
	 * frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.PDF_417));
		reader.setHints(hints);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the surface may not exist yet; surfaceCreated opens the camera then.
		if (hasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		// Closing before super.onPause frees the camera for other apps while this one is paused.
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		// Guards against a second open, since both onResume and surfaceCreated call this.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.e("MipcaActivityCapture", "camera", e);
			// Releases a camera that opened but failed to start, so a later attempt can open it
			// again.
			closeCamera();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared first so no frame arrives after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview format is NV21 by default. Its first width*height bytes are luminance, which
		// is all this source reads; e.g. 640x480 gives 307200 Y bytes.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return; // no code in this frame: wait for the next
		} finally {
			// Runs whether or not decoding succeeded, clearing decoder state between frames.
			reader.reset();
		}
		// Closed before leaving so no further frames call back into a finishing activity.
		closeCamera();
		Intent intent = new Intent(this, ScanResultActivity.class);
		intent.putExtra("result", result.getText());
		startActivity(intent);
		// finish removes the scanner, so pressing back from the result skips it.
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared; the camera itself is closed in onPause.
		hasSurface = false;
	}
}
