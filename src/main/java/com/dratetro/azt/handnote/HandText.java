/*
 * Holds one piece of handwriting: a Path with a colour and a TextType, plus slots for a bitmap, an
 * overlay and float data. VG2Path replaces the path with the one taken from the shared
 * VectorGraphic instance.
 */
package com.dratetro.azt.handnote;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;

import com.dratetro.azt.graphics.VectorGraphic;

public class HandText {
	/**
	 * Shared default; every instance built without a path points to this same Path object.
	 */
	public static Path empty = new Path();
	public VectorGraphic vectorGraphic = VectorGraphic.sington;
	public Bitmap bitamp;
	public OverlayInputView overlay;
	public float[] datas;
	public int color = Color.BLACK;
	public Path path = empty;
	public HandText() {
	}
	public HandText( int color ) {
		super();
		this.color = color;
	}
	public HandText( Path path ) {
		super();
		this.path = path;
	}
	public HandText( Path path, int color ) {
		super();
		this.path = path;
		this.color = color;
	}
	public void VG2Path() {
		path = vectorGraphic.getPath();
	}
	
	public TextType type = TextType.NORMAL;
	
	static public enum TextType{
		NORMAL(0),
		BLUR(1),
		EMBOSS(2);

		/**
		 * Numeric code for each type, from 0 to 2 in declaration order.
		 */
		final int native_int;

		private TextType(int i) {
			native_int = i;
		}
	}
}
