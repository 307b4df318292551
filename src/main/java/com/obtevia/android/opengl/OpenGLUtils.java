/*
 * Static helpers that draw flat 2D shapes through the fixed-function OpenGL ES 1.0 client-array
 * path, and render text into bitmaps for use as textures. Most draw methods build an array of
 * x,y,0 vertices and a parallel array that repeats the caller's color once per vertex. They wrap
 * both in native-order direct buffers via makeFloatBuffer, point gl at them and call glDrawArrays
 * between glPushMatrix and glPopMatrix. The arc, tick and needle helpers share getRadianForCircle
 * to place the key-th of division steps on an arc, and radianToDegrees converts those angles for
 * glRotatef. createTextBitmap measures text with getTextSizeOfBitmap, draws it into a square
 * bitmap and returns a vertically flipped copy.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class OpenGLUtils {

    /**
     * Fills a disc as one triangle strip of 2*division+1 vertices: slot 0 is the centre, odd slots
     * are rim points and even slots repeat the centre. glColorPointer reads 4 floats per vertex,
     * so color is expected as RGBA.
     */
    public static void drawFillCircle(GL10 gl, float centerX, float centerY, float r, int division, float[] color) {
        float[] vertices = new float[(division * 2 + 1) * 3];
        int numColorELM = color.length;
        float[] colors = new float[(division *  2 + 1) * numColorELM];
        vertices[0] = centerX;
        vertices[1] = centerY;
        vertices[2] = 0f;
        // Each pass writes two vertices, a rim point at slot i and the centre at slot i+1, so
        // writes stay in bounds. For division 3, i runs 1, 3, 5 and the last write is float
        // 5*3+5=20, the final element of the 21-float array.
        for (int i = 1; i < division * 2 + 1; i += 2) {
            int index = i * 3;
            // Because i steps by 2, consecutive rim points are 2*PI/(division-1) radians apart.
            double radian = (float)(i * Math.PI / (division - 1));
            vertices[index]   = (float)(centerX + (r * Math.cos(radian)));
            vertices[index+1] = (float)(centerY + (r * Math.sin(radian)));
            vertices[index+2] = 0f;
            vertices[index+3] = centerX;
            vertices[index+4] = centerY;
            vertices[index+5] = 0f;
        }
        // Colors cover every vertex, including each repeated centre, so the color array matches
        // the vertex count given to glDrawArrays.
        for(int i = 0; i < division * 2 + 1; i++) {
            System.arraycopy(color, 0, colors, numColorELM * i, numColorELM);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vertices));
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, makeFloatBuffer(colors));
        gl.glPushMatrix();
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, division * 2 + 1);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    }

    /**
     * Angles are in radians, and division is a count per full circle that is scaled to the arc's
     * share. For example, division 60 over an arc of PI/2 gives 60*0.25=15 rim points. If the
     * scaled count truncates to 0, stepValue divides by zero and the loop never runs, leaving only
     * the centre vertex.
     */
    public static void drawFillCircleSector(GL10 gl, float centerX, float centerY, float r, int division, float startAngle, float endAngle, float[] color) {
        float arcLength = endAngle - startAngle;
        division = (int)(division * (Math.abs(arcLength) / (2.0f * Math.PI)));
        float[] vertices = new float[(division * 2 + 1) * 3];
        int numColorELM = color.length;
        float[] colors = new float[(division *  2 + 1) * numColorELM];
        vertices[0] = centerX;
        vertices[1] = centerY;
        vertices[2] = 0f;
        float stepValue = arcLength / division;
        for (int i = 1; i < division * 2 + 1; i += 2) {
            // The angle advances before use, so the rim points run from startAngle+step to
            // endAngle. For example, start 0, end PI/2 and division 15 give a step of PI/30 and
            // points from PI/30 up to PI/2. The parameter startAngle is overwritten as the running
            // angle.
            startAngle += stepValue;
            int index = i * 3;
            vertices[index]   = (float)(centerX + (r * Math.cos(startAngle)));
            vertices[index+1] = (float)(centerY + (r * Math.sin(startAngle)));
            vertices[index+2] = 0f;
            vertices[index+3] = centerX;
            vertices[index+4] = centerY;
            vertices[index+5] = 0f;
        }
        for(int i = 0; i < division * 2 + 1; i++) {
            System.arraycopy(color, 0, colors, numColorELM * i, numColorELM);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vertices));
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, makeFloatBuffer(colors));
        gl.glPushMatrix();
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, division * 2 + 1);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    }

    /**
     * Fills the band between rInner and rOuter over an arc as a strip that alternates outer and
     * inner points, two vertices per step and no centre. The step count is scaled as in
     * drawFillCircleSector. The angle advances before the first pair, so the band starts one step
     * after startAngle.
     */
    public static void fillTorus(GL10 gl, float centerX, float centerY, float rOuter, float rInner, int division, float startAngle, float endAngle, float[] color) {
        float arcLength = endAngle - startAngle;
        division = (int)(division * (Math.abs(arcLength) / (2.0f * Math.PI)));
        float[] vertices = new float[division * 3 * 2];
        int numColorELM = color.length;
        float[] colors = new float[division * numColorELM * 2];
        float stepValue = arcLength / division;
        // index advances 6 floats per step, one outer and one inner vertex, so the array needs
        // exactly division*6 floats.
        for (int i = 0, index = 0; i < division; i ++, index+=6) {
            startAngle += stepValue;
            vertices[index]   = (float)(centerX + (rOuter * Math.cos(startAngle)));
            vertices[index+1] = (float)(centerY + (rOuter * Math.sin(startAngle)));
            vertices[index+2] = 0f;
            vertices[index+3] = (float)(centerX + (rInner * Math.cos(startAngle)));
            vertices[index+4] = (float)(centerY + (rInner * Math.sin(startAngle)));
            vertices[index+5] = 0f;
        }

        for(int i = 0; i < division * 2; i++) {
            System.arraycopy(color, 0, colors, numColorELM * i, numColorELM);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vertices));
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, makeFloatBuffer(colors));
        gl.glPushMatrix();
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, division * 2);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    }

    /**
     * Draws an open arc through division points taken from getRadianForCircle, marking each vertex
     * with a point as well. Keys stop at division-1, so the arc ends one step short of the angle
     * at key division, which drawLinesInCircle does include.
     */
    public static void drawCircle(GL10 gl, float centerX, float centerY, float r, int division, int linewidth, float sliceRatio, float[] color) {
        gl.glLineWidth(linewidth);
        float[] vertices = new float[division * 3];
        int numColorELM = color.length;
        float[] colors = new float[division * numColorELM];
        for (int i = 0; i < division; i++) {
            float radian = getRadianForCircle(i, division, sliceRatio);
            int index = i * 3;
            vertices[index]   = (float)(centerX + (r * Math.cos(radian)));
            vertices[index+1] = (float)(centerY + (r * Math.sin(radian)));
            vertices[index+2] = 0f;
        }
        for(int i = 0; i < division; i++) {
            System.arraycopy(color, 0, colors, numColorELM * i, numColorELM);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vertices));
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, makeFloatBuffer(colors));
        gl.glPushMatrix();
        // The GL_POINTS pass reuses the same vertex and color arrays to dot every vertex of the
        // strip; the point size is not set here.
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, division);
        gl.glDrawArrays(GL10.GL_POINTS, 0, division);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    }
    /**
     * Draws a full circle of division evenly spaced points, starting at angle 0 on the positive x
     * axis and going counter-clockwise. GL_LINE_LOOP joins the last point back to the first, so no
     * closing vertex is stored.
     */
    public static void drawCircle(GL10 gl, float centerX, float centerY, float r, int division, int linewidth, float[] color) {
        gl.glLineWidth(linewidth);
        float[] vertices = new float[division * 3];
        int numColorELM = color.length;
        float[] colors = new float[division * numColorELM];
        for (int i = 0; i < division; i++) {
            float radian = (float)(i * 2.0 * Math.PI / division);
            int index = i * 3;
            vertices[index]   = (float)(centerX + (r * Math.cos(radian)));
            vertices[index+1] = (float)(centerY + (r * Math.sin(radian)));
            vertices[index+2] = 0f;
        }
        for(int i = 0; i < division; i++) {
            System.arraycopy(color, 0, colors, numColorELM * i, numColorELM);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vertices));
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, makeFloatBuffer(colors));
        gl.glPushMatrix();
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, division);
        gl.glDrawArrays(GL10.GL_POINTS, 0, division);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    }

    /**
     * Draws numOfLine copies of the segment from start to stop, each shifted by (i*xSpan,
     * i*ySpan). For example, xSpan 10, ySpan 0 and 3 lines give x offsets 0, 10 and 20. It enables
     * no client state itself, so vertex and color arrays must already be enabled on gl for these
     * pointers to be used.
     */
    public static void drawLines(GL10 gl, float startX, float startY, float stopX, float stopY, float xSpan, float ySpan, int numOfLine, int linewidth, float[] color) {
        gl.glLineWidth(linewidth);

        float[] colors = new float[color.length * numOfLine * 2];
        for(int i = 0; i < numOfLine * 2; i++) {
            System.arraycopy(color, 0, colors, color.length * i, color.length);
        }
        FloatBuffer colorBuffer = makeFloatBuffer(colors);
        // Holds 6 floats per line, filled by relative puts from position 0, so it has to be
        // rewound before glVertexPointer reads it.
        FloatBuffer vertexBuffer = allovateFloatBuffer(numOfLine * 6);
        ((Buffer) vertexBuffer).position(0);
        for(int i = 0; i < numOfLine; i++) {
            float xword = i * xSpan;
            float yword = i * ySpan;
            vertexBuffer.put(startX + xword);
            vertexBuffer.put(startY + yword);
            vertexBuffer.put(0);
            vertexBuffer.put(stopX + xword);
            vertexBuffer.put(stopY + yword);
            vertexBuffer.put(0);
        }
        ((Buffer) vertexBuffer).position(0);
        ((Buffer) colorBuffer).position(0);

        gl.glPushMatrix();

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, colorBuffer);
        // Each call draws vertices 2i and 2i+1 as one separate segment.
        for (int i = 0; i < numOfLine; i++) {
            gl.glDrawArrays(GL10.GL_LINES, i * 2, 2);
        }
        gl.glPopMatrix();
    }

    /**
     * Draws one segment. Like drawLines, it enables no client arrays and relies on them already
     * being on.
     */
    public static void drawLine(GL10 gl, float startX, float startY, float stopX, float stopY, int linewidth, float[] color) {
        gl.glLineWidth(linewidth);
        float[] colors = new float[color.length * 2];
        for(int i = 0; i < 2; i++) {
            System.arraycopy(color, 0, colors, color.length * i, color.length);
        }
        float[] vertices = {
                startX, startY, 0,
                stopX , stopY , 0
        };

        FloatBuffer colorBuffer = makeFloatBuffer(colors);
        FloatBuffer vertexBuffer = makeFloatBuffer(vertices);
        ((Buffer) vertexBuffer).position(0);
        ((Buffer) colorBuffer).position(0);

        gl.glPushMatrix();
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, colorBuffer);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
        gl.glPopMatrix();
    }

    /**
     * Draws tick marks along the arc given by getRadianForCircle. One template segment, from
     * (-length,0) to the origin, is translated to each rim point and rotated by that point's
     * angle. Rotating by angle t sends (-length,0) to -length*(cos t, sin t), so each tick runs
     * from the rim inward toward the centre by length.
     */
    public static void drawLinesInCircle(GL10 gl, float centerX, float centerY, float r, int division, float length, float sliceRatio, int linewidth, float[] color) {
        gl.glLineWidth(linewidth);

        float[] vertices = {
                -length, 0, 0,
                    0F, 0F, 0F
        };

        float[] colors = new float[color.length * 2];
        for(int i = 0; i < 2; i++) {
            System.arraycopy(color, 0, colors, color.length * i, color.length);
        }

        FloatBuffer vertexBuffer = makeFloatBuffer(vertices);
        FloatBuffer colorBuffer = makeFloatBuffer(colors);
        ((Buffer) colorBuffer).position(0);


        // Using <= draws division+1 ticks, one at each end of the arc. For example, sliceRatio 0.5
        // and division 4 give keys 0 to 4 at angles PI, 3PI/4, PI/2, PI/4 and 0.
        for(int i = 0; i <= division; i++) {
            ((Buffer) vertexBuffer).position(0);
            float radian = getRadianForCircle(i, division, sliceRatio);

            // The push and pop around each tick keep one tick's translate and rotate from adding
            // onto the next.
            gl.glPushMatrix();
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glColorPointer (4, GL10.GL_FLOAT, 0, colorBuffer);
            float x = (float)(centerX + (r * Math.cos(radian)));
            float y = (float)(centerY + (r * Math.sin(radian)));
            gl.glTranslatef(x, y, 0);
            float rad = radianToDegrees(radian);
            gl.glRotatef(rad, 0, 0, 1);
            gl.glDrawArrays   (GL10.GL_LINES, 0, 2);
            gl.glPopMatrix();
        }
    }

    /**
     * Draws a filled triangle with its tip at (length,0) and a base of width thickness at
     * x=-length2. The triangle is rotated to key i's angle and moved to (x,y). A 4-float color is
     * repeated for all three vertices. Any other array is copied once from the start, so 12 floats
     * give per-vertex colors, fewer leave the rest zero, and more than 12 makes System.arraycopy
     * throw.
     */
    public static void drawNeedleInCircle(GL10 gl, float x, float y, int i, int division, float length, float length2, float sliceRatio, float thickness, float[] color) {
        gl.glLineWidth(thickness);
        float[] colors = new float[3 * 4];
        if(color.length==4) {
            for(int j = 0; j < 3; j++) {
                System.arraycopy(color, 0, colors, color.length * j, color.length);
            }
        } else {
            System.arraycopy(color, 0, colors, 0, color.length);
        }

        float[] vertices = {
                length, 0, 0,
                -length2, -thickness/2, 0,
                -length2,  thickness/2, 0
        };
        FloatBuffer vertexBuffer = makeFloatBuffer(vertices);
        FloatBuffer colorBuffer = makeFloatBuffer(colors);
        ((Buffer) colorBuffer).position(0);
        ((Buffer) vertexBuffer).position(0);

        gl.glPushMatrix();
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, colorBuffer);
        // Translation happens before rotation, so the needle turns about its local origin, which
        // lies between tip and base, placed at (x,y).
        if(x != 0 || y != 0) {
            gl.glTranslatef(x, y, 0);
        }
        float rad = radianToDegrees(getRadianForCircle(i, division, sliceRatio));
        gl.glRotatef(rad, 0, 0, 1);
        gl.glDrawArrays   (GL10.GL_TRIANGLE_STRIP, 0, 3);
        gl.glPopMatrix();
    }

    // Angle of the key-th of division steps, spread over sliceRatio of a full circle and centred on the upward axis.
    public static float getRadianForCircle(int key, int division, float sliceRatio) {
        // The angle falls as key rises: key 0 gives PI/2+PI*sliceRatio, key division gives
        // PI/2-PI*sliceRatio, and each step is 2*PI*sliceRatio/division. For example, sliceRatio
        // 0.75 and division 6 run from 5PI/4 down to -PI/4 in steps of PI/4.
        return (float)((division - key) * 2.0 * Math.PI / (division / sliceRatio)) - (float)((sliceRatio-0.5f)/2.0f*2.0*Math.PI);
    }

    /**
     * Returns only the y offset from a centre at angle key in radians; the caller adds the centre.
     */
    public static float getYOfCircle(float key, float r) {
        return (float)(Math.sin(key) * r);
    }

    /**
     * Same as getYOfCircle for x.
     */
    public static float getXOfCircle(float key, float r) {
        return (float)(Math.cos(key) * r);
    }

    /**
     * Three vertices drawn as a strip form exactly one triangle.
     */
    public static void drawFillTriangle(GL10 gl, float ax, float ay, float bx, float by, float cx, float cy, float[] color) {
        int numColorELM = color.length;
        float[] colors = new float[3 * numColorELM];
        for(int i = 0; i < 3; i++) {
            System.arraycopy(color, 0, colors, numColorELM * i, numColorELM);
        }

        float[] vertices = {
                ax, ay, 0,
                bx, by, 0,
                cx, cy, 0
        };

        FloatBuffer colorBuffer = makeFloatBuffer(colors);
        FloatBuffer vertexBuffer = makeFloatBuffer(vertices);
        ((Buffer) vertexBuffer).position(0);
        ((Buffer) colorBuffer).position(0);

        gl.glPushMatrix();

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, colorBuffer);
        gl.glDrawArrays   (GL10.GL_TRIANGLE_STRIP, 0, 3);

        gl.glPopMatrix();
    }

    /**
     * The order top-left, top-right, bottom-left, bottom-right makes the strip split the rectangle
     * into two triangles along one diagonal. Going around the corners in order would draw a
     * bow-tie instead.
     */
    public static void drawFillRectangle(GL10 gl, float left, float top, float right, float bottom, float[] color) {
        int numColorELM = color.length;
        float[] colors = new float[numColorELM * 4];
        for(int i = 0; i < 4; i++) {
            System.arraycopy(color, 0, colors, numColorELM * i, numColorELM);
        }

        float[] vertices = {
                left,   top,    0,
                right,  top,    0,
                left,   bottom, 0,
                right,  bottom, 0
        };

        FloatBuffer colorBuffer = makeFloatBuffer(colors);
        FloatBuffer vertexBuffer = makeFloatBuffer(vertices);
        ((Buffer) vertexBuffer).position(0);
        ((Buffer) colorBuffer).position(0);

        gl.glPushMatrix();

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glColorPointer (4, GL10.GL_FLOAT, 0, colorBuffer);
        gl.glDrawArrays   (GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glPopMatrix();
    }

    public static Bitmap createTextBitmap(String str, int textSize, int textColor, boolean toLeft) {
        // Uses a transparent background.
        return createTextBitmap(str, textSize, textColor, toLeft, Color.TRANSPARENT);
    }

    public static Bitmap createTextBitmap(String str, int textSize, int textColor, boolean toLeft, int backColor) {
        // Leaves the text upright, without slant.
        return createTextBitmap(str, textSize, textColor, toLeft, backColor, false);
    }
    
    
    /**
     * Returns a new square bitmap that the caller owns, with the text on its first line and the
     * image flipped vertically. When toLeft is false, the text is right-aligned against the
     * bitmap's edge.
     */
    public static Bitmap createTextBitmap(String str, int textSize, int textColor, boolean toLeft, int backColor, boolean isSlant) {
        // flip vertically to match OpenGL texture coordinates
        Matrix mtx = new Matrix();
    	mtx.postScale(1, -1);
        
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        if(isSlant) {
        	// A negative skew leans the tops of the glyphs to the right.
        	paint.setTextSkewX(-0.25f);
        }
        int widthSize = getTextSizeOfBitmap(str, textSize);
    	// The edge starts at 90 and doubles until it is at least the text width. For example,
    	// width 200 goes 90, 180, 360 and picks 360. Only the width is checked, and height equals
    	// width.
    	int edgeSize = 90;
        while (widthSize > edgeSize) {
        	edgeSize *= 2;
        }
        paint.setColor(textColor);
        Paint.FontMetrics fm = paint.getFontMetrics();
        Bitmap tmpBMP = Bitmap.createBitmap(edgeSize, edgeSize, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(tmpBMP);
        c.drawColor(backColor);
        // A baseline at -ascent puts the tallest glyph tops at row 0. The right-aligned x is
        // edgeSize-widthSize, for example 360-200=160.
        c.drawText(str, toLeft?0:(edgeSize - widthSize), -fm.ascent, paint);
        
        // Copies the whole bitmap through mtx without filtering; the flip is what places row 0 at
        // the bottom.
        Bitmap bmp = Bitmap.createBitmap(tmpBMP, 0, 0, tmpBMP.getWidth(), tmpBMP.getHeight(), mtx, false);
        // Only the flipped copy is returned, so the temporary bitmap's pixels are released at
        // once.
        tmpBMP.recycle();
        return bmp;
    }

    /**
     * Sums the per-character advance widths. The += onto an int truncates the running total after
     * each addition, so widths 10.6 and 10.6 give 10 and then 20 rather than 21.2. An empty string
     * gives 0.
     */
    public static int getTextSizeOfBitmap(String str, int fontSize) {
        Paint p = new Paint();
        p.setTextSize(fontSize);
        int len = str.length();
        float[] arru = new float[len];
        p.getTextWidths(str.toString(), arru);
        int retval = 0;
        for (int i = 0; i < len; i++) {
            retval += arru[i];
        }
        return retval;
    }

    /**
     * Copies array into a direct buffer of 4 bytes per float in native byte order, because GL
     * reads that memory directly. Position is reset to 0 after the put so GL starts reading at the
     * first float.
     */
    public static FloatBuffer makeFloatBuffer(float[] array) {
        ByteBuffer byteBuffer =
                ByteBuffer.allocateDirect(array.length * 4);

        byteBuffer.order(ByteOrder.nativeOrder());

        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(array);
        ((Buffer) floatBuffer).position(0);

        return floatBuffer;
    }

    /**
     * Returns an empty direct native-order buffer with room for length floats. The caller fills it
     * with put and must rewind it before passing it to GL, as drawLines does.
     */
    public static FloatBuffer allovateFloatBuffer(int length){
        ByteBuffer byteBuffer =
                ByteBuffer.allocateDirect(length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

        ((Buffer) floatBuffer).position(0);


        return floatBuffer;

    }

    /**
     * Multiplies by PI/180, so 90 degrees gives about 1.5708.
     */
    public static float degreesToRadian(float degrees){
        return ((float)Math.PI / 180.0f) * degrees;
    }
    /**
     * Gives degrees because glRotatef takes degrees; for example, PI/2 becomes 90.
     */
    public static float radianToDegrees(float radian){
        return (180.0f / (float)Math.PI) * radian;
    }
}
