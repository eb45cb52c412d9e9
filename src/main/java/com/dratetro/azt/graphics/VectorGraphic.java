package com.dratetro.azt.graphics;

import android.graphics.Path;

/**
 * The vector form of a handwritten character: its pen path.
 */
public class VectorGraphic {
	public static VectorGraphic sington = new VectorGraphic();

	private Path path = new Path();

	public Path getPath() {
		return path;
	}
}
