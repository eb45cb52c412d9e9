/*
 * Exercises the signature pad activity under native graphics, so strokes drawn through the shared
 * stroke() helper produce real pixels and the returned PNG can be decoded. The first test checks
 * the clear and complete buttons and the result image. The second checks the round trip to the
 * pen-size screen and cancelling.
 */
package com.fenmevo.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.dratetro.azt.handnote.HandNoteActivityTest;
import com.dratetro.azt.handnote.PaintSizeActivity;
import com.fenmevo.ElbeNor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {

	@Test
	public void signatureComesBackAsPng() {
		SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class).setup().get();
		View pad = activity.findViewById(R.id.signature_pad);
		View clear = activity.findViewById(R.id.clear_button);
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.color_group)).getChildAt(1)).getChildAt(0).performClick();
		HandNoteActivityTest.stroke(pad, 40, 40, 80, 60, 120, 90, 160, 100);
		// Clear is enabled only once there is ink, and clearing disables it again.
		assertTrue(clear.isEnabled());
		clear.performClick();
		assertFalse(clear.isEnabled());
		// With the pad cleared, completing shows a toast and keeps the activity open instead of
		// returning an empty image.
		activity.findViewById(R.id.completeButton).performClick();
		assertEquals("你没有签名，请签名", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// A horizontal stroke from x 40 to 160 at y 60.
		HandNoteActivityTest.stroke(pad, 40, 60, 100, 60, 160, 60);
		activity.findViewById(R.id.completeButton).performClick();
		// Success returns result code 5 with the PNG bytes under handWrittenData.
		assertEquals(5, shadowOf(activity).getResultCode());
		byte[] png = shadowOf(activity).getResultIntent().getByteArrayExtra("handWrittenData");
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertTrue(bitmap.getWidth() < pad.getWidth()); // the strokes alone, on a transparent background
		// The top-right corner of the cropped image lies outside the stroke and stays transparent.
		assertEquals(0, Color.alpha(bitmap.getPixel(bitmap.getWidth() - 1, 0)));
		int ink = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2); // the red pen
		assertTrue(Color.red(ink) > 200 && Color.green(ink) < 60);
	}

	@Test
	public void thicknessComesFromPaintSizeActivityAndCancelGivesNoResult() {
		SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class).setup().get();
		activity.findViewById(R.id.thickness_button).performClick();
		Intent size = shadowOf(activity).getNextStartedActivity();
		assertEquals(PaintSizeActivity.class.getName(), size.getComponent().getClassName());
		// The size screen receives the current width, 8, under maxSize and answers under the same
		// key.
		assertEquals(8, size.getIntExtra("maxSize", 0));
		// Delivering request code 1 with a width of 12 makes the activity store the new width in
		// the preferenceTest preferences.
		shadowOf(activity).receiveResult(size, 1, new Intent().putExtra("maxSize", 12));
		assertEquals(12, activity.getSharedPreferences("preferenceTest", 0).getInt("maxSize", 0));
		activity.findViewById(R.id.cancelButton).performClick();
		assertTrue(activity.isFinishing());
		// Cancel finishes with result code 0.
		assertEquals(0, shadowOf(activity).getResultCode());
	}
}
