// Stand-in for the AMap location fix: an Android Location with its address, or an error.
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix with its address, or an error code and message instead.
 */
public class AMapLocation extends Location {
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = 0;
    private String errorInfo = "success";
    private String address = "";

    public AMapLocation(Location location, String address) {
        super(location);
        this.address = address;
    }

    public AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return address;
    }
}
