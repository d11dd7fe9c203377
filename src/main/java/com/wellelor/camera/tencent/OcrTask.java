/*
 * Runs OCR through an HTTP API on a background thread and reports the result as Baidu OCR SDK
 * types. doInBackground encodes the bitmap, or the file at imagePath, as Base64, posts it with
 * HttpClient and returns the response text. onPostExecute parses that text into TenectRootBean and
 * turns each detected polygon into a Word with a bounding box and evenly split per-character
 * boxes. It then calls listener.onResult, or onError if any step throws.
 */
package com.wellelor.camera.tencent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.Location;
import com.baidu.ocr.sdk.model.Word;
import com.wellelor.camera.tencent.beans.TenectRootBean;
import com.wellelor.camera.tencent.beans.TenectTextDetections;
import com.wellelor.parameter.http.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 模拟百度OCR功能版
 */
public class OcrTask extends AsyncTask<String, Integer, String> {
    private OnResultListener<GeneralResult> listener;
    private String imagePath;
    private Bitmap bitmap;

    /**
     * Only one of imagePath and bitmap is set; runOcr uses bitmap when it is present.
     */
    public OcrTask(String url, OnResultListener<GeneralResult> resultListener) {
        this.listener = resultListener;
        this.imagePath = url;
    }

    public OcrTask(Bitmap bitmap, OnResultListener<GeneralResult> resultListener) {
        this.listener = resultListener;
        this.bitmap = bitmap;
    }

    @Override
    protected String doInBackground(String... params) {
        return runOcr(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        parseResult(result);
    }

    /**
     * 调用OCR接口进行识别
     */
    protected String runOcr(String[] params) {
        // Unix time in seconds; this one value feeds both the signature and the X-TC-Timestamp
        // header.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String base64Data = "";
        // If the file can't be decoded, tempBitmap is null and the method returns "".
        Bitmap tempBitmap = this.bitmap != null ? this.bitmap : BitmapFactory.decodeFile(imagePath);
        if (tempBitmap != null) {
            try {
                base64Data = ImageBase64Encoder.encodeBitmap(tempBitmap);
                // The Base64 text carries line breaks and may carry spaces, which are removed so
                // the JSON value holds only Base64 characters.
                base64Data = base64Data.replace(" ", "");
                base64Data = base64Data.replace("\n", "");
                base64Data = base64Data.replace("\r", "");
                HashMap<String, String> map = new HashMap<>();
                map.put("ImageBase64", base64Data);
                // The reply is decoded with the platform charset; a failed request gives an empty
                // array and so "".
                return new String(HttpClient.post("https://ocr.tencentcloudapi.com/?", map, timestamp));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 解析
     * @param result
     */
    protected void parseResult(String result) {
        super.onPostExecute(result);
        // 如果在请求过程中被取消，OCR结果将不再回调
        if (isCancelled()) {
            return;
        }
        try {
            //解析接口返回的json
            TenectRootBean beans = JsonParser.fromJson(result, TenectRootBean.class);

            //转成百度包那边的识别对象
            List<Word> wordList = new ArrayList<>();//识别得到的列表
            GeneralResult generalResult = new GeneralResult();
            // If the response leaves these objects null, this line throws and the catch below
            // reports onError.
            ArrayList<TenectTextDetections> textDetectionsList =   beans.getResponse().getTextDetections();
            int size = textDetectionsList.size();
            int y0=0,y1=0,y2=0,y3=0;
            int x0=0,x1=0,x2=0,x3=0;
            // Each polygon must have at least four points, or get() throws and the error path is
            // taken.
            for (int i = 0; i < size; i++) {
               TenectTextDetections bean = textDetectionsList.get(i);

                //上下左右，YX坐标排行
               y0 = bean.getPolygon().get(0).getY();
               y1 = bean.getPolygon().get(1).getY();
               y2 = bean.getPolygon().get(2).getY();
               y3 = bean.getPolygon().get(3).getY();

                 x0 = bean.getPolygon().get(0).getX();
                 x1 = bean.getPolygon().get(1).getX();
                 x2 = bean.getPolygon().get(2).getX();
                 x3 = bean.getPolygon().get(3).getX();
                // After the descending sort, index 3 is the smallest y
                // and index 0 the largest: y {10,12,40,42} gives top 10 and height 32.
                int[] sortedY = {y0,y1,y2,y3};
                sortedY = ArrayUtil.sortDescending(sortedY);
                //3 上边界，0 下边界
               int top = sortedY[3];//左上角了
               int height = Math.abs(sortedY[0] - top);//高度
                int[] sortedX = {x0,x1,x2,x3};
                sortedX = ArrayUtil.sortDescending(sortedX);
                // height/3 is integer division. With x {100,300,102,298} the spread is 200 and a
                // height of 32 adds 10, giving a width of 210.
                float width =  Math.abs(sortedX[0] - sortedX[3]) +  height/3;//宽度：横向距离加三分之一高度
                Word word = new Word();
                word.setWords(bean.getDetectedText());
                Location location = new Location();
                //最小的x为左边界
                int left = sortedX[3];//左上角了
                location.setLeft(left);
                location.setTop(top);
                location.setWidth((int)width);
                location.setHeight(height);
                word.setLocation(location);
                //逐个字位置处理
                List<String> charResult = new ArrayList<>();
                for (char c : bean.getDetectedText().toCharArray()) {
                    charResult.add(String.valueOf(c));
                }
                List<Word.Char> listCharDetail = new ArrayList<>();
                //因为 不能基于标注范围横向来确定字情况，所以这里是等分
                float widthChar =  width/charResult.size();
                BigDecimal d = new BigDecimal(widthChar);//保留小数点位数
                // Rounds half up to whole pixels: 210 split over 4 characters gives 52.5, which
                // becomes 53, so the four boxes span 212.
                widthChar = d.setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                for (int charCount = 0; charCount < charResult.size(); charCount++) {
                    Word.Char  charItem = new Word.Char ();
                    charItem.setCharacter(charResult.get(charCount));
                    Location locationItem = new Location();
                    // Each character sits at left + index * widthChar and shares the word's top
                    // and height.
                    locationItem.setLeft((int) ( left +  charCount * widthChar));
                    locationItem.setTop(top);
                    locationItem.setWidth((int)widthChar);
                    locationItem.setHeight(height);
                    charItem.setLocation(locationItem);
                    listCharDetail.add(charItem);
                }
               word.setCharacterResults(listCharDetail);
               wordList.add(word);
            }
            generalResult.setWordList(wordList);
            // Runs on the UI thread; an exception thrown by onResult itself also ends up in
            // onError.
            listener.onResult(generalResult);
        } catch (Exception e) {
            OCRError error = new OCRError();
            // Log id -1 marks a local failure; the caught exception's stack trace is copied onto
            // the error.
            error.setLogId(-1);
            error.setStackTrace(e.getStackTrace());
            listener.onError(error);
        }

    }
}
