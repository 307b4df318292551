/*
 * Draws a 3D surface chart from a Chart3DModel with OpenGL ES as a GLSurfaceView renderer, and
 * requests a redraw whenever the model reports a change. Each frame, initBuffers sizes a vertex
 * buffer (three floats per vertex) and a color buffer (four floats per vertex) from the count
 * methods. addVertex then fills them with three grid panels, the value surface, its mesh lines and
 * edge drop lines, recording where each section starts. The draw methods replay the same loops to
 * turn those offsets into glDrawArrays ranges, so every add, count and draw trio must walk
 * identical loops. Axis labels are drawn first, as one texture per string.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.model.Chart3DModel;
import com.obtevia.enigma.Logger;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds the render state of one chart view. The projection is set in onSurfaceChanged. Geometry is
 * rebuilt and drawn in onDrawFrame on the GL thread. Model events only schedule a new frame.
 */
public class Chart3D implements GLSurfaceView.Renderer, Chart3DModelListener {

    /**
     * Used only to ask for a new frame when the model changes.
     */
    GLSurfaceView view;
    Chart3DModel model;
    ColorProvider colorProvider;
    
    /**
     * Half-extent factors of the chart box in GL units. The X factors are further multiplied by
     * the aspect ratio, and the _HOR variants apply when width exceeds height.
     */
    static final float Chart_RATIO_TO_RENDERING_X = 0.65f;
    static final float Chart_RATIO_TO_RENDERING_X_HOR = 0.8f;
    static final float Chart_RATIO_TO_RENDERING_Y = 0.8f;
    static final float Chart_RATIO_TO_RENDERING_Y_HOR = 0.75f;
    static final float Chart_RATIO_TO_RENDERING_Z = 0.85f;
    static final float Chart_RATIO_TO_RENDERING_Z_HOR = 0.75f;

    static final String LOG_TAG = "Chart3D";

    /**
     * Surface quads are lowered by this amount while the mesh lines use the exact heights, so the
     * lines sit a little above the fill.
     */
    static final float SUB_FROM_TRIAGLE_Y = 0.003f;
    
    /**
     * RGBA in the 0..1 range, with each channel given as a byte value divided by 256.
     */
    static final float[] FRAME_BACKGROUND_COLOR = new float[] { 204f / 256f, 204f / 256f, 204f / 256f, 1.0f };
    static final float[] BOTTOM_FRAME_BACKGROUND_COLOR = new float[] { 170f / 256f, 170f / 256f, 170f / 256f, 1.0f };

    static final float[] FRAME_LINE_COLOR = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
    static final float[] VALUE_LINE_COLOR = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

    static final float[] TEXT_BACKGROUND_COLOR = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

    /**
     * Flips the sign in zAxisToPoint. addValueVertex also uses it to choose which Z end the X drop
     * lines sample.
     */
    boolean isReversedZAxis = false;

    private int scaleFontSize = 24;
    private int scaleFontColor = Color.WHITE;
    private int titleFontSize = 26;
    private int titleFontColor = Color.WHITE;

	/**
	 * Degrees applied in onDrawFrame, about Y first and then about X. The values accumulate
	 * without bounds through the add methods.
	 */
	private int rotateByAngelX = 15;
	private int rotateByAngelY = 15;

    private FloatBuffer vertexBuffer;

    /**
     * Start offsets counted in floats, not in vertices. The draw methods divide them by 3 to get
     * vertex indexes. firstOfXYAxis is always 0.
     */
    private int firstOfXYAxis;
    private int firstOfYZAxis;
    private int firstOfXZAxis;
    private int firstOfValue;

    private FloatBuffer colorBuffer;

    private FloatBuffer textureVertexBuffer;
    private FloatBuffer textureColorBuffer;

    private FloatBuffer coordsBuffer;

    /**
     * A single texture name slot shared by every label. Each drawText call generates it and
     * deletes it again.
     */
    private int[] textures = new int[1];
    private int textureId = 0;

    /**
     * Set in onSurfaceChanged. Every extent and pixel conversion below reads these two values.
     */
    private int width;
    private int height;

    public Chart3D(GLSurfaceView view, Chart3DModel model, ColorProvider colorProvider) {
        this.view = view;
        this.model = model;
        this.colorProvider = colorProvider;
        // Registering here means any later model change reaches chartModelChanged and schedules a
        // frame.
        model.addChart3DModelListener(this);
    }

    public void setModel(Chart3DModel model) {
        // The old model is unsubscribed first, so it can no longer trigger renders of this chart.
        this.model.removeChart3DModelListener(this);
        this.model = model;
        model.addChart3DModelListener(this);
    }

    /**
     * Takes effect on the next drawn frame. This method does not request a render itself.
     */
    public void addRotateByAngleX(int add) {
		rotateByAngelX += add;
	}

    public void addRotateByAngleY(int add) {
        rotateByAngelY += add;
    }

    /**
     * Affects zAxisToPoint and the drop lines on the next frame built. It does not request a
     * render.
     */
    public void setReversedZAxis(boolean isReverced) {
        isReversedZAxis = isReverced;
    }

    public boolean isReversedZAxis() {
        return isReversedZAxis;
    }

    /**
     * Pixel size passed to the title bitmaps. It also sets the label quad height, at 1.2 times
     * this value.
     */
    public void setAxisTitleFontSize(int fontSize) {
        this.titleFontSize = fontSize;
    }

