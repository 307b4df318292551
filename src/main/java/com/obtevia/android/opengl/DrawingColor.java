/*
 * Holds one RGBA color as public floats and hands it to drawing calls as a four-float array.
 */
package com.obtevia.android.opengl;

public class DrawingColor {
    private float[] arrayRef = new float[4];
    public float red;
    public float blue;
    public float green;
    public float alpha;
    public DrawingColor(float red, float green, float blue) {
        this(red, green, blue, 1.0f);
    }
    public DrawingColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.blue = blue;
        this.green = green;
        this.alpha = alpha;
    }
    /**
     * Refills and returns the same array on every call, so a later call overwrites what earlier
     * callers hold.
     */
    public float[] toArrayRef() {
        arrayRef[0] = this.red;
        arrayRef[1] = this.green;
        arrayRef[2] = this.blue;
        arrayRef[3] = this.alpha;
        return arrayRef;
    }
}
