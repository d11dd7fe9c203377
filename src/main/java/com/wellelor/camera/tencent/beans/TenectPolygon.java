/*
 * Holds one integer X/Y point of a detected text region's outline, read and written through plain
 * accessors.
 */
package com.wellelor.camera.tencent.beans;

public class TenectPolygon {

    private int X;
    private int Y;


    public void setX(int x) {
        X = x;
    }

    public int getX() {
        return X;
    }

    public void setY(int y) {
        Y = y;
    }

    public int getY() {
        return Y;
    }

}
