package com.elbenor.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DocumentShowDialog {

	/**
	 * Asks the user to confirm: 确定 runs ok, 取消 runs cancel (null only closes the dialog).
	 */
	public static AlertDialog judgeAlertDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", ok).setNegativeButton("取消", cancel).show();
	}
}
