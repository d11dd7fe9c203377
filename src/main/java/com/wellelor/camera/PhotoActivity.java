/*
 * Shows one photo, runs a chosen cloud recognition on it and writes the answer into the file name
 * as a "(kind:result)" label that can be cleared again. onCreate resolves the photo from a File
 * extra or a shared Uri, decodes a size-limited bitmap, applies EXIF rotation and shows a stored
 * or looked-up shooting address. recognize posts network work to the application's work handler,
 * which checks quota or payment before uploading, and each outcome returns to the main thread as a
 * ResultHandler message code. The bitmap, photoFile and progressDialog fields are shared by the UI
 * thread, that worker and the handler.
 */
package com.wellelor.camera;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;
import com.wellelor.camera.tencent.OcrTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片识别与重命名
 */
public class PhotoActivity extends AppCompatActivity {
    /**
     * Decoded image, possibly down-sampled and rotated. It is shown in the image view and is also
     * the image every recognition request uploads; onDestroy recycles it on the work thread.
     */
    private Bitmap bitmap = null;
    /**
     * Photo currently shown. After every successful rename, label or clear it is reassigned to the
     * new path, so later actions, shares and broadcasts act on the latest name.
     */
    private File photoFile = null;
    /**
     * Source of preferences, access tokens and the work handler on which all network calls of this
     * screen are run.
     */
    private OcrApplication app = null;
    /**
     * Created in onCreate on the main thread, so messages sent from the worker are handled there;
     * the codes are dispatched in handleMessage.
     */
    private ResultHandler handler = null;
    /**
     * Shown instead of the decoder button once the file name carries a "(" label; the two buttons
     * swap each time a label is added or removed.
     */
    private Button clearButton = null;
    /**
     * Hidden together with renameButton when the shown file is a temporary copy made from a
     * content Uri.
     */
    private Button deleteButton = null;
    private Button renameButton = null;
    /**
     * Launch intent kept so rename and delete can tell whether a "file" extra was given; in that
     * case they hand the change back to the caller as a result instead of touching the file
     * themselves.
     */
    private Intent intent = null;
    private Button decoderButton = null;
    private TextView locationText = null;
    /**
     * Loading dialog of the running location lookup or recognition; every handled message and
     * onDestroy dismiss it and set it back to null.
     */
    private LoadingDialog progressDialog = null;
    /**
     * Receives the full result text when the result dialog's 复制 button is pressed.
     */
    private ClipboardManager clipboardManager = null;