    public void setScaleFontSize(int fontSize) {
        this.scaleFontSize = fontSize;
    }

    /**
     * Runs before the first frame and again on every resize. It stores the size that all extents
     * depend on.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.v(LOG_TAG, "onSurfaceChanged");
        this.width = width;
        this.height = height;
        
        gl.glViewport(0, 0, width, height);
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // For a 1080x1920 portrait surface the ratio is 0.5625, so the frustum spans ±0.5625
        // horizontally and ±1 vertically at the near plane.
        float ratio = (float) width / height;
        Logger.v(LOG_TAG, "view - width / height - " + width + " / " + height);

        // Near plane at 15 and far plane at 45. With the eye placed 20 units out by the next call,
        // the chart around the origin sits inside that depth range.
        gl.glFrustumf(-ratio, ratio, -1.0f, 1.0f, 15.0f, 45.0f);
        // The eye transform is applied on the projection matrix, so onDrawFrame can reset the
        // modelview to identity and only add rotations.
        GLU.gluLookAt(gl, 0.0f, 0.0f, 20f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}
	
    /**
     * Rebuilds all geometry from the model every frame, so any model change appears on the next
     * frame without extra bookkeeping.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        Logger.v(LOG_TAG, "onDrawFrame");
        
        // Must come before addVertex, because drawVertexArray nulls both buffers after use.
        initBuffers();

        addVertex();

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity(); 
        
        gl.glPushMatrix();
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        
        // drawValueVertex leaves depth testing on at the end of a frame. Turning it off here means
        // the labels and panels are simply painted in call order.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        
        // Rotating about Y first and then X means each vertex is turned about the X axis first,
        // then about Y.
        gl.glRotatef(rotateByAngelY, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(rotateByAngelX, 1.0f, 0.0f, 0.0f);
        
        vertexBuffer.position(0); 
        colorBuffer.position(0); 
        
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        // counter clockwise
        gl.glFrontFace(GL10.GL_CCW);
        
        // Labels go first, so panel and surface pixels drawn afterwards cover any label they
        // overlap. drawText repoints the vertex array, and drawVertexArray points it back.
        drawTextTextures(gl);
        drawVertexArray(gl);
        
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        
        gl.glPopMatrix();
    }

	/**
	 * Binds the chart vertex and color arrays, then draws the three panels before the surface.
	 * Afterwards it drops both buffers, so they must be rebuilt by initBuffers before the next
	 * call.
	 */
	private void drawVertexArray(GL10 gl) {
		gl.glPushMatrix();
        
        // Positions are reset because glVertexPointer and glColorPointer read from the buffer's
        // current position.
        vertexBuffer.position(0); 
        colorBuffer.position(0); 
        
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
        
        // With texturing off, fragment colors come only from the per-vertex color array.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        
	    drawXYAxisVertex(gl, firstOfXYAxis);
	    drawYZAxisVertex(gl, firstOfYZAxis);
	    drawXZAxisVertex(gl, firstOfXZAxis);
        
	    drawValueVertex(gl, firstOfValue);

	    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	    gl.glPopMatrix();
	    
	    vertexBuffer.clear();
	    vertexBuffer = null;
	    colorBuffer.clear();
	    colorBuffer = null;
	}

	/**
	 * Texturing is switched on and the color array switched off, so each label quad takes its
	 * color from its text bitmap.
	 */
	private void drawTextTextures(GL10 gl) {
		gl.glPushMatrix();
		gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        
        drawZAxisNames(gl);
        drawYAxisNames(gl);
        drawXAxisNames(gl);
        
        gl.glDisable(GL10.GL_TEXTURE_2D);
        
        gl.glPopMatrix();
	}

    @Override
    public void chartModelChanged(Chart3DMOdelEvent ev) {
        Logger.v(LOG_TAG, "chartModelChanged");
        view.requestRender();
    }

    /**
     * Fills the sections in the same order the draw methods consume them. Each add method returns
     * the buffer position after its writes, which is the float offset where the next section
     * begins. Example: X 0..10 step 5 and Y 0..100 step 50 give 3 ticks each, so the back wall
     * holds 4 + 6 + 6 = 16 vertices. That is 48 floats, so firstOfYZAxis is 48 and drawing starts
     * at vertex 16.
     */
    private void addVertex() {
        vertexBuffer.position(0); 
        colorBuffer.position(0);
        
        firstOfXYAxis = 0;
        firstOfYZAxis = addXYAxisVertex();
        firstOfXZAxis = addYZAxisVertex();
        firstOfValue = addXZAxisVertex();

        addValueVertex();
    }

