/*
 * Draws a line chart from a ChartModel on every onDraw, in layers: frame, inner grid lines, scale
 * titles, the data line with its dots, and finally the axis notes. Geometry is recomputed on each
 * draw from the view size, fontSize, and the pixel width of the last Y scale title, which sets the
 * left and right margins. Model values map linearly onto the chart rectangle: the first and last X
 * and Y scale values fall on its edges. A model must be set before the first draw. The setters
 * only store values and never call invalidate, so a change appears at the next redraw.
 */
package com.obtevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtevia.android.model.ChartModel;

public class LineChartView extends View {
    /**
     * Used as the frame stroke, the x position of the Y titles, and the gap between the X titles'
     * baseline and the view bottom.
     */
    private static final float FRAME_LINE_WIDTH = 2f;

    ChartModel model;
    /**
     * Sets the size of the scale titles and both vertical margins.
     */
    private int fontSize = 24;
    private int lineColor = Color.argb(0xff, 0x00, 0x00, 0xff); // blue
    private int scaleLineColor = Color.argb(0xff, 0xcc, 0xcc, 0xcc); // gray
    private int frameColor = Color.argb(0xff, 0x00, 0x00, 0x00); // black
    private String xAxisNote = "";
    private String yAxisNote = "";
    private int axisNoteTextSize = 24;

