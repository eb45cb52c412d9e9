/*
 * Drives the handwriting screen under Robolectric with native graphics, so bitmaps really render
 * and pixels can be read. Helpers start the activity with the viewer's extras, feed synthetic pen
 * strokes, draw the window and press keys. Tests then read the result code and Intent the screen
 * leaves. Mode "2" draws freely on the overlay; mode "1" writes characters in a signing box that
 * HandTextView collects. Further tests cover pen width from PaintSizeActivity, the image format
 * chosen in settings, and HandTextView's caret directly.
 */
package com.dratetro.azt.handnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fenmevo.ElbeNor.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandNoteActivityTest {
	// HandNoteActivity's menu ids (Menu.FIRST + n)
	static final int COLOR = 1, SAVEASIMG = 3, EXIT = 4, CLEAR = 5, SIZE = 6;

	/** Starts the screen with the extras the viewer gives: a 400 px page scrolled to its top. */
	static HandNoteActivity start(String mode) {
		// Page 2 is expected back unchanged in the result, and a point below y 400 lies off the
		// 400 px page.
		Intent intent = new Intent().putExtra("isIdeaOrWriteSign", mode).putExtra("viewHeight", 400f)
				.putExtra("currentmoblieScrollY", 0f).putExtra("screenheight", 470).putExtra("page", 2)
				.putExtra("zx", 30f).putExtra("zy", 40f);
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// window has a size for draw().
		return Robolectric.buildActivity(HandNoteActivity.class, intent).setup().get();
	}

	/** A pen stroke through the points (x, y, x, y, ...). */
	public static void stroke(View view, float... xy) {
		// All events share one down time, and each point's event time is i × 10 ms with i stepping
		// by 2, so points come 20 ms apart.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair is DOWN, the last UP and any between are MOVE; two points give DOWN
			// then UP.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
		}
	}

	static void draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Draws the decor view into an offscreen bitmap of the same size, so the views run their
		// drawing code as on screen.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void key(Activity activity, int code) {
		// Only a key-down event is sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void drawingComesBackAsPngWithItsBounds() {
		HandNoteActivity activity = start("2");
		View overlay = activity.findViewById(R.id.handtextinputview);
		shadowOf(activity).clickMenuItem(COLOR);
		ViewGroup swatches = (ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		// The colour dialog is expected to hold nine swatches; index 1 is the one checked as red
		// on the saved pixel.
		assertEquals(9, swatches.getChildCount());
		swatches.getChildAt(1).performClick();
		stroke(overlay, 50, 600, 60, 60); // begins below the page: no ink
		// A stroke that puts no ink down leaves nothing to save, so the overlay returns null.
		assertNull(((OverlayInputView) overlay).saveBitmap());
		stroke(overlay, 50, 60, 90, 80, 150, 120);
		shadowOf(activity).clickMenuItem(SAVEASIMG);

		// 3 is the result code for saving, exiting and the back key alike.
		assertEquals(3, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The bounds add a 3 px margin around the points: minX 50 − 3 = 47, maxY 120 + 3 = 123,
		// and the width is (150 + 3) − 47 = 106.
		assertEquals(47f, result.getFloatExtra("minX", 0), 0.01f);
		assertEquals(123f, result.getFloatExtra("maxY", 0), 0.01f);
		assertEquals(2, result.getIntExtra("page", 0));
		byte[] png = result.getByteArrayExtra("handWrittenData");
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(result.getIntExtra("bitmapWidth", 0), bitmap.getWidth());
		assertEquals(106, bitmap.getWidth());
		// With the origin at (47, 57), pixel (3, 3) is the stroke's first point (50, 60), so it
		// carries the chosen colour.
		assertEquals(Color.RED, bitmap.getPixel(3, 3));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nothingDrawnAsksForASignatureAndExitCancels() {
		HandNoteActivity activity = start("2");
		stroke(activity.findViewById(R.id.handtextinputview), 50, 60, 90, 80);
		// Clearing empties the drawing, so the next save only shows the toast and the activity
		// stays open.
		shadowOf(activity).clickMenuItem(CLEAR);
		shadowOf(activity).clickMenuItem(SAVEASIMG);
		assertEquals("你没有签名，请签名", ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
		shadowOf(activity).clickMenuItem(EXIT);
		assertEquals(3, shadowOf(activity).getResultCode());
		// Exit returns code 3 with no image data.
		assertNull(shadowOf(activity).getResultIntent().getByteArrayExtra("handWrittenData"));

		HandNoteActivity back = start("2");
		// A new activity is used so that the back key is checked on its own.
		key(back, KeyEvent.KEYCODE_BACK);
		assertEquals(3, shadowOf(back).getResultCode());
		assertTrue(back.isFinishing());
	}

	@Test
	public void penWidthComesFromPaintSizeActivity() {
		HandNoteActivity activity = start("2");
		shadowOf(activity).clickMenuItem(SIZE);
		Intent size = shadowOf(activity).getNextStartedActivity();
		// The size screen is started with maxSizeScreen 6.
		assertEquals(6, size.getIntExtra("maxSizeScreen", 0));
		PaintSizeActivity paintSize = Robolectric.buildActivity(PaintSizeActivity.class, size).setup().get();
		((SeekBar) paintSize.findViewById(R.id.seekBar)).setProgress(10);
		// Invokes the size screen's handler directly with a null view; it finishes with result
		// code 1.
		paintSize.setPaint(null);
		assertEquals(1, shadowOf(paintSize).getResultCode());
		// Robolectric does not deliver the result itself, so it is handed to the handwriting
		// screen by hand.
		shadowOf(activity).receiveResult(size, 1, shadowOf(paintSize).getResultIntent());
		// A progress of 10 gives a radius of 5, and the raw 10 is stored so that a newly started
		// screen reads it back.
		assertEquals(5f, OverlayInputView.mRadiusMax, 0);
		assertEquals(10, start("2").getSharedPreferences("preferenceTest", 0).getInt("maxSizeScreen", 0));
	}

	/** Writes one character in HandTextView's signing box and waits until it is taken in. */
	public static void write(HandNoteActivity activity) {
		// Draws once before the stroke, which is placed 20 to 100 px below signAreaTopHeight so it
		// falls inside the signing box.
		draw(activity);
		int top = OverlayInputView.signAreaTopHeight;
		stroke(activity.findViewById(R.id.handtextinputview), 40, top + 20, 80, top + 100, 120, top + 30);
		// Idling the main looper for a second runs the delayed work that takes the stroke in as a
		// character; the second draw shows the result.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		draw(activity);
	}

	@Test
	public void writtenTextComesBackAsImage() {
		HandNoteActivity activity = start("1");
		write(activity);
		// DEL removes the only character, so the save finds nothing and shows the toast.
		key(activity, KeyEvent.KEYCODE_DEL);
		shadowOf(activity).clickMenuItem(SAVEASIMG);
		assertEquals("你没有签名，请签名", ShadowToast.getTextOfLatestToast());

		write(activity);
		// Moves the caret to before the only character.
		key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		key(activity, KeyEvent.KEYCODE_DEL); // nothing before the caret
		shadowOf(activity).clickMenuItem(SAVEASIMG);
		assertEquals(3, shadowOf(activity).getResultCode());
		byte[] png = shadowOf(activity).getResultIntent().getByteArrayExtra("handWrittenData");
		// Byte 1 of a PNG signature is 'P'.
		assertEquals('P', png[1]);
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(78, bitmap.getHeight()); // one 60 px row and its margins
		// The mode given at start comes back in the result.
		assertEquals("1", shadowOf(activity).getResultIntent().getStringExtra("isIdeaOrWriteSign"));
	}

	@Test
	public void imageTypeChosenInSettingsIsUsed() {
		HandNoteSettings settings = Robolectric.buildActivity(HandNoteSettings.class).setup().get();
		((ListPreference) settings.findPreference("imagetype")).setValue("JPEG");
		HandNoteActivity activity = start("1");
		write(activity);
		shadowOf(activity).clickMenuItem(SAVEASIMG);
		byte[] jpeg = shadowOf(activity).getResultIntent().getByteArrayExtra("handWrittenData");
		// A JPEG stream begins with the bytes FF D8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void removingTheLastTextKeepsTheCaretInRange() {
		HandTextView view = new HandTextView(Robolectric.buildActivity(Activity.class).get());
		view.addText(new HandText());
		// After moving back and removing the last text, adding one and removing at the caret must
		// still find a text, so the caret index has to stay inside the list.
		view.moveCaret(-1);
		assertNotNull(view.removeLastText());
		view.addText(new HandText());
		assertNotNull(view.removeCaretText());
	}

	@Test
	public void tapMovesTheCaretAndSavingKeepsItShown() {
		HandTextView view = new HandTextView(Robolectric.buildActivity(Activity.class).get());
		view.layout(0, 0, 400, 800); // 7 characters 50 px wide and 5 apart fit a row
		HandText[] texts = new HandText[8];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = new HandText();
			texts[i].bitamp = Bitmap.createBitmap(i == 1 ? 100 : 50, i == 1 ? 120 : 50, Bitmap.Config.ARGB_8888);
			view.addText(texts[i]); // the second is drawn at half size
		}
		view.moveCaret(20, 100); // left half of the second row's first character
		// A caret before the second row's first character (texts[7]) removes the text before it,
		// which is the last one on the first row.
		assertEquals(texts[6], view.removeCaretText());
		view.moveCaret(20, 30); // left half of the first character
		// A caret before the first character has nothing before it.
		assertNull(view.removeCaretText());
		view.moveCaret(100, 30); // right half of the second
		assertEquals(texts[1], view.removeCaretText());

		Bitmap shown = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		view.saveAsImage(Bitmap.CompressFormat.PNG, 100);
		// With even set, the next draw is expected to paint the caret; pixel (65, 40) lies just
		// right of the first 50 px character, and saving before must not have hidden it.
		view.even = true;
		view.draw(new Canvas(shown));
		assertTrue(shown.getPixel(65, 40) != Color.WHITE); // the caret after the first character
	}
}
