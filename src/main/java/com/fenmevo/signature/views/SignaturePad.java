package com.fenmevo.signature.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The signature pad of com.github.gcacace:signature-pad under the name the screens use. It gives
 * the strokes alone, trimmed to their bounds on a transparent background, so that a seal drawn
 * on it leaves the page under it readable. A pad with nothing drawn gives no bitmap, so the
 * screens can ask the user to sign first.
 */
public class SignaturePad extends com.github.gcacace.signaturepad.views.SignaturePad {

	public interface OnSignedListener extends
			com.github.gcacace.signaturepad.views.SignaturePad.OnSignedListener {
	}

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Bitmap getSignatureBitmap() {
		return isEmpty() ? null : getTransparentSignatureBitmap(true);
	}
}