    /**
     * Resolves which file to show, then decodes, rotates and displays it. The location step runs
     * only for names containing ".jpg", and a file that cannot be decoded ends the method early
     * with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        Button photoShare = (Button) findViewById(R.id.photo_share);
        deleteButton = (Button) findViewById(R.id.photo_delete);
        renameButton = (Button) findViewById(R.id.photo_rename);
        decoderButton = (Button) findViewById(R.id.photo_decoder);
        clearButton = (Button) findViewById(R.id.photo_clear);
        ImageView imageView = (ImageView) findViewById(R.id.photo_imageview);

        photoShare.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        renameButton.setOnClickListener(clickListener);
        decoderButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        // Tapping the location area opens the raw GPS values; every button here shares the one
        // clickListener, which dispatches by view id.
        findViewById(R.id.photo_location).setOnClickListener(clickListener);

        app = (OcrApplication) getApplication();
        clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        handler = new ResultHandler(this);
        intent = getIntent();
        // A "file" extra means an in-app caller passed the File directly; anything else is treated
        // as a share or view intent from another app whose Uri must be reduced to a readable path.
        if (intent.hasExtra("file")) {
            photoFile = (File) intent.getSerializableExtra("file");
        } else {
            //从别的APP打开
            Log.e("类",intent.toString());
            // Appends the incoming intent text to ApiClient's test file, alongside the log line
            // above.
            ApiClient.appendToTestFile("intent是"+intent.toString()+"\n");
            Uri uri = null;
            // EXTRA_STREAM is checked first, then the data Uri, then the first ClipData item on
            // API 16 and later; the instanceof test keeps a non-Uri extra from being cast.
            Serializable extra = intent.getSerializableExtra(Intent.EXTRA_STREAM);
            if (extra!=null && extra instanceof Uri){
                uri = (Uri)extra;
            }
            if (uri == null) {
                uri = intent.getData();
            }
            if (uri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clipData = intent.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    uri = item.getUri();
                }
            }
            // No Uri from any source means nothing to show, so the activity closes before any
            // later field is used.
            if (uri == null) {
                Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            String fileName = null;
            // content Uris must go through the content resolver and may be copied; file and other
            // Uris are used by their path directly.
            if ("content".equals(uri.getScheme())) {
                fileName = resolveUriToPath(uri);
            }else{
                fileName = uri.getPath();
            }
            // resolveUriToPath returns null when the query finds no row or no stream can be
            // opened, which also closes the screen.
            if (fileName == null){
                Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            photoFile = new File(fileName);
        }
        // A "(" in the name marks a photo already labelled by showResultDialog, so only clearing
        // is offered; unlabelled photos offer recognition. Example: "IMG_1(文字:abc).jpg" shows the
        // clear button.
        String photoFileName = photoFile.getName();
        if (photoFileName.contains("(")) {
            decoderButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);
        } else {
            decoderButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);
        }
        // The title is the part before the first dot, e.g. "IMG_1(文字:abc)" for the name above; a
        // name without a dot is used whole.
        setTitle(photoFileName.split("\\.")[0]);

        long fileLength = photoFile.length();
        Log.e("识别", "文件大小" + fileLength);
        // The starting sample size comes from the file size in bytes: up to 1,360,000 gives 1, up
        // to 4,000,000 gives 2, up to 5,900,000 gives 3, anything larger 4. A 3,000,000-byte file
        // therefore starts at 2.
        int sampleSize = 1;
        if (fileLength <= 1360000) { //1.36M
            sampleSize = 1;
        } else if (fileLength <= 4000000) {
            sampleSize = 2;
        } else if (fileLength <= 5900000) {
            sampleSize = 3;
        } else {
            sampleSize = 4;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeFile(photoFile.getPath(), options);
        //缩小采样直到宽高都不超过4096
        while (true) {
            // Each pass decodes the file again with the next larger sample size until both sides
            // are at most 4096 pixels; a null decode ends the loop at once. Example: a
            // 5,000,000-byte photo starts at 3 and, if that still yields a 4100-pixel side, is
            // decoded again at 4.
            if (bitmap == null || (bitmap.getWidth() <= 4096 && bitmap.getHeight() <= 4096)) {
                break;
            }
            options.inSampleSize = ++sampleSize;
            bitmap = BitmapFactory.decodeFile(photoFile.getPath(), options);
        }

        locationText = (TextView) findViewById(R.id.location_text);


        // A file that could not be decoded stops here with a toast, before rotation, location
        // lookup and display.
        if (bitmap == null) {
            Toast.makeText(this, "图片错误", Toast.LENGTH_SHORT).show();
            return;
        }

        //构造位置信息
        if (photoFileName.contains(".jpg") && locationText.getText().toString().length() == 0){
            // Reached only for names containing ".jpg" while the location text is still empty;
            // rotation and the address lookup both sit inside this block and share one
            // ExifInterface.
            try {
                final ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
                int thisRotate = 0;
                // The EXIF orientation tag is mapped to degrees; mirrored or unknown values fall
                // to the default and leave thisRotate at 0, so no rotation is applied.
                int rotate = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch(rotate) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        thisRotate = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        thisRotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        thisRotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        thisRotate = 270;
                        break;
                    default:
                }
                // The bitmap is replaced by a rotated, filtered copy before display or upload, so
                // recognition sees the upright image; a 90 or 270 degree turn swaps width and
                // height.
                if (thisRotate!=0){
                    Matrix m = new Matrix();
                    m.postRotate(thisRotate);

                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight,m, true);
                }

                String desc = null;
                // The stored address is read only on API 24 and later, the same level at which it
                // is written back below; earlier devices always go to the GPS lookup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    desc = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
                    if (desc!=null && !desc.isEmpty()){
                        try {
                            // The description is expected to be Base64 of an address saved on an
                            // earlier visit; text that is not valid Base64 makes decode throw and
                            // is dropped.
                            byte[] encodeByte = Base64.decode(desc.getBytes(),Base64.DEFAULT);
                            desc = new String(encodeByte);
                        } catch (IllegalArgumentException e) {
                            // a camera's own description, not a kept place
                            desc = null;
                        }
                    }
                }
                // A decoded text with the "拍摄位置:" prefix is an address this screen wrote before,
                // so it is shown at once through message 12 with no network call.
                if (desc!=null && desc.startsWith("拍摄位置:")){
                    Message message = handler.obtainMessage(12);
                    message.obj = desc;
                    handler.sendMessage(message);
                }else{
                    // All four GPS tags must be present; if any one is missing the photo simply
                    // shows no location.
                    String latitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                    String longitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                    String latitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                    String longitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                    if (latitude!=null && latitudeRef!=null && longitude!=null && longitudeRef!=null){
                        try{
                            // ApiClient.parseCoordinate turns each EXIF value and its ref into a
                            // double; an IllegalArgumentException from either call is caught below
                            // and skips the lookup entirely.
                            final double latitudeValue = ApiClient.parseCoordinate(latitude,latitudeRef);
                            final double longitudeValue = ApiClient.parseCoordinate(longitude,longitudeRef);
                            // The loading dialog is shown before posting; whichever message the
                            // worker later sends, 12 or 15, dismisses it in ResultHandler.
                            progressDialog = LoadingDialog.showLoadingDialog(this);
                            app.getWorkHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the work thread. The query passes longitude first,
                                    // then latitude, with a 500 m radius; a null reply leads to
                                    // message 15.
                                    JSONObject jsonObject = ApiClient.httpGet("http://restapi.amap.com/v3/geocode/regeo?key=YOUR_AMAP_KEY&location="
                                            +longitudeValue+","+latitudeValue+"&extensions=all&radius=500&batch=false&roadlevel=1");
                                    if (jsonObject!=null){
                                        String status = jsonObject.optString("infocode");
                                        // Only an infocode of "10000" counts as success; any other
                                        // code, like a null reply, sends message 15, which merely
                                        // closes the loading dialog because ResultHandler has no
                                        // case for it.
                                        if ("10000".equals(status)){
                                            try {
                                                // regeocode and addressComponent are read as strings
                                                // and parsed again, so each nested level is a fresh
                                                // JSONObject; a missing key throws and ends the
                                                // lookup.
                                                String regeocode = jsonObject.getString("regeocode");
                                                JSONObject allObj = new JSONObject(regeocode);

                                                // Parts are appended without separators in the order
                                                // country, city, province, district, township,
                                                // street, number, direction, distance, then
                                                // neighbourhood or nearby place, then building.
                                                String addressComponent = allObj.getString("addressComponent");
                                                JSONObject addressObj = new JSONObject(addressComponent);
                                                //国家
                                                String address = "拍摄位置:"+addressObj.getString("country");
                                                //城市
                                                String city = "";
                                                // With org.json, getString on an empty array value
                                                // returns the text "[]", so every part is compared
                                                // with "[]" and skipped then. Example: a city of []
                                                // adds nothing and the address goes from country
                                                // straight to province.
                                                city = addressObj.getString("city");
                                                if (!"[]".equals(city)){
                                                    address += city;
                                                }
                                                //省
                                                String province = addressObj.getString("province");
                                                if (!"[]".equals(province)){
                                                    address += province;
                                                }
                                                //区
                                                String district = addressObj.getString("district");
                                                if (!"[]".equals(district)){
                                                    address+=district;
                                                }
                                                //镇
                                                String township = addressObj.getString("township");
                                                if (!"[]".equals(township)){
                                                    address += township;
                                                }
                                                //街道
                                                String streetNumberStr = addressObj.getString("streetNumber");
                                                JSONObject streetNumberObj = new JSONObject(streetNumberStr);
                                                String street = streetNumberObj.getString("street");
                                                if (!"[]".equals(street)){
                                                    address+=street;
                                                }
                                                //门牌号
                                                String number = streetNumberObj.getString("number");
                                                if (!"[]".equals(number)){
                                                    address+=number;
                                                }
                                                //方向
                                                String direction = streetNumberObj.getString("direction");
                                                if (!"[]".equals(direction)){
                                                    address+=direction;
                                                }
                                                // The distance gets a "米" suffix, e.g. "35" becomes
                                                // "35米".
                                                String distance = streetNumberObj.getString("distance");
                                                if (!"[]".equals(distance)){
                                                    address+=distance+"米";
                                                }

                                                // A named neighbourhood is used when present;
                                                // otherwise the first entry of pois is added with
                                                // "附近", and an empty pois list adds nothing.
                                                String neighborhoodStr = addressObj.getString("neighborhood");
                                                JSONObject neighborhoodObj = new JSONObject(neighborhoodStr);
                                                String neighborhoodName = neighborhoodObj.getString("name");


                                                if (!"[]".equals(neighborhoodName)){
                                                    address+=neighborhoodName;
                                                }else{
                                                    //附近建筑
                                                    JSONArray poisArray = new JSONArray(allObj.getString("pois"));
                                                    if (poisArray.length()>0){
                                                        JSONObject poisObj = poisArray.getJSONObject(0);
                                                        String buildName = poisObj.getString("name");
                                                        address+=buildName+"附近";
                                                    }
                                                }

                                                // The building name, when not "[]", is the last part
                                                // appended.
                                                String building = addressObj.getString("building");
                                                JSONObject buildingObj = new JSONObject(building);
                                                String buildingName = buildingObj.getString("name");
                                                if (!"[]".equals(buildingName)){
                                                    address+=buildingName;
                                                }
                                                // The text is sent to the handler before the EXIF
                                                // write, so it appears on screen even if saving the
                                                // attribute fails.
                                                if (address.length()!=0){
                                                    Message message = handler.obtainMessage(12);
                                                    message.obj = address;
                                                    handler.sendMessage(message);
                                                    //保存到照片中
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                                        // On API 24 and later the address is stored
                                                        // Base64-encoded in the image description and saved
                                                        // into the file, so the next open takes the
                                                        // stored-address path above instead of calling the
                                                        // service again.
                                                        String base64Loc = Base64.encodeToString(address.getBytes(),Base64.DEFAULT);
                                                        exifInterface.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION,base64Loc);
                                                        try {
                                                            exifInterface.saveAttributes();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }else{
                                                    handler.sendEmptyMessage(15);
                                                }
                                            } catch (JSONException e) {
                                                // A missing key anywhere in the chain throws
                                                // JSONException, which drops the whole address and
                                                // closes the dialog through message 15.
                                                e.printStackTrace();
                                                handler.sendEmptyMessage(15);
                                            }

                                        }else{
                                            handler.sendEmptyMessage(15);
                                        }

                                    }else{
                                        handler.sendEmptyMessage(15);
                                    }
                                }
                            });
                        }catch (IllegalArgumentException e){
                            e.printStackTrace();
                        }

                    }
                }
            } catch (IOException e) {
                // Failing to read EXIF data only skips rotation and location; the bitmap is still
                // shown below.
                e.printStackTrace();
            }
        }//构造位置信息 结束


        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            Toast.makeText(this, "图片错误", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Turns a content Uri into a readable file path. When the provider exposes the DATA column its
     * path is returned as is; otherwise the stream is copied into a "temp_" file in external
     * storage and the copy's path is returned. Null comes back when no row is found or no stream
     * opens.
     */
    private String resolveUriToPath(Uri uri){
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String imagePath = null;
        // A null or empty cursor yields null; the cursor is closed on every branch that obtained
        // one.
        if (cursor != null && cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (idx != -1) {
                imagePath = cursor.getString(idx);
                cursor.close();
            }else{
                // DISPLAY_NAME is reduced to its last path segment so the copy lands directly in
                // the album folder; a null name yields "temp_null" through string concatenation.
                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                if (fileName != null) {
                    fileName = new File(fileName).getName();
                }
                cursor.close();
                FileInputStream in = null;
                try {
                    // An asset file descriptor is tried first; if its stream cannot be created the
                    // descriptor is closed and the plain openInputStream route below is used.
                    AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(uri,"r");
                    if (assetFileDescriptor!=null){
                        try {
                            in = assetFileDescriptor.createInputStream();
                        } catch (IOException e) {
                            try {
                                assetFileDescriptor.close();
                            } catch (IOException e1) {
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                }
                // Fallback stream; when the provider cannot find it the method gives up with null.
                if (in == null){
                    try {
                        in = (FileInputStream)getContentResolver().openInputStream(uri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                if (in!=null){
                    FileOutputStream out = null;
                    // Copies in 1024-byte chunks until read returns -1.
                    byte[] buffer = new byte[1024];
                    int count;
                    try{
                        //复制到外部存储的临时文件，并放开读写执行权限
                        File photoDir = new File(Environment.getExternalStorageDirectory(), "示例相册");
                        photoDir.mkdirs();
                        File photoFile = new File(photoDir, "temp_" +fileName);
                        if (!photoFile.exists()){
                            photoFile.createNewFile();
                        }
                        // ownerOnly false grants the execute, read and write bits to every user,
                        // not just this app.
                        photoFile.setExecutable(true,false);
                        photoFile.setReadable(true,false);
                        photoFile.setWritable(true,false);
                        out  = new FileOutputStream(photoFile);
                        while ((count = in.read(buffer)) != -1){
                            out.write(buffer, 0, count);
                        }
                        imagePath = photoFile.getAbsolutePath();
                        // The shown file is now a temporary copy, so rename and delete are hidden;
                        // onDestroy removes the copy by its "temp_" prefix.
                        renameButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                    }catch (IOException e) {
                        Log.d("zhangsan", "    handleUriMethod...IOException ");
                        e.printStackTrace();
                    } finally {
                        // Both streams are closed whether or not the copy succeeded; on a failed
                        // copy imagePath stays null because it is set only after the loop.
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return imagePath;
    }

    /**
     * Receives every result on the thread that created it, the main thread in onCreate, and
     * updates the UI. It holds the activity weakly, so a message arriving after the activity is
     * gone is dropped instead of touching a finished screen.
     */
    private static class ResultHandler extends Handler {
        private WeakReference<PhotoActivity> activityWeakReference = null;

        ResultHandler(PhotoActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PhotoActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            // Every message, including codes with no case such as 15, first closes the loading
            // dialog; that is how failures without text end the spinner.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            // Codes 0 to 8 carry result text for showResultDialog (0 text, 1 dish, 2 bank card, 3
            // car, 4 logo, 5 animal, 6 plant, 7 image, 8 public figure); 9 and 11 are toasts, 10
            // the quota dialog, 12 the location text and 13 a payment message.
            switch (msg.what) {
                case 0:
                    activity.showResultDialog("文字", (String) msg.obj);
                    break;
                case 2:
                    activity.showResultDialog("银行卡", (String) msg.obj);
                    break;
                // Quota reply: obj holds the server message, arg1 the recognition index to rerun
                // and the bundle's "Data" entry the pay code.
                case 10:
                    String tips = (String) msg.obj;
                    final int id = msg.arg1;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setIcon(R.drawable.ic_launcher);
                    dialog.setTitle("免费次数用完了");
                    String confirm = "确定";
                    dialog.setMessage(tips);
                    Bundle bundle = msg.getData();
                    final String orderCode = bundle.getString("Data");
                    // With a non-empty pay code the dialog gets a confirm button and the other
                    // button becomes 取消; without one, only a single 确定 button that just closes the
                    // dialog.
                    if (orderCode != null && orderCode.length() != 0) {
                        dialog.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                activity.app.getWorkHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stores today's day of the year, e.g. 45 for 14 February,
                                        // as pay_date; recognize compares it with the current day
                                        // and, on a match, requests payment instead of showing
                                        // this dialog again. The year is not stored.
                                        Calendar calendar = Calendar.getInstance();
                                        int day = calendar.get(Calendar.DAY_OF_YEAR);
                                        SharedPreferences.Editor editor = activity.app.getPreferences().edit();
                                        editor.putInt("pay_date", day);
                                        editor.apply();
                                        //记录付费日期后重新识别
                                        activity.recognize(id);
                                    }
                                });
                            }
                        });
                        confirm = "取消";
                    }
                    dialog.setNegativeButton(confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                    break;
                case 9:
                    Toast.makeText(activity, "读取结果错误", Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    activity.showResultDialog("植物", (String) msg.obj);
                    break;
                case 5:
                    activity.showResultDialog("动物", (String) msg.obj);
                    break;
                case 4:
                    activity.showResultDialog("商标", (String) msg.obj);
                    break;
                case 3:
                    activity.showResultDialog("车型", (String) msg.obj);
                    break;
                case 7:
                    activity.showResultDialog("图像", (String) msg.obj);
                    break;
                case 1:
                    activity.showResultDialog("菜品", (String) msg.obj);
                    break;
                case 8:
                    activity.showResultDialog("公众人物", (String) msg.obj);
                    break;
                // Shows the address string, stored or freshly looked up, and reveals the text
                // view.
                case 12:
                    String locString = (String) msg.obj;
                    activity.locationText.setText(locString);
                    activity.locationText.setVisibility(View.VISIBLE);
                    break;
                case 13:
                    ApiClient.showOneButtonDialog(activity,"费用支付",(String)msg.obj,null);
                    break;
                default:
                    // Unlisted codes such as 15 reach the base Handler, which does nothing
                    // further.
                    super.handleMessage(msg);
                    break;
            }

        }
    }

    /**
     * Single listener for all buttons, dispatched by view id. Rename and delete either return the
     * request to the launching activity or act on the file directly, depending on how the activity
     * was opened.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.photo_share:
                    // Shares the current path, so after a label or rename the new file is shared.
                    OnekeyShare oks = new OnekeyShare();
                    oks.disableSSOWhenAuthorize();
                    oks.setImagePath(photoFile.getPath());
                    oks.show(PhotoActivity.this);
                    break;
                case R.id.photo_clear:
                    // The greedy pattern removes everything from the first "(" to the last ")".
                    // Example: "IMG_1(文字:abc).jpg" becomes "IMG_1.jpg".
                    String photoFileName = photoFile.getName().replaceAll("\\(.*\\)", "");
                    File newFile = new File(photoFile.getParent(), photoFileName);
                    if (photoFile.renameTo(newFile)) {
                        // On success the "decoder_action" broadcast carries the old and new File,
                        // then photoFile moves to the new name and the buttons swap back; a failed
                        // rename changes nothing but shows a toast.
                        Intent intent = new Intent("decoder_action");
                        intent.putExtra("old_file", photoFile);
                        intent.putExtra("new_file", newFile);
                        PhotoActivity.this.sendBroadcast(intent);
                        photoFile = newFile;
                        clearButton.setVisibility(View.GONE);
                        decoderButton.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(PhotoActivity.this, "清除失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.photo_decoder:
                    AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });

                    // The item position goes straight to recognize, so this order must match its
                    // cases 0 to 8.
                    builder.setItems(new String[]{"看图像", "看文字", "看文字(高清)", "看菜品", "看公众人物", "看车型",
                            "看商标", "看动物", "看植物"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            recognize(which);
                        }
                    });
                    builder.show();
                    break;
                case R.id.photo_location:
                    try {
                        // Shows the raw EXIF GPS strings; a missing tag appears as "null" through
                        // string concatenation.
                        ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
                        String latitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String longitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String altitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                        ApiClient.showOneButtonDialog(PhotoActivity.this,"照片拍摄位置",
                                "纬度"+latitude+",经度"+longitude+",高度"+altitude,null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    break;
                case R.id.photo_rename:
                    AlertDialog.Builder renameBuilder = new AlertDialog.Builder(PhotoActivity.this);
                    @SuppressLint("InflateParams")
                    final View renameView = LayoutInflater.from(PhotoActivity.this).inflate(R.layout.rename, null);
                    renameBuilder.setTitle("重新命名");
                    renameBuilder.setView(renameView);
                    renameBuilder.setIcon(R.drawable.ic_launcher);
                    renameBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty name does nothing and the dialog just closes.
                            EditText editText = (EditText) renameView.findViewById(R.id.edit_text);
                            String name = editText.getText().toString();
                            if (!name.isEmpty()) {
                                // Opened with a "file" extra: the File and the typed name go back
                                // to the caller, which does the renaming.
                                if (PhotoActivity.this.intent.hasExtra("file")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("rename_file", photoFile);
                                    intent.putExtra("name", name);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    // The old name is split on dots; a "(...)" label in the first
                                    // part is carried over and the last part is kept as the
                                    // extension. Example: "IMG_1(文字:abc).jpg" renamed to "trip"
                                    // gives "trip(文字:abc).jpg"; a name without a dot gets no
                                    // extension.
                                    String[] split = photoFile.getName().split("\\.");
                                    if (split[0].contains("(")) {
                                        int index = split[0].indexOf("(");
                                        name += split[0].substring(index, split[0].length());
                                    }
                                    String postfix = split.length > 1 ? "." + split[split.length - 1] : "";
                                    name += postfix;
                                    File newFile = new File(photoFile.getParent(), name);

                                    // MediaStore rows whose DATA equals the old path are updated
                                    // before photoFile is reassigned, because the selection
                                    // argument must still be the old path.
                                    if (photoFile.renameTo(newFile)) {
                                        //重命名成功
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.DATA,newFile.getAbsolutePath());
                                        values.put(MediaStore.Images.Media.DISPLAY_NAME,name);
                                        getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values,
                                                MediaStore.Images.Media.DATA+"=?",new String[]{photoFile.getAbsolutePath()});
                                        photoFile = newFile;
                                        // The success dialog closes the activity once confirmed; a
                                        // failed rename shows nothing.
                                        ApiClient.showOneButtonDialog(PhotoActivity.this,
                                                getString(R.string.app_name), "重命名成功", new ApiClient.ConfirmListener() {
                                                    @Override
                                                    public void onConfirm() {
                                                        finish();
                                                    }
                                                });
                                        //通知图库更新
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        // The scan broadcast uses the reassigned photoFile, so the
                                        // gallery picks up the renamed file.
                                        Uri uri = Uri.fromFile(photoFile);
                                        intent.setData(uri);
                                        sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    });
                    renameBuilder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    renameBuilder.show();
                    break;
                case R.id.photo_delete:
                    AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(PhotoActivity.this);
                    deleteBuilder.setIcon(R.drawable.ic_launcher);
                    deleteBuilder.setTitle("删除照片");
                    deleteBuilder.setMessage("您确定要删除吗？");
                    deleteBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //删除
                            if (PhotoActivity.this.intent.hasExtra("file")) {
                                // With a caller-provided file the deletion is handed back as
                                // delete_file for the caller to perform.
                                Intent intent = new Intent();
                                intent.putExtra("delete_file", photoFile);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // Direct delete; the activity closes after the success dialog is
                                // confirmed, while a failed delete shows nothing.
                                if (photoFile.delete()) {
                                    ApiClient.showOneButtonDialog(PhotoActivity.this,
                                            getString(R.string.app_name), "文件删除成功", new ApiClient.ConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    finish();
                                                }
                                            });
                                }
                            }
                        }
                    });
                    deleteBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    deleteBuilder.show();
                    break;
            }
        }

    };

    /**
     * Runs on every return to this screen, so after LoginActivity the stored phone is checked
     * again. Without one, a prompt offers login; cancelling it or pressing 取消 closes this
     * activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //判断是否已经登录
        SharedPreferences preferences = app.getPreferences();
        String username = preferences.getString("phone", null);
        if (username == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage("请先登录");
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PhotoActivity.this.finish();
                }
            });
            builder.setPositiveButton("去登陆", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(PhotoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Shows a recognition result with save, copy and close buttons. Saving renames the file so it
     * carries a "(title:text)" label before its extension, keeping the whole name within 110
     * characters.
     */
    private void showResultDialog(final String title, final String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String oldName = photoFile.getName();
                int newNameLength = text.length();
                // The 3 counts the "(", ":" and ")" added around the label. Example: title "文字"
                // (2), old name "IMG_1.jpg" (9) and a 120-character text give 134, over 110, so
                // the text is cut to 110 - 2 - 3 - 9 = 96 characters.
                if ((title.length() + text.length() + 3 + oldName.length()) > 110) {
                    newNameLength = 110 - title.length() - 3 - oldName.length();
                }
                // A zero or negative budget means the old name and title alone use it up, e.g. a
                // 105-character name with a two-character title, and nothing is saved.
                if (newNameLength > 0) {
                    String name = text.substring(0, newNameLength);
                    // Cutting happens before filtering, so the label can end up shorter than the
                    // budget; only ASCII letters, digits and CJK ideographs from U+4E00 to U+9FA5
                    // remain, e.g. "猫, 狗!" becomes "猫狗".
                    name = name.replaceAll("(?i)[^a-zA-Z0-9\u4E00-\u9FA5]", "");
                    //再添加文件后缀
                    String postfix = "(" + title + ":" + name + ")";
                    Log.e("新名字是", postfix);
                    int dot = oldName.lastIndexOf('.');
                    // The label goes before the last dot: "IMG_1.jpg" with label "(文字:abc)"
                    // becomes "IMG_1(文字:abc).jpg"; a name without a dot gets it at the end.
                    postfix = dot != -1 ? oldName.substring(0, dot) + postfix + oldName.substring(dot) : oldName + postfix;
                    final File file = new File(photoFile.getParent(), postfix);
                    Log.e("文件名", file.getName());
                    // On success the same "decoder_action" broadcast as clearing is sent,
                    // photoFile moves to the labelled name and the clear button replaces the
                    // decoder button.
                    if (photoFile.renameTo(file)) {
                        //重命名成功后发送广播
                        Intent intent = new Intent("decoder_action");
                        intent.putExtra("old_file", photoFile);
                        intent.putExtra("new_file", file);
                        PhotoActivity.this.sendBroadcast(intent);
                        photoFile = file;
                        clearButton.setVisibility(View.VISIBLE);
                        decoderButton.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(PhotoActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PhotoActivity.this, "源文件名太长保存失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNeutralButton("复制", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clip is labelled with the result type and holds the full, uncut text.
                ClipData clipData = ClipData.newPlainText(title, text);
                clipboardManager.setPrimaryClip(clipData);
            }
        });
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * 开始识别
     *
     * @param which 识别类型，即菜单中的选项序号，15为银行卡
     */
    private void recognize(final int which) {
        // The loading dialog is shown on the calling thread before the work is posted and stays up
        // until the worker sends a handler message.
        progressDialog = LoadingDialog.showLoadingDialog(this);
        switch (which) {
            case 0://图像识别
                // Image classification: quota check, then the bitmap upload, then the keywords
                // joined into one string for message 7. Cases 0 and 3 to 8 all follow this shape
                // with their own OcrMode value, endpoint and message code.
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        //校验一次
                        String validate = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":10}\"}";
                        try {
                            // The verification body is JSON whose Param is itself a JSON string,
                            // hence the escaped quotes; phone and password come from preferences
                            // and default to empty. A null reply leaves success false.
                            JSONObject json = ApiClient.postJsonAlt(validate);
                            if (json != null) {
                                success = json.getBoolean("State");
                                if (!success) {
                                    Calendar calendar = Calendar.getInstance();
                                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                                    int payDay = app.getPreferences().getInt("pay_date", 0);
                                    // Payment is attempted only on the day the user agreed in the
                                    // quota dialog; the comparison uses the day of the year alone.
                                    if (day == payDay) {
                                        //当天已同意付费，请求支付
                                        String payment = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":10}\"}";
                                        JSONObject payJson = ApiClient.postJsonAlt(payment);
                                        if (payJson != null) {
                                            success = payJson.getBoolean("State");
                                            if (!success) {
                                                // A refused payment shows the server's Msg in a
                                                // one-button dialog through message 13.
                                                Message message = handler.obtainMessage(13);
                                                message.obj = payJson.optString("Msg");
                                                handler.sendMessage(message);
                                            }
                                        } else {
                                            Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // Not yet agreed today: message 10 carries the server Msg,
                                        // the pay code as Data and this index as arg1, so the
                                        // dialog can rerun the same recognition.
                                        Message message = handler.obtainMessage(10);
                                        message.obj = json.getString("Msg");
                                        String payCode = json.getString("Data");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Data", payCode);
                                        message.setData(bundle);

                                        message.arg1 = which;
                                        handler.sendMessage(message);
                                    }
                                }
                            } else {
                                Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Every path that did not end with a true State, including a
                        // JSONException, stops here before any upload.
                        if (!success) return;

                        // postImage sends the bitmap with the shared access token; a null reply
                        // sends message 15 to close the dialog and shows 识别失败.
                        JSONObject jsonObject = ApiClient.postImage("https://aip.baidubce.com/rest/2.0/image-classify/v2/general?"
                                , app.getAccessToken(), bitmap);
                        if (jsonObject != null) {
                            try {
                                String resultString = jsonObject.getString("result");
                                JSONArray resultArray = new JSONArray(resultString);
                                // An empty result list becomes message 11.
                                if (resultArray.length() == 0) {
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                StringBuilder buffer = new StringBuilder("");
                                // The first keyword stands alone and "近似结果:" precedes the second,
                                // with commas between items. Example: 猫, 狗, 狐 gives "猫,近似结果:狗,狐".
                                for (int j = 0; j < resultArray.length(); j++) {
                                    JSONObject singleObj = resultArray.getJSONObject(j);
                                    String keyWord = singleObj.getString("keyword");
                                    if (j == 1) {
                                        buffer.append("近似结果:");
                                    }
                                    buffer.append(keyWord);
                                    if (j != resultArray.length() - 1) {
                                        buffer.append(",");
                                    }
                                }
                                Message message = handler.obtainMessage(7);
                                message.obj = buffer.toString();
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply of unexpected shape, e.g. without a result key, gives
                                // message 9.
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(15);
                            Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 1://文字识别
                // The user_ocr preference picks the engine: "BAIDU", also the default, posts the
                // request below and breaks; any other value falls past the if to OcrTask.
                if ("BAIDU".equals(app.getPreferences().getString("user_ocr", "BAIDU"))) {
                    app.getWorkHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // A stored camera_api value skips the quota check and uses the private
                            // token instead of the shared one.
                            String keyApi = app.getPreferences().getString("camera_api", null);
                            String accessToken = app.getAccessToken();
                            if (keyApi == null) {
                                //校验一次
                                boolean success = false;
                                String validate = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                        app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                        app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":1}\"}";
                                try {
                                    JSONObject json = ApiClient.postJsonAlt(validate);
                                    if (json != null) {
                                        success = json.getBoolean("State");
                                        if (!success) {
                                            Calendar calendar = Calendar.getInstance();
                                            int day = calendar.get(Calendar.DAY_OF_YEAR);
                                            int payDay = app.getPreferences().getInt("pay_date", 0);
                                            if (day == payDay) {
                                                //当天已同意付费，请求支付
                                                String payment = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                                        app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                                        app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":1}\"}";
                                                JSONObject payJson = ApiClient.postJsonAlt(payment);
                                                if (payJson != null) {
                                                    success = payJson.getBoolean("State");
                                                    if (!success) {
                                                        Message message = handler.obtainMessage(13);
                                                        message.obj = payJson.optString("Msg");
                                                        handler.sendMessage(message);
                                                    }
                                                } else {
                                                    Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Message message = handler.obtainMessage(10);
                                                message.obj = json.getString("Msg");
                                                String payCode = json.getString("Data");
                                                Bundle bundle = new Bundle();
                                                bundle.putString("Data", payCode);
                                                message.setData(bundle);

                                                message.arg1 = which;
                                                handler.sendMessage(message);
                                            }
                                        }
                                    } else {
                                        Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (!success) return;
                            } else {
                                accessToken = app.getPrivateToken();
                            }

                            // Requests orientation detection, with the language from
                            // user_language, CHN_ENG by default.
                            String param = "detect_direction=true&language_type="+app.getPreferences().getString("user_language","CHN_ENG");
                            JSONObject jsonObject = ApiClient.postImageWithParams("https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic?"
                                    , accessToken, param, bitmap);
                            if (jsonObject != null) {
                                // A reply without words_result, such as an error object, gives
                                // message 9.
                                if (!jsonObject.has("words_result")) {
                                    handler.sendEmptyMessage(9);
                                    return;
                                }
                                try {
                                    String resultString = jsonObject.getString("words_result");
                                    JSONArray array = new JSONArray(resultString);
                                    if (array.length() != 0) {
                                        StringBuilder buffer = new StringBuilder("");
                                        // Recognised lines are joined with no separator; a
                                        // direction code 0 to 3 then adds its label after
                                        // "。文字方向:", anything else 未定义. Example: lines "你好" and
                                        // "世界" with direction 0 give "你好世界。文字方向:正向".
                                        for (int j = 0; j < array.length(); j++) {
                                            JSONObject jsObj = array.getJSONObject(j);
                                            String result = jsObj.getString("words");
                                            buffer.append(result);
                                        }
                                        if (jsonObject.has("direction")) {
                                            buffer.append("。文字方向:");
                                            int direction = jsonObject.getInt("direction");
                                            switch (direction) {
                                                case 0:
                                                    buffer.append("正向");
                                                    break;
                                                case 1:
                                                    buffer.append("向左");
                                                    break;
                                                case 2:
                                                    buffer.append("向下");
                                                    break;
                                                case 3:
                                                    buffer.append("向右");
                                                    break;
                                                default:
                                                    buffer.append("未定义");
                                            }
                                        }
                                        Message message = handler.obtainMessage(0);
                                        message.obj = buffer.toString();
                                        handler.sendMessage(message);
                                    } else
                                        handler.sendEmptyMessage(11);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(9);
                                }
                            } else {
                                handler.sendEmptyMessage(15);
                                Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                }
                Log.i("lisi","腾讯识别");
                // Alternative engine: OcrTask gets the file path, not the bitmap, and reports
                // through the listener. Lines are joined with newlines, and an empty join gives
                // message 11.
                new OcrTask(photoFile.getPath(), new OnResultListener() {
                    @Override
                    public void onResult(Object o) {
                        handleResult((GeneralResult)o);
                    }

                    public void handleResult(GeneralResult result) {
                        StringBuilder builder=new StringBuilder();
                        for (WordSimple word: result.getWordList()) {
                            builder.append(word.getWords());
                            builder.append("\n");
                        }
                        if (!TextUtils.isEmpty(builder)) {
                            Message message = handler.obtainMessage(0);
                            message.obj = builder.toString();
                            handler.sendMessage(message);
                        }else{
                            handler.sendEmptyMessage(11);
                        }
                    }

                    @Override
                    public void onError(OCRError ocrError) {
                        // Errors send 15 to close the loading dialog before the toast.
                        handler.sendEmptyMessage(15);
                        Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                    }
                }).execute();
                break;
            case 2://文字识别(高清)
                Log.e("照片", "高清文字识别");
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The quota check runs only when no private token is set; the request
                        // itself uses app.getAccessToken(), the accurate endpoint and the same
                        // parsing as case 1.
                        if (TextUtils.isEmpty(app.getPrivateToken())) {
                            app.getAccessToken();

                            //校验一次
                            boolean success = false;
                            String validate = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                    app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                    app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":3}\"}";
                            try {
                                JSONObject json = ApiClient.postJsonAlt(validate);
                                if (json != null) {
                                    success = json.getBoolean("State");
                                    if (!success) {
                                        Calendar calendar = Calendar.getInstance();
                                        int day = calendar.get(Calendar.DAY_OF_YEAR);
                                        int payDay = app.getPreferences().getInt("pay_date", 0);
                                        if (day == payDay) {
                                            //当天已同意付费，请求支付
                                            String payment = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                                    app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                                    app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":3}\"}";
                                            JSONObject payJson = ApiClient.postJsonAlt(payment);
                                            if (payJson != null) {
                                                success = payJson.getBoolean("State");
                                                if (!success) {
                                                    Message message = handler.obtainMessage(13);
                                                    message.obj = payJson.optString("Msg");
                                                    handler.sendMessage(message);
                                                }
                                            } else {
                                                Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Message message = handler.obtainMessage(10);
                                            message.obj = json.getString("Msg");
                                            String payCode = json.getString("Data");
                                            Bundle bundle = new Bundle();
                                            bundle.putString("Data", payCode);
                                            message.setData(bundle);

                                            message.arg1 = which;
                                            handler.sendMessage(message);
                                        }
                                    }
                                } else {
                                    Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!success) return;
                        }

                        String param = "detect_direction=true&language_type="+app.getPreferences().getString("user_language","CHN_ENG");
                        JSONObject jsonObject = ApiClient.postImageWithParams("https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic?"
                                , app.getAccessToken(), param, bitmap);
                        if (jsonObject != null) {
                            if (!jsonObject.has("words_result")) {
                                handler.sendEmptyMessage(9);
                                return;
                            }
                            try {
                                String resultString = jsonObject.getString("words_result");
                                JSONArray array = new JSONArray(resultString);
                                if (array.length() != 0) {
                                    StringBuilder buffer = new StringBuilder("");
                                    for (int j = 0; j < array.length(); j++) {
                                        JSONObject jsObj = array.getJSONObject(j);
                                        String result = jsObj.getString("words");
                                        buffer.append(result);
                                    }
                                    if (jsonObject.has("direction")) {
                                        buffer.append("。文字方向:");
                                        int direction = jsonObject.getInt("direction");
                                        switch (direction) {
                                            case 0:
                                                buffer.append("正向");
                                                break;
                                            case 1:
                                                buffer.append("向左");
                                                break;
                                            case 2:
                                                buffer.append("向下");
                                                break;
                                            case 3:
                                                buffer.append("向右");
                                                break;
                                            default:
                                                buffer.append("未定义");
                                        }
                                    }
                                    Message message = handler.obtainMessage(0);
                                    message.obj = buffer.toString();
                                    handler.sendMessage(message);
                                } else
                                    handler.sendEmptyMessage(11);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(15);
                            Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 3://菜品识别
                // Dish recognition, OcrMode 5 in both the verification and payment requests;
                // results go out as message 1.
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        //校验一次
                        String validate = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":5}\"}";
                        try {
                            JSONObject json = ApiClient.postJsonAlt(validate);
                            if (json != null) {
                                success = json.getBoolean("State");
                                if (!success) {
                                    Calendar calendar = Calendar.getInstance();
                                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                                    int payDay = app.getPreferences().getInt("pay_date", 0);
                                    if (day == payDay) {
                                        //当天已同意付费，请求支付
                                        String payment = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":5}\"}";
                                        JSONObject payJson = ApiClient.postJsonAlt(payment);
                                        if (payJson != null) {
                                            success = payJson.getBoolean("State");
                                            if (!success) {
                                                Message message = handler.obtainMessage(13);
                                                message.obj = payJson.optString("Msg");
                                                handler.sendMessage(message);
                                            }
                                        } else {
                                            Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Message message = handler.obtainMessage(10);
                                        message.obj = json.getString("Msg");
                                        String payCode = json.getString("Data");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Data", payCode);
                                        message.setData(bundle);

                                        message.arg1 = which;
                                        handler.sendMessage(message);
                                    }
                                }
                            } else {
                                Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!success) return;

                        String ocrToken = app.getAccessToken();
                        // filter_threshold=0.95 is passed with the upload; names are formatted
                        // like the image keywords, first alone and "近似结果:" before the second.
                        JSONObject json = ApiClient.postImageWithParams("https://aip.baidubce.com/rest/2.0/image-classify/v2/dish?", ocrToken,
                                "filter_threshold=0.95", bitmap);
                        if (json != null) {
                            try {
                                String resultString = json.getString("result");
                                JSONArray resultArray = new JSONArray(resultString);
                                if (resultArray.length() == 0) {
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                StringBuilder buffer = new StringBuilder("");
                                for (int j = 0; j < resultArray.length(); j++) {
                                    JSONObject singleObj = resultArray.getJSONObject(j);
                                    String dishName = singleObj.getString("name");
                                    if (j == 1) {
                                        buffer.append("近似结果:");
                                    }
                                    buffer.append(dishName);
                                    if (j != resultArray.length() - 1) {
                                        buffer.append(",");
                                    }
                                }
                                Message message = handler.obtainMessage(1);
                                message.obj = buffer.toString();
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(15);
                            Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 4://公众人物识别
                // Public figure recognition, OcrMode 11; results go out as message 8.
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        //校验一次
                        String validate = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":11}\"}";
                        try {
                            JSONObject json = ApiClient.postJsonAlt(validate);
                            if (json != null) {
                                success = json.getBoolean("State");
                                if (!success) {
                                    Calendar calendar = Calendar.getInstance();
                                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                                    int payDay = app.getPreferences().getInt("pay_date", 0);
                                    if (day == payDay) {
                                        //当天已同意付费，请求支付
                                        String payment = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":11}\"}";
                                        JSONObject payJson = ApiClient.postJsonAlt(payment);
                                        if (payJson != null) {
                                            success = payJson.getBoolean("State");
                                            if (!success) {
                                                Message message = handler.obtainMessage(13);
                                                message.obj = payJson.optString("Msg");
                                                handler.sendMessage(message);
                                            }
                                        } else {
                                            Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Message message = handler.obtainMessage(10);
                                        message.obj = json.getString("Msg");
                                        String payCode = json.getString("Data");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Data", payCode);
                                        message.setData(bundle);
                                        message.arg1 = which;
                                        handler.sendMessage(message);
                                    }
                                }
                            } else {
                                Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!success) return;

                        JSONObject jsonObject = ApiClient.postImage(" https://aip.baidubce.com/rest/2.0/starface/v2/recognize?"
                                , app.getAccessToken(), bitmap);
                        if (jsonObject != null) {
                            try {
                                String resultString = jsonObject.getString("result");
                                JSONArray resultArray = new JSONArray(resultString);
                                // An empty outer result list becomes message 11, while results
                                // whose stars arrays are all empty yield an empty string.
                                if (resultArray.length() == 0) {
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                StringBuilder buffer = new StringBuilder("");
                                for (int j = 0; j < resultArray.length(); j++) {
                                    JSONObject singleObj = resultArray.getJSONObject(j);
                                    // Each result carries a stars array; names from all results
                                    // are joined by commas, one preceding every name except the
                                    // very first. Example: results [[A,B],[C]] give "A,B,C", with
                                    // no "近似结果:" marker.
                                    JSONArray people = new JSONArray(singleObj.getString("stars"));
                                    for (int k = 0; k < people.length(); k++) {
                                        JSONObject poplObj = people.getJSONObject(k);
                                        if (j != 0 || k != 0) {
                                            buffer.append(",");
                                        }
                                        buffer.append(poplObj.getString("name"));
                                    }
                                }
                                Message message = handler.obtainMessage(8);
                                message.obj = buffer.toString();
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(15);
                            Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 5://车型识别
                // Car model recognition, OcrMode 6; results go out as message 3.
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        //校验一次
                        String validate = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":6}\"}";
                        try {
                            JSONObject json = ApiClient.postJsonAlt(validate);
                            if (json != null) {
                                success = json.getBoolean("State");
                                if (!success) {
                                    Calendar calendar = Calendar.getInstance();
                                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                                    int payDay = app.getPreferences().getInt("pay_date", 0);
                                    if (day == payDay) {
                                        //当天已同意付费，请求支付
                                        String payment = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":6}\"}";
                                        JSONObject payJson = ApiClient.postJsonAlt(payment);
                                        if (payJson != null) {
                                            success = payJson.getBoolean("State");
                                            if (!success) {
                                                Message message = handler.obtainMessage(13);
                                                message.obj = payJson.optString("Msg");
                                                handler.sendMessage(message);
                                            }
                                        } else {
                                            Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Message message = handler.obtainMessage(10);
                                        message.obj = json.getString("Msg");
                                        String payCode = json.getString("Data");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Data", payCode);
                                        message.setData(bundle);


                                        message.arg1 = which;
                                        handler.sendMessage(message);
                                    }
                                }
                            } else {
                                Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!success) return;

                        // Names are formatted like the image keywords: first alone, "近似结果:" before
                        // the second, commas between.
                        JSONObject jsonObject = ApiClient.postImage("https://aip.baidubce.com/rest/2.0/image-classify/v1/car?"
                                , app.getAccessToken(), bitmap);
                        if (jsonObject != null) {
                            try {
                                String resultString = jsonObject.getString("result");
                                JSONArray resultArray = new JSONArray(resultString);
                                if (resultArray.length() == 0) {
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                StringBuilder buffer = new StringBuilder("");
                                for (int j = 0; j < resultArray.length(); j++) {
                                    JSONObject singleObj = resultArray.getJSONObject(j);
                                    String carName = singleObj.getString("name");
                                    if (j == 1) {
                                        buffer.append("近似结果:");
                                    }
                                    buffer.append(carName);
                                    if (j != resultArray.length() - 1) {
                                        buffer.append(",");
                                    }
                                }
                                Message message = handler.obtainMessage(3);
                                message.obj = buffer.toString();
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(15);
                            Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 6://商标识别
                // Logo recognition, OcrMode 9; results go out as message 4.
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        //校验一次
                        String validate = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":9}\"}";
                        try {
                            JSONObject json = ApiClient.postJsonAlt(validate);
                            if (json != null) {
                                success = json.getBoolean("State");
                                if (!success) {
                                    Calendar calendar = Calendar.getInstance();
                                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                                    int payDay = app.getPreferences().getInt("pay_date", 0);
                                    if (day == payDay) {
                                        //当天已同意付费，请求支付
                                        String payment = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":9}\"}";
                                        JSONObject payJson = ApiClient.postJsonAlt(payment);
                                        if (payJson != null) {
                                            success = payJson.getBoolean("State");
                                            if (!success) {
                                                Message message = handler.obtainMessage(13);
                                                message.obj = payJson.optString("Msg");
                                                handler.sendMessage(message);
                                            }
                                        } else {
                                            Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Message message = handler.obtainMessage(10);
                                        message.obj = json.getString("Msg");
                                        String payCode = json.getString("Data");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Data", payCode);
                                        message.setData(bundle);

                                        message.arg1 = which;
                                        handler.sendMessage(message);
                                    }
                                }
                            } else {
                                Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!success) return;

                        // Same formatting of names as the other classifiers, using this endpoint's
                        // result list.
                        JSONObject jsonObject = ApiClient.postImage("https://aip.baidubce.com/rest/2.0/image-classify/v2/logo?"
                                , app.getAccessToken(), bitmap);
                        if (jsonObject != null) {
                            try {
                                String resultString = jsonObject.getString("result");
                                JSONArray resultArray = new JSONArray(resultString);
                                if (resultArray.length() == 0) {
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                StringBuilder buffer = new StringBuilder("");
                                for (int j = 0; j < resultArray.length(); j++) {
                                    JSONObject singleObj = resultArray.getJSONObject(j);
                                    String logoName = singleObj.getString("name");
                                    if (j == 1) {
                                        buffer.append("近似结果:");
                                    }
                                    buffer.append(logoName);
                                    if (j != resultArray.length() - 1) {
                                        buffer.append(",");
                                    }
                                }
                                Message message = handler.obtainMessage(4);
                                message.obj = buffer.toString();
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(15);
                            Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 7://动物识别
                // Animal recognition, OcrMode 7; results go out as message 5.
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        //校验一次
                        String validate = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":7}\"}";
                        try {
                            JSONObject json = ApiClient.postJsonAlt(validate);
                            if (json != null) {
                                success = json.getBoolean("State");
                                if (!success) {
                                    Calendar calendar = Calendar.getInstance();
                                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                                    int payDay = app.getPreferences().getInt("pay_date", 0);
                                    if (day == payDay) {
                                        //当天已同意付费，请求支付
                                        String payment = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":7}\"}";
                                        JSONObject payJson = ApiClient.postJsonAlt(payment);
                                        if (payJson != null) {
                                            success = payJson.getBoolean("State");
                                            if (!success) {
                                                Message message = handler.obtainMessage(13);
                                                message.obj = payJson.optString("Msg");
                                                handler.sendMessage(message);
                                            }
                                        } else {
                                            Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Message message = handler.obtainMessage(10);
                                        message.obj = json.getString("Msg");
                                        String payCode = json.getString("Data");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Data", payCode);
                                        message.setData(bundle);

                                        message.arg1 = which;
                                        handler.sendMessage(message);
                                    }
                                }
                            } else {
                                Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!success) return;

                        // Same name formatting as the other classifiers; an empty list becomes
                        // message 11.
                        JSONObject jsonObject = ApiClient.postImage("https://aip.baidubce.com/rest/2.0/image-classify/v1/animal?"
                                , app.getAccessToken(), bitmap);
                        if (jsonObject != null) {
                            try {
                                String resultString = jsonObject.getString("result");
                                JSONArray resultArray = new JSONArray(resultString);
                                if (resultArray.length() == 0) {
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                StringBuilder buffer = new StringBuilder("");
                                for (int j = 0; j < resultArray.length(); j++) {
                                    JSONObject singleObj = resultArray.getJSONObject(j);
                                    String animalName = singleObj.getString("name");
                                    if (j == 1) {
                                        buffer.append("近似结果:");
                                    }
                                    buffer.append(animalName);
                                    if (j != resultArray.length() - 1) {
                                        buffer.append(",");
                                    }
                                }
                                Message message = handler.obtainMessage(5);
                                message.obj = buffer.toString();
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(15);
                            Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 8://植物识别
                // Plant recognition, OcrMode 8; results go out as message 6.
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        //校验一次
                        String validate = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":8}\"}";
                        try {
                            JSONObject json = ApiClient.postJsonAlt(validate);
                            if (json != null) {
                                success = json.getBoolean("State");
                                if (!success) {
                                    Calendar calendar = Calendar.getInstance();
                                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                                    int payDay = app.getPreferences().getInt("pay_date", 0);
                                    if (day == payDay) {
                                        //当天已同意付费，请求支付
                                        String payment = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" +
                                                app.getPreferences().getString("phone", "") + "\\\",\\\"Passwd\\\":\\\"" +
                                                app.getPreferences().getString("password", "") + "\\\",\\\"OcrMode\\\":8}\"}";
                                        JSONObject payJson = ApiClient.postJsonAlt(payment);
                                        if (payJson != null) {
                                            success = payJson.getBoolean("State");
                                            if (!success) {
                                                Message message = handler.obtainMessage(13);
                                                message.obj = payJson.optString("Msg");
                                                handler.sendMessage(message);
                                            }
                                        } else {
                                            Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Message message = handler.obtainMessage(10);
                                        message.obj = json.getString("Msg");
                                        String payCode = json.getString("Data");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Data", payCode);
                                        message.setData(bundle);

                                        message.arg1 = which;
                                        handler.sendMessage(message);
                                    }
                                }
                            } else {
                                Toast.makeText(PhotoActivity.this, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!success) return;

                        // Same name formatting as the other classifiers; a reply of unexpected
                        // shape gives message 9.
                        JSONObject jsonObject = ApiClient.postImage("https://aip.baidubce.com/rest/2.0/image-classify/v1/plant?"
                                , app.getAccessToken(), bitmap);
                        if (jsonObject != null) {
                            try {
                                String resultString = jsonObject.getString("result");
                                JSONArray resultArray = new JSONArray(resultString);
                                if (resultArray.length() == 0) {
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                StringBuilder buffer = new StringBuilder("");
                                for (int j = 0; j < resultArray.length(); j++) {
                                    JSONObject singleObj = resultArray.getJSONObject(j);
                                    String plantName = singleObj.getString("name");
                                    if (j == 1) {
                                        buffer.append("近似结果:");
                                    }
                                    buffer.append(plantName);
                                    if (j != resultArray.length() - 1) {
                                        buffer.append(",");
                                    }
                                }
                                Message message = handler.obtainMessage(6);
                                message.obj = buffer.toString();
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(15);
                            Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 15: //银行卡识别
                // Bank card reading skips the quota check entirely and uploads at once.
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = ApiClient.postImage("https://aip.baidubce.com/rest/2.0/ocr/v1/bankcard?"
                                , app.getAccessToken(), bitmap);
                        if (jsonObject != null) {
                            try {
                                String resultString = jsonObject.getString("result");
                                JSONObject resultObject = new JSONObject(resultString);
                                // A result without bank_name counts as nothing recognised, message
                                // 11.
                                if (!resultObject.has("bank_name")) {
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                String bankName = resultObject.getString("bank_name");
                                String bankNumber = resultObject.getString("bank_card_number");

                                String bankString = bankName + ",卡号:" + bankNumber;
                                // Card type 1 appends 储蓄卡 and 2 appends 信用卡, while 0 or any other
                                // value adds nothing; type 2 thus gives "<bank>,卡号:<number>,信用卡".
                                int bankType = resultObject.getInt("bank_card_type");
                                switch (bankType) {
                                    case 0:
                                        break;
                                    case 1:
                                        bankString += ",储蓄卡";
                                        break;
                                    case 2:
                                        bankString += ",信用卡";
                                        break;
                                }
                                Message message = handler.obtainMessage(2);
                                message.obj = bankString;
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(15);
                            Toast.makeText(PhotoActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }
    }
    /**
     * Closes the loading dialog, queues the bitmap's recycling behind pending work and removes the
     * temporary copy made for a shared Uri.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (bitmap != null) {
            // after the recognition already queued on the work thread, which uploads this bitmap
            app.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    bitmap.recycle();
                    bitmap = null;
                }
            });
        }
        // Only names starting with "temp_", as produced by resolveUriToPath, are deleted; files
        // opened by path or File extra with other names stay on disk.
        if (photoFile != null && photoFile.getName().startsWith("temp_")){
            photoFile.delete();
        }
    }
}
