/*
 * Describes one piece of detected text: the string itself, a whole-number confidence, the polygon
 * of points that bounds it and a free-form extra info string, each with a plain getter and setter.
 */
package com.wellelor.camera.tencent.beans;

import java.util.ArrayList;

public class TenectTextDetections {


    private String DetectedText;
    /**
     * Held as an int, so a fractional confidence cannot be stored here.
     */
    private int Confidence;
    /**
     * Keeps the points in the order they were stored and stays null until setPolygon is called.
     */
    private ArrayList<TenectPolygon> Polygon;
    private String AdvancedInfo;

    public String getDetectedText() {
        return DetectedText;
    }

    public void setDetectedText(String detectedText) {
        DetectedText = detectedText;
    }

    public int getConfidence() {
        return Confidence;
    }

    public void setConfidence(int confidence) {
        Confidence = confidence;
    }

    public ArrayList<TenectPolygon> getPolygon() {
        return Polygon;
    }

    public void setPolygon(ArrayList<TenectPolygon> polygon) {
        Polygon = polygon;
    }

    public String getAdvancedInfo() {
        return AdvancedInfo;
    }

    public void setAdvancedInfo(String advancedInfo) {
        AdvancedInfo = advancedInfo;
    }

}
