package org.melrodex.ui.viewer;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/** A hint for the user: a long toast in the middle of the screen. */
public class HintMessage {

	public static void presentation(Context context, String str) {
		Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
