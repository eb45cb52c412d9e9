package com.dratetro.azt.handnote;

/**
 * 插入点: pos is the index in HandTextView's text before which the next character goes; col and
 * row are where onDraw last laid the text out.
 */
public class Caret {
	public int pos;
	public int col;
	public int row;
}
