package com.dratetro.azt.handnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenmevo.ElbeNor.R;

/**
 * 手写输入层: the pen surface over the page. It draws only inside the signing area. In drawing
 * mode (any mode but "1") the ink stays and saveBitmap gives the part drawn on, its bounds in
 * minX..maxY. In text mode "1" each character written in HandTextView's signing box becomes a
 * HandText of that view once the pen has rested for a second; the delete and arrow keys edit
 * the text at the caret.
 */
public class OverlayInputView extends View {
	// 签字标志 1:文本绘制 2:图示绘制
	public static String isIdeaOrWriteSign;
	// 签名区范围; the left and right edges bound only text mode's box
	public static int signArealeftWidth;
	public static int signAreaTopHeight;
	public static int signArearightWidth;
	public static int signAreaBottomHeight;
	// 笔的半径
	public static float mRadiusMax = 3;
	public static float mRadiusMin = 3;

	// 笔迹的范围 and the size of the last bitmap saveBitmap gave
	public float minX, minY, maxX, maxY;
	public int bitmapWidth, bitmapHeight;

	// 写完一个字后停笔的时间
	private static final long CHAR_DELAY = 1000;

	private final Paint paint = new Paint();
	private final Path path = new Path();
	private Bitmap bitmap;
	private Canvas canvas;
	private boolean empty = true;
	private boolean drawing;
	private float lastX, lastY;
	private float[] filterDatas;

	private final Runnable charTask = new Runnable() {
		@Override
		public void run() {
			addChar();
		}
	};

	public OverlayInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setFocusableInTouchMode(true);
	}

	public Paint getPaint() {
		return paint;
	}

	public void setFilterDatas(float[] datas) {
		filterDatas = datas;
	}

	/** Forgets the bounds: nothing counts as drawn until the pen draws again. */
	public void initCoordinate() {
		minX = minY = maxX = maxY = 0;
		bitmapWidth = bitmapHeight = 0;
		empty = true;
	}

	/** Wipes the ink. */
	public void clear1() {
		path.reset();
		if (bitmap != null) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	/**
	 * @return the part of the layer inside the ink's bounds, or null while nothing is drawn
	 */
	public Bitmap saveBitmap() {
		if (empty || bitmap == null) {
			return null;
		}
		int left = Math.max(0, (int) minX);
		int top = Math.max(0, (int) minY);
		int right = Math.min(bitmap.getWidth(), (int) Math.ceil(maxX));
		int bottom = Math.min(bitmap.getHeight(), (int) Math.ceil(maxY));
		Bitmap result = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
		bitmapWidth = result.getWidth();
		bitmapHeight = result.getHeight();
		return result;
	}

	/** Stops the wait for the end of a character. */
	public void destroyTimer() {
		removeCallbacks(charTask);
	}

	private boolean textMode() {
		return "1".equals(isIdeaOrWriteSign);
	}

	private boolean inSignArea(float x, float y) {
		boolean inX = !textMode() || (x >= signArealeftWidth && x <= signArearightWidth);
		return inX && y >= signAreaTopHeight && y <= signAreaBottomHeight;
	}

	private void include(float x, float y) {
		float r = paint.getStrokeWidth() / 2;
		if (empty) {
			minX = maxX = x;
			minY = maxY = y;
			empty = false;
		}
		minX = Math.min(minX, x - r);
		minY = Math.min(minY, y - r);
		maxX = Math.max(maxX, x + r);
		maxY = Math.max(maxY, y + r);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			Bitmap old = bitmap;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			if (old != null) {
				canvas.drawBitmap(old, 0, 0, null);
			}
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		if (bitmap != null) {
			c.drawBitmap(bitmap, 0, 0, null);
		}
		c.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			drawing = canvas != null && inSignArea(x, y);
			if (drawing) {
				removeCallbacks(charTask);
				paint.setStrokeWidth(mRadiusMin + mRadiusMax);
				path.reset();
				path.moveTo(x, y);
				lastX = x;
				lastY = y;
				include(x, y);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (!drawing) {
				return true;
			}
			// the pen stays inside the area
			if (textMode()) {
				x = Math.max(signArealeftWidth, Math.min(signArearightWidth, x));
			}
			y = Math.max(signAreaTopHeight, Math.min(signAreaBottomHeight, y));
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
			include(x, y);
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				path.lineTo(x, y);
				canvas.drawPath(path, paint);
				path.reset();
				drawing = false;
				if (textMode()) {
					postDelayed(charTask, CHAR_DELAY);
				}
			}
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** The character written in the box goes to HandTextView at its caret. */
	private void addChar() {
		Bitmap ink = saveBitmap();
		if (ink == null) {
			return;
		}
		HandText text = new HandText(paint.getColor());
		text.bitamp = ink;
		text.overlay = this;
		text.datas = filterDatas;
		handTextView().addText(text);
		initCoordinate();
		clear1();
	}

	private HandTextView handTextView() {
		return (HandTextView) ((View) getParent()).findViewById(R.id.handtextview);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (textMode()) {
			HandTextView handTextView = handTextView();
			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				handTextView.removeCaretText();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				handTextView.moveCaret(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
				handTextView.postInvalidate();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
