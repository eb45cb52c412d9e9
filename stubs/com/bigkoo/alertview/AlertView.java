package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the AlertView library (com.bigkoo.alertview), which no registry serves: the alert
 * style as a platform AlertDialog. The cancel button reports CANCELPOSITION, the destructive and
 * other buttons their index in that order (first: positive button, second: neutral button).
 */
public class AlertView {
	public static final int CANCELPOSITION = -1;

	public enum Style {
		ActionSheet, Alert
	}

	private final AlertDialog.Builder builder;
	private OnDismissListener onDismissListener;
	private final OnItemClickListener onItemClickListener;

	public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
			Context context, Style style, OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
		builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
		if (cancel != null) {
			builder.setNegativeButton(cancel, click(CANCELPOSITION));
		}
		int position = 0;
		for (String[] names : new String[][] { destructive, others }) {
			for (int i = 0; names != null && i < names.length; i++, position++) {
				if (position == 0) {
					builder.setPositiveButton(names[i], click(position));
				} else if (position == 1) {
					builder.setNeutralButton(names[i], click(position));
				}
			}
		}
	}

	private DialogInterface.OnClickListener click(final int position) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(AlertView.this, position);
				}
			}
		};
	}

	public AlertView setCancelable(boolean cancelable) {
		builder.setCancelable(cancelable);
		return this;
	}

	public AlertView setOnDismissListener(OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
		return this;
	}

	public void show() {
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (onDismissListener != null) {
					onDismissListener.onDismiss(AlertView.this);
				}
			}
		});
		builder.show();
	}
}
