package com.elbenor.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class WaitingDialog {

	/**
	 * Puts a spinner into the given dialog (made with R.style.loading_dialog) and hands it back.
	 */
	public static Dialog createCustomDialog(Context context, Dialog dialog) {
		dialog.setContentView(new ProgressBar(context));
		return dialog;
	}
}
