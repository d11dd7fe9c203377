// Stand-in for the Baidu OCR SDK's error type.
package com.baidu.ocr.sdk.exception;

/**
 * An exception carrying an error code and log id.
 */
public class OCRError extends Exception {
    private int errorCode;
    private long logId;

    public OCRError() {
    }

    public OCRError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    @Override
    public String toString() {
        return "[" + errorCode + "] " + getMessage() + " logId " + logId;
    }
}