    // CCW
    private int addXYAxisVertex() {
        // Back wall at z = -maxZ. The corners run top-left, bottom-left, top-right, bottom-right,
        // which is the order a 4-vertex triangle strip needs to cover the rectangle. The point
        // array is reused, so only the changed coordinates are set each time.
        float[] point = new float[] { -maxXOfChart(), maxYOfChart(), -maxZOfChart() };

        vertexBuffer.put(point);

        point[0] = -maxXOfChart();
        point[1] = -maxYOfChart();

        vertexBuffer.put(point);

        point[0] = maxXOfChart();
        point[1] = maxYOfChart();

        vertexBuffer.put(point);

        point[0] = maxXOfChart();
        point[1] = -maxYOfChart();

        vertexBuffer.put(point);
        
        // One RGBA entry per vertex keeps the color buffer in step with the vertex buffer. Each
        // line below likewise adds two colors for its two vertices.
        for (int index = 0; index < 4; index++) {
            colorBuffer.put(FRAME_BACKGROUND_COLOR);
        }

        // Runs once per tick from min to max inclusive. The step must be positive or the loop
        // never ends. Each tick adds a horizontal line across the wall.
        for (int val = model.getAxisYMin(); val <= model.getAxisYMax(); val = val + model.getAxisYScale()) {
            point[0] = -maxXOfChart();
            point[1] = yAxisToPoint(val);
            point[2] = -maxZOfChart();

            vertexBuffer.put(point);

            point[0] = maxXOfChart();

            vertexBuffer.put(point);

            colorBuffer.put(FRAME_LINE_COLOR);
            colorBuffer.put(FRAME_LINE_COLOR);
        }

        // Each X tick adds a vertical line spanning the wall's full height.
        for (int val = model.getAxisXMin(); val <= model.getAxisXMax(); val = val + model.getAxisXScale()) {
            point[0] = xAxisToPoint(val);
            point[1] = -maxYOfChart();
            point[2] = -maxZOfChart();

            vertexBuffer.put(point);

            point[1] = maxYOfChart();

            vertexBuffer.put(point);

            colorBuffer.put(FRAME_LINE_COLOR);
            colorBuffer.put(FRAME_LINE_COLOR);
        }

        // Returned in floats, not vertices.
        return vertexBuffer.position();
    } 

    private int countXYAxisVertex() {
        // Must equal the vertices addXYAxisVertex writes. initBuffers sizes the buffers from it,
        // and FloatBuffer.put throws BufferOverflowException if more is written.
        return 4 + (scaleCountOfXAxis() * 2) + (scaleCountOfYAxis() * 2);
    }

    private void drawXYAxisVertex(GL10 gl, int firstOfXYAxis) {
        int verticesCount;
        // Converts the float offset into a vertex index, since glDrawArrays counts vertices.
        int index = firstOfXYAxis / 3;

        verticesCount = 4;
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, index, verticesCount);
        index = index + verticesCount;

        // Repeats the add loop only to advance the index by two vertices per line, issuing one
        // line draw each time.
        for (int val = model.getAxisYMin(); val <= model.getAxisYMax(); val = val + model.getAxisYScale()) {
            verticesCount = 2;
            gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
            index = index + verticesCount;
        }

