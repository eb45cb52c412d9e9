package com.dratetro.azt.handnote;

/**
 * Colour choice for the pen.
 */
public class ColorPickerDialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
}
