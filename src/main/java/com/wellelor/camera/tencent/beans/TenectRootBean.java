/*
 * Wraps a TenectResponse as the single top-level Response field, with a plain getter and setter.
 */
package com.wellelor.camera.tencent.beans;

public class TenectRootBean {


    private TenectResponse Response;

    public TenectResponse getResponse() {
        return Response;
    }

    public void setResponse(TenectResponse response) {
        Response = response;
    }
}
