package com.obtevia.android.opengl;

/**
 * Colour of a chart surface at a height.
 */
public interface ColorProvider {

	DrawingColor colorForY(int y);
}
