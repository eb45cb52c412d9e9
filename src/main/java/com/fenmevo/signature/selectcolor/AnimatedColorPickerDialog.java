/*
 * Builds, through a chained Builder, an AlertDialog whose view is a three-column GridLayout of
 * oval swatch views, one per colour. A click passes that swatch's colour to the listener, if one
 * is set, and dismisses the dialog. The setters only store values, so their order is free, but
 * create reads them when called, and later setter calls do not change a dialog already built.
 */
package com.fenmevo.signature.selectcolor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.GridLayout;

import com.fenmevo.ElbeNor.R;

/**
 * A dialog of round colour swatches, three to a row; a click on one hands its colour to the
 * listener and closes the dialog.
 */
public class AnimatedColorPickerDialog {

	public interface ColorClickListener {
		void onColorClick(int color);
	}

	public static class Builder {
		private final Context context;
		private String title;
		/**
		 * Starts as an empty array, so calling create without setColors gives a dialog with no
		 * swatches rather than failing in the loop.
		 */
		private int[] colors = new int[0];
		private ColorClickListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setColors(int[] colors) {
			this.colors = colors;
			return this;
		}

		public Builder setOnColorClickListener(ColorClickListener listener) {
			this.listener = listener;
			return this;
		}

		public Dialog create() {
			GridLayout grid = new GridLayout(context);
			grid.setColumnCount(3);
			// The dialog is created before the swatches so that each click handler can capture it
			// and dismiss it.
			final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
					.setView(grid).create();
			int size = (int) context.getResources().getDimension(R.dimen.color_circle_size);
			for (final int color : colors) {
				ShapeDrawable oval = new ShapeDrawable(new OvalShape());
				oval.getPaint().setColor(color);
				View swatch = new View(context);
				swatch.setBackground(oval);
				GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
				lp.width = size;
				lp.height = size;
				// With a size of 48 px, each swatch gets 24 px of margin left and right and 16 px
				// top and bottom.
				lp.setMargins(size / 2, size / 3, size / 2, size / 3);
				grid.addView(swatch, lp);
				swatch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onColorClick(color);
						}
						dialog.dismiss();
					}
				});
			}
			return dialog;
		}
	}
}
