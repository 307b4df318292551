/*
 * Draws a horizontal TPS chart with OpenGL ES 1.0: a low band, a high band, a middle band showing
 * either the gap or the overlap between them, a thinner bar for the analog value, and "0%" and
 * "100%" labels underneath. The setters only store ints, and each onDrawFrame reads them and turns
 * them into x positions through valueToOpenGLX, which scales minChartValue..maxChartValue onto
 * 0..aspectRatio. That width is set by the orthographic projection in onSurfaceChanged.
 * onSurfaceChanged must run before a frame is drawn, because aspectRatio, width and height start
 * at zero. Each label's text becomes a texture that is built and deleted again on every frame.
 */
package com.obtevia.enigma.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.obtevia.android.opengl.OpenGLUtils;
import com.obtevia.enigma.Logger;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TpsChartRenderer implements GLSurfaceView.Renderer {
	static final String LOG_TAG = "TpsChartRenderer";

	private static final float TPS_ANALOG_HEIGHT = 0.35f;
	/**
	 * The bands span y 0.3 to 1.0 of the 0..1 projection height, which leaves the strip below them
	 * for the scale labels.
	 */
	private static final float CHART_BOTTOM = 0.3f;
	private static final float CHART_TOP = 1.0f;
	
	/**
	 * Baseline y of the scale labels; drawText grows each label upward from here.
	 */
	private static final float SCALE_TOP = 0.02f;
	
	private int width;
	private int height;
	private float aspectRatio;
	
	/**
	 * Used only to place the 0% and 100% labels; bars and bands are placed with the chart range
	 * below.
	 */
	private int minValue;
	private int maxValue;
	
	private int minChartValue;	// 表示最小値
	private int maxChartValue;	// 表示最大値

	private int tpsAnalog;
	private int tpsHigh;
	private int tpsLow;

	/**
	 * RGBA colours; the overlap colour takes the place of the gap colour when tpsHigh is below
	 * tpsLow.
	 */
	private float[] tpsAnalogColor = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
	private float[] tpsLowColor = new float[] {0.0f, 0.0f, 1.0f, 1.0f};
	private float[] tpsHighColor = new float[] {1.0f, 0.0f, 0.0f, 1.0f};
	private float[] tpsSpaceColor = new float[] {0.0f, 1.0f, 0.0f, 1.0f};
	private float[] tpsOverlapColor = new float[] {1.0f, 0.0f, 1.0f, 1.0f};

	/**
	 * Vertex and texture-coordinate buffers for a label quad, allocated again in each drawScale
	 * call and shared by both drawText calls.
	 */
	private FloatBuffer coordsBuffer = null;
	private FloatBuffer textureVertexBuffer = null;

	/**
	 * Slot for the label texture name, which drawText generates and deletes again for each label.
	 */
	private int[]   textures = new int[1];
	private int textureId = 0;
	/**
	 * Label text size in pixels.
	 */
	private int fontSize = 20;

	/* (非 Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
	}

	/* (非 Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Logger.v(LOG_TAG, "onSurfaceChanged");
		this.width = width;
		this.height = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// With an 800x400 surface aspectRatio is 2.0, so x runs 0..2 and y runs 0..1, and one unit
		// is the same number of pixels on both axes.
		this.aspectRatio = (float)width / height;
		gl.glOrthof(0, aspectRatio, 0, 1f, -100f, 100f);
	}

	/* (非 Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
        // Set the current matrix to be the model-view matrix.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        gl.glPushMatrix();

        // Clear the screen and depth buffer.
        gl.glClearColor(0.199218750f, 0.199218750f, 0.199218750f, 1.000000000f);
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);
		
        // Vertex and colour arrays stay enabled for the frame; drawScale turns the colour array
        // off around the textured labels and back on afterwards.
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// TPS のアナログ表示
		drawTpsValues(gl);
		// The bands are drawn first, then the analog bar over them, then the labels last so
		// nothing covers the text.
		drawTpsAnalog(gl);
		drawScale(gl);
		gl.glPopMatrix();
	}

	/**
	 * 表示フォントの設定
	 * @param fontSize フォントサイズ
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * 表示する値の最大値を設定する。
	 * @param maxValue 最大値
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * 表示する値の最小値を設定する。
	 * @param minValue 最小値
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	/**
	 * 表示するチャートの最大値を設定する。
	 * @param maxChartValue 表示するチャートの最大値
	 */
	public void setMaxChartValue(int maxChartValue) {
		this.maxChartValue = maxChartValue;
	}

	/**
	 * 表示するチャートの最小値を設定する。
	 * @param minChartValue 表示するチャートの最小値
	 */
	public void setMinChartValue(int minChartValue) {
		this.minChartValue = minChartValue;
	}
	
	/**
	 * TPSアナログの値を設定する。
	 * @param tpsAnalog TPSアナログの値
	 */
	public void setTpsAnalog(int tpsAnalog) {
		this.tpsAnalog = tpsAnalog;
	}

	/**
	 * TPSハイ側の値を設定する。
	 * @param tpsHigh TPSハイ側の値
	 */
	public void setTpsHigh(int tpsHigh) {
		this.tpsHigh = tpsHigh;
	}

	/**
	 * TPSロー側の値を設定する。
	 * @param tpsLow TPSロー側の値
	 */
	public void setTpsLow(int tpsLow) {
		this.tpsLow = tpsLow;
	}

	/**
	 * The bar runs from x 0, the position of minChartValue, to tpsAnalog. It is centred on the
	 * chart's middle y of 0.65 with height 0.35, so it spans 0.475 to 0.825.
	 */
	private void drawTpsAnalog(GL10 gl) {
		// チャートの縦中央に TPS_ANALOG_HEIGHT の高さで描画する
		OpenGLUtils.drawFillRectangle(gl, 0f, 0.825f, valueToOpenGLX(tpsAnalog), 0.47500002f, tpsAnalogColor);
	}

	/**
	 * Each band fills the full chart height. With range 0..100, low 20 and high 80, blue covers
	 * 0..20, red 80..100 and green 20..80. With low 60 and high 40, blue and red overlap over
	 * 40..60, and the magenta band drawn last over that span marks it. Equal values draw no middle
	 * band. A low at or below minChartValue, or a high at or above maxChartValue, skips that band.
	 */
	private void drawTpsValues(GL10 gl) {
		if (tpsLow > minChartValue) {
			OpenGLUtils.drawFillRectangle(gl, valueToOpenGLX(minChartValue), CHART_BOTTOM, valueToOpenGLX(tpsLow), CHART_TOP, tpsLowColor);
		}
		if (tpsHigh < maxChartValue) {
			OpenGLUtils.drawFillRectangle(gl, valueToOpenGLX(tpsHigh), CHART_BOTTOM, valueToOpenGLX(maxChartValue), CHART_TOP, tpsHighColor);
		}
		if (tpsHigh > tpsLow) {
			OpenGLUtils.drawFillRectangle(gl, valueToOpenGLX(tpsLow), CHART_BOTTOM, valueToOpenGLX(tpsHigh), CHART_TOP, tpsSpaceColor);
		} else if (tpsHigh < tpsLow) {
			OpenGLUtils.drawFillRectangle(gl, valueToOpenGLX(tpsHigh), CHART_BOTTOM, valueToOpenGLX(tpsLow), CHART_TOP, tpsOverlapColor);
		}
	}

	private void drawScale(GL10 gl) {
		// 4 vertices of 3 floats and 4 texture points of 2 floats, the sizes drawText writes; both
		// buffers must exist before drawText runs.
		textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
		coordsBuffer = OpenGLUtils.allovateFloatBuffer(4 * 2);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Per-vertex colour is switched off while the textured quads are drawn and restored after
		// them.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		drawText(gl, "0%", valueToOpenGLX(minValue), SCALE_TOP, fontSize, Color.WHITE);
		drawText(gl, "100%", valueToOpenGLX(maxValue), SCALE_TOP, fontSize, Color.WHITE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		textureVertexBuffer.clear();
		coordsBuffer.clear();
		
	}

	/**
	 * Linear map from the chart range onto 0..aspectRatio: with aspectRatio 2.0 and range 0..100,
	 * 25 gives 2 / 100 * 25 = 0.5. Values outside the range land outside the visible width, and
	 * maxChartValue must differ from minChartValue or the divisor is zero.
	 */
	private float valueToOpenGLX(int value) {
		return aspectRatio / (maxChartValue - minChartValue) * (value + (0 - minChartValue));
	}

	/**
	 * テクスチャーを作成する
	 * @param gl GL
	 * @param text テキスト
	 * @param openGLX OpenGL の x座標
	 * @param openGLY OpenGL の y座標
	 * @param pxTextSize テキスト サイズ
	 * @param foregroundColor フォアグランドカラー
	 */
	private void drawText(GL10 gl, String text, float openGLX, float openGLY, int pxTextSize, int foregroundColor) {
		// A new texture name is made on each call and deleted at the end of the same call.
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		final Bitmap bitmap = OpenGLUtils.createTextBitmap(text, pxTextSize, foregroundColor, true);
		final int mapSize = bitmap.getWidth();
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		// texImage2D has already uploaded the pixels, so the bitmap can be recycled before the
		// quad is drawn.
		bitmap.recycle();
		
        // Label height in pixels is 1.2 times the text size, for example 24 for size 20.
        final float pxFontSize = pxTextSize * 1.2f;
        final float textWidth = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(text, pxTextSize));
        final float texWidth = pxWidthToOpenGLWidth(mapSize);
        final float texHeight = pxHeightToOpenGLHeight(pxFontSize);
        // x1 centres the measured text width on openGLX, but the quad extends by the whole bitmap
        // width, so any unused bitmap area lies to the right of the text.
        final float x1 = openGLX - textWidth / 2;
        final float x2 = x1 + texWidth;
        final float y1 = openGLY + texHeight;
        final float y2 = openGLY;
        final float coords[] = {
                x1, y1, 0.0f,
                x1, y2, 0.0f,
                x2, y1, 0.0f,
                x2, y2, 0.0f
        };
        // The bitmap height is taken to equal its width mapSize, and only a strip pxFontSize high
        // is sampled. With mapSize 64 and size 20, tex = (64 - 24) / 64 = 0.625, so t runs from
        // 0.625 to 1.0.
        final float tex = (mapSize - pxFontSize) / mapSize;
        float texCoords[] = new float[] {
                 0.0f,  1.0f,
                 0.0f,  tex,
                 1.0f,  1.0f,
                 1.0f,  tex
        };
        // Rewinding before and after the put makes GL read the vertices from element 0.
        textureVertexBuffer.position(0);
        textureVertexBuffer.put(coords);
        textureVertexBuffer.position(0);
        
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        coordsBuffer.position(0);
        coordsBuffer.put(texCoords);
        coordsBuffer.position(0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDeleteTextures(1, textures, 0);
	}

	/**
	 * One pixel is aspectRatio / width units; with 800 px and aspect 2.0, 100 px becomes 0.25.
	 */
	private float pxWidthToOpenGLWidth(float pxWidth) {
		return aspectRatio / width * pxWidth;
	}

	/**
	 * The surface height maps to 0..1, so 24 px on a 400 px surface is 0.06.
	 */
	private float pxHeightToOpenGLHeight(float pxHeight) {
		return 1f / height * pxHeight;
	}
}
