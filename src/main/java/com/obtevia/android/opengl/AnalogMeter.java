/*
 * Renders a round analog gauge on a GLSurfaceView with the OpenGL ES 1.0 interface.
 * onSurfaceChanged sets an orthographic projection whose Y axis spans -1..1. Each onDrawFrame
 * repaints everything in layers: nested filled circles, tick rings and scale labels, then the
 * needle and value readout, then the hub and red zone. The range, tick spacing and labels come
 * from the Params object, which must be assigned before the first frame, and the reading comes
 * from setValue, where null marks the meter inactive. Text is drawn by uploading a bitmap to a new
 * texture for each string on each frame and deleting it after the draw.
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

public class AnalogMeter implements GLSurfaceView.Renderer {

    static final String LOG_TAG = "AnalogMeter";

    private int width;
    private int height;

    /**
     * Radii in projection units, where half the view height is 1. Filled circles are drawn from
     * largest to smallest, each over the last, so FRAME_RADIUS to FRAME_LINE_RADIUS shows as a
     * 0.04-wide outer band and FRAME_LINE_RADIUS to METER_RADIUS as a 0.01-wide line.
     */
    private static final float FRAME_RADIUS = 1.0f;
    private static final float FRAME_LINE_RADIUS = 0.96f;
    private static final float METER_RADIUS = 0.95f;
    private static final float METER_SCALE_LINE_RADIUS = 0.87f;
    private static final float METER_SCALE_CIRCLE_RADIUS = 0.93f;

    /**
     * Text heights in projection units; openGLWidthToPx turns them into pixel font sizes, e.g.
     * 0.16 on a 400-pixel-high surface gives 32 px.
     */
    private float scaleTextSize = 0.16f;
    private float valueTextSize = 0.2f;
    private float noteTextSize = 0.12f;

    // for text
    private int scaleFontSize = 24;
    private int valueFontSize = 34;
    private int fontColor = Color.BLACK;
    private int valueFontColor = Color.WHITE;
    private int inactiveValueFontColor = Color.GRAY;
    private int valueBackgroundColor = Color.BLACK;
    private String noneValue;
    private String noteText;

    /**
     * RGBA components in the 0..1 range, handed to the OpenGLUtils drawing calls.
     */
    private float [] frameColor = {
            0.749019610786438f,
            0.749019610786438f,
            0.749019610786438f,
            1.0f };
    private float [] frameLineColor = {
            0.0f,
            0.0f,
            0.0f,
            1.0f };
    private float [] activeMeterColor = {
            1.0f,
            1.0f,
            1.0f,
            1.0f };
    private float [] inactiveMeterColor = {
            0.498039215803146f,
            0.498039215803146f,
            0.498039215803146f,
            1.0f };
    private float [] centerColor = {
            0.12109375f,
            0.12109375f,
            0.12109375f,
            1.0f };
    private float [] scaleColor = {
            0.0f,
            0.0f,
            0.0f,
            1.0f };
    private float [] largeScaleColor = {
            1.0f,
            0.0f,
            0.0f,
            1.0f };
    private float [] redColor = {
            1.0f,
            0.0f,
            0.0f,
            1.0f };
    /**
     * Tick lengths in projection units; largeScaleLength also pushes the scale labels inward in
     * drawScaleTexts, and scaleLength sets the red zone's width.
     */
    private float scaleLength = 0.04f;
    private float medimuScaleLength = 0.04f;
    private float largeScaleLength = 0.08f;
    private int scaleWeight = 10;
    private int scaleLineWeight = 3;

    private float centerRadius = 0.15f;

    /**
     * Three RGBA colors in a row, twelve floats, passed together to drawNeedleInCircle.
     */
    private float[] needleColor = {
            1.0f,
            0.0f,
            0.0f,
            1.0f,
            1.0f,
            0.6470588235294118f,
            0.0f,
            1.0f,
            1.0f,
            0.0f,
            0.0f,
            1.0f
    };
    private float needleLength = 0.85f;
    private float needleCoreLength = 0.25f;
    private float needleWeight = 0.1f;

    /**
     * Passed unchanged to every angle and tick helper, so ticks, labels, needle and red zone share
     * one mapping from value to angle.
     */
    private float drawnRatio = 0.75f;

    /**
     * Current reading; null greys the dial face and the value text and parks the needle at 0.
     */
    private Integer value;

    /**
     * drawFrame reads this without a null check, so it must be set before the first onDrawFrame.
     */
    public Params params;

    private FloatBuffer textureVertexBuffer;
    private FloatBuffer coordsBuffer;

    /**
     * Single slot reused by drawText and drawValueText to generate and delete one texture per
     * string.
     */
    private int[] textures = new int[1];
    private int textureId = 0;

    /**
     * getScale, getMediumScale and getLargeScale divide the span max minus min into tick counts,
     * so none may be 0; scaleTextInterval is the label loop's step and must be positive or that
     * loop never ends.
     */
    public interface Params {
        int getMinValue();
        int getMaxValue();
        int getScale();
        int getMediumScale();
        int getLargeScale();
        String getScaleText(int value);
        int scaleTextInterval();
        Integer getRedZoneValue();
    }

    public AnalogMeter() {
    }

    /**
     * Only stores the reading; it shows from the next onDrawFrame.
     */
    public void setValue(Integer value) {
        this.value = value;
    }

    public void setScaleFontSize(int size) {
        this.scaleFontSize = size;
    }

    public void setValueFontSize(int size) {
        this.valueFontSize = size;
    }

    public void setNoneValue(String text) {
        noneValue = text;
    }

    /**
     * The stored size feeds every pixel conversion below; GLSurfaceView calls this before the
     * first frame and again on each resize.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.v(LOG_TAG, "onSurfaceChanged");
        this.width = width;
        this.height = height;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The Y axis always spans -1..1, and X spans ±width/height, so both axes take 2/height
        // units per pixel. On an 800x400 surface, ratio is 2 and X runs from -2 to 2.
        float ratio = (float)width / (float)height;
        gl.glOrthof(-ratio, ratio, -1.0f, 1.0f, -100, 100);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Logger.v(LOG_TAG, "onDrawFrame");
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        gl.glPushMatrix();

        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // With depth testing off, overlap is decided only by call order: later shapes paint over
        // earlier ones.
        gl.glDisable(GL10.GL_DEPTH_TEST);

        // This order puts the needle over the ticks and labels, and the hub and red zone over the
        // needle.
        drawFrame(gl);
        drawValue(gl);
        drawOther(gl);

        gl.glPopMatrix();
    }

    private void drawFrame(GL10 gl) {
        OpenGLUtils.drawFillCircle(gl, 0, 0, FRAME_RADIUS, 150, frameColor);
        OpenGLUtils.drawFillCircle(gl, 0, 0, FRAME_LINE_RADIUS, 150, frameLineColor);
        OpenGLUtils.drawFillCircle(gl, 0, 0, METER_RADIUS, 150, (value != null) ? activeMeterColor : inactiveMeterColor);
        OpenGLUtils.drawCircle(gl, 0, 0, METER_SCALE_LINE_RADIUS, 250, scaleLineWeight, 0.75f, largeScaleColor);
        drawTextTextures(gl);
        // Tick counts come from integer division of the span, e.g. min 0, max 8000, scale 100
        // gives 80 intervals; any remainder is dropped.
        OpenGLUtils.drawLinesInCircle(gl, 0, 0, METER_SCALE_CIRCLE_RADIUS, (this.params.getMaxValue() - this.params.getMinValue()) / this.params.getScale(), scaleLength, drawnRatio, scaleWeight, scaleColor);
        OpenGLUtils.drawLinesInCircle(gl, 0, 0, METER_SCALE_LINE_RADIUS, (this.params.getMaxValue() - this.params.getMinValue()) / this.params.getMediumScale(), medimuScaleLength, drawnRatio, scaleWeight, largeScaleColor);
        OpenGLUtils.drawLinesInCircle(gl, 0, 0, METER_SCALE_LINE_RADIUS, (this.params.getMaxValue() - this.params.getMinValue()) / this.params.getLargeScale(), largeScaleLength, drawnRatio, scaleWeight, largeScaleColor);
        drawNoteText(gl);
    }

    private void drawValue(GL10 gl) {
        if (params == null){
            return;
        }

        // value text
        if (value == null) {
            // With no reading the value text is drawn here and again after the needle, both times
            // in the inactive font color.
            drawValueText(gl, null);
        }

        // The needle angle uses the raw value against the span max minus min, with the same
        // drawnRatio as the ticks.
        OpenGLUtils.drawNeedleInCircle(
                gl,
                0,
                0,
                value == null ? 0 : value.intValue(),
                this.params.getMaxValue() - this.params.getMinValue(),
                needleLength,
                needleCoreLength,
                drawnRatio,
                needleWeight,
                needleColor);

        // value text
        drawValueText(gl, value != null ? value.intValue() : 0);
    }

    private void drawOther(GL10 gl) {
        // Drawn after the needle, the hub covers the needle's base.
        OpenGLUtils.drawFillCircle(gl, 0, 0, centerRadius, 150, centerColor);
        if (this.params != null && this.params.getRedZoneValue() != null){
            // The red band runs from the red-zone value's angle to getMaxValue's angle, between
            // the outer tick radius and that radius minus scaleLength, the band of the small
            // ticks.
            float r1 = OpenGLUtils.getRadianForCircle(this.params.getRedZoneValue().intValue(), this.params.getMaxValue() - this.params.getMinValue(), drawnRatio);
            float r2 = OpenGLUtils.getRadianForCircle(this.params.getMaxValue(), this.params.getMaxValue() - this.params.getMinValue(), drawnRatio);
            OpenGLUtils.fillTorus(gl, 0, 0,
                    METER_SCALE_CIRCLE_RADIUS,
                    METER_SCALE_CIRCLE_RADIUS - scaleLength,
                    400,
                    r1,
                    r2,
                    redColor);
        }
    }

    private void drawTextTextures(GL10 gl) {
        gl.glPushMatrix();

        // Texturing goes on and the per-vertex color array off while the labels draw; both are
        // switched back before returning.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        drawScaleTexts(gl);

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPopMatrix();
    }

    private void drawScaleTexts(GL10 gl) {
        // New buffers sized for one quad: four xyz vertices and four st texture coordinates,
        // filled by drawText.
        textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
        coordsBuffer = OpenGLUtils.allovateFloatBuffer(4 * 2);

        int textSizePx = openGLWidthToPx(scaleTextSize);
        float fontPxWidth = OpenGLUtils.getTextSizeOfBitmap("0", textSizePx);
        float textBkBitmapHeight = 1.2f;
        // Label height is taken as 1.2 times the pixel width of "0", in projection units.
        float scaleTextHeight = pxWidthToOpenGLWidth(fontPxWidth) * textBkBitmapHeight;

        Logger.v(LOG_TAG, "scale text - text size (px) - " + textSizePx);

        // Labels sit one label height inside the long ticks. E.g. at height 400, if "0" measured
        // 16 px, the height is 16*2/400*1.2 = 0.096 and the radius 0.87-0.08-0.096 = 0.694.
        final float radius = METER_SCALE_LINE_RADIUS - largeScaleLength - scaleTextHeight;
        // Labels go at min, min+interval and so on up to max inclusive; 0..8000 with step 1000
        // gives 9 labels, and a max off the step gets no label.
        for (int value = params.getMinValue(); value <= params.getMaxValue(); value += this.params.scaleTextInterval()) {
            float r = OpenGLUtils.getRadianForCircle(value,
                    this.params.getMaxValue() - this.params.getMinValue(),
                    drawnRatio);
            float x = OpenGLUtils.getXOfCircle(r, radius);
            float y = OpenGLUtils.getYOfCircle(r, radius);
            drawText(gl, this.params.getScaleText(value), x, y, textSizePx, fontColor, 0, false);
        }
    }

    private void drawValueText(GL10 gl, Integer value) {
        textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
        coordsBuffer = OpenGLUtils.allovateFloatBuffer(4 * 2);

        // bottom of the circle (3 * PI / 2)
        float x = OpenGLUtils.getXOfCircle(4.712389f, 0.6f);
        float y = OpenGLUtils.getYOfCircle(4.712389f, 0.6f);

        int textSizePx = openGLWidthToPx(valueTextSize);

        float fontPxWidth = pxWidthToOpenGLWidth(valueFontSize);
        gl.glPushMatrix();

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        if (value != null) {
            // "% 10d" right-justifies to ten characters with spaces, so 42 becomes eight spaces
            // then 42.
            drawValueText(gl, String.format("% 10d", value), x, y, textSizePx, valueFontColor(), valueBackgroundColor);
        } else {
            drawValueText(gl, "               0", x, y, textSizePx, valueFontColor(), valueBackgroundColor);
        }

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPopMatrix();
    }

    private void drawNoteText(GL10 gl) {
        if (noteText == null) {
            return;
        }
        textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
        coordsBuffer = OpenGLUtils.allovateFloatBuffer(4 * 2);

        // bottom of the circle (3 * PI / 2), mirrored below
        float x = OpenGLUtils.getXOfCircle(4.712389f, 0.35f);
        float y = OpenGLUtils.getYOfCircle(4.712389f, 0.35f);

        // Negating both coordinates moves the point from 0.35 below the center to 0.35 above it.
        x = 0.0f - x;
        y = 0.0f - y;
        int textSizePx = openGLWidthToPx(noteTextSize);

        float fontPxWidth = OpenGLUtils.getTextSizeOfBitmap(noteText, textSizePx);
        fontPxWidth = pxWidthToOpenGLWidth(fontPxWidth);

        gl.glPushMatrix();

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        drawText(gl, noteText, x, y, textSizePx, fontColor, 0, true);

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPopMatrix();
    }

    private void drawText(GL10 gl, String value, float x, float y, int textSize, int fontColor, int backgroundColor, boolean italic) {
        // A new texture is generated, filled and deleted for every string on every frame; the
        // textures slot holds its name meanwhile.
        gl.glGenTextures(1, textures, 0);
        textureId = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        Bitmap texture = OpenGLUtils.createTextBitmap(value, textSize, fontColor, true, backgroundColor, italic);
        int textureSize = texture.getWidth();
        // texImage2D copies the bitmap's pixels into the bound texture, which is why the bitmap
        // can be recycled before the draw.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);
        texture.recycle();

        // italic text needs a slightly wider area
        float fontPxWidth = OpenGLUtils.getTextSizeOfBitmap(value, textSize) * ((italic) ? 1.11f : 1.0f);
        // Fraction of the bitmap's width the text covers, used as the right edge of the texture
        // coordinates.
        float textWidthRatio = fontPxWidth / textureSize;
        float fontPxWidth2 = OpenGLUtils.getTextSizeOfBitmap(value, textSize);
        fontPxWidth2 = pxWidthToOpenGLWidth(fontPxWidth2);
        fontPxWidth = pxWidthToOpenGLWidth(fontPxWidth);
        float textBkBitmapHeight = 1.2f;
        float fontPxHeight = pxHeightToOpenGLHeight(textSize * textBkBitmapHeight);

        // Centering uses the unslanted width, so italic text keeps its start point and its extra
        // 11 percent reaches further right.
        x -= fontPxWidth2 / 2;
        y -= fontPxHeight / 2;

        // Net effect: y is the top edge, half a text height above the requested point, and the
        // quad spans one text height down from it.
        y = y + fontPxHeight;

        // Top-left, bottom-left, top-right, bottom-right is the order GL_TRIANGLE_STRIP needs to
        // form the two triangles of the quad.
        float[] vertices = new float[] {
                x, y, 0,
                x, y - fontPxHeight, 0,
                x + fontPxWidth, y, 0,
                x + fontPxWidth, y - fontPxHeight, 0,
        };

        // Both texture axes are divided by the bitmap width, so the bitmap is treated as square; t
        // runs from here to 1, the last textSize*1.2 rows. E.g. a 64-pixel bitmap with 32 px text
        // gives (64-38.4)/64 = 0.4.
        float whitespace1 = (textureSize - textSize * textBkBitmapHeight) / textureSize;

        float scaleY = 1.0f;

        float[] textureCoords = new float[] {
                0.0f, scaleY,
                0.0f, whitespace1,
                textWidthRatio, scaleY,
                textWidthRatio, whitespace1
        };

        // Rewinding before put makes the quad overwrite from the start, and rewinding after makes
        // GL read from the first float.
        textureVertexBuffer.position(0);
        textureVertexBuffer.put(vertices);
        textureVertexBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        coordsBuffer.position(0);
        coordsBuffer.put(textureCoords);
        coordsBuffer.position(0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glDeleteTextures(1, textures, 0);
    }

    private void drawValueText(GL10 gl, String value, float x, float y, int textSize, int fontColor, int backgroundColor) {
        gl.glGenTextures(1, textures, 0);
        textureId = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        Bitmap texture = OpenGLUtils.createTextBitmap(value, textSize, fontColor, false, backgroundColor);
        int textureSize = texture.getWidth();
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);
        texture.recycle();

        // the drawn area is sized to the widest possible value
        float originalTextWidth = OpenGLUtils.getTextSizeOfBitmap(String.valueOf(this.params.getMaxValue()), textSize);
        // Width and centering follow the widest possible value, not the string drawn, so the box
        // keeps one size whatever the reading.
        float fontPxWidth = OpenGLUtils.getTextSizeOfBitmap(String.valueOf(this.params.getMaxValue()), textSize);
        float fontPxWidth2 = OpenGLUtils.getTextSizeOfBitmap(String.valueOf(this.params.getMaxValue()), textSize);
        fontPxWidth2 = pxWidthToOpenGLWidth(fontPxWidth2);
        fontPxWidth = pxWidthToOpenGLWidth(fontPxWidth);
        float textBkBitmapHeight = 1.1f;
        float fontPxHeight = pxHeightToOpenGLHeight(textSize * textBkBitmapHeight);

        x -= fontPxWidth2 / 2;
        y -= fontPxHeight / 2;
        y = y + fontPxHeight;
        float[] vertices = new float[] {
                x, y, 0,
                x, y - fontPxHeight, 0,
                x + fontPxWidth, y, 0,
                x + fontPxWidth, y - fontPxHeight, 0,
        };
        // Samples only the rightmost strip of the bitmap, as wide as the max value's text; e.g. a
        // 256-pixel bitmap and a 64-pixel text width give s from 0.75 to 1.
        float[] textureCoords = new float[] {
                1.0f - originalTextWidth / (float)textureSize, 1.0f,
                1.0f - originalTextWidth / (float)textureSize, (textureSize - textSize * textBkBitmapHeight) / (float)textureSize,
                1.0f, 1.0f,
                1.0f, (textureSize - textSize * textBkBitmapHeight) / (float)textureSize
        };

        textureVertexBuffer.position(0);
        textureVertexBuffer.put(vertices);
        textureVertexBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        coordsBuffer.position(0);
        coordsBuffer.put(textureCoords);
        coordsBuffer.position(0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glDeleteTextures(1, textures, 0);
    }

    /**
     * Both converters give 2*px/height, because the projection uses 2/height units per pixel on
     * both axes; the width terms here cancel. E.g. 40 px at height 400 is 0.2.
     */
    private float pxWidthToOpenGLWidth(float px) {
        return (float) width / (float) height *2.0f
                / width
                * px;
    }
    private float pxHeightToOpenGLHeight(float px) {
        return 2.0f
                / height
                * px;
    }
    /**
     * Inverse of the above, height/2 pixels per unit, truncated toward zero: 0.2 at height 400
     * gives 40 px.
     */
    private int openGLWidthToPx(float textSize) {
        return (int) (width / ((float) width / (float) height * 2.0f) * textSize);
    }

    /**
     * Grey text while no reading is set.
     */
    private int valueFontColor() {
        return (value == null) ? inactiveValueFontColor : valueFontColor;
    }

    public void setNoteText(String text) {
        noteText = text;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }
}
