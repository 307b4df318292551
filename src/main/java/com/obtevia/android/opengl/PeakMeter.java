/*
 * Renders a horizontal peak meter with OpenGL ES 1.x. It draws a body that widens from left to
 * right, a fill whose length follows the value between the Params minimum and maximum, and tick
 * lines with numeric labels above. onSurfaceChanged sets an orthographic view of x 0..aspectRatio
 * by y 0..1 and stores the pixel size every draw helper relies on, so it must run before
 * onDrawFrame. Each frame paints body, fill and scale in that order with depth testing off, so
 * later shapes cover earlier ones. Labels read params on every frame, so it needs to be set before
 * frames are drawn.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.obtevia.enigma.Logger;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PeakMeter implements GLSurfaceView.Renderer {

	static final String LOG_TAG = "PeakMeter";

	/**
	 * Label size in pixels; drawText turns it into view units and maps a band 1.2 times this tall.
	 */
	private int scaleFontSize = 24;

	private Integer value;

	/**
	 * Reallocated at the start of every drawScale call and refilled by drawText for each label, so
	 * drawText depends on drawScale having run first.
	 */
	private FloatBuffer textureVertexBuffer;
	private FloatBuffer coordsBuffer;

	private int frameColor = Color.WHITE;
	private int fontColor = Color.WHITE;
	private float[] meterColor = {1, 1, 1, 1};
	private float[] valueColor = { 1, 0.59765625f, 0, 1 };
	private float[] scaleColor = { 0.4140625f, 0.4140625f, 0.4140625f, 1 };
	private float[] redColor = { 1, 0, 0, 1 };

	/**
	 * Set from width/height in onSurfaceChanged; with 800x400 pixels it is 2, so the meter spans x
	 * 0..2.
	 */
	private float aspectRatio;
	private int width;
	private int height;

	static final float METER_LEFT = 0.0f;
	static final float METER_BOTTOM = 0.0f;
	/**
	 * The body fills y 0..0.7; the space above, up to 1, holds the scale labels.
	 */
	static final float METER_TOP = 0.7f;
	static final float METER_RIGHT = 1.0f;

	/**
	 * Height of each triangular cap; with the 0.7 top the rectangle spans y 0.15..0.55.
	 */
	static final float RATIO_METER_TRIANGLE = 0.15f;
	private float scaleLength = 0.08f;
	private int scaleWeight = 5;

	/**
	 * Ratios of the meter width where tick lines go; scalesForText gives the label positions,
	 * including both ends.
	 */
	static float[] scales = new float[] { 0.25f, 0.5f, 0.75f };
	static float[] scalesForText = new float[] { 0f, 0.5f, 1f };

	private int[] textures = new int[1];
	private int textureId = 0;

	public Params params;

	/**
	 * Only getMinValue and getMaxValue are read here; they bound both the fill ratio and the label
	 * values.
	 */
	public static interface Params {
		public int getScale();

		public String getScaleText(int value);

		public int getMaxValue();

		public int getMinValue();

		public int scaleTextInterval();

	}

	public void setValue(Integer value) {
		this.value = value;
	}

	public void setScaleFontSize(int size) {
		scaleFontSize = size;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		Logger.v(LOG_TAG, "onSurfaceChanged");
		this.width = width;
		this.height = height;

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Dividing by height makes one unit equal the view height in pixels on both axes, which
		// the two px conversion helpers rely on.
		aspectRatio = (float) width / height;
		gl.glOrthof(0, aspectRatio, 0, 1, -100, 100);

	}

	@Override
	public void onDrawFrame(GL10 gl) {

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glPushMatrix();
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// Enables the use of color arrays.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		// Flat shapes take colors and vertices from arrays; drawScale turns the color array off
		// for the textured labels and on again before returning.
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// Draw guide frame
		drawFrame(gl);

		// draw fill of the meter
		drawValue(gl);

		// Draw scale lines
		drawScale(gl);

		gl.glPopMatrix();
	}
	
	/**
	 * Paints the full body: the rectangle, an upper cap whose edge rises from y 0.55 at the left
	 * to 0.7 at the right, and a lower cap falling from 0.15 to 0.
	 */
	private void drawFrame(GL10 gl) {
		OpenGLUtils.drawFillRectangle(gl, this.left(), this.topOfRectangle(),
				this.right(), this.bottomOfRectanhle(), meterColor);

		OpenGLUtils.drawFillTriangle(gl, this.left(),
				this.bottomOfUpperTriangle(), this.right(), this.topOfMeter(),
				this.right(), this.bottomOfUpperTriangle(), meterColor);

		OpenGLUtils.drawFillTriangle(gl, this.left(),
				this.topOfLowerTriangle(), this.right(),
				this.topOfLowerTriangle(), this.right(), this.bottomOfMeter(),
				meterColor);
	}

	/**
	 * Follows the body's cap slopes up to the value's x. With min 0, max 100 and value 25 the
	 * ratio is 0.25: x reaches 0.25*aspectRatio, the top is 0.7-0.75*0.15 = 0.5875 and the bottom
	 * is 0.1125. The ratio is not clamped, so values outside min..max reach past the right end or
	 * run left of x 0.
	 */
	private void drawValue(GL10 gl) {

		if (params == null) {
			return;
		}
		if (value == null) {
			return;
		}

		// The ratio maps min..max onto 0..1, as the scale labels do; with max equal to min it is a
		// division by zero in float, giving infinity or NaN rather than an exception.
		float ratioValue = ((float) (value.intValue() - params.getMinValue()) / ((float) (params.getMaxValue() - params.getMinValue())));

		// rectangle
		OpenGLUtils.drawFillRectangle(gl, this.left(), this.topOfRectangle(),
				this.right(ratioValue), this.bottomOfRectanhle(), valueColor);

		// triangle top
		OpenGLUtils.drawFillTriangle(gl, this.left(),
				this.bottomOfUpperTriangle(), this.right(ratioValue),
				this.topOfMeter(ratioValue), this.right(ratioValue),
				this.bottomOfUpperTriangle(), valueColor);

		// triangle bottom
		OpenGLUtils.drawFillTriangle(gl, this.left(),
				this.topOfLowerTriangle(), this.right(ratioValue),
				this.topOfLowerTriangle(), this.right(ratioValue),
				this.bottomOfMeter(ratioValue), valueColor);

	}

	private void drawScale(GL10 gl) {

		// Allocate buffers for the text vertices and texture coordinates
		textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
		coordsBuffer = OpenGLUtils.allovateFloatBuffer(2 * 4);

		// Each tick spans the body's height at its x, e.g. y 0.0375..0.6625 at ratio 0.75.
		for (float ratio : scales) {
			OpenGLUtils.drawLine(gl, this.x(ratio), this.topOfMeter(ratio),
					this.x(ratio), this.bottomOfMeter(ratio), 1, scaleColor);
		}

		// Texturing is on only while labels are drawn; the color array is off because drawText
		// supplies only vertex and texture-coordinate arrays.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		for (float ratio : scalesForText) {
			
			// With min 0 and max 100 the labels are 0, 50 and 100; the int cast truncates, so max
			// 99 gives 49 in the middle.
			int value = (int) ((params.getMaxValue() - params.getMinValue()) * ratio) + params.getMinValue();
			
			// Keep the labels at both ends inside the view
			float shift = 0.0f; 
			// drawText centres text on x, so half the text width is subtracted at the right end to
			// end the label at the edge and added at the left end to start it at x 0; exact
			// comparison works because the ratios are literals in scalesForText.
			if(ratio == 1.0f){
				shift = 0.0f - pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap("" + value, scaleFontSize)) / 2.0f;
			}else if(ratio == 0.0f){
				shift = 0.0f + pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap("" + value, scaleFontSize)) / 2.0f;
			}
			
			// The label's bottom sits on the body's top edge at that ratio: 0.55, 0.625 and 0.7.
			drawText(gl, "" + value, this.x(ratio) + shift, this.topOfMeter(ratio),
					scaleFontSize, fontColor);
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

	}
	
	/**
	 * Generates a texture, uploads a text bitmap, draws one quad with its bottom at y and the text
	 * centred on x, then deletes the texture.
	 */
	private void drawText(GL10 gl, String text, float x, float y, int fontSize,
			int color) {

		// Generating texture
		gl.glGenTextures(1, textures, 0);

		/* Binding the texture */
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		textureId = textures[0];

		/* Creating the bitmap */
		boolean withCacheFlag = true;
		Bitmap stringBitmap = OpenGLUtils.createTextBitmap(text, fontSize,
				color, withCacheFlag);
		int bitmapSize = stringBitmap.getWidth();

		/*
		 * Loading the bitmap with GLUtils.texImage2D()
		 */
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, stringBitmap, 0);

		/*
		 * GL_TEXTURE_MIN_FILTER and GL_TEXTURE_MAG_FILTER values are set to
		 * GL_LINEAR which implies that OpenGL ES will automatically
		 * interpolate between the pixel values available.
		 */
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		// This call helps removing white area around text image
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);

		// texImage2D has copied the pixels into the texture, so the bitmap can be released before
		// drawing.
		stringBitmap.recycle();

		// Text and texture size in OpenGL coordinates
		float stringWidth = this.pxWidthToOpenGLWidth(OpenGLUtils
				.getTextSizeOfBitmap(text, fontSize));
		// The quad is as wide as the whole bitmap but placed by the measured text width, so extra
		// bitmap width extends right of the text.
		float textureWidth = this.pxWidthToOpenGLWidth(bitmapSize);
		// A 24 px font in a 400 px tall view gives 28.8/400 = 0.072 units.
		float textureHeight = this.pxHeightToOpenGLHeight(fontSize * 1.2f);

		float left = x - stringWidth / 2;
		float right = left + textureWidth;
		float top = y + textureHeight;
		float bottom = y;
		float[] v = { 
				left, top, 0.0f, left, bottom, 0.0f,
				right, top, 0.0f, right, bottom, 0.0f };

		// vertical texture offset so that only the text line is mapped
		float offset = (bitmapSize - fontSize * 1.2f) / bitmapSize;
		// The quad samples t from offset to 1.0; with a 128 px bitmap and font 24 the offset is
		// (128-28.8)/128 = 0.775.
		float[] texcoords = new float[] { 
				0.0f, 1.0f, 
				0.0f, offset, 
				1.0f, 1.0f, 
				1.0f, offset };

		// Position is reset before put so the data starts at index 0, and again after so GL reads
		// from there.
		textureVertexBuffer.position(0);
		textureVertexBuffer.put(v);
		textureVertexBuffer.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		coordsBuffer.position(0);
		coordsBuffer.put(texcoords);
		coordsBuffer.position(0);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		/* Drawing the vertices as triangle strip */
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// Each label gets its texture name from glGenTextures and gives it up here after one draw.
		gl.glDeleteTextures(1, textures, 0);

	}

	private float topOfRectangle() {
		return this.bottomOfUpperTriangle();
	}

	private float bottomOfRectanhle() {
		return this.topOfLowerTriangle();
	}

	private float bottomOfUpperTriangle() {
		return this.topOfMeter() - RATIO_METER_TRIANGLE;
	}

	private float topOfLowerTriangle() {
		return this.bottomOfMeter() + RATIO_METER_TRIANGLE;
	}

	
	private float right() {
		return this.left() + 1.0f * aspectRatio;
	}

	private float left() {
		return 0.0f * aspectRatio;
	}

	
	private float x(float ratioValue) {
		return this.left() + ratioValue * 1.0f * aspectRatio;
	}

	private float right(float ratioValue) {
		return this.x(ratioValue);
	}

	private float topOfMeter() {
		return METER_TOP;
	}

	/**
	 * The top edge is 0.55 at ratio 0 and rises linearly to 0.7 at 1; bottomOfMeter(ratio) mirrors
	 * it from 0.15 down to 0.
	 */
	private float topOfMeter(float ratioValue) {
		return this.topOfMeter() - (1.0f - ratioValue) * RATIO_METER_TRIANGLE;
	}

	private float bottomOfMeter() {
		return METER_BOTTOM;
	}

	private float bottomOfMeter(float ratioValue) {
		return this.bottomOfMeter() + (1.0f - ratioValue)
				* RATIO_METER_TRIANGLE;
	}

	private float scale(float ratio) {
		return (right() - left()) * ratio;
	}

	/**
	 * Units per pixel are aspectRatio/width, which equals 1/height; at 800x400 one pixel is 0.0025
	 * units.
	 */
	private float pxWidthToOpenGLWidth(float px) {
		return (aspectRatio * 1) / (float) width * px;
	}

	private float pxHeightToOpenGLHeight(float px) {
		return 1 / (float) height * px;
	}



}
