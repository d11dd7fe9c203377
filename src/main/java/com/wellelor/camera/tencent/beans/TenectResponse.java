/*
 * Carries a request identifier and the list of text detections that came with it. The setter keeps
 * the given list itself and the getter hands that same list back.
 */
package com.wellelor.camera.tencent.beans;

import java.util.ArrayList;

public class TenectResponse {

    private String RequestId;
    /**
     * Stays null until it is set, so callers that loop over it must check for null first.
     */
    private ArrayList<TenectTextDetections> TextDetections;

    public ArrayList<TenectTextDetections> getTextDetections() {
        return TextDetections;
    }

    public void setTextDetections(ArrayList<TenectTextDetections> textDetections) {
        TextDetections = textDetections;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String requestId) {
        RequestId = requestId;
    }
}
