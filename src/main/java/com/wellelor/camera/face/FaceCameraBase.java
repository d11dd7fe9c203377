/*
 * Runs a face-aware camera preview on top of an OpenCV Haar cascade. It speaks how many faces are
 * in view and where they sit relative to a centre rectangle, saves photos tagged with location
 * EXIF data, and sends captured images to online recognition endpoints. create() chooses the
 * concrete subclass, and the constructor wires the overlay, sounds, location client and cascade.
 * start() builds the worker HandlerThread that every face announcement and size-labelling step
 * runs on, and stop() tears it down. Face rectangles arrive from FaceOverlayView into faceRects,
 * which the worker thread, the speak timer's thread and the UI thread all read. Device
 * orientation, tracked by an OrientationEventListener, is used both to rotate frames before
 * detection and to rotate the spoken directions back to the way the user holds the phone.
 */
package com.wellelor.camera.face;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;
import com.wellelor.camera.ApiClient;
import com.wellelor.camera.CustomLayout;
import com.wellelor.camera.MainActivity;
import com.wellelor.camera.OcrApplication;
import com.wellelor.camera.R;
import com.wellelor.camera.SoundPoolHolder;
import com.wellelor.camera.SoundPoolWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Subclasses supply the camera-specific operations through the abstract methods, while this class
 * is registered as the texture surface listener, the CustomLayout centre-rectangle listener and
 * the overlay's face listener.
 */
