/*
 * Covers two setting screens under native graphics. On Azt_Handwritten, the pen size bar updates
 * its label and the stored "maxSize", and a colour swatch swaps to its big form. The function bar
 * toggles, an empty pad refuses to finish with a toast, and clear empties the pad; a drawn
 * signature then finishes with result code 5 and PNG bytes. On PowerReadModelActivity, tapping
 * horizontal moves the tick and stores "HORIZONTAL" under "reading_model", and a new instance
 * shows that stored choice.
 */
package com.elbenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;
import com.fenmevo.signature.views.SignaturePad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingScreensTest {

	/**
	 * One stroke: down, two moves 20 ms apart and an up at the last point, all sharing one down
	 * time, which is enough ink for the pad to stop being empty.
	 */
	private static void draw(View pad) {
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 200, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 260, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 230, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 230, 0));
	}

	@Test
	public void handwrittenPenSizeColourBarAndDoneReturnThePng() {
		Azt_Handwritten hw = Robolectric.buildActivity(Azt_Handwritten.class).setup().get();
		// Runs main-looper work posted during setup before any control is touched.
		ShadowLooper.idleMainLooper();
		((SeekBar) hw.findViewById(R.id.signature_paint_size_seekbar)).setProgress(12);
		assertEquals("12", ((TextView) hw.findViewById(R.id.signature_paint_size)).getText().toString());
		// The progress is written to "preferenceTest" at once, without any further action.
		assertEquals(12, hw.getSharedPreferences("preferenceTest", Context.MODE_PRIVATE).getInt("maxSize", 0));

		// Choosing colour 3 hides its small swatch and shows its big one, while colour 1's big
		// form is hidden.
		hw.findViewById(R.id.signature_color_3).performClick();
		assertEquals(View.GONE, hw.findViewById(R.id.signature_color_3).getVisibility());
		assertEquals(View.VISIBLE, hw.findViewById(R.id.signature_color_3_big).getVisibility());
		assertEquals(View.GONE, hw.findViewById(R.id.signature_color_1_big).getVisibility());

		View bar = hw.findViewById(R.id.signature_function_bar);
		hw.findViewById(R.id.signature_function_show_btn).performClick();
		// The toggle switches between INVISIBLE and VISIBLE, never GONE, so the bar keeps its
		// place in the layout.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		hw.findViewById(R.id.signature_function_show_btn).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());

		hw.findViewById(R.id.signature_completeButton).performClick();
		// Nothing has been drawn yet, so completing shows the toast and the screen stays open.
		assertEquals("你没有签名，请签名", ShadowToast.getTextOfLatestToast());
		assertFalse(hw.isFinishing());

		SignaturePad pad = hw.findViewById(R.id.signature_pad);
		draw(pad);
		// Drawing again after the clear shows that a pad used after clearing still completes.
		hw.findViewById(R.id.signature_clear_button).performClick();
		assertTrue(pad.isEmpty());
		draw(pad);
		hw.findViewById(R.id.signature_completeButton).performClick();
		assertTrue(hw.isFinishing());
		// 5 is the result code this screen returns with the image.
		assertEquals(5, shadowOf(hw).getResultCode());
		byte[] png = shadowOf(hw).getResultIntent().getByteArrayExtra("handWrittenData");
		assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
	}

	@Test
	public void readingModeTickMovesAndTheChoiceIsStored() {
		PowerReadModelActivity mode = Robolectric.buildActivity(PowerReadModelActivity.class).setup().get();
		// Before any choice is made, the vertical tick is the one shown.
		assertEquals(View.VISIBLE, mode.findViewById(R.id.setting_img_reading_vertical).getVisibility());
		mode.findViewById(R.id.setting_relta_reading_horizontal).performClick();
		assertEquals(View.VISIBLE, mode.findViewById(R.id.setting_img_reading_horizontal).getVisibility());
		assertEquals(View.GONE, mode.findViewById(R.id.setting_img_reading_vertical).getVisibility());
		assertEquals("HORIZONTAL", mode.getSharedPreferences("preferenceTest", Context.MODE_PRIVATE)
				.getString("reading_model", null));
		// A new instance reads the stored choice and ticks horizontal.
		PowerReadModelActivity again = Robolectric.buildActivity(PowerReadModelActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.setting_img_reading_horizontal).getVisibility());
		again.findViewById(R.id.setting_activity_back).performClick();
		assertTrue(again.isFinishing());
	}
}
