// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.OCR), only the members the app calls.
// The SDK signs in with the licence file Baidu issues for an app (assets/aip.license);
// there is none, so the sign-in reports an error.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;

import java.io.IOException;

public class OCR {
    private static final OCR INSTANCE = new OCR();

    public static OCR getInstance() {
        return INSTANCE;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        try {
            context.getAssets().open("aip.license").close();
            listener.onError(new OCRError(OCRError.LICENSE_INVALID, "licence file cannot be read by this stand-in"));
        } catch (IOException e) {
            listener.onError(new OCRError(OCRError.LICENSE_FILE_NOT_FOUND, "no licence file aip.license in assets"));
        }
    }
}