public abstract class FaceCameraBase implements TextureView.SurfaceTextureListener, CustomLayout.CenterRectListener,
        FaceOverlayView.FacePositionListener {
    /**
     * Tag used for every Log call this class makes, including inside its inner classes.
     */
    private final String logTag = "我的camera类";
    protected MainActivity activity;
    protected SurfaceTexture surfaceTexture;
    /**
     * Stays null until openCvLoaderCallback loads a non-empty classifier; FaceDetectTask skips
     * face detection entirely while it is null.
     */
    protected CascadeClassifier faceCascade = null;
    /**
     * Created by setupFaceOverlay during construction and added on top of the preview inside the
     * container.
     */
    protected FaceOverlayView faceOverlay = null;
    /**
     * Set to false at construction when the cancel_opencv preference is on, and afterwards follows
     * every onCameraDrawChanged call.
     */
    protected boolean openCvEnabled = true;

    /**
     * Callbacks a caller registers through setResultCallback to hear about zoom, flash, face
     * state, facing and colour effect changes made by the subclass.
     */
    public interface ResultCallback {
        void onZoomChanged(int level);

        void onFlashModeChanged(Object flashMode);

        void onFaceStateChanged(String faceState);

        void onFacingChanged(boolean front);

        void onColorEffectChanged(Object colorEffect);
    }

    /**
     * Linear scan that returns the first key whose value is the same object as, or equal to, the
     * given value, printing the pair it found; null when no entry matches. With duplicate values
     * the key returned depends on the map's iteration order.
     */
    public Object findKeyByValue(Map<?, ?> map, Object value) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() == value || entry.getValue().equals(value)) {
                System.out.println(entry.getKey() + "=" + entry.getValue());
                return entry.getKey();
            }
        }
        return null;
    }

    public ResultCallback resultCallback;
    protected int frameCount = 0;
    protected TextureView textureView;
    /**
     * The preview's parent; the constructor casts it to CustomLayout, so the TextureView must sit
     * directly inside one.
     */
    protected CustomLayout container;
    /**
     * Compared against the face_on and face_off string resources; while it is still null it
     * matches neither, so start() and the announcers treat the null state as not off and keep the
     * no-face timer running.
     */
    protected String faceState = null;
    /**
     * Supplied by onCenterRectChanged; both the size labelling and positionOf measure faces
     * against it, so it has to be set before face rectangles arrive.
     */
    protected RectF previewBounds = null;
    /**
     * True when the snapped device orientation is 90 or 270 degrees, false at 0 or 180.
     */
    protected boolean landscape = false;
    protected boolean faceDetectSupported = false;
    protected SoundPool soundPool;

    /**
     * Built in the constructor, started in start(), stopped in stop() and destroyed in release().
     */
    public AMapLocationClient locationClient = null;

    /**
     * Keeps only fixes whose error code is 0; a failed fix is logged and the previous good fix in
     * lastLocation stays in place.
     */
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    lastLocation = aMapLocation;
                } else {
                    Log.e("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }
        }
    };

    /**
     * High-accuracy mode with a request every 3 seconds, applied to the client once in the
     * constructor.
     */
    public AMapLocationClientOption locationOption = null;

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    protected OcrApplication app = null;
    /**
     * Read by savePhoto to fill the EXIF GPS tags and the media description; it stays null, and
     * photos carry no location, until the first successful fix.
     */
    protected AMapLocation lastLocation = null;
    /**
     * Created and started in start() and quit in stop(); it is null before the first start().
     */
    private HandlerThread workerThread;
    /**
     * Null before start() and after stop(); every method that posts to it checks for null first,
     * and faceCountAnnouncer copies it into a local before use.
     */
    protected Handler workHandler;
    /**
     * Last raw orientation in degrees (0 to 359) reported by the listener. FaceDetectTask uses it
     * to rotate each frame upright and to tell the overlay how the frame was turned.
     */
    private int rawOrientation;

    /**
     * rawOrientation rounded to the nearest quarter turn, always 0, 90, 180 or 270 once the
     * listener has reported; rotateDirections switches on it.
     */
    private int snappedOrientation;
    private OrientationListener orientationListener = null;

    /**
     * True while the faceCountAnnouncer loop is active. It keeps onFacesUpdated from starting a
     * second loop and makes the speak timer cancel itself. The loop clears it when it finds zero
     * faces, and stop() clears it as well.
     */
    protected boolean faceRecognizing = false;
    /**
     * Size labels for face indexes 0 and 1 only, written on the worker thread. Entries are
     * overwritten but never removed, so a label can outlive the face it was made for.
     */
    private Map<Integer, String> faceSizeLabels = new HashMap<Integer, String>();
    /**
     * Replaced by the overlay's list in onFacesUpdated and cleared by message 100 on the worker
     * thread; it is read from the worker, timer and UI threads.
     */
    protected List<RectF> faceRects = new ArrayList<RectF>();


    /**
     * Set by subclasses for a mirrored camera; it flips the sign of the device angle when the
     * display rotation is computed.
     */
    protected boolean mirrored = false;
    /**
     * Sensor mounting angle set by subclasses and added to the snapped device angle to get
     * displayRotation.
     */
    protected int sensorOrientation = 0;

    /**
     * Last rotation computed by the orientation listener. On older API levels a change of this
     * value triggers onRotationChanged; BIHEE devices start at 270 instead of 0.
     */
    protected int displayRotation = 0;

    /**
     * Field initializers such as soundIds and openCvLoaderCallback run before this body, so the
     * map and the callback already exist when they are used below. The container must be read from
     * the preview before setupFaceOverlay adds the overlay to it.
     */
    protected FaceCameraBase(final MainActivity activity, TextureView preview) {
        this.activity = activity;
        this.textureView = preview;
        container = (CustomLayout) this.textureView.getParent();
        app = (OcrApplication) activity.getApplication();
        orientationListener = new OrientationListener(activity);

        // Devices whose manufacturer string is exactly BIHEE start with a display rotation of 270,
        // so the first orientation reading that matches that value raises no rotation change.
        if ("BIHEE".equals(Build.MANUFACTURER)) {
            displayRotation = 270;
        }

        // API 21 and later get the SoundPool from SoundPoolWrapper, older releases from
        // SoundPoolHolder; either way it is created before the sounds below are loaded into it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPoolWrapper().getSoundPool();
        } else {
            soundPool = new SoundPoolHolder().getSoundPool();
        }

        setupFaceOverlay();

        // The location client is built on the application context here but only starts requesting
        // fixes in start().
        locationClient = new AMapLocationClient(this.activity.getApplicationContext());
        locationClient.setLocationListener(locationListener);

        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setInterval(3 * 1000L);

        locationClient.setLocationOption(locationOption);

        // Each asset is loaded at priority 1 and its sound id stored under a short name. An
        // IOException on any asset skips the loads after it, leaving those names without an id in
        // soundIds.
        AssetManager am = activity.getAssets();
        try {
            soundIds.put("onfocus", soundPool.load(am.openFd("onfocus.ogg"), 1));
            soundIds.put("kk", soundPool.load(am.openFd("kk.ogg"), 1));
            soundIds.put("onflash", soundPool.load(am.openFd("onflash.ogg"), 1));
            soundIds.put("light", soundPool.load(am.openFd("light.ogg"), 1));
            soundIds.put("decoder", soundPool.load(am.openFd("kkk.wav"), 1));
            soundIds.put("delay", soundPool.load(am.openFd("delay.ogg"), 1));
        } catch (IOException e) {
            e.printStackTrace();
        }


        // OpenCV is initialised only while the user has not turned drawing off. initDebug loads
        // the library packaged with the app, and on success the loader callback is invoked
        // directly with SUCCESS, which loads the cascade on this same thread. If initDebug fails
        // nothing else happens, and faceCascade stays null.
        if (!app.getPreferences().getBoolean("cancel_opencv", false)) {
            if (OpenCVLoader.initDebug()) {
                Log.e(logTag,"OpenCV library 加载. Using it!");
                openCvLoaderCallback.onManagerConnected(BaseLoaderCallback.SUCCESS);
            }
        } else {
            openCvEnabled = false;
        }
    }

    /**
     * Factory that returns Camera2Preview on API 21 and later and LegacyCamera below that; callers
     * use only the base type.
     */
    public static FaceCameraBase create(MainActivity activity, TextureView preview) {
        FaceCameraBase cam;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cam = new Camera2Preview(activity, preview);
        } else {
            cam = new LegacyCamera(activity, preview);
        }
        return cam;
    }


    /**
     * Keeps the overlay's own list rather than a copy. Size labelling is posted to the worker
     * before announceFaces posts the count announcer 50 ms later on the same handler, so the first
     * spoken label is already up to date. If the announce loop is already running it picks up the
     * new list on its next pass.
     */
    @Override
    public void onFacesUpdated(List<RectF> rects) {
        faceRects = rects;
        updateFaceSizeLabels();
        if (!faceRecognizing) {
            announceFaces();
        }
    }


    /**
     * Called by CustomLayout whenever its centre rectangle moves; positions and sizes are measured
     * against this rectangle from then on.
     */
    @Override
    public void onCenterRectChanged(RectF rect) {
        previewBounds = rect;
    }

    /**
     * Turns raw sensor angles into a snapped quarter-turn orientation, a landscape flag and a
     * display rotation that combines the camera sensor angle with the device angle.
     */
    private class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device lies
            // flat; the earlier orientation values are kept.
            if (orientation == -1) {
                return;
            }
            rawOrientation = orientation;
            // Rounds to the nearest multiple of 90 and wraps 360 to 0. For example, 44 gives 89/90
            // = 0, so 0; 45 gives 90/90 = 1, so 90; 320 gives 365/90 = 4, so 360 % 360 = 0.
            int snapped = (orientation + 45) / 90 * 90 % 360;
            snappedOrientation = snapped;
            if (snapped == 0 || snapped == 180) {
                landscape = false;
            } else {
                landscape = true;
            }
            int rotation;
            // On API 21 and later a mirrored camera negates the device angle and the result is
            // only stored. With sensor 270 and snapped 90 this gives (270 - 90 + 360) % 360 = 180
            // when mirrored and (270 + 90 + 360) % 360 = 0 otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mirrored) {
                    snapped = -snapped;
                }
                rotation = (sensorOrientation + snapped + 360) % 360;
            } else {
                if (mirrored) {
                    rotation = (sensorOrientation - snapped + 360) % 360;
                } else {
                    rotation = (sensorOrientation + snapped) % 360;
                }
                // onRotationChanged fires only when the value differs from the last stored
                // rotation, so a subclass hears about each quarter-turn step once rather than on
                // every sensor event.
                if (rotation != displayRotation) {
                    onRotationChanged(rotation);
                }
            }
            // Stored on both API paths, so the next event compares against this value.
            displayRotation = rotation;
        }
    }

    /**
     * Camera-specific operations every concrete subclass such as Camera2Preview or LegacyCamera
     * must provide; the String parameters are passed through from the caller unchanged.
     */
    public abstract void switchCamera();

    /**
     * Receives the new display rotation in degrees; in this class it is called only from the
     * pre-API-21 branch of the orientation listener.
     */
    public abstract void onRotationChanged(int orientation);

    public abstract void nextFlashMode(String text);

    public abstract void setZoom(int count);

    public abstract void nextColorEffect(String text);

    public abstract void toggleFaceDetection(String text);

    public abstract void enableFaceDetection();

    public abstract void takePicture();

    /**
     * Only prints the stack trace, so a thread that installs this handler dies without any further
     * reporting.
     */
    protected static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            e.printStackTrace();
        }
    };

    /**
     * Must run before any face announcing: the HandlerThread has to be started before its looper
     * is handed to the Handler. Message 100 is the delayed clear of faceRects queued by
     * onFacesCleared. The no-face speak timer starts only in camera mode 0 while face detection is
     * not set to off, and location updates start last.
     */
    public void start() {
        orientationListener.enable();
        workerThread = new HandlerThread("thread");
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        faceRects.clear();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        if (app.getCameraMode() == 0) {
            if (!activity.getString(R.string.face_off).equals(faceState)) {
                startSpeakTimer();
            }
        }

        locationClient.startLocation();
    }

    /**
     * The timer is cancelled first so its task cannot call announceFaces afterwards. Pending
     * label, announcer, position and clear runnables are dropped before the handler is nulled, and
     * faceRecognizing is reset so the next onFacesUpdated starts a fresh loop. stop() assumes
     * start() ran, because it uses workHandler and workerThread without null checks.
     */
    public void stop() {
        cancelSpeakTimer();
        workHandler.removeCallbacksAndMessages(null);
        workHandler = null;
        faceRecognizing = false;
        workerThread.quit();
        workerThread = null;
        orientationListener.disable();
        if (locationClient.isStarted()) {
            locationClient.stopLocation();
        }
    }

    /**
     * Cancels the task, purges cancelled tasks and cancels the timer, nulling each field. It does
     * nothing when nothing is scheduled, so it can be called repeatedly.
     */
    public void cancelSpeakTimer() {
        if (speakTask != null) {
            speakTask.cancel();
            speakTask = null;
        }
        if (speakTimer != null) {
            speakTimer.purge();
            speakTimer.cancel();
            speakTimer = null;
        }
    }

    /**
     * The reference size is the centre rectangle's area with each side doubled, which is four
     * times that area. Only the first two faces are labelled. For example, a 300x400 centre
     * rectangle gives 600*800 = 480000; the cut-offs are then 60000 (size/8), about 26667
     * (size/18) and 16000 (size/30), so a 200x200 face of area 40000 is labelled medium.
     */
    public void updateFaceSizeLabels() {
        Runnable parser = new Runnable() {
            public synchronized void run() {
                float size = previewBounds.width() * 2 * previewBounds.height() * 2;
                if (!faceRects.isEmpty()) {
                    for (int i = 0; i < Math.min(faceRects.size(), 2); i++) {
                        float s = faceRects.get(i).width() * faceRects.get(i).height();
                        // The bands run: at least size/8 is large, [size/18, size/8) is medium,
                        // (size/30, size/18) is small, and size/30 or less is too small. A face
                        // exactly at size/30 therefore falls in the last band.
                        if (s >= size / 8) {
                            faceSizeLabels.put(i, "大面孔");
                        } else if (s < (size / 8) && s >= size / 18) {
                            faceSizeLabels.put(i, "中面孔");
                        } else if (s < (size / 18) && s > size / 30) {
                            faceSizeLabels.put(i, "小面孔");
                        } else if (s <= size / 30) {
                            faceSizeLabels.put(i, "'太小'面孔");
                        }
                    }
                }

            }
        };
        // Before start() or after stop() the labels are not recomputed, and the announcers and
        // savePhoto keep using whatever labels were stored last.
        if (workHandler != null) {
            workHandler.post(parser);
        }
    }


    /**
     * When the overlay loses its faces, faceRects is cleared 1.1 seconds later on the worker
     * thread rather than at once. A second loss does not queue another clear while one is pending,
     * and announceFaces removes the pending clear if faces return in time. Without a worker thread
     * the list is cleared immediately.
     */
    @Override
    public void onFacesCleared() {
        if (!faceRects.isEmpty()) {
            if (workHandler != null) {
                if (!workHandler.hasMessages(100)) {
                    Message msg = workHandler.obtainMessage(100);
                    workHandler.sendMessageDelayed(msg, 1100);
                }
            } else {
                faceRects.clear();
            }
        }
    }

    /**
     * The overlay fills the container, is transparent and is not clickable, so touches fall
     * through to the views beneath; this object receives its face callbacks.
     */
    private void setupFaceOverlay() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        faceOverlay = FaceOverlayView.create(activity);
        faceOverlay.setBackgroundResource(R.color.trans_parent);
        faceOverlay.setClickable(false);
        faceOverlay.setFacePositionListener(this);
        container.addView(faceOverlay, params);
    }

    /**
     * The synchronized lock covers only handing the work to the application's work handler; the
     * decode, file write, EXIF tagging and media registration all run later on that handler's
     * thread, using the caller's byte array as it is then.
     */
    protected synchronized void savePhoto(final byte[] bytes) {
        Runnable writer = new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding at 1/64 of each side costs very little and is used only to compare
                // width and height. The name starts with a landscape prefix when wider than tall,
                // a portrait prefix when taller, and a plain prefix when square.
                options.inSampleSize = 64;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                String filename = "";
                if (bitmap.getHeight() < bitmap.getWidth()) {
                    filename += "横向拍摄于";
                } else if (bitmap.getHeight() > bitmap.getWidth()) {
                    filename += "纵向拍摄于";
                } else {
                    filename += "拍摄于";
                }
                bitmap.recycle();
                // Locale.CHINA with a pattern of year, month, day, hour, minute and second, so
                // names are unique only to the second.
                SimpleDateFormat df = new SimpleDateFormat(
                        "yyyy年MM月dd日HH点mm分ss秒", Locale.CHINA);
                filename += (df.format(new Date(System.currentTimeMillis())));
                // The face summary is added only while face detection is on: no faces, one face
                // with the label stored for index 0, or the count of faces for two or more.
                if (activity.getString(R.string.face_on).equals(faceState)) {
                    if (faceRects.isEmpty()) {
                        filename += "无面孔";
                    } else if (faceRects.size() == 1) {
                        filename += "1个" + faceSizeLabels.get(0);
                    } else {
                        filename += faceRects.size() + "个面孔";
                    }
                }
                File sdCardDir = null;
                // Photos go under the external storage root when it is mounted, otherwise under
                // the app's private files directory, in an album subfolder of the same name either
                // way.
                boolean sdcardExist = Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED);
                if (sdcardExist) {
                    sdCardDir = Environment.getExternalStorageDirectory();
                } else {
                    Log.e(logTag, " 外部存储不可用   ");
                    sdCardDir = activity.getFilesDir();
                    Log.e(logTag, " 照片目录" + sdCardDir.getAbsolutePath());
                }
                // 得到一个路径，内容是sdcard的文件夹路径和名字
                File albumPath = new File(sdCardDir.getPath(), "示例相册");
                // mkdir creates only the last directory level. If it fails, a toast is shown and
                // the photo is not written at all.
                if (!albumPath.exists()) {
                    boolean created = albumPath.mkdir();
                    if (!created) {
                        Log.e(logTag, " 照片文件目录创建失败   ");
                        Toast.makeText(activity, "照片文件目录创建失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Two photos taken in the same second with the same orientation and face summary
                // get the same name, so the second write replaces the first.
                File jpegPath = new File(albumPath.getPath(), filename + ".jpg");
                // The result of createNewFile is ignored; the FileOutputStream below creates or
                // truncates the file in either case.
                try {
                    jpegPath.createNewFile();
                } catch (IOException e1) {
                    Log.e(logTag, " 照片写入异常   ");
                    e1.printStackTrace();
                }
                // The stream is closed in finally so it is released even when the write throws; a
                // failed write still goes on to EXIF tagging and media registration.
                FileOutputStream photoOut = null;
                try {
                    photoOut = new FileOutputStream(jpegPath);
                    photoOut.write(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (photoOut != null) {
                        try {
                            photoOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Stays empty unless a location fix exists; it then serves as both the EXIF image
                // description and the media store description.
                String desc = "";
                if (lastLocation != null) {
                    desc = "拍摄位置:" + lastLocation.getAddress();
                    try {
                        ExifInterface exif = new ExifInterface(jpegPath.getAbsolutePath());
                        // Reference letters come from the sign of each coordinate: a positive
                        // value gives E or N, and zero or a negative value gives W or S. The
                        // numeric tags are produced by ApiClient.formatGpsRational from the same
                        // coordinate values.
                        if (lastLocation.getLongitude() > 0) {
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                        } else {
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                        }
                        if (lastLocation.getLatitude() > 0) {
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                        } else {
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                        }
                        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ApiClient
                                .formatGpsRational(lastLocation.getLongitude()));
                        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ApiClient
                                .formatGpsRational(lastLocation.getLatitude()));
                        // The image description is written only on API 24 and later and only when
                        // the fix has a non-empty address. It is Base64 with DEFAULT flags, which
                        // adds line breaks, over the platform's default charset bytes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (lastLocation.getAddress() != null
                                    && !lastLocation.getAddress().isEmpty()) {
                                exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION,
                                        Base64.encodeToString(desc.getBytes(), Base64.DEFAULT));
                            }
                        }
                        // saveAttributes rewrites the JPEG with the new tags; an IOException here
                        // leaves the file without location tags but still registered below.
                        exif.saveAttributes();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // Registers the image with the media store, using the file name as its title and
                // the location text as its description.
                try {
                    MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                            jpegPath.getAbsolutePath(), jpegPath.getName(), desc);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // The scanner broadcast makes the new file in the album folder visible to gallery
                // apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(jpegPath);
                intent.setData(uri);
                activity.sendBroadcast(intent);
            }
        };
        // the app's work thread outlives stop(), so a photo taken just before it is still saved
        app.getWorkHandler().post(writer);
    }

    /**
     * Gates each recognition mode with a server Verification request, then posts the image to the
     * endpoint that matches app.getCameraMode(). Recognised results go to the activity handler as
     * message 2 for classification and message 3 for text. A failed gate sends message 10 or 13
     * instead and ends the task.
     */
    public static class OcrTask implements Runnable {
        private byte[] imageBytes;
        private OcrApplication app;
        private MainActivity activity;

        public OcrTask(byte[] bytes, OcrApplication application, MainActivity act) {
            imageBytes = bytes;
            app = application;
            activity = act;
        }

        @Override
        public void run() {
            // The first sample size is chosen by JPEG byte length: up to 1,360,000 gives 1, up to
            // 4,000,000 gives 2, up to 5,900,000 gives 3, and larger gives 4. The decoder rounds a
            // non-power-of-two size down, so 3 acts as 2; a 5 MB image therefore decodes at half
            // size.
            int ratio = 1;
            if (imageBytes.length <= 1360000) {
                ratio = 1;
            } else if (imageBytes.length <= 4000000) {
                ratio = 2;
            } else if (imageBytes.length <= 5900000) {
                ratio = 3;
            } else {
                ratio = 4;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ratio;
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            // If either side still exceeds 4000 pixels, the image is decoded again at double the
            // sample size. For example, a small but very large-dimension JPEG at ratio 1 is redone
            // at ratio 2.
            if (bitmap.getWidth() > 4000 || bitmap.getHeight() > 4000) {
                options.inSampleSize = ratio * 2;
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            }
            // Each mode sends its own OcrMode value to the server, and the same value is put in
            // arg1 of message 10: mode 1 sends 10, 2 sends 1, 3 sends 3, 4 sends 5, 5 sends 11, 6
            // sends 6, 7 sends 9, 8 sends 7 and 9 sends 8. Modes without a case do nothing.
            switch (app.getCameraMode()) {
                case 1:// 图像识别
                {
                    String phone = app.getPreferences().getString("phone", "");
                    String pass = app.getPreferences().getString("password", "");
                    // The request is outer JSON whose Param field is a string holding escaped
                    // inner JSON with Mode 1, the stored phone as UserId, the stored password as
                    // Passwd and this mode's OcrMode.
                    String params = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":"
                            + "1"
                            + ",\\\"UserId\\\":\\\""
                            + phone
                            + "\\\",\\\"Passwd\\\":\\\""
                            + pass
                            + "\\\",\\\"OcrMode\\\":10}\"}";
                    // Starts false, so a null response, a JSON error or a refused verification all
                    // end the task at the gate below.
                    boolean passed = false;
                    try {
                        JSONObject result = ApiClient.postJsonAlt(params);
                        if (result != null) {
                            passed = result.getBoolean("State");
                            if (!passed) {
                                // The day of the year (1 to 366) is compared with the stored
                                // pay_date, whose default 0 never matches. On a day other than
                                // pay_date, message 10 goes to the activity; on pay_date itself a
                                // Payment request is tried instead.
                                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                if (day != app.getPreferences().getInt("pay_date", 0)) {
                                    // Message 10 carries the server's Msg and Data strings, the
                                    // original JPEG bytes rather than the downscaled bitmap, and
                                    // the OcrMode value in arg1.
                                    Message msg = activity.getHandler().obtainMessage(10);
                                    String notice = result.getString("Msg");
                                    String data = result.getString("Data");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Data", data);
                                    bundle.putString("Msg", notice);
                                    bundle.putByteArray("Bytes", imageBytes);
                                    msg.setData(bundle);
                                    msg.arg1 = 10;
                                    activity.getHandler().sendMessage(msg);
                                } else {
                                    // Same request shape as the Verification call with Mode set to
                                    // Payment. If the server still refuses, message 13 carries its
                                    // Msg, or an empty string when the response has none.
                                    params = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":"
                                            + "1"
                                            + ",\\\"UserId\\\":\\\""
                                            + phone
                                            + "\\\",\\\"Passwd\\\":\\\""
                                            + pass
                                            + "\\\",\\\"OcrMode\\\":10}\"}";
                                    result = ApiClient.postJsonAlt(params);
                                    if (result != null) {
                                        passed = result.getBoolean("State");
                                        if (!passed) {
                                            Message msg = activity.getHandler().obtainMessage(13);
                                            msg.obj = result.optString("Msg");
                                            activity.getHandler().sendMessage(msg);
                                        }
                                    } else {
                                        Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(activity, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    // Every branch that did not end with a State of true returns here after
                    // freeing the bitmap.
                    if (!passed) {
                        bitmap.recycle();
                        return;
                    }
                    String token = app.getAccessToken();
                    String url = "https://aip.baidubce.com/rest/2.0/image-classify/v2/general?";
                    JSONObject jsonObject = ApiClient.postImage(url, token, bitmap);
                    if (jsonObject != null) {
                        try {
                            String result = jsonObject.getString("result");
                            JSONArray json = new JSONArray(result);
                            // Results are joined with commas, and the approximate-result prefix is
                            // inserted before the second entry. For example, keywords cat, tiger
                            // and dog give "cat,近似结果:tiger,dog".
                            if (json.length() != 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jo = json.getJSONObject(i);
                                    String keyword = jo.getString("keyword");
                                    if (i == 1)
                                        stringBuilder.append("近似结果:");
                                    stringBuilder.append(keyword);
                                    if (i != json.length() - 1) {
                                        stringBuilder.append(",");
                                    }
                                }
                                Handler handler = activity.getHandler();
                                // Classification results go out as message 2 with the joined
                                // string in obj.
                                Message message = handler.obtainMessage(2);
                                message.obj = stringBuilder.toString();
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case 2: // 通用文字识别
                {
                    // The user_ocr preference chooses the engine, defaulting to BAIDU. Any other
                    // value hands the bitmap to the tencent OcrTask, which reports through the
                    // listener below instead of returning a value here.
                    if ("BAIDU".equals(app.getPreferences().getString("user_ocr", "BAIDU"))) {
                        JSONObject jsonObject = null;
                        // Only whether camera_api is present matters: when it is absent the shared
                        // access token is used and verification is required; when it is present
                        // the private token is used and verification is skipped.
                        String keyApi = app.getPreferences().getString("camera_api", null);
                        String token = app.getAccessToken();
                        if (keyApi == null) {
                            String phone = app.getPreferences().getString("phone", "");
                            String pass = app.getPreferences().getString("password", "");
                            String params = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":"
                                    + "1"
                                    + ",\\\"UserId\\\":\\\""
                                    + phone
                                    + "\\\",\\\"Passwd\\\":\\\""
                                    + pass
                                    + "\\\",\\\"OcrMode\\\":1}\"}";
                            boolean passed = false;
                            try {
                                JSONObject result = ApiClient.postJsonAlt(params);
                                if (result != null) {
                                    passed = result.getBoolean("State");
                                    if (!passed) {
                                        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                        if (day != app.getPreferences().getInt("pay_date", 0)) {
                                            Message msg = activity.getHandler().obtainMessage(10);
                                            String notice = result.getString("Msg");
                                            String data = result.getString("Data");
                                            Bundle bundle = new Bundle();
                                            bundle.putString("Data", data);
                                            bundle.putString("Msg", notice);
                                            bundle.putByteArray("Bytes", imageBytes);
                                            msg.setData(bundle);
                                            msg.arg1 = 1;
                                            activity.getHandler().sendMessage(msg);
                                        } else {
                                            params = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":"
                                                    + "1"
                                                    + ",\\\"UserId\\\":\\\""
                                                    + phone
                                                    + "\\\",\\\"Passwd\\\":\\\""
                                                    + pass
                                                    + "\\\",\\\"OcrMode\\\":1}\"}";
                                            result = ApiClient.postJsonAlt(params);
                                            if (result != null) {
                                                passed = result.getBoolean("State");
                                                if (!passed) {
                                                    Message msg = activity.getHandler()
                                                            .obtainMessage(13);
                                                    msg.obj = result.optString("Msg");
                                                    activity.getHandler().sendMessage(msg);
                                                }
                                            } else {
                                                Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                            Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                            }
                            if (!passed) {
                                bitmap.recycle();
                                return;
                            }
                        } else {
                            token = app.getPrivateToken();
                        }
                        // detect_direction asks the service to report text orientation, and
                        // language_type comes from the user_language preference, defaulting to
                        // CHN_ENG.
                        String lang = "detect_direction=true&language_type="
                                + app.getPreferences().getString("user_language", "CHN_ENG");
                        String url = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic?";
                        jsonObject = ApiClient.postImageWithParams(url, token, lang, bitmap);
                        if (jsonObject != null) {
                            try {
                                // When the response lacks words_result, nothing is delivered and
                                // no toast is shown. Recognised lines are concatenated with no
                                // separator between them.
                                if (jsonObject.has("words_result")) {
                                    String result = jsonObject.getString("words_result");
                                    JSONArray json = new JSONArray(result);
                                    if (json.length() != 0) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (int i = 0; i < json.length(); i++) {
                                            JSONObject jo = json.getJSONObject(i);
                                            String words = jo.getString("words");
                                            stringBuilder.append(words);
                                        }
                                        // Direction codes 0 to 3 add the upright, left, down and
                                        // right labels after a full stop; any other code adds the
                                        // undefined label.
                                        if (jsonObject.has("direction")) {
                                            stringBuilder.append("。文字方向:");
                                            switch (jsonObject.getInt("direction")) {
                                                case 0:
                                                    stringBuilder.append("正向");
                                                    break;
                                                case 1:
                                                    stringBuilder.append("向左");
                                                    break;
                                                case 2:
                                                    stringBuilder.append("向下");
                                                    break;
                                                case 3:
                                                    stringBuilder.append("向右");
                                                    break;
                                                default:
                                                    stringBuilder.append("未定义");
                                                    break;
                                            }
                                        }
                                        Handler handler = activity.getHandler();
                                        // Text results, from both this endpoint and the accurate
                                        // one, are delivered as message 3.
                                        Message message = handler.obtainMessage(3);
                                        message.obj = stringBuilder.toString();
                                        handler.sendMessage(message);
                                    } else {
                                        Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // task.execute() returns at once, and the result arrives later through
                        // onResult or onError. Each recognised word is followed by a newline, and
                        // an empty result shows a toast instead of sending message 3.
                        Log.i("OcrTrace", "腾讯识别");
                        com.wellelor.camera.tencent.OcrTask task = new com.wellelor.camera.tencent.OcrTask(
                                bitmap, new OnResultListener() {

                            @Override
                            public void onResult(Object result) {
                                onGeneralResult((GeneralResult) result);
                            }

                            public void onGeneralResult(GeneralResult result) {
                                StringBuilder sb = new StringBuilder();
                                for (WordSimple wordSimple : result.getWordList()) {
                                    sb.append(wordSimple.getWords());
                                    sb.append("\n");
                                }
                                if (!TextUtils.isEmpty(sb)) {
                                    Handler handler = activity.getHandler();
                                    Message message = handler.obtainMessage(3);
                                    message.obj = sb.toString();
                                    handler.sendMessage(message);
                                } else {
                                    Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(OCRError error) {
                                Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                        task.execute();
                    }
                }
                break;
                case 3:// 精确文字识别
                {
                    // This mode is the reverse of mode 2's check: a non-empty private token is
                    // used directly with no verification, and only when it is empty or null does
                    // the shared access token plus verification apply.
                    String token = app.getPrivateToken();
                    if (TextUtils.isEmpty(token)) {
                        token = app.getAccessToken();
                        String phone = app.getPreferences().getString("phone", "");
                        String pass = app.getPreferences().getString("password", "");
                        String params = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":"
                                + "1"
                                + ",\\\"UserId\\\":\\\""
                                + phone
                                + "\\\",\\\"Passwd\\\":\\\""
                                + pass
                                + "\\\",\\\"OcrMode\\\":3}\"}";
                        boolean passed = false;
                        try {
                            JSONObject result = ApiClient.postJsonAlt(params);
                            if (result != null) {
                                passed = result.getBoolean("State");
                                if (!passed) {
                                    int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                    if (day != app.getPreferences().getInt("pay_date", 0)) {
                                        Message msg = activity.getHandler().obtainMessage(10);
                                        String notice = result.getString("Msg");
                                        String data = result.getString("Data");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Data", data);
                                        bundle.putString("Msg", notice);
                                        bundle.putByteArray("Bytes", imageBytes);
                                        msg.setData(bundle);
                                        msg.arg1 = 3;
                                        activity.getHandler().sendMessage(msg);
                                    } else {
                                        params = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":"
                                                + "1"
                                                + ",\\\"UserId\\\":\\\""
                                                + phone
                                                + "\\\",\\\"Passwd\\\":\\\""
                                                + pass
                                                + "\\\",\\\"OcrMode\\\":3}\"}";
                                        result = ApiClient.postJsonAlt(params);
                                        if (result != null) {
                                            passed = result.getBoolean("State");
                                            if (!passed) {
                                                Message msg = activity.getHandler().obtainMessage(
                                                        13);
                                                msg.obj = result.optString("Msg");
                                                activity.getHandler().sendMessage(msg);
                                            }
                                        } else {
                                            Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(activity, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!passed) {
                            bitmap.recycle();
                            return;
                        }
                    }
                    Log.i("OcrTrace","1111");
                    String lang = "detect_direction=true&language_type="
                            + app.getPreferences().getString("user_language", "CHN_ENG");
                    // Same parameters and result handling as the general text path, but sent to
                    // the accurate endpoint.
                    String url = "https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic?";
                    JSONObject jsonObject = ApiClient.postImageWithParams(url, token, lang, bitmap);
                    if (jsonObject != null) {
                        try {
                            if (jsonObject.has("words_result")) {
                                String result = jsonObject.getString("words_result");
                                JSONArray json = new JSONArray(result);
                                if (json.length() != 0) {
                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (int i = 0; i < json.length(); i++) {
                                        JSONObject jo = json.getJSONObject(i);
                                        String words = jo.getString("words");
                                        stringBuilder.append(words);
                                    }
                                    if (jsonObject.has("direction")) {
                                        stringBuilder.append("。文字方向:");
                                        switch (jsonObject.getInt("direction")) {
                                            case 0:
                                                stringBuilder.append("正向");
                                                break;
                                            case 1:
                                                stringBuilder.append("向左");
                                                break;
                                            case 2:
                                                stringBuilder.append("向下");
                                                break;
                                            case 3:
                                                stringBuilder.append("向右");
                                                break;
                                            default:
                                                stringBuilder.append("未定义");
                                                break;
                                        }
                                    }
                                    Handler handler = activity.getHandler();
                                    Message message = handler.obtainMessage(3);
                                    message.obj = stringBuilder.toString();
                                    handler.sendMessage(message);
                                } else {
                                    Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case 4:// 菜品识别
                {
                    String phone = app.getPreferences().getString("phone", "");
                    String pass = app.getPreferences().getString("password", "");
                    String params = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":"
                            + "1"
                            + ",\\\"UserId\\\":\\\""
                            + phone
                            + "\\\",\\\"Passwd\\\":\\\""
                            + pass
                            + "\\\",\\\"OcrMode\\\":5}\"}";
                    boolean passed = false;
                    try {
                        JSONObject result = ApiClient.postJsonAlt(params);
                        if (result != null) {
                            passed = result.getBoolean("State");
                            if (!passed) {
                                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                if (day != app.getPreferences().getInt("pay_date", 0)) {
                                    Message msg = activity.getHandler().obtainMessage(10);
                                    String notice = result.getString("Msg");
                                    String data = result.getString("Data");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Data", data);
                                    bundle.putString("Msg", notice);
                                    bundle.putByteArray("Bytes", imageBytes);
                                    msg.setData(bundle);
                                    msg.arg1 = 5;
                                    activity.getHandler().sendMessage(msg);
                                } else {
                                    params = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":"
                                            + "1"
                                            + ",\\\"UserId\\\":\\\""
                                            + phone
                                            + "\\\",\\\"Passwd\\\":\\\""
                                            + pass
                                            + "\\\",\\\"OcrMode\\\":5}\"}";
                                    result = ApiClient.postJsonAlt(params);
                                    if (result != null) {
                                        passed = result.getBoolean("State");
                                        if (!passed) {
                                            Message msg = activity.getHandler().obtainMessage(13);
                                            msg.obj = result.optString("Msg");
                                            activity.getHandler().sendMessage(msg);
                                        }
                                    } else {
                                        Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(activity, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    if (!passed) {
                        bitmap.recycle();
                        return;
                    }
                    String token = app.getAccessToken();
                    String url = "https://aip.baidubce.com/rest/2.0/image-classify/v2/dish?";
                    // The dish request adds filter_threshold=0.95 to the image parameters; dish
                    // names are joined the same way as keywords.
                    JSONObject jsonObject = ApiClient.postImageWithParams(url, token,
                            "filter_threshold=0.95", bitmap);
                    if (jsonObject != null) {
                        try {
                            String result = jsonObject.getString("result");
                            JSONArray json = new JSONArray(result);
                            if (json.length() != 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jo = json.getJSONObject(i);
                                    String name = jo.getString("name");
                                    if (i == 1)
                                        stringBuilder.append("近似结果:");
                                    stringBuilder.append(name);
                                    if (i != json.length() - 1) {
                                        stringBuilder.append(",");
                                    }
                                }
                                Handler handler = activity.getHandler();
                                Message message = handler.obtainMessage(2);
                                message.obj = stringBuilder.toString();
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case 5: // 明星识别
                {
                    String phone = app.getPreferences().getString("phone", "");
                    String pass = app.getPreferences().getString("password", "");
                    String params = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":"
                            + "1"
                            + ",\\\"UserId\\\":\\\""
                            + phone
                            + "\\\",\\\"Passwd\\\":\\\""
                            + pass
                            + "\\\",\\\"OcrMode\\\":11}\"}";
                    // Same verification gate as the other modes, using OcrMode 11.
                    boolean passed = false;
                    try {
                        JSONObject result = ApiClient.postJsonAlt(params);
                        if (result != null) {
                            passed = result.getBoolean("State");
                            if (!passed) {
                                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                if (day != app.getPreferences().getInt("pay_date", 0)) {
                                    Message msg = activity.getHandler().obtainMessage(10);
                                    String notice = result.getString("Msg");
                                    String data = result.getString("Data");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Data", data);
                                    bundle.putString("Msg", notice);
                                    bundle.putByteArray("Bytes", imageBytes);
                                    msg.setData(bundle);
                                    msg.arg1 = 11;
                                    activity.getHandler().sendMessage(msg);
                                } else {
                                    params = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":"
                                            + "1"
                                            + ",\\\"UserId\\\":\\\""
                                            + phone
                                            + "\\\",\\\"Passwd\\\":\\\""
                                            + pass
                                            + "\\\",\\\"OcrMode\\\":11}\"}";
                                    result = ApiClient.postJsonAlt(params);
                                    if (result != null) {
                                        passed = result.getBoolean("State");
                                        if (!passed) {
                                            Message msg = activity.getHandler().obtainMessage(13);
                                            msg.obj = result.optString("Msg");
                                            activity.getHandler().sendMessage(msg);
                                        }
                                    } else {
                                        Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(activity, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    if (!passed) {
                        bitmap.recycle();
                        return;
                    }
                    String token = app.getAccessToken();
                    String url = " https://aip.baidubce.com/rest/2.0/starface/v2/recognize?";
                    JSONObject jsonObject = ApiClient.postImage(url, token, bitmap);
                    if (jsonObject != null) {
                        try {
                            String result = jsonObject.getString("result");
                            JSONArray json = new JSONArray(result);
                            if (json.length() != 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                // Each result entry holds its own stars array, and all names
                                // across entries are joined by commas, with no comma only before
                                // the very first one. For example, [[A,B],[C]] gives "A,B,C"; if
                                // the first entry has no stars, the output starts with a comma.
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jo = json.getJSONObject(i);
                                    String name = jo.getString("stars");
                                    JSONArray jsonx = new JSONArray(name);
                                    for (int k = 0; k < jsonx.length(); k++) {
                                        JSONObject jox = jsonx.getJSONObject(k);
                                        if (!(i == 0 && k == 0))
                                            stringBuilder.append(",");
                                        stringBuilder.append(jox.getString("name"));
                                    }
                                }
                                Handler handler = activity.getHandler();
                                Message message = handler.obtainMessage(2);
                                message.obj = stringBuilder.toString();
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case 6: // 车辆识别
                {
                    String phone = app.getPreferences().getString("phone", "");
                    String pass = app.getPreferences().getString("password", "");
                    String params = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":"
                            + "1"
                            + ",\\\"UserId\\\":\\\""
                            + phone
                            + "\\\",\\\"Passwd\\\":\\\""
                            + pass
                            + "\\\",\\\"OcrMode\\\":6}\"}";
                    boolean passed = false;
                    try {
                        JSONObject result = ApiClient.postJsonAlt(params);
                        if (result != null) {
                            passed = result.getBoolean("State");
                            if (!passed) {
                                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                if (day != app.getPreferences().getInt("pay_date", 0)) {
                                    Message msg = activity.getHandler().obtainMessage(10);
                                    String notice = result.getString("Msg");
                                    String data = result.getString("Data");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Data", data);
                                    bundle.putString("Msg", notice);
                                    bundle.putByteArray("Bytes", imageBytes);
                                    msg.setData(bundle);
                                    msg.arg1 = 6;
                                    activity.getHandler().sendMessage(msg);
                                } else {
                                    params = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":"
                                            + "1"
                                            + ",\\\"UserId\\\":\\\""
                                            + phone
                                            + "\\\",\\\"Passwd\\\":\\\""
                                            + pass
                                            + "\\\",\\\"OcrMode\\\":6}\"}";
                                    result = ApiClient.postJsonAlt(params);
                                    if (result != null) {
                                        passed = result.getBoolean("State");
                                        if (!passed) {
                                            Message msg = activity.getHandler().obtainMessage(13);
                                            msg.obj = result.optString("Msg");
                                            activity.getHandler().sendMessage(msg);
                                        }
                                    } else {
                                        Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(activity, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                    }
                    if (!passed) {
                        bitmap.recycle();
                        return;
                    }
                    String token = app.getAccessToken();
                    // Same gate and join as the other classification modes; vehicle names are read
                    // from each entry's name field.
                    String url = "https://aip.baidubce.com/rest/2.0/image-classify/v1/car?";
                    JSONObject jsonObject = ApiClient.postImage(url, token, bitmap);
                    if (jsonObject != null) {
                        try {
                            String result = jsonObject.getString("result");
                            JSONArray json = new JSONArray(result);
                            if (json.length() != 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jo = json.getJSONObject(i);
                                    String name = jo.getString("name");
                                    if (i == 1)
                                        stringBuilder.append("近似结果:");
                                    stringBuilder.append(name);
                                    if (i != json.length() - 1) {
                                        stringBuilder.append(",");
                                    }
                                }
                                Handler handler = activity.getHandler();
                                Message message = handler.obtainMessage(2);
                                message.obj = stringBuilder.toString();
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case 7:// logo识别
                {
                    String phone = app.getPreferences().getString("phone", "");
                    String pass = app.getPreferences().getString("password", "");
                    String params = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":"
                            + "1"
                            + ",\\\"UserId\\\":\\\""
                            + phone
                            + "\\\",\\\"Passwd\\\":\\\""
                            + pass
                            + "\\\",\\\"OcrMode\\\":9}\"}";
                    boolean passed = false;
                    try {
                        JSONObject result = ApiClient.postJsonAlt(params);
                        if (result != null) {
                            passed = result.getBoolean("State");
                            if (!passed) {
                                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                if (day != app.getPreferences().getInt("pay_date", 0)) {
                                    Message msg = activity.getHandler().obtainMessage(10);
                                    String notice = result.getString("Msg");
                                    String data = result.getString("Data");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Data", data);
                                    bundle.putString("Msg", notice);
                                    bundle.putByteArray("Bytes", imageBytes);
                                    msg.setData(bundle);
                                    msg.arg1 = 9;
                                    activity.getHandler().sendMessage(msg);
                                } else {
                                    params = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":"
                                            + "1"
                                            + ",\\\"UserId\\\":\\\""
                                            + phone
                                            + "\\\",\\\"Passwd\\\":\\\""
                                            + pass
                                            + "\\\",\\\"OcrMode\\\":9}\"}";
                                    result = ApiClient.postJsonAlt(params);
                                    if (result != null) {
                                        passed = result.getBoolean("State");
                                        if (!passed) {
                                            Message msg = activity.getHandler().obtainMessage(13);
                                            msg.obj = result.optString("Msg");
                                            activity.getHandler().sendMessage(msg);
                                        }
                                    } else {
                                        Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(activity, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                    }
                    if (!passed) {
                        bitmap.recycle();
                        return;
                    }
                    String token = app.getAccessToken();
                    // Logo names come from each entry's name field and are joined with the
                    // approximate-result prefix before the second one.
                    String url = "https://aip.baidubce.com/rest/2.0/image-classify/v2/logo?";
                    JSONObject jsonObject = ApiClient.postImage(url, token, bitmap);
                    if (jsonObject != null) {
                        try {
                            String result = jsonObject.getString("result");
                            JSONArray json = new JSONArray(result);
                            if (json.length() != 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jo = json.getJSONObject(i);
                                    String name = jo.getString("name");
                                    if (i == 1)
                                        stringBuilder.append("近似结果:");
                                    stringBuilder.append(name);
                                    if (i != json.length() - 1) {
                                        stringBuilder.append(",");
                                    }
                                }
                                Handler handler = activity.getHandler();
                                Message message = handler.obtainMessage(2);
                                message.obj = stringBuilder.toString();
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case 8:// 动物识别
                {
                    String phone = app.getPreferences().getString("phone", "");
                    String pass = app.getPreferences().getString("password", "");
                    String params = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":"
                            + "1"
                            + ",\\\"UserId\\\":\\\""
                            + phone
                            + "\\\",\\\"Passwd\\\":\\\""
                            + pass
                            + "\\\",\\\"OcrMode\\\":7}\"}";
                    boolean passed = false;
                    try {
                        JSONObject result = ApiClient.postJsonAlt(params);
                        if (result != null) {
                            passed = result.getBoolean("State");
                            if (!passed) {
                                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                if (day != app.getPreferences().getInt("pay_date", 0)) {
                                    Message msg = activity.getHandler().obtainMessage(10);
                                    String notice = result.getString("Msg");
                                    String data = result.getString("Data");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Data", data);
                                    bundle.putString("Msg", notice);
                                    bundle.putByteArray("Bytes", imageBytes);
                                    msg.setData(bundle);
                                    msg.arg1 = 7;
                                    activity.getHandler().sendMessage(msg);
                                } else {
                                    params = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":"
                                            + "1"
                                            + ",\\\"UserId\\\":\\\""
                                            + phone
                                            + "\\\",\\\"Passwd\\\":\\\""
                                            + pass
                                            + "\\\",\\\"OcrMode\\\":7}\"}";
                                    result = ApiClient.postJsonAlt(params);
                                    if (result != null) {
                                        passed = result.getBoolean("State");
                                        if (!passed) {
                                            Message msg = activity.getHandler().obtainMessage(13);
                                            msg.obj = result.optString("Msg");
                                            activity.getHandler().sendMessage(msg);
                                        }
                                    } else {
                                        Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(activity, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                    }
                    if (!passed) {
                        bitmap.recycle();
                        return;
                    }
                    String token = app.getAccessToken();
                    // Unlike most modes, a JSONException while parsing the animal result is only
                    // printed, with no toast.
                    String url = "https://aip.baidubce.com/rest/2.0/image-classify/v1/animal?";
                    JSONObject jsonObject = ApiClient.postImage(url, token, bitmap);
                    if (jsonObject != null) {
                        try {
                            String result = jsonObject.getString("result");
                            JSONArray json = new JSONArray(result);
                            if (json.length() != 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jo = json.getJSONObject(i);
                                    String name = jo.getString("name");
                                    if (i == 1)
                                        stringBuilder.append("近似结果:");
                                    stringBuilder.append(name);
                                    if (i != json.length() - 1) {
                                        stringBuilder.append(",");
                                    }
                                }
                                Handler handler = activity.getHandler();
                                Message message = handler.obtainMessage(2);
                                message.obj = stringBuilder.toString();
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case 9: // 植物识别
                {
                    String phone = app.getPreferences().getString("phone", "");
                    String pass = app.getPreferences().getString("password", "");
                    String params = "{\"Mode\":\"Verification\",\"Param\":\"{\\\"Mode\\\":"
                            + "1"
                            + ",\\\"UserId\\\":\\\""
                            + phone
                            + "\\\",\\\"Passwd\\\":\\\""
                            + pass
                            + "\\\",\\\"OcrMode\\\":8}\"}";
                    boolean passed = false;
                    try {
                        JSONObject result = ApiClient.postJsonAlt(params);
                        if (result != null) {
                            passed = result.getBoolean("State");
                            if (!passed) {
                                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                if (day != app.getPreferences().getInt("pay_date", 0)) {
                                    Message msg = activity.getHandler().obtainMessage(10);
                                    String notice = result.getString("Msg");
                                    String data = result.getString("Data");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Data", data);
                                    bundle.putString("Msg", notice);
                                    bundle.putByteArray("Bytes", imageBytes);
                                    msg.setData(bundle);
                                    msg.arg1 = 8;
                                    activity.getHandler().sendMessage(msg);
                                } else {
                                    params = "{\"Mode\":\"Payment\",\"Param\":\"{\\\"Mode\\\":"
                                            + "1"
                                            + ",\\\"UserId\\\":\\\""
                                            + phone
                                            + "\\\",\\\"Passwd\\\":\\\""
                                            + pass
                                            + "\\\",\\\"OcrMode\\\":8}\"}";
                                    result = ApiClient.postJsonAlt(params);
                                    if (result != null) {
                                        passed = result.getBoolean("State");
                                        if (!passed) {
                                            Message msg = activity.getHandler().obtainMessage(13);
                                            msg.obj = result.optString("Msg");
                                            activity.getHandler().sendMessage(msg);
                                        }
                                    } else {
                                        Toast.makeText(activity, "网络状况不佳，请稍后重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(activity, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "识别信息错误", Toast.LENGTH_SHORT).show();
                    }
                    if (!passed) {
                        bitmap.recycle();
                        return;
                    }
                    String token = app.getAccessToken();
                    // As with the animal mode, a parse error here is only printed and the user
                    // gets no message.
                    String url = "https://aip.baidubce.com/rest/2.0/image-classify/v1/plant?";
                    JSONObject jsonObject = ApiClient.postImage(url, token, bitmap);
                    if (jsonObject != null) {
                        try {
                            String result = jsonObject.getString("result");
                            JSONArray json = new JSONArray(result);
                            if (json.length() != 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jo = json.getJSONObject(i);
                                    String name = jo.getString("name");
                                    if (i == 1)
                                        stringBuilder.append("近似结果:");
                                    stringBuilder.append(name);
                                    if (i != json.length() - 1) {
                                        stringBuilder.append(",");
                                    }
                                }
                                Handler handler = activity.getHandler();
                                Message message = handler.obtainMessage(2);
                                message.obj = stringBuilder.toString();
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(activity, "未能识别出有效信息", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(activity, "识别失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                // Mode 0, face detection, and mode 10, brightness, have no remote recognition, so
                // the decoded bitmap is simply left.
                default:
                    break;
            }
        }
    }

    /**
     * Plays the delay sound at full volume on both channels with priority 0, no loop and normal
     * rate; it needs the sound pool, so it must come before release().
     */
    public void playDelaySound() {
        soundPool.play(soundIds.get("delay"), 1, 1, 0, 0, 1);
    }

    /**
     * Owns the bitmap it is given and recycles it once it has been copied into a Mat, so the
     * caller must not use that bitmap again. Mode 0 finds faces; mode 10 speaks a brightness level
     * instead.
     */
    protected class FaceDetectTask implements Runnable {
        private Bitmap bitmap;

        public FaceDetectTask(Bitmap bmp) {
            bitmap = bmp;
        }

        @Override
        public void run() {
            // Half sizes are taken before the bitmap is recycled; the overlay uses them to map
            // detected rectangles back onto the preview.
            final float halfWidth = bitmap.getWidth() / 2.0f;
            final float halfHeight = bitmap.getHeight() / 2.0f;
            Mat src = new Mat();
            Utils.bitmapToMat(bitmap, src);
            bitmap.recycle();
            Mat gray = new Mat();

            if (app.getCameraMode() == 0 && faceCascade != null) {
                Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);
                src.release();
                Point center = new Point(gray.cols() / 2, gray.rows() / 2);
                // Rotates the grey frame by the negative device angle about its centre so faces
                // stand upright for the frontal cascade. The output keeps the same size, so
                // corners rotated outside the frame are lost.
                Mat matrix = Imgproc.getRotationMatrix2D(center, -rawOrientation, 1.0);
                Imgproc.warpAffine(gray, gray, matrix, gray.size());
                matrix.release();

                MatOfRect rects = new MatOfRect();
                // Scale step 1.1, at least 4 neighbouring hits per face, no flags, a 48x48 minimum
                // face and no maximum.
                faceCascade.detectMultiScale(gray, rects, 1.1, 4, 0, new Size(48, 48), new Size());
                gray.release();
                final Rect[] faces = rects.toArray();
                rects.release();

                // Overlay changes must happen on the UI thread. An empty result clears the
                // overlay, which in turn calls onFacesCleared.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (faceOverlay == null) {
                            return;
                        }
                        if (faces.length > 0) {
                            faceOverlay.setFaces(faces, halfWidth, halfHeight, rawOrientation);
                        } else {
                            faceOverlay.clearFaces();
                        }
                    }
                });
            } else if (app.getCameraMode() == 10) {
                // The same Mat is reused for the YUV image, and channel 0 of each pixel is its
                // luma (Y) value.
                Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGB2YUV);
                src.release();

                List<Integer> yLevel = new ArrayList<Integer>();
                final int COUNT = 11;
                for (int i = 0; i < COUNT; i++) {
                    yLevel.add(0);
                }
                for (int i = 0; i < gray.rows(); i++) {
                    for (int j = 0; j < gray.cols(); j++) {
                        double[] b = gray.get(i, j);
                        // Eleven buckets: Y up to 15, then 25-wide steps up to 240 (16 to 40, 41
                        // to 65, and so on), and above 240 in the last bucket.
                        if (b[0] <= 15) {
                            yLevel.set(0, yLevel.get(0) + 1);
                        } else if (b[0] <= 15 + 25) {
                            yLevel.set(1, yLevel.get(1) + 1);
                        } else if (b[0] <= 15 + 50) {
                            yLevel.set(2, yLevel.get(2) + 1);
                        } else if (b[0] <= 15 + 75) {
                            yLevel.set(3, yLevel.get(3) + 1);
                        } else if (b[0] <= 15 + 100) {
                            yLevel.set(4, yLevel.get(4) + 1);
                        } else if (b[0] <= 15 + 125) {
                            yLevel.set(5, yLevel.get(5) + 1);
                        } else if (b[0] <= 15 + 150) {
                            yLevel.set(6, yLevel.get(6) + 1);
                        } else if (b[0] <= 15 + 175) {
                            yLevel.set(7, yLevel.get(7) + 1);
                        } else if (b[0] <= 15 + 200) {
                            yLevel.set(8, yLevel.get(8) + 1);
                        } else if (b[0] <= 15 + 225) {
                            yLevel.set(9, yLevel.get(9) + 1);
                        } else {
                            yLevel.set(10, yLevel.get(10) + 1);
                        }
                    }
                }
                gray.release();
                // The level is the highest non-empty bucket, not the most common one. If the
                // brightest pixel has Y = 100, level is 4 and the spoken text is the intensity
                // prefix plus 4; only when every pixel is 15 or below is the pitch-dark phrase
                // spoken.
                int level = -1;
                for (int i = 0; i < COUNT; i++) {
                    if (yLevel.get(i) > 0) {
                        level = i;
                    }
                }
                String say = "";
                if (level == 0) {
                    say = "伸手不见五指";
                } else {
                    say = "光照强度:" + level;
                }
                MainActivity.voiceHelper.announce(say);
            }
        }
    }

    /**
     * Marks the announce loop as running and stops the no-face timer. It also drops a pending
     * delayed clear, so faces that just reappeared are not erased, then runs faceCountAnnouncer 50
     * ms later on the worker thread.
     */
    protected void announceFaces() {
        faceRecognizing = true;
        cancelSpeakTimer();
        if (workHandler != null) {
            if (workHandler.hasMessages(100)) {
                workHandler.removeMessages(100);
            }
            workHandler.postDelayed(faceCountAnnouncer, 50);
        }
    }

    /**
     * Self-repeating loop on the worker thread that re-posts itself every 4.3 seconds while faces
     * remain. One or two faces also get a position announcement after 700 or 600 ms; three or more
     * get only a count. When a pass finds no faces, the loop ends and the no-face timer returns
     * unless detection is switched off.
     */
    protected Runnable faceCountAnnouncer = new Runnable() {
        @Override
        public void run() {
            // stop() on the UI thread may have dropped the handler while this ran
            Handler workHandler = FaceCameraBase.this.workHandler;
            if (workHandler == null) {
                return;
            }
            switch (faceRects.size()) {
                case 0:
                    faceRecognizing = false;
                    if (!activity.getString(R.string.face_off).equals(faceState)) {
                        startSpeakTimer();
                    }
                    break;
                case 1:
                    MainActivity.voiceHelper.announce("1" + "个" + faceSizeLabels.get(0));// 1个大面孔
                    // The position is spoken after the count phrase has had time to start, and is
                    // recomputed from faceRects at that moment.
                    workHandler.postDelayed(new PositionAnnouncer(), 700);
                    workHandler.postDelayed(FaceCameraBase.this.faceCountAnnouncer, 4300);
                    break;
                case 2:
                    MainActivity.voiceHelper.announce("两个面孔");
                    workHandler.postDelayed(new PositionAnnouncer(), 600);
                    workHandler.postDelayed(FaceCameraBase.this.faceCountAnnouncer, 4300);
                    break;
                default:
                    MainActivity.voiceHelper.announce("有多个面孔");
                    workHandler.postDelayed(FaceCameraBase.this.faceCountAnnouncer, 4300);
                    break;
            }
        }
    };

    /**
     * Rereads faceRects when it runs, since the list may have changed since it was posted; three
     * or more faces produce no position.
     */
    private class PositionAnnouncer implements Runnable {
        @Override
        public void run() {
            if (faceRects.isEmpty()) {
                return;
            }
            String[] position = null;
            if (faceRects.size() == 1) {
                position = positionOf(faceRects.get(0));
            } else if (faceRects.size() == 2) {
                position = unionPositions(faceRects.get(0), faceRects.get(1));
            }
            if (position != null) {
                speakPosition(position);
            }
        }
    }

    /**
     * Two centre values give the centred phrase, and one centre value gives a "directly" phrase
     * for the other direction. Otherwise the left/right word always comes first. For example,
     * [左,上] gives 位于左上方, and after a 90-degree rotation [上,右] also gives 位于右上方 through the second
     * branch.
     */
    private void speakPosition(String[] position) {
        String postxt;
        if (position[0].equals("center")) {
            if (position[1].equals("center")) {
                postxt = "居中";
            } else {
                postxt = "位于正" + position[1] + "方";
            }
        } else if (position[1].equals("center")) {
            postxt = "位于正" + position[0] + "方";
        } else {
            if (position[0].equals("左") || position[0].equals("右")) {
                postxt = "位于" + position[0] + position[1] + "方";

            } else {
                postxt = "位于" + position[1] + position[0] + "方";
            }
        }
        MainActivity.voiceHelper.announce(postxt);
    }

    /**
     * Two faces are located by the bounding box around both, so a pair spanning the centre
     * rectangle reads as centred.
     */
    private String[] unionPositions(RectF rc1, RectF rc2) {
        RectF rcUnion = new RectF(Math.min(rc1.left, rc2.left), Math.min(rc1.top, rc2.top),
                Math.max(rc1.right, rc2.right), Math.max(rc1.bottom, rc2.bottom));
        return positionOf(rcUnion);
    }

    /**
     * Each axis is judged by where the rectangle's edges fall against the centre rectangle. With
     * horizontal bounds 100 to 400: a face from 50 to 200 is left, 150 to 450 is right, 50 to 450
     * and 150 to 350 are centre. Since y grows downward, a top edge above the bounds means up.
     */
    private String[] positionOf(RectF rect) {
        String horizontal, vertical;
        if (rect.left < previewBounds.left) {
            if (rect.right <= previewBounds.right) {
                horizontal = "左";
            } else {
                horizontal = "center";
            }
        } else if (rect.left == previewBounds.left) {
            if (rect.right > previewBounds.right) {
                horizontal = "右";
            } else {
                horizontal = "center";
            }
        } else {
            if (rect.right <= previewBounds.right) {
                horizontal = "center";
            } else {
                horizontal = "右";
            }
        }
        // Vertically, a face sticking out past both bounds is centre, and a face above the top
        // bound but not below the bottom one is up.
        if (rect.top < previewBounds.top) {
            if (rect.bottom > previewBounds.bottom) {
                vertical = "center";
            } else {
                vertical = "上";
            }
        } else if (rect.top == previewBounds.top) {
            if (rect.bottom > previewBounds.bottom) {
                vertical = "下";
            } else {
                vertical = "center";
            }
        } else {
            if (rect.bottom > previewBounds.bottom) {
                vertical = "下";
            } else {
                vertical = "center";
            }
        }
        return rotateDirections(horizontal, vertical);
    }

    /**
     * Converts screen-relative words into directions as the user holds the device, using
     * snappedOrientation. At 90, left becomes up, right becomes down, up becomes right and down
     * becomes left; centre is never changed. snappedOrientation only takes the four handled
     * values, so no default is needed.
     */
    private String[] rotateDirections(String horizontal, String vertical) {
        String[] directions = {horizontal, vertical};
        switch (snappedOrientation) {
            case 0:
                directions[0] = horizontal;
                directions[1] = vertical;
                break;
            case 90:
                if (horizontal.equals("左")) {
                    directions[0] = "上";
                }
                if (horizontal.equals("右")) {
                    directions[0] = "下";
                }
                if (vertical.equals("上")) {
                    directions[1] = "右";
                }
                if (vertical.equals("下")) {
                    directions[1] = "左";
                }
                break;
            case 180:
                if (horizontal.equals("右")) {
                    directions[0] = "左";
                }
                if (horizontal.equals("左")) {
                    directions[0] = "右";
                }
                if (vertical.equals("上")) {
                    directions[1] = "下";
                }
                if (vertical.equals("下")) {
                    directions[1] = "上";
                }
                break;
            case 270:
                if (horizontal.equals("左")) {
                    directions[0] = "下";
                }
                if (horizontal.equals("右")) {
                    directions[0] = "上";
                }
                if (vertical.equals("上")) {
                    directions[1] = "左";
                }
                if (vertical.equals("下")) {
                    directions[1] = "右";
                }
                break;
        }
        return directions;
    }

    /**
     * On SUCCESS it loads the native samcamera-jni library and copies the raw cascade resource
     * into a file in the app-private cascade directory, because CascadeClassifier loads from a
     * file path. A classifier that comes out empty is replaced by null so detection stays off. Any
     * other status goes to the base class's handling.
     */
    private BaseLoaderCallback openCvLoaderCallback = new BaseLoaderCallback(activity) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i(logTag, "OpenCV loaded successfully");
                    System.loadLibrary("samcamera-jni");
                    try {
                        InputStream is = activity.getResources().openRawResource(R.raw.haarcascade_frontalface_alt);
                        File cascadeDir = activity.getDir("cascade", Context.MODE_PRIVATE);
                        File cascadeFile = new File(cascadeDir, "haarcascade_frontalface_alt.xml");
                        FileOutputStream os = new FileOutputStream(cascadeFile);

                        // Copies in 4 KB chunks until read returns -1 at the end of the resource.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                        is.close();
                        os.close();

                        faceCascade = new CascadeClassifier(cascadeFile.getAbsolutePath());

                        if (faceCascade.empty()) {
                            Log.e(logTag, "CascadeClassifier登录失败");
                            faceCascade = null;
                        } else {
                            Log.i(logTag, "CascadeClassifier登录成功 from " + cascadeFile.getAbsolutePath());
                        }
                        cascadeDir.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(logTag, "opencv 登录失败 Exception thrown: " + e);
                    }
                    break;
                }
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    /**
     * Unchecking persists cancel_opencv as true, so the next construction skips OpenCV entirely.
     * Checking again does not clear that preference; it only re-enables drawing for this instance.
     * apply() writes the preference in the background.
     */
    @Override
    public void onCameraDrawChanged(boolean checked) {
        if (!checked) {// 如果中途不画框，以后拍摄就不再画框
            if (!app.getPreferences().getBoolean("cancel_opencv", false)) {
                SharedPreferences.Editor editor = app.getPreferences().edit();
                editor.putBoolean("cancel_opencv", true);
                editor.apply();
            }
        }
        openCvEnabled = checked;
    }

    /**
     * Frees the sound pool and nulls it, so playDelaySound must not be called afterwards, and
     * destroys the location client. It is meant to follow stop(), since the client is not usable
     * after onDestroy.
     */
    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        locationClient.onDestroy();//销毁定位客户端。
    }

    /**
     * Sound ids by short name, filled by the constructor; a name whose asset failed to load has no
     * entry.
     */
    protected Map<String, Integer> soundIds = new HashMap<String, Integer>();
    /**
     * Current no-face task and its timer; both are null whenever cancelSpeakTimer has run last.
     */
    private TimerTask speakTask = null;
    protected Timer speakTimer = null;

    /**
     * Always cancels any earlier timer first, so at most one is active. The daemon timer first
     * fires after 700 ms and then every 6.5 seconds, on its own thread rather than the worker
     * thread.
     */
    public void startSpeakTimer() {
        cancelSpeakTimer();
        speakTask = new TimerTask() {
            @Override
            public void run() {
                // With no faces and no announce loop, the no-face phrase is spoken unless speech
                // is already playing or the activity's extra panel is expanded. With no faces
                // while the loop runs, the timer cancels itself. When faces exist, announceFaces
                // is called from this timer thread, which also cancels the timer.
                if (faceRects.isEmpty()) {
                    if (!faceRecognizing) {
                        if (!MainActivity.voiceHelper.isSpeaking()
                                && !activity.isMoreExpanded()) {
                            MainActivity.voiceHelper.announce("无面孔");
                        }
                    } else {
                        cancelSpeakTimer();
                    }
                } else {
                    announceFaces();
                }
            }
        };
        speakTimer = new Timer(true);
        speakTimer.schedule(speakTask, 700, 6500);
    }
}