        for (int val = model.getAxisXMin(); val <= model.getAxisXMax(); val = val + model.getAxisXScale()) {
            verticesCount = 2;
            gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
            index = index + verticesCount;
        }
    }

    // CCW
    private int addYZAxisVertex() {
        // Right wall at x = +maxX. The corners are bottom at z = +maxZ, bottom at z = -maxZ, then
        // top at +maxZ and top at -maxZ, so the triangle strip covers the wall.
        float[] point = new float[] { maxXOfChart(), -maxYOfChart(), maxZOfChart() };

        vertexBuffer.put(point);

        point[1] = -maxYOfChart();
        point[2] = -maxZOfChart();

        vertexBuffer.put(point);

        point[1] = maxYOfChart();
        point[2] = maxZOfChart();

        vertexBuffer.put(point);

        point[1] = maxYOfChart();
        point[2] = -maxZOfChart();

        vertexBuffer.put(point);
        
        for (int index = 0; index < 4; index++) {
            colorBuffer.put(FRAME_BACKGROUND_COLOR);
        }

        // One line across Z per Y tick, at that tick's height.
        for (int val = model.getAxisYMin(); val <= model.getAxisYMax(); val = val + model.getAxisYScale()) {
            point[0] = maxXOfChart();
            point[1] = yAxisToPoint(val);
            point[2] = maxZOfChart();

            vertexBuffer.put(point);

            point[2] = -maxZOfChart();

            vertexBuffer.put(point);

            colorBuffer.put(FRAME_LINE_COLOR);
            colorBuffer.put(FRAME_LINE_COLOR);
        }

        // One vertical line per Z tick. The line's z comes from zAxisToPoint, so it follows the
        // reversed-axis setting.
        for (int val = model.getAxisZMin(); val <= model.getAxisZMax(); val = val + model.getAxisZScale()) {
            point[0] = maxXOfChart();
            point[1] = -maxYOfChart();
            point[2] = zAxisToPoint(val);

            vertexBuffer.put(point);

            point[1] = maxYOfChart();

            vertexBuffer.put(point);

            colorBuffer.put(FRAME_LINE_COLOR);
            colorBuffer.put(FRAME_LINE_COLOR);
        }
        
        return vertexBuffer.position();
    }

    private int countYZAxisVertex() {
        // Must equal what addYZAxisVertex writes: 4 corners plus 2 vertices per Y tick and per Z
        // tick.
        return 4 + (scaleCountOfZAxis() * 2) + (scaleCountOfYAxis() * 2);
    }

    /**
     * Mirrors addYZAxisVertex: one strip for the wall, then one line per tick in the same loop
     * order.
     */
    private void drawYZAxisVertex(GL10 gl, int firstOfYZAxis) {
        int verticesCount;
        int index = firstOfYZAxis / 3;

        verticesCount = 4;
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, index, verticesCount);
        index = index + verticesCount;

        for (int val = model.getAxisYMin(); val <= model.getAxisYMax(); val = val + model.getAxisYScale()) {
            verticesCount = 2;
            gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
            index = index + verticesCount;
        }

        for (int val = model.getAxisZMin(); val <= model.getAxisZMax(); val = val + model.getAxisZScale()) {
            verticesCount = 2;
            gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
            index = index + verticesCount;
        }
    }

    // CCW
    private int addXZAxisVertex() {
        // Floor at y = -maxY, colored darker than the two walls. The corner order again forms a
        // 4-vertex strip.
        float[] point = new float[] { -maxXOfChart(), -maxYOfChart(), maxZOfChart() };

        vertexBuffer.put(point);

        point[0] = -maxXOfChart();
        point[2] = -maxZOfChart();

        vertexBuffer.put(point);

        point[0] = maxXOfChart();
        point[2] = maxZOfChart();

        vertexBuffer.put(point);

        point[0] = maxXOfChart();
        point[2] = -maxZOfChart();

        vertexBuffer.put(point);
        
        for (int index = 0; index < 4; index++) {
            colorBuffer.put(BOTTOM_FRAME_BACKGROUND_COLOR);
        }

        // One line along Z per X tick, then one line along X per Z tick, across the floor.
        for (int val = model.getAxisXMin(); val <= model.getAxisXMax(); val = val + model.getAxisXScale()) {
            point[0] = xAxisToPoint(val);
            point[1] = -maxYOfChart();
            point[2] = -maxZOfChart();

            vertexBuffer.put(point);

            point[2] = maxZOfChart();

            vertexBuffer.put(point);

            colorBuffer.put(FRAME_LINE_COLOR);
            colorBuffer.put(FRAME_LINE_COLOR);
        }

        for (int val = model.getAxisZMin(); val <= model.getAxisZMax(); val = val + model.getAxisZScale()) {
            point[0] = -maxXOfChart();
            point[1] = -maxYOfChart();
            point[2] = zAxisToPoint(val);

            vertexBuffer.put(point);

            point[0] = maxXOfChart();

            vertexBuffer.put(point);

            colorBuffer.put(FRAME_LINE_COLOR);
            colorBuffer.put(FRAME_LINE_COLOR);
        }

        return vertexBuffer.position();
    } 

    private int countXZAxisVertex() {
        // Must equal what addXZAxisVertex writes: 4 corners plus 2 vertices per X tick and per Z
        // tick.
        return 4 + (scaleCountOfXAxis() * 2) + (scaleCountOfZAxis() * 2);
    }

    /**
     * Mirrors addXZAxisVertex loop for loop, so each draw hits the vertices written for it.
     */
    private void drawXZAxisVertex(GL10 gl, int firstOfXZAxis) {
        int verticesCount;
        int index = firstOfXZAxis / 3;

        verticesCount = 4;
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, index, verticesCount);
        index = index + verticesCount;

        for (int val = model.getAxisXMin(); val <= model.getAxisXMax(); val = val + model.getAxisXScale()) {
            verticesCount = 2;
            gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
            index = index + verticesCount;
        }

        for (int val = model.getAxisZMin(); val <= model.getAxisZMax(); val = val + model.getAxisZScale()) {
            verticesCount = 2;
            gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
            index = index + verticesCount;
        }
    } 

    /**
     * Writes five sections in draw order: surface quads, mesh lines along X, mesh lines along Z,
     * drop lines at the front edge, and drop lines at the left edge. The value steps come from the
     * *ScaleForValue getters and may differ from the tick steps used by the panels.
     */
    private void addValueVertex() {
        float[] point = new float[3];
        int val;

        // Each cell from (valX, valZ) to one step further on both axes becomes a strip of 4
        // vertices: (x,z), (x,z+s), (x+s,z), (x+s,z+s). The strict < keeps the far corner inside
        // the range when the range is a whole multiple of the step.
        for (int valX = model.getAxisXMin(); valX < model.getAxisXMax(); valX += model.getAxisXScaleForValue()) {
            for (int valZ = model.getAxisZMin(); valZ < model.getAxisZMax(); valZ += model.getAxisZScaleForValue()) {
                val = model.getY(valX, valZ);

                point[0] = xAxisToPoint(valX);
                point[1] = yAxisToPoint(val) - SUB_FROM_TRIAGLE_Y;
                point[2] = zAxisToPoint(valZ);
                vertexBuffer.put(point);

                // Each vertex is colored by its own value, so the strip shades smoothly between
                // corners of different heights.
                colorBuffer.put(colorProvider.colorForY(val).toArrayRef());

                val = model.getY(valX, valZ + model.getAxisZScaleForValue());

                point[0] = xAxisToPoint(valX);
                point[1] = yAxisToPoint(val) - SUB_FROM_TRIAGLE_Y;
                point[2] = zAxisToPoint(valZ + model.getAxisZScaleForValue());
                vertexBuffer.put(point);

                colorBuffer.put(colorProvider.colorForY(val).toArrayRef());

                val = model.getY(valX + model.getAxisXScaleForValue(), valZ);

                point[0] = xAxisToPoint(valX + model.getAxisXScaleForValue());
                point[1] = yAxisToPoint(val) - SUB_FROM_TRIAGLE_Y;
                point[2] = zAxisToPoint(valZ);
                vertexBuffer.put(point);

                colorBuffer.put(colorProvider.colorForY(val).toArrayRef());

                val = model.getY(valX + model.getAxisXScaleForValue(), valZ + model.getAxisZScaleForValue());

                point[0] = xAxisToPoint(valX + model.getAxisXScaleForValue());
                point[1] = yAxisToPoint(val) - SUB_FROM_TRIAGLE_Y;
                point[2] = zAxisToPoint(valZ + model.getAxisZScaleForValue());

                vertexBuffer.put(point);

                colorBuffer.put(colorProvider.colorForY(val).toArrayRef());
            }
        }

        // Segments along X. Here valZ runs up to max inclusive, so the far row of nodes also gets
        // its lines. Example: X 0..10 and Z 0..20, both step 5, give 2 × 5 = 10 segments.
        for (int valX = model.getAxisXMin(); valX < model.getAxisXMax(); valX += model.getAxisXScaleForValue()) {
            for (int valZ = model.getAxisZMin(); valZ <= model.getAxisZMax(); valZ += model.getAxisZScaleForValue()) {
                point[0] = xAxisToPoint(valX);
                point[1] = yAxisToPoint(model.getY(valX, valZ));
                point[2] = zAxisToPoint(valZ);

                vertexBuffer.put(point);

                colorBuffer.put(VALUE_LINE_COLOR);

                point[0] = xAxisToPoint(valX + model.getAxisXScaleForValue());
                point[1] = yAxisToPoint(model.getY(valX + model.getAxisXScaleForValue(), valZ));

                vertexBuffer.put(point);

                colorBuffer.put(VALUE_LINE_COLOR);
            }
        }

        // Segments along Z, with valX inclusive at max, mirroring the previous section with the
        // axes swapped.
        for (int valZ = model.getAxisZMin(); valZ < model.getAxisZMax(); valZ += model.getAxisZScaleForValue()) {
            for (int valX = model.getAxisXMin(); valX <= model.getAxisXMax(); valX += model.getAxisXScaleForValue()) {
                point[0] = xAxisToPoint(valX);
                point[1] = yAxisToPoint(model.getY(valX, valZ));
                point[2] = zAxisToPoint(valZ);

                vertexBuffer.put(point);

                colorBuffer.put(VALUE_LINE_COLOR);

                point[1] = yAxisToPoint(model.getY(valX, valZ + model.getAxisZScaleForValue()));
                point[2] = zAxisToPoint(valZ + model.getAxisZScaleForValue());

                vertexBuffer.put(point);

                colorBuffer.put(VALUE_LINE_COLOR);
            }
        }

        // Each X tick gets a line from the surface height down to the Y minimum at z = +maxZ. By
        // default zAxisToPoint(ZMin) is +maxZ, and when reversed zAxisToPoint(ZMax) is, so the
        // height is sampled at whichever Z end lies on that edge.
        for (val = model.getAxisXMin(); val <= model.getAxisXMax(); val = val + model.getAxisXScale()) {
            point[0] = xAxisToPoint(val);
            int pointValue = isReversedZAxis ? model.getAxisZMax() : model.getAxisZMin();
            point[1] = yAxisToPoint(model.getY(val, pointValue));
            point[2] = maxZOfChart();

            vertexBuffer.put(point);

            colorBuffer.put(VALUE_LINE_COLOR);

            point[1] = yAxisToPoint(model.getAxisYMin());

            vertexBuffer.put(point);

            colorBuffer.put(VALUE_LINE_COLOR);
        }

        // Each Z tick gets a line at x = -maxX, which is where xAxisToPoint(XMin) lands. The
        // height is therefore sampled at the X minimum.
        for (val = model.getAxisZMin(); val <= model.getAxisZMax(); val = val + model.getAxisZScale()) {
            point[0] = -maxXOfChart();
            point[1] = yAxisToPoint(model.getY(model.getAxisXMin(), val));
            point[2] = zAxisToPoint(val);
            vertexBuffer.put(point);

            colorBuffer.put(VALUE_LINE_COLOR);

            point[1] = yAxisToPoint(model.getAxisYMin());

            vertexBuffer.put(point);

            colorBuffer.put(VALUE_LINE_COLOR);
        }
    }       

    private int countValueVertex() {
        int count = 0;
        // Counts match the loops only when each range is a whole multiple of its value step.
        // Example: X 0..10 and Z 0..20, both step 5, give 3 and 5 nodes, so 2 × 4 = 8 quads of 4
        // vertices each.
        int trCount = (scaleCountOfXAxisForValue() - 1) * (scaleCountOfZAxisForValue() - 1);
        // Segments along X plus segments along Z. For the same example this is 2 × 5 + 3 × 4 = 22
        // lines, or 44 vertices.
        int lValueCount = (scaleCountOfXAxisForValue() - 1) * scaleCountOfZAxisForValue() + scaleCountOfXAxisForValue() * (scaleCountOfZAxisForValue() - 1); 
        int lCount = 2 * lValueCount;
        // Two vertices per drop line, one line per X tick and one per Z tick.
        int lAxisCount = 2 * (scaleCountOfXAxis() + scaleCountOfZAxis());

        count = trCount * 4 + lCount + lAxisCount;

        return count;
    }

    /**
     * Replays addValueVertex loop for loop, drawing strips for the cells and then single lines,
     * with the index advancing by the same vertex counts.
     */
    private void drawValueVertex(GL10 gl, int firstOfValue) {
        int verticesCount;
        int index;

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // The panels were drawn with depth testing off, so they wrote nothing to the depth buffer.
        // The surface and its lines are therefore tested only against each other, always paint
        // over the panels, and the clear drops the previous frame's depth.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

        gl.glPushMatrix();
        index = firstOfValue / 3;

        for (int valX = model.getAxisXMin(); valX < model.getAxisXMax(); valX += model.getAxisXScaleForValue()) {
            for (int valZ = model.getAxisZMin(); valZ < model.getAxisZMax(); valZ += model.getAxisZScaleForValue()) {
                verticesCount = 4;
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, index, verticesCount);
                index += verticesCount;
            }
        }

        gl.glPopMatrix();
        gl.glPushMatrix();

        for (int valX = model.getAxisXMin(); valX < model.getAxisXMax(); valX += model.getAxisXScaleForValue()) {
            for (int valZ = model.getAxisZMin(); valZ <= model.getAxisZMax(); valZ += model.getAxisZScaleForValue()) {
                verticesCount = 2;
                gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
                index += verticesCount;
            }
        }

        for (int valZ = model.getAxisZMin(); valZ < model.getAxisZMax(); valZ += model.getAxisZScaleForValue()) {
            for (int valX = model.getAxisXMin(); valX <= model.getAxisXMax(); valX += model.getAxisXScaleForValue()) {
                verticesCount = 2;
                gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
                index += verticesCount;
            }
        }

        for (int val = model.getAxisXMin(); val <= model.getAxisXMax(); val = val + model.getAxisXScale()) {
            verticesCount = 2;
            gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
            index += verticesCount;
        }

        for (int val = model.getAxisZMin(); val <= model.getAxisZMax(); val = val + model.getAxisZScale()) {
            verticesCount = 2;
            gl.glDrawArrays(GL10.GL_LINES, index, verticesCount);
            index += verticesCount;
        }

        gl.glPopMatrix();
    }

    /**
     * Labels start one step past the minimum, so the corner value is not labelled on this axis.
     * Each label sits on the front bottom edge, 10 pixels left of its tick, with its left edge at
     * the point and hanging below it.
     */
    private void drawXAxisNames(GL10 gl) {
        // axis bottom
        for (int val = model.getAxisXMin() + model.getAxisXScale(); val <= model.getAxisXMax(); val = val + model.getAxisXScale()) {
            String valName = model.getAxisXName(val);
            drawText(
            		gl, 
            		valName, 
            		xAxisToPoint(val) - pxWidthToOpenGLWidth(10f),
            		-maxYOfChart(), 
            		maxZOfChart(), 
            		scaleFontSize, 
            		scaleFontColor, 
            		true, 
            		false);
        }

        // axis name title
        drawText(gl, model.getAxisXTitle(),	-maxXOfChart()/2,	-maxYOfChart() - pxHeightToOpenGLHeight(scaleFontSize * 1.2f), maxZOfChart(), titleFontSize, titleFontColor, true, false);
    }

    /**
     * Each Y label except the first is drawn twice with its bottom at the tick height. One is
     * right-aligned at the back-left corner, the other left-aligned at the front-right corner.
     */
    private void drawYAxisNames(GL10 gl) {
        // axis left
        for (int val = model.getAxisYMin() + model.getAxisYScale(); val <= model.getAxisYMax(); val = val + model.getAxisYScale()) {
            String valName = model.getAxisYName(val);
            drawText(gl, valName, -maxXOfChart(), yAxisToPoint(val),	-maxZOfChart(), scaleFontSize, scaleFontColor, false, true);
            drawText(gl, valName, maxXOfChart(), yAxisToPoint(val),	maxZOfChart(), scaleFontSize, scaleFontColor, true, true);
        }

        // axis name title
        drawText(gl, model.getAxisYTitle(), -maxXOfChart(), maxYOfChart() + pxHeightToOpenGLHeight(scaleFontSize * 1.2f), -maxZOfChart(), titleFontSize,	titleFontColor, true, true);

    }

    /**
     * Unlike X and Y, Z labels include the minimum. They run along the left bottom edge,
     * right-aligned and hanging below each tick.
     */
    private void drawZAxisNames(GL10 gl) {
        for (int val = model.getAxisZMin(); val <= model.getAxisZMax(); val = val + model.getAxisZScale()) {
            final String valName = model.getAxisZName(val);
            drawText(gl, valName, -maxXOfChart(),	-maxYOfChart(), zAxisToPoint(val), scaleFontSize, scaleFontColor, false, false);
        }

        // A quarter turn clockwise as seen from +Z, pushed left by three scale-font widths and
        // raised by two title-font heights.
        drawXRotatedText(gl, model.getAxisZTitle(), -maxXOfChart() - pxWidthToOpenGLWidth(scaleFontSize) * 3f, -maxYOfChart() + pxHeightToOpenGLHeight(titleFontSize * 2), -maxZOfChart(), titleFontSize, titleFontColor, true, true, 270);
    }

    /**
     * Each call generates a texture, uploads the text bitmap, draws one quad and deletes the
     * texture. isLeft puts the quad's left edge just right of the point (otherwise its right edge
     * just left of it). isBottom puts its bottom on the point (otherwise its top).
     */
    private void drawText(GL10 gl, String text, float pointX, float pointY, float pointZ, int fontSize, int fontColor, boolean isLeft, boolean isBottom) {
        // Overwrites the single shared slot, so labels never hold textures across calls.
        gl.glGenTextures(1, textures, 0);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        textureId = textures[0];
        Bitmap backgroundBitmap = createTextBitmap(text, fontSize, fontColor, isLeft, isBottom);
        int bitmapWidth = backgroundBitmap.getWidth();
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, backgroundBitmap, 0);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Uses the bitmap's alpha so only the glyphs cover what lies behind. Blending is not
        // switched off again afterwards.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);

        // texImage2D has already copied the pixels into GL, so the bitmap can be freed before
        // drawing.
        backgroundBitmap.recycle();

        // Example on a 1920-pixel-high surface: a 128-pixel-wide bitmap becomes 2 × 128 / 1920 ≈
        // 0.133 units wide, and a 24-pixel font gives a 28.8-pixel quad height of 0.03 units.
        final float x = pxWidthToOpenGLWidth(bitmapWidth);
        final float bottomPadding = pxWidthToOpenGLWidth(fontSize * 0.2f);
        float y = pxHeightToOpenGLHeight(fontSize * 1.2f);

        final float minX = pointX + (isLeft ? bottomPadding : -x - bottomPadding);
        final float maxX = minX + x;
        final float minY = pointY + (isBottom ? 0 : -y);
        final float maxY = minY + y;

        // Top-left, bottom-left, top-right, bottom-right, which is the order a 4-vertex triangle
        // strip needs.
        float[] textureVertexCooords = new float[] { minX, maxY, pointZ, minX, minY, pointZ, maxX, maxY, pointZ, maxX, minY, pointZ, };

        // V runs from 1 down to (bitmapWidth - 1.2 × fontSize) / bitmapWidth. With bitmapWidth 128
        // and fontSize 24 that is 1 to 0.775, so only that band of the texture is mapped onto the
        // quad.
        final float[] coords = new float[] { 0, 1, 
                0, (bitmapWidth - fontSize * 1.2f)/bitmapWidth, 
                1, 1, 
                1, (bitmapWidth - fontSize * 1.2f)/bitmapWidth, 
                };

        textureVertexBuffer.position(0);
        textureVertexBuffer.put(textureVertexCooords);

        textureVertexBuffer.position(0);

        // Repoints the vertex array at the label quad. drawVertexArray later points it back at the
        // chart buffer.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        coordsBuffer = makeFloatBuffer(coords);
        coordsBuffer.position(0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        // The texture serves only this quad, so its name is freed right after the draw.
        gl.glDeleteTextures(1, textures, 0);
    }

    /**
     * Same as drawText, but the quad is turned about the Z axis through its top-left corner by
     * rotateRightAngel degrees, counterclockwise as seen from +Z. The matrix push and pop limit
     * the rotation to this one quad.
     */
    private void drawXRotatedText(GL10 gl, String text, float pointX, float pointY, float pointZ, int fontSize, int fontColor, boolean isLeft, boolean isBottom, int rotateRightAngel) {
        gl.glPushMatrix();

        gl.glGenTextures(1, textures, 0);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        textureId = textures[0];
        Bitmap backgroundBitmap = createTextBitmap(text, fontSize, fontColor, isLeft, isBottom);

        int bitmapWidth = backgroundBitmap.getWidth();
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, backgroundBitmap, 0);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);


        backgroundBitmap.recycle();

        final float x = pxWidthToOpenGLWidth(bitmapWidth);
        final float bottomPadding = pxWidthToOpenGLWidth(fontSize * 0.2f);
        final float y = pxHeightToOpenGLHeight(fontSize * 1.2f);

        final float minX = pointX + (isLeft ? bottomPadding : -x - bottomPadding);
        final float maxX = minX + x;
        final float minY = pointY + (isBottom ? 0 : -y);
        final float maxY = minY + y;

        float[] textureVertexCooords = new float[] {
                minX, maxY, pointZ,
                minX, minY, pointZ,
                maxX, maxY, pointZ,
                maxX, minY, pointZ,
                };

        final float[] coords = new float[] {
                0, 1,
                0, (bitmapWidth - fontSize * 1.2f)/bitmapWidth,
                1, 1,
                1, (bitmapWidth - fontSize * 1.2f)/bitmapWidth,
                };

        textureVertexBuffer.position(0);
        textureVertexBuffer.put(textureVertexCooords);

        textureVertexBuffer.position(0);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        coordsBuffer = makeFloatBuffer(coords);
        coordsBuffer.position(0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // rotate around the top left corner of the text
        gl.glTranslatef(minX, minY + y, pointZ);
        gl.glRotatef(rotateRightAngel, 0.0f, 0.0f, 1.0f);
        gl.glTranslatef(-minX, -(minY + y), -pointZ);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glDeleteTextures(1, textures, 0);
        gl.glPopMatrix();
    }
    
    private Bitmap createTextBitmap(String text, int fontSize, int fontColor, boolean isLeft, boolean isBottom) {
        // isBottom is not passed on. Vertical placement is handled entirely by the quad
        // coordinates in the callers.
        return OpenGLUtils.createTextBitmap(text, fontSize, fontColor, isLeft);
    }

    /**
     * Linear map from the model range onto -maxY..maxY. Example: Y 0..100 in landscape (maxY 0.75)
     * maps 50 to 0.5 × 1.5 - 0.75 = 0. Requires max to differ from min.
     */
    private float yAxisToPoint(int i) {
        // from -maxY to maxY
        return ((float) (i - model.getAxisYMin()) / (model.getAxisYMax() - model.getAxisYMin())) * (maxYOfChart() * 2) - maxYOfChart();
    }

    private float xAxisToPoint(int i) {
        // Same mapping onto -maxX..maxX. For example, XMin lands on -maxX, which the left-edge
        // drop lines rely on.
        return ((float) (i - model.getAxisXMin()) / (model.getAxisXMax() - model.getAxisXMin())) * (maxXOfChart() * 2) - maxXOfChart();
    }

    private float zAxisToPoint(int i) {
        // Negated unless reversed, so by default the Z minimum lands at +maxZ. Example: Z 0..20 in
        // portrait (maxZ 0.85) maps 0 to -0.85, which is negated to 0.85.
        float val = ((float) (i - model.getAxisZMin()) / (model.getAxisZMax() - model.getAxisZMin())) * (maxZOfChart() * 2) - maxZOfChart();

        return !isReversedZAxis ? -val : val;
    }

    /**
     * Scales with the aspect ratio to fit the frustum's ±ratio horizontal extent. Example:
     * 1920x1080 gives 0.8 × 1.778 ≈ 1.42, while 1080x1920 gives 0.65 × 0.5625 ≈ 0.37.
     */
    private float maxXOfChart() {
        float result = 0f;

        final float ratio = (float) width / height;

        if (ratio > 1f) {
            result = Chart3D.Chart_RATIO_TO_RENDERING_X_HOR * ratio;
        } else {
            result = Chart3D.Chart_RATIO_TO_RENDERING_X * ratio;
        }

        return result; 
    }

    /**
     * Fixed half-height, chosen only by orientation. The frustum's vertical extent does not depend
     * on the ratio.
     */
    private float maxYOfChart() {        
        float ratio = (float) width / height;

        if (ratio > 1f) {
            return Chart3D.Chart_RATIO_TO_RENDERING_Y_HOR;
        } else {
            return Chart3D.Chart_RATIO_TO_RENDERING_Y;
        }
    }

    private float maxZOfChart() {
        float ratio = (float) width / height;
        
        if (ratio > 1f) {
            return Chart3D.Chart_RATIO_TO_RENDERING_Z_HOR;
        } else {
            return Chart3D.Chart_RATIO_TO_RENDERING_Z;
        }
    }

    private float axisXTitle() {
        return -maxXOfChart() - 0.15f;
    }

    private float axisYTitle() {
        return -maxYOfChart() - 0.1f;
    }

    /**
     * Number of ticks the inclusive loops visit, using integer division. Example: 0..10 step 3
     * gives 10 / 3 + 1 = 4 (0, 3, 6, 9). The step must not be zero. The three sibling methods
     * below follow the same rule for their axes and steps.
     */
    private int scaleCountOfZAxis() {
        return (model.getAxisZMax() - model.getAxisZMin()) / model.getAxisZScale() + 1;
    }

    private int scaleCountOfZAxisForValue() {
        return (model.getAxisZMax() - model.getAxisZMin()) / model.getAxisZScaleForValue() + 1;
    }

    private int scaleCountOfXAxisForValue() {
        return (model.getAxisXMax() - model.getAxisXMin()) / model.getAxisXScaleForValue() + 1;
    }

    private int scaleCountOfXAxis() {
        return (model.getAxisXMax() - model.getAxisXMin()) / model.getAxisXScale() + 1;
    }

    private int scaleCountOfYAxis() {
        return (model.getAxisYMax() - model.getAxisYMin()) / model.getAxisYScale() + 1;
    }  

    /**
     * Allocates fresh buffers every frame, sized from the current model. The vertex buffer holds
     * total vertices × 3 floats and the color buffer total vertices × 4, so the add methods can
     * never write more than the counts predict.
     */
    private void initBuffers() {
        int bufferSize = (countXYAxisVertex() 
                + countXZAxisVertex() 
                + countYZAxisVertex() 
                + countValueVertex()) * 3;
        vertexBuffer = allovateFloatBuffer(bufferSize);
        
        bufferSize = (countXYAxisVertex() 
                + countXZAxisVertex() 
                + countYZAxisVertex() 
                + countValueVertex()) * 4;
        colorBuffer = allovateFloatBuffer(bufferSize);
        
        // Room for the one label quad that drawText writes per call.
        bufferSize = 12; // 4 vertex * 3 dimentions
        textureVertexBuffer = allovateFloatBuffer(bufferSize);
        
        bufferSize = 16; // 4 vertex * 4 color dimention
        textureColorBuffer = allovateFloatBuffer(bufferSize);
    }

    private static FloatBuffer makeFloatBuffer(float[] arr)  {
        return OpenGLUtils.makeFloatBuffer(arr);
    }

    private static FloatBuffer allovateFloatBuffer(int size) {
        return OpenGLUtils.allovateFloatBuffer(size);
    }
    
    /**
     * Simplifies to 2 × value / height, the same as the height conversion, because the frustum
     * maps height pixels onto 2 units at the near plane. Example: 24 pixels on a 1920-pixel-high
     * surface is 0.025 units.
     */
    private float pxWidthToOpenGLWidth(float value) {
        return (float) width / height * 2.0f / width * value;
    }

    private float pxHeightToOpenGLHeight(float value) {
        return 2.0f / height * value;
    }
    
    private float pxDepthToOpenGLDepth(float value) {
        return maxZOfChart() * 2.0f / height * value;
    }
}
