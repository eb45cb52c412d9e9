/*
 * Builds a focusable, wrap-content PopupWindow from the builder's view and shows it below an
 * anchor. The transparent background drawable is what lets outside touches dismiss it on older
 * Android versions.
 */
package com.elbenor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow around a content view, built with PopupWindowBuilder; a touch outside closes it.
 */
public class CustomPopWindow {
	private PopupWindow mPopupWindow;

	private CustomPopWindow(Context context, View contentView) {
		mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
	}

	/**
	 * Returns this so showing can be chained right after create().
	 */
	public CustomPopWindow showAsDropDown(View anchor, int xOff, int yOff) {
		mPopupWindow.showAsDropDown(anchor, xOff, yOff);
		return this;
	}

	public void dissmiss() {
		mPopupWindow.dismiss();
	}

	public static class PopupWindowBuilder {
		private Context mContext;
		private View mContentView;

		public PopupWindowBuilder(Context context) {
			mContext = context;
		}

		public PopupWindowBuilder setView(View view) {
			mContentView = view;
			return this;
		}

		public CustomPopWindow create() {
			// Call setView before this; the view is passed to the popup as it stands.
			return new CustomPopWindow(mContext, mContentView);
		}
	}
}