    public LineChartView(Context context) {
        super(context);
        init();
    }
    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
        drawScaleLines(canvas);
        drawScaleTitle(canvas);
        drawValue(canvas);
        drawScaleNote(canvas);
    }

    public void setModel(ChartModel model) {
        this.model = model;
    }

    public void setFontSize(int size) {
        fontSize = size;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public void setScaleLineColor(int scaleLineColor) {
        this.scaleLineColor = scaleLineColor;
    }

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
    }

    public void setXAxisNote(String xScaleText) {
        this.xAxisNote = xScaleText;
    }

    public void setYAxisNote(String yScaleText) {
        this.yAxisNote = yScaleText;
    }
    public void setAxisNoteTextSize(int scaleTextSize) {
        this.axisNoteTextSize = scaleTextSize;
    }

    // Private

    private void drawScaleLines(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(scaleLineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        // Indices run from 1 to count − 2 because the first and last scale values land exactly on
        // the frame edges; with 5 X scales, lines are drawn at indices 1, 2 and 3.
        for(int i = 1; i < model.getXScaleCount() - 1; i++) {
            float x = xFor(model.getX(i));
            canvas.drawLine(x, topOfChart(), x, bottomOfChart(), paint);
        }
        // Same rule for Y: index 0 maps to the bottom edge and the last index maps to the top
        // edge, and both are already drawn by the frame.
        for(int i = 1; i < model.getYScaleCount() - 1; i++) {
            float y = yFor(model.getYWithIndex(i));
            canvas.drawLine(leftOfChart(), y, rightOfChart(), y, paint);
        }
    }

    private void drawFrame(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(FRAME_LINE_WIDTH);
        canvas.drawRect(leftOfChart(), topOfChart(), rightOfChart(), bottomOfChart(), paint);
    }

    private void drawScaleTitle(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.argb(0xff, 0x00, 0x00, 0x00)); // black
        paint.setStrokeWidth(0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fontSize);
        for(int i = 0; i < model.getXScaleCount(); i++) {
            float x = xFor(model.getX(i));
            String xScaleTitle = model.getXScaleTitle(i).toString();
            // Each X title is centred on its tick by subtracting half its width, with the baseline
            // FRAME_LINE_WIDTH above the view bottom.
            canvas.drawText(xScaleTitle, x - getTextWidth(xScaleTitle, fontSize) / 2, yOfXAxitTitle(), paint);
        }
        for(int i = 0; i < model.getYScaleCount(); i++) {
            float y = yFor(model.getYWithIndex(i));
            // Y titles start at the left edge, and their baseline drops by fontSize / 2 in integer
            // arithmetic, so fontSize 24 moves it 12 pixels below the grid line.
            canvas.drawText(model.getYScaleTitle(i).toString(), FRAME_LINE_WIDTH, y + fontSize / 2, paint);
        }

    }

    private void drawScaleNote(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.argb(0xff, 0x88, 0x88, 0x88)); // gray
        paint.setStrokeWidth(0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(axisNoteTextSize);

        // The Y note sits inside the top-left corner of the chart, and the X note is right-aligned
        // inside the bottom edge.
        canvas.drawText(yAxisNote, xOfYAxisNote(), yOfYAxitNote(), paint);
        canvas.drawText(xAxisNote, xOfXAxisNote(), yOfXAxitNote(), paint);
    }

    private void drawValue(Canvas canvas) {
        float x, y, x2, y2;
        Paint paint = new Paint();
        paint.setColor(lineColor);
        paint.setStrokeWidth(3f);
        // One Paint switches between STROKE for each segment to the next point and FILL for a dot
        // of radius 4. The last point gets only a dot.
        for(int i =0; i < model.getXScaleCount(); i++) {
            x = xFor(model.getX(i));
            y = yFor(model.getYWithX(i));
            if(i < model.getXScaleCount() - 1) {
                x2 = xFor(model.getX(i + 1));
                y2 = yFor(model.getYWithX(i + 1));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(x, y, x2, y2, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, 4f, paint);
        }
    }

    private float xFor(int x) {
        // Linear map in which the first and last X scale values must differ; with first 0, last
        // 10, width 200 and left 30, x = 5 gives 30 + 200 × 0.5 = 130. The float cast keeps the
        // ratio from truncating to 0.
        return leftOfChart() + getChartWidth() * ((float)(x - model.getX(0)) / (model.getX(model.getXScaleCount() - 1) - model.getX(0)));
    }
    private float yFor(int y) {
        // Inverted so larger values sit higher; with range 0 to 100, height 200 and top 16, y = 25
        // gives 16 + (200 − 50) = 166.
        return topOfChart() + (getChartHeight() -
                getChartHeight() * ((float)(y - model.getYWithIndex(0)) / (model.getYWithIndex(model.getYScaleCount() - 1) - model.getYWithIndex(0))));
    }

    // Borders

    private float topOfChart() {
        return topMargin();
    }

    private float bottomOfChart() {
        return topOfChart() + getChartHeight();
    }

    private float leftOfChart() {
        return leftMargin();
    }

    private float rightOfChart() {
        return leftMargin() + getChartWidth();
    }

    private float yOfXAxitTitle() {
        return getHeight() - FRAME_LINE_WIDTH;
    }

    // Margins

    private float topMargin() {
        // Both vertical margins scale with fontSize: at 24 the top is 16 and the bottom is 28.8.
        return fontSize * (2f / 3f);
    }

    private float bottomMargin() {
        return fontSize * (6f / 5f);
    }

    private float leftMargin() {
        // Based on the last Y scale title, scaled by 6/5; a 50-pixel title gives a left margin of
        // 60 and a right margin of about 33.3.
        return getTextWidth(model.getYScaleTitle(model.getYScaleCount() - 1).toString(), fontSize) * (6f / 5f);
    }

    private float rightMargin() {
        return getTextWidth(model.getYScaleTitle(model.getYScaleCount() - 1).toString(), fontSize) * (2f / 3f);
    }

    // Sizes
    private int getChartHeight() {
        // Truncated to int: height 400 with fontSize 24 gives 400 − 16 − 28.8 = 355.2, which
        // becomes 355.
        return (int)(getHeight() - topOfChart() - bottomMargin());
    }

    private int getChartWidth() {
        return (int)(getWidth() - leftMargin() - rightMargin());
    }

    // Notes

    private float yOfYAxitNote() {
        return topOfChart() + axisNoteTextSize;
    }

    private float xOfYAxisNote() {
        // axisNoteTextSize / 2 is integer division, so a size of 25 gives an inset of 12.
        return leftOfChart() + axisNoteTextSize / 2;
    }

    private float yOfXAxitNote() {
        return bottomOfChart() - axisNoteTextSize / 2;
    }

    private float xOfXAxisNote() {
        // The note ends half a note size before the right edge of the chart.
        return rightOfChart() - getTextWidth(xAxisNote, axisNoteTextSize) - axisNoteTextSize / 2;
    }

    private int getTextWidth(String str, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        int length = str.length();
        float[] widths = new float[length];
        paint.getTextWidths(str.toString(), widths);
        int result = 0;
        for(int i = 0; i < length; i++) {
            // The compound += casts back to int on every step, so widths 10.6 and 10.6 sum to 20,
            // not 21.
            result += widths[i];
        }
        return result;
    }
}
