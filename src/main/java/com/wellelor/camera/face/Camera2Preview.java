/*
 * Runs a camera2 preview on a TextureView for one lens at a time, with still capture, flash,
 * colour-effect, zoom and face-detection controls. start() either waits for
 * onSurfaceTextureAvailable or calls startCamera directly. startCamera reads the lens
 * characteristics, builds the flash, effect and zoom tables, sizes the preview buffer and a JPEG
 * ImageReader, then opens the device. deviceCallback then creates a session with both surfaces,
 * and sessionCallback builds the shared captureBuilder and starts the repeating preview. The later
 * setters edit that same builder and resubmit it, so they rely on onConfigured having run;
 * stopCamera releases the session, reader, device and background thread in that order.
 */
package com.wellelor.camera.face;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.wellelor.camera.MainActivity;
import com.wellelor.camera.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Preview extends FaceCameraBase {
    /**
     * Static and shared by every instance; only the digital-zoom branch of setZoom writes it, so
     * optical zoom leaves the last digital level in place.
     */
    public static int zoomLevel;

    private final String tag = "类CameraMoreThan21";

    private CameraManager cameraManager;
    private String cameraId;
    /**
     * Set by stop() and switchCamera(). startCamera rebuilds the flash and effect tables only when
     * cameraId differs from it; both values come from cameraIds, so the != test compares which
     * array entry is in use.
     */
    private String previousCameraId = null;
    private String[] cameraIds;
    /**
     * Created and started in startCamera and quit and joined in stopCamera; every camera callback
     * and the image listener is delivered through backgroundHandler on this thread.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Sized to the largest JPEG output with room for two images; its surface is an output of every
     * session and the only target of still captures.
     */
    private ImageReader imageReader;
    private CameraDevice cameraDevice;
    //放大时用的变量
    private Rect activeArraySize;
    /**
     * Crop fractions indexed by zoom level 0 to 10, filled by startCamera only when the lens lists
     * at most one focal length; index 0 is 1, meaning the full sensor.
     */
    private ArrayList<Float> zoomRatios = null;
    /**
     * Current digital-zoom crop in active-array coordinates; null means uncropped. captureStill
     * copies it into the still request so the photo matches the zoomed preview.
     */
    private Rect cropRegion;
    // 人脸中心点
    private Point faceCenter = null;

    //闪光灯和颜色模式
    private TreeMap<String, Integer> flashModes = new TreeMap<>();
    /**
     * Both tables map UI labels to camera codes. As TreeMaps they keep labels in string order, and
     * nextFlashMode and nextColorEffect cycle in that order with higherKey, wrapping to firstKey.
     */
    private TreeMap<String, Integer> effectModes = new TreeMap<>();
    /**
     * Flash codes from startCamera: 0 off, 1 auto, 2 torch, 3 fire on capture, and -1 when the
     * lens has no flash unit; captureStill maps each to an AE mode.
     */
    private int flashMode = -1;
    /**
     * -1 means CONTROL_EFFECT_MODE is left unset on both the preview and the still requests.
     */
    private int effectMode = -1;

    /**
     * The preview request builder, created in onConfigured. Every later change mutates this one
     * builder and reissues it as the repeating request, so the settings pile up until the next
     * session is configured.
     */
    private CaptureRequest.Builder captureBuilder;

    // 用于保存深光等相机的镜头焦距
    private List<Float> focalLengths;

    /**
     * Used in requests only while focalLengths is non-null; startCamera resets it to the first
     * listed length.
     */
    private float focalLength;

    /**
     * -1 leaves optical stabilization unset; otherwise it holds LENS_OPTICAL_STABILIZATION_MODE_ON
     * for both preview and still requests.
     */
    private int stabilizationMode = -1;

    /**
     * Wraps the TextureView's SurfaceTexture. It is created in onSurfaceTextureAvailable and
     * released in onSurfaceTextureDestroyed, and it must exist before startCamera, which passes it
     * to isOutputSupportedFor and later to createCaptureSession.
     */
    private Surface previewSurface = null;
    // 辅助CameraCaptureSession实例
    private CameraCaptureSession captureSession = null;

    /**
     * Static, so its value carries over to new instances; start() uses it to choose between
     * opening the camera now and waiting for the surface listener.
     */
    private static boolean surfaceReady = false;

    /**
     * Set true once onConfigured has issued the repeating request, and false at the start of
     * stopCamera.
     */
    private boolean previewRunning = false;

    /**
     * The AF state of the previous frame, so the focus sound plays once when the state enters
     * PASSIVE_FOCUSED and not on every focused frame.
     */
    private int lastAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;

    static {
        // Runs once when the class loads and replaces the default uncaught-exception handler for
        // every thread in the process with the inherited exceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    /**
     * Only stores the manager and picks a lens. The device is not opened until start() or the
     * surface listener leads to startCamera.
     */
    public Camera2Preview(MainActivity activity, TextureView textureView) {
        super(activity, textureView);
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraIds = cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // If the id list could not be read or is empty the app exits. Otherwise the first listed
        // lens is used.
        if (cameraIds == null || cameraIds.length == 0) {
            Toast.makeText(activity, "你的设备没有摄像头", Toast.LENGTH_SHORT).show();
            System.exit(0);
        } else {
            cameraId = cameraIds[0];
        }
    }

    @Override
    public int getPreviewDimension(String qualifier) {
        // Returns the sensor active-array size, not the preview size: its width for the qualifier
        // "width", its height for any other string, and 0 until startCamera has read the
        // characteristics.
        int retValue = 0;
        if (activeArraySize != null) {
            if ("width".equals(qualifier)) {
                retValue = activeArraySize.width();
            } else {
                retValue = activeArraySize.height();
            }
        }
        return retValue;
    }

    @Override
    public void onRotationChanged(int rotation) {
    }

    @Override
    public int getDisplayOrientation() {
        return 0;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    // 读取拍照得到的JPEG数据
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Plane 0 of a JPEG image holds the whole compressed file. The bytes are copied out so
            // the image can be closed at once; otherwise the reader's two slots fill and later
            // captures stall.
            Image image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();
            // Mode 0 saves the photo; any other mode hands the bytes to an OcrTask on the app's
            // work handler, off the camera thread.
            if (app.getCameraMode() == 0) {
                savePhoto(bytes);
            } else {
                app.getWorkHandler().post(new FaceCameraBase.OcrTask(bytes, app, activity));
            }
        }
    };

    // 打开摄像头
    private CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {

        // 摄像头被打开时激发该方法
        @Override
        public void onOpened(CameraDevice device) {
            // The session must list every surface that any later request targets: previewSurface
            // for the repeating preview and the reader's surface for stills. imageReader already
            // exists because startCamera creates it before openCamera.
            cameraDevice = device;
            try {
                // 将预览surface作为参数传入后创建 CameraCAptureSession
                cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), sessionCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        // 摄像头连接断开时激发该方法
        @Override
        public void onDisconnected(CameraDevice device) {
            Log.e(tag, "CameraDevice.StateCallback onDisconnected");
            // Nulling cameraDevice makes onConfigured and captureStill return early if they run
            // after the device is lost.
            device.close();
            cameraDevice = null;
        }

        // 打开摄像头出现错误时激发该方法
        @Override
        public void onError(CameraDevice device, int error) {
            Log.e(tag, "CameraDevice.StateCallback onError");
            device.close();
            cameraDevice = null;
        }
    };
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            //FaceDetector

            Integer faceDetectMode = request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
            // Faces are read only when the request that made this frame asked for face statistics.
            // Any partial results are each passed to handleFaces; if there are none, the total
            // result is used.
            if (faceDetectMode != null && faceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                List<CaptureResult> captureResults = result.getPartialResults();
                if (captureResults.size() > 0) {
                    for (CaptureResult captureResult : captureResults) {
                        handleFaces(captureResult);
                    }
                } else {
                    handleFaces(result);
                }
            }

            // Frames without an AF state are skipped entirely, so lastAfState is updated only from
            // frames that report one.
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (afState == null) {
                return;
            }
            // CONTROL_AF_STATE_PASSIVE_FOCUSED    主动模式，已经对焦
            // 进行音效提示
            if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED && lastAfState != afState && !activity.isMuted()) {
                soundPool.play(soundIds.get("onfocus"), 1, 1, 0, 0, 1);
            }
            lastAfState = afState;
        }
    };
    // 初始化配置
    private CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        // 摄像头完成配置后激发该方法
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Returns if the device was closed between createCaptureSession and this callback.
            if (cameraDevice == null) {
                Log.e(tag, "mCameraDevice==null");
                return;
            }

            // The preview uses CONTINUOUS_VIDEO autofocus and targets only previewSurface;
            // captureStill builds its own request with CONTINUOUS_PICTURE focus aimed at the
            // reader.
            captureSession = session;
            Log.e(tag, "配置摄像头 onConfigured");
            try {
                // 创建预览请求
                captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // 设置预览的显示界面
            captureBuilder.addTarget(previewSurface);
            //AF对焦持续模式，如果支持连续对焦，这里就设置为连续自动对焦
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            // BIHEE设备上按镜头调整预览的旋转方向
            if ("BIHEE".equals(Build.MANUFACTURER)) {
                // On this manufacturer the first listed lens is shown rotated 180 degrees and
                // every other lens at 0.
                if (cameraId.equals(cameraIds[0])) {
                    if (textureView.getRotation() != 180) {
                        textureView.setRotation(180);
                    }
                } else {
                    if (textureView.getRotation() != 0) {
                        textureView.setRotation(0);
                    }
                }
            }
            // captureStill sets JPEG_ORIENTATION again on its own request, from the same
            // displayRotation.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, displayRotation);

            // The effect chosen in startCamera or nextColorEffect is reapplied on each new
            // session.
            if (effectMode != -1) {
                captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);
            }
            // 打开脸部识别

            if (app.getCameraMode() == 0 && faceDetectSupported && activity.getString(R.string.face_on).equals(faceState)) {
                // Hardware face statistics are requested only in camera mode 0, when the lens
                // reports a non-zero face count and faceState equals the face_on label.
                captureBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
            }

            // Applies stabilization only when startCamera found more than one available mode.
            if (stabilizationMode != -1) {
                captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, stabilizationMode);
            }

            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // 常亮模式时打开闪光灯
            if (flashMode == 2) {
                // Code 2 is the torch entry, so the torch stays lit in the preview. Codes 1 and 3
                // act only on the still request in captureStill.
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            captureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_PREVIEW);
            try {
                // 显示预览的图像

                session.setRepeatingRequest(captureBuilder.build(), captureCallback, backgroundHandler);
                // Each preview frame result goes to captureCallback on the background thread,
                // which drives the face overlay and the focus sound.
                Log.e(tag, "setRepeatingRequest被调用");
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Log.e(tag, "set preview builder failed." + e.getMessage());
            }

            // Set even when setRepeatingRequest has thrown.
            previewRunning = true;
        }

        // 配置摄像头失败时激发该方法
        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            Log.e(tag, "mSessionPreviewStateCallback onConfigureFailed");
        }
    };

    /**
     * Runs on the background thread. It reads the face array there and then moves the drawing and
     * the centre calculation onto the UI thread, where faceOverlay is touched.
     */
    private void handleFaces(final CaptureResult captureResult) {
        final Face[] facesInfo = captureResult.get(CaptureResult.STATISTICS_FACES);
        if (facesInfo == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay may be gone by the time the runnable runs, so it is checked on the
                // UI thread itself.
                if (faceOverlay == null) {
                    return;
                }
                // Face bounds use active-array coordinates, the same space as the crop in setZoom.
                // Example: faces centred at (100,200) and (300,400) give faceCenter (200,300),
                // using integer division.
                if (facesInfo.length > 0) {
                    faceOverlay.drawFrame(facesInfo, mirrored);
                    int totalCenterX = 0;
                    int totalCenterY = 0;

                    for (int i = 0; i < facesInfo.length; i++) {
                        totalCenterX += facesInfo[i].getBounds().centerX();
                        totalCenterY += facesInfo[i].getBounds().centerY();
                    }
                    // The Point is reused across frames. It is set to null when no faces are seen,
                    // which makes setZoom centre the crop on the sensor instead.
                    if (faceCenter == null) {
                        faceCenter = new Point(totalCenterX / facesInfo.length, totalCenterY / facesInfo.length);
                    } else {
                        faceCenter.set(totalCenterX / facesInfo.length, totalCenterY / facesInfo.length);
                    }

                } else {
                    faceOverlay.clearOverlay();
                    faceCenter = null;
                }
            }
        });

    }

    /**
     * Builds a separate still request aimed only at the reader and copies effect, crop,
     * stabilization, focal length and orientation into it. It then pauses the preview, captures
     * one frame and restarts the preview from captureBuilder 600 ms after the capture completes.
     */
    private void captureStill() {
        try {
            if (cameraDevice == null || captureSession == null) {
                return;
            }
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            if (effectMode != -1) {
                builder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);
            }
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Codes -1 and 0 use plain auto-exposure, 1 lets AE fire the flash as needed, and 3
            // always fires it. For 2 the value 2 is passed directly as FLASH_MODE, where it equals
            // FLASH_MODE_TORCH, keeping the torch on during the shot.
            switch (flashMode) {
                case -1:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    break;
                case 0:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    break;
                case 1:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
                case 2:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, flashMode);
                    break;
                case 3:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    break;
            }
            // When cropRegion is null the still is left uncropped, which matches the full active
            // array that setZoom sets when it resets.
            if (cropRegion != null) {
                builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }

            if (stabilizationMode != -1) {
                builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, stabilizationMode);
            }

            // A focal length is set only on lenses that list more than one, as chosen by setZoom.
            if (focalLengths != null) {
                builder.set(CaptureRequest.LENS_FOCAL_LENGTH, focalLength);
            }

            // JPEG quality uses the 1 to 100 scale; 90 is passed as a byte.
            builder.set(CaptureRequest.JPEG_ORIENTATION, displayRotation);
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) 90);
            // The repeating preview is stopped first so the still capture does not wait behind
            // queued preview frames; onCaptureCompleted restarts it.
            captureSession.stopRepeating();

            // Any pending messages with what value 100 on workHandler are dropped before the
            // capture starts.
            if (workHandler != null && workHandler.hasMessages(100)) {
                workHandler.removeMessages(100);
            }
            captureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    // Plays when exposure starts: the "kk" sound in mode 0 and the "decoder" sound
                    // in any other mode.
                    if (app.getCameraMode() == 0) {
                        soundPool.play(soundIds.get("kk"), 1, 1, 0, 0, 1);
                    } else {
                        soundPool.play(soundIds.get("decoder"), 1, 1, 0, 0, 1);
                    }
                }

                @Override
                public void onCaptureCompleted(final CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Integer flashState = result.get(CaptureResult.FLASH_STATE);
                    // When the result reports the flash fired, the flash sound is played 350 ms
                    // later on the background thread.
                    if (flashState != null && flashState == CaptureResult.FLASH_STATE_FIRED) {
                        if (backgroundHandler != null) {
                            backgroundHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    soundPool.play(soundIds.get("onflash"), 1, 1, 0, 0, 1);
                                }
                            }, 350);
                        }
                    }

                    // The preview restarts on the same session that ran the capture. If stopCamera
                    // runs first, its removeCallbacksAndMessages drops this pending restart.
                    if (backgroundHandler != null) {
                        backgroundHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (backgroundHandler != null && captureBuilder != null && session != null) {
                                    try {
                                        session.setRepeatingRequest(captureBuilder.build(), captureCallback, backgroundHandler);
                                    } catch (CameraAccessException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 600);
                    }
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // 开始相机操作
    private void startCamera() {
        // 实例化后台HandlerThread
        backgroundThread = new HandlerThread("Camera2");
        // The thread must be started before getLooper can return its looper. Every callback
        // registered below, including openCamera, imageListener and later the session callbacks,
        // runs on it.
        backgroundThread.start();
        // 获取与HandlerThread关联的Handler
        backgroundHandler = new Handler(backgroundThread.getLooper());
        try {
            // Characteristics are read fresh for each lens. mirrored is true only for a
            // front-facing lens, and the listener is told of it before the controls are rebuilt.
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // 设置镜像反转
            mirrored = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            resultCallback.onFacingChanged(mirrored);
            // The tables are rebuilt only when the lens changed since the last stop or switch; on
            // the first start previousCameraId is null, so they are always built. A lens with a
            // flash starts with flash off (code 0); a lens without one clears the table and
            // reports null.
            if (cameraId != previousCameraId) {
                if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    flashModes.put(activity.getResources().getString(R.string.flash_auto), 1);
                    flashModes.put(activity.getResources().getString(R.string.flash_off), 0);
                    // flash_on (3) fires the flash for the still capture only; flash_aways (2) keeps
                    // the torch lit.
                    flashModes.put(activity.getResources().getString(R.string.flash_on), 3);
                    flashModes.put(activity.getResources().getString(R.string.flash_aways), 2);
                    flashMode = 0;
                    resultCallback.onFlashModeChanged(findKeyByValue(flashModes, flashMode));

                } else {
                    if (!flashModes.isEmpty()) {
                        flashModes.clear();
                        flashMode = -1;
                    }
                    resultCallback.onFlashModeChanged(null);
                }
                // The normal label is always added, mapped to EFFECT_MODE_OFF. effectMode becomes
                // OFF only when the device lists OFF; otherwise it stays -1 and the effect is left
                // unset. Each other effect the device lists adds one label.
                int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
                if (modes != null) {
                    effectModes.clear();
                    List<Integer> modeList = new ArrayList<>();
                    for (int mode : modes) {
                        modeList.add(mode);
                    }
                    if (modeList.contains(CameraMetadata.CONTROL_EFFECT_MODE_OFF)) {
                        effectModes.put(activity.getString(R.string.mode_normal), CameraMetadata.CONTROL_EFFECT_MODE_OFF);
                        effectMode = CameraMetadata.CONTROL_EFFECT_MODE_OFF;
                    } else {
                        effectModes.put(activity.getString(R.string.mode_normal), CameraMetadata.CONTROL_EFFECT_MODE_OFF);
                        effectMode = -1;
                    }
                    if (modeList.contains(CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE)) {
                        effectModes.put(activity.getString(R.string.mode_negative), CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE);
                    }
                    if (modeList.contains(CameraMetadata.CONTROL_EFFECT_MODE_AQUA)) {
                        effectModes.put(activity.getString(R.string.mode_aqua), CameraMetadata.CONTROL_EFFECT_MODE_AQUA);
                    }
                    if (modeList.contains(CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD)) {
                        effectModes.put(activity.getString(R.string.mode_blackboard), CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD);
                    }
                    if (modeList.contains(CameraMetadata.CONTROL_EFFECT_MODE_MONO)) {
                        effectModes.put(activity.getString(R.string.mode_monocolor), CameraMetadata.CONTROL_EFFECT_MODE_MONO);
                    }
                    if (modeList.contains(CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE)) {
                        effectModes.put(activity.getString(R.string.mode_posterization), CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE);
                    }
                    if (modeList.contains(CameraMetadata.CONTROL_EFFECT_MODE_SEPIA)) {
                        effectModes.put(activity.getString(R.string.mode_sepia), CameraMetadata.CONTROL_EFFECT_MODE_SEPIA);
                    }
                    if (modeList.contains(CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE)) {
                        effectModes.put(activity.getString(R.string.mode_solarisation), CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE);
                    }
                    if (modeList.contains(CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD)) {
                        effectModes.put(activity.getString(R.string.mode_whiteboard), CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD);
                    }
                    // The UI always receives a label here: the normal label when no effect is
                    // applied, otherwise the label that maps to effectMode.
                    if (effectMode == -1) {
                        resultCallback.onColorEffectChanged(activity.getString(R.string.mode_normal));
                    } else {
                        resultCallback.onColorEffectChanged(findKeyByValue(effectModes, effectMode));
                    }
                } else {
                    if (!effectModes.isEmpty()) {
                        effectModes.clear();
                        effectMode = -1;
                    }
                    resultCallback.onColorEffectChanged(null);
                }
                // Face detection defaults to on the first time lens tables are built, and only if
                // no state was set earlier.
                if (faceState == null) {
                    faceState = activity.getString(R.string.face_on);
                }
            }

            // A maximum face count of 0 means the lens has no hardware face detection, and the
            // detection paths then rely on OpenCV frames only.
            faceDetectSupported = characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT) != 0;
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            resultCallback.onFaceStateChanged(faceState);

            // More than one focal length selects optical zoom, starting at the first listed
            // length. Otherwise zoomRatios is built for digital cropping.
            float[] list = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (list != null && list.length > 1) {
                Log.e(tag, "支持光学变焦: " + list.length + "种焦距变换");

                focalLengths = new ArrayList<>();
                for (float zoom : list) {
                    focalLengths.add(zoom);
                }
                focalLength = list[0];
            } else {
                focalLengths = null;
                Float maxzoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                // Level n gets the ratio step + (1 - step) / 10 * (10 - n) with step = 1 /
                // maxzoom. Example: maxzoom 4 gives step 0.25, so level 1 is 0.925 of the sensor
                // width and level 10 is 0.25, which is 4x.
                float step = 1 / maxzoom;
                zoomRatios = new ArrayList<>();
                zoomRatios.add(0, 1f);

                int zoom = 1;
                while (zoom < 11) {
                    zoomRatios.add(zoom, step + (1 - step) / 10 * (10 - zoom));
                    zoom++;

                }
            }
            resultCallback.onZoomChanged(0);

            final int[] stabilityModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);

            // More than one listed mode turns stabilization on; a single listed mode or none
            // leaves it unset.
            if (stabilityModes != null) {
                if (stabilityModes.length > 1) {
                    stabilizationMode = CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON;
                    Log.e(tag, "支持光学防抖：值是： " + stabilityModes.toString());
                } else {
                    // 光学防抖不可用
                    stabilizationMode = -1;
                }
            } else {
                stabilizationMode = -1;
            }

            // On API levels above 21 the preview surface is checked first. If it is unsupported, a
            // toast is shown and the method returns before the ImageReader is created or
            // openCamera is called.
            if (configurationMap != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (!configurationMap.isOutputSupportedFor(previewSurface)) {
                    Log.e(tag, "不支持此surfcae ");
                    Toast.makeText(activity, "安和相机不支持您的设备", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // The preview buffer is sized with chooseOptimalSize against the current view width
            // and height, so the view must already be laid out.
            Size optimalSize = chooseOptimalSize(configurationMap.getOutputSizes(SurfaceTexture.class), textureView.getWidth(), textureView.getHeight());
            surfaceTexture.setDefaultBufferSize(optimalSize.getWidth(), optimalSize.getHeight());
            Size largestSize = chooseLargestSize(configurationMap.getOutputSizes(ImageFormat.JPEG));
            // Stills use the largest JPEG size by area; two images can be held at once before one
            // must be closed.
            imageReader = ImageReader.newInstance(largestSize.getWidth(), largestSize.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
            // Opening is asynchronous; deviceCallback.onOpened continues the setup on the
            // background thread.
            cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);

        } catch (CameraAccessException e) {
            Log.e("CameraLog", "open camera failed." + e.getMessage());
        }
    }

    // 停止相机操作
    private void stopCamera() {
        // Repeating and in-flight captures are stopped before the session closes, and the reader
        // and the device close before the thread. Joining the thread after quitSafely means no
        // camera callback is still running when this returns.
        previewRunning = false;
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            captureSession.close();
            captureSession = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (backgroundThread != null) {
            // This also drops the delayed flash sound and preview restart that captureStill posts.
            backgroundHandler.removeCallbacksAndMessages(null);
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            backgroundThread = null;
        }


    }

    /**
     * Picks the size with the most pixels, keeping the earlier entry on ties; choices must not be
     * empty. Example: 4000x3000 (12,000,000) beats 3840x2160 (8,294,400).
     */
    private Size chooseLargestSize(Size[] choices) {
        Size temp = choices[0];
        for (Size choice : choices) {
            if (choice.getHeight() * choice.getWidth() > temp.getHeight() * temp.getWidth()) {
                temp = choice;
            }
        }
        return temp;
    }

    /**
     * Keeps only sizes at least as wide as the view and returns the one with the smallest area;
     * height is not compared. Example: for a width of 1080, both 1920x1080 and 1280x720 qualify,
     * so 1280x720 is returned. If none qualifies, the first entry is returned.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height) {
        List<Size> newList = new ArrayList<>();
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].getWidth() >= width) {
                newList.add(choices[i]);
            }
        }
        if (newList.size() > 0) {
            return Collections.min(newList, new SizeAreaComparator());
        }
        System.out.println("找不到合适的预览尺寸！！！");
        return choices[0];
    }

    /**
     * Orders sizes by pixel area with results -1, 0 or 1, as Collections.min in chooseOptimalSize
     * needs.
     */
    private class SizeAreaComparator implements Comparator<Size> {

        @Override
        public int compare(Size o, Size t1) {
            return compareSizesByArea(o, t1);
        }

        public int compareSizesByArea(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * After the base start, the camera opens at once if a surface is already ready. Otherwise this
     * object is registered as the listener, and onSurfaceTextureAvailable opens it.
     */
    @Override
    public void start() {
        super.start();
        if (!surfaceReady) {
            textureView.setSurfaceTextureListener(this);
        } else {
            startCamera();
        }
    }

    /**
     * Remembering the lens lets the next startCamera on the same lens keep its current flash and
     * effect choices.
     */
    @Override
    public void stop() {
        previousCameraId = cameraId;
        stopCamera();
        super.stop();
    }

    /**
     * 切换相机回调函数
     */
    @Override
    public void switchCamera() {
        // Moves to the next id and wraps from the last to the first. Example: with ids [a, b, c]
        // and c in use, a is chosen. Pending work on workHandler is cleared before the camera
        // restarts on the new lens.
        if (cameraIds.length > 1) {
            for (int i = 0; i < cameraIds.length; i++) {
                if (cameraId.equals(cameraIds[i])) {
                    previousCameraId = cameraId;
                    if (i == cameraIds.length - 1) {
                        cameraId = cameraIds[0];
                    } else {
                        cameraId = cameraIds[i + 1];
                    }
                    break;
                }
            }

            if (workHandler != null) {
                // 移除所有待处理的消息
                workHandler.removeCallbacksAndMessages(null);
            }

            // stopCamera and startCamera run in sequence on the calling thread; the new session
            // and preview appear later through the device and session callbacks.
            faceRecognizing = false;
            stopCamera();
            startCamera();
            if (app.getCameraMode() == 0) {
                if (!activity.getString(R.string.face_off).equals(faceState)) {
                    startSpeakTimer();
                }
            }


        } else {
            Toast.makeText(activity, "您的设备只有一个镜头", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 人脸语音切换的回调函数
     */
    @Override
    public void enableFaceDetection() {
        // 当前打开脸部识别状态时，语音识别脸部才有用
        if (activity.getString(R.string.face_on).equals(faceState)) {
            // Acts only while faceState is the face_on label. captureBuilder and captureSession
            // must already exist, as set in onConfigured. With hardware detection, OpenCV is also
            // enabled unless the "cancel_opencv" preference is set; without it, OpenCV is always
            // enabled.
            if (faceDetectSupported) {
                captureBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                if (!app.getPreferences().getBoolean("cancel_opencv", false)) {
                    openCvEnabled = true;
                }
                try {
                    captureSession.setRepeatingRequest(captureBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                openCvEnabled = true;
            }
            faceOverlay.setVisibility(View.VISIBLE);
            startSpeakTimer();
        }
    }

    @Override
    public void setZoom(int count) {
        // count is a zoom level. A count of 0 or less selects level 0, and larger values are
        // clamped to the last valid level. The chosen level is applied, resubmitted and reported.
        if (captureBuilder == null || captureSession == null) {
            Toast.makeText(activity, "暂时不能变焦", Toast.LENGTH_SHORT).show();
            return;
        }
        int level = 0;
        // The optical branch is taken when the lens lists several focal lengths, or when
        // zoomRatios was never built. Example: with three focal lengths, a count of 5 is clamped
        // to index 2 and a toast says the maximum is reached.
        if (focalLengths != null || zoomRatios == null) {
            if (count > 0) {
                level = count;
                if (level >= focalLengths.size()) {
                    level = focalLengths.size() - 1;
                    Toast.makeText(activity, "已经放到最大", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "已经缩到最小", Toast.LENGTH_SHORT).show();
            }
            // 光学变焦：切换镜头焦距
            focalLength = focalLengths.get(level);
            captureBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, focalLength);
        } else {
            if (count > 0) {
                level = count;
                if (level > 10) {
                    level = 10;
                }
                if (cropRegion == null) {
                    cropRegion = new Rect();
                }
                // The crop keeps the sensor's aspect ratio. Example: a 4000x3000 active array at
                // ratio 0.5 gives half-sizes 1000 and 750, so the centred crop is
                // (1000,750)-(3000,2250).
                float ratio = zoomRatios.get(level);

                int xCenterSize = (int) Math.floor(activeArraySize.width() * ratio / 2);
                int yCenterSize = (int) Math.floor(activeArraySize.height() * ratio / 2);

                // When a face was seen, the crop is centred on the average face centre rather than
                // on the sensor centre.
                if (faceCenter != null) {
                    // 这里随着脸部中心就行调整，注意，不要太过放大，不能大于设置的。
                    Rect temp = new Rect(faceCenter.x - xCenterSize, faceCenter.y - yCenterSize, faceCenter.x + xCenterSize, faceCenter.y + yCenterSize);
                    // Example: active array (0,0,4000,3000), face centre (300,1500) and half-sizes
                    // 1000 and 750 give temp (-700,750,1300,2250). offsetX is 700, so the crop
                    // becomes (0,750,2000,2250). Because the ratio is at most 1, the crop never
                    // exceeds the array and one shift is enough.
                    if (!activeArraySize.contains(temp)) {
                        Matrix matrix = new Matrix();
                        // the crop is moved, not flipped, back inside the active array
                        float offsetX = Math.max(activeArraySize.left - temp.left, 0);
                        float offsetY = Math.max(activeArraySize.top - temp.top, 0);
                        float height = 1;
                        float weight = 1;
                        // scaleX scaleY大于0，则不翻转
                        if (temp.right > activeArraySize.right) {
                            offsetX = activeArraySize.right - temp.right;
                        }
                        if (temp.bottom > activeArraySize.bottom) {
                            offsetY = activeArraySize.bottom - temp.bottom;
                        }
                        matrix.setScale(weight, height);
                        matrix.postTranslate(offsetX, offsetY);
                        RectF rectF = new RectF(temp);
                        matrix.mapRect(rectF);
                        rectF.round(temp);
                    }
                    cropRegion.set(temp);
                } else {
                    // Without a face the crop is centred on the active array.
                    cropRegion.set(activeArraySize.centerX() - xCenterSize, activeArraySize.centerY() - yCenterSize, activeArraySize.centerX() + xCenterSize, activeArraySize.centerY() + yCenterSize);
                }

                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            } else if (cropRegion != null) {
                // Level 0 resets the preview to the full active array and clears cropRegion, so
                // stills are no longer cropped.
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, activeArraySize);
                cropRegion = null;
            }
            // Only the digital branch records the level in the static field.
            zoomLevel = level;
        }

        try {
            captureSession.setRepeatingRequest(captureBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Reports the clamped level, not the requested count.
        resultCallback.onZoomChanged(level);
    }

    @Override
    public void nextFlashMode(String status) {

        // status is the current label. The next mode is the following label in string order,
        // wrapping to the first, so the cycle follows label text and not the numeric codes.
        if (!flashModes.isEmpty()) {
            String nextFlashKey = flashModes.higherKey(status);
            if (nextFlashKey == null) {
                nextFlashKey = flashModes.firstKey();
            }
            flashMode = flashModes.get(nextFlashKey);
            // Leaving torch mode turns the torch off in the preview; entering it below turns it
            // on. The auto, off and fire-on-capture codes act only on the next still request.
            if (activity.getString(R.string.flash_aways).equals(status)) {
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                try {
                    captureSession.setRepeatingRequest(captureBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

            if (activity.getString(R.string.flash_aways).equals(nextFlashKey)) {
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                try {
                    captureSession.setRepeatingRequest(captureBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

            resultCallback.onFlashModeChanged(nextFlashKey);
        } else {
            Toast.makeText(activity, "不支持闪光灯模式", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Note:此函数必须在openCamera后调用,颜色模式切换的回调函数
     */
    @Override
    public void nextColorEffect(String message) {
        // The notSupport label means no effects are offered, so the call does nothing.
        if (activity.getString(R.string.notSupport).equals(message)) {
            return;
        }
        if (captureBuilder != null && captureSession != null && !effectModes.isEmpty()) {
            String nextEffectKey;
            // From the normal label the cycle goes straight to negative when that effect exists.
            // From any other label it follows sorted label order and wraps to the first.
            if (message.equals(activity.getString(R.string.mode_normal)) && effectModes.containsKey(activity.getString(R.string.mode_negative))) {
                nextEffectKey = activity.getString(R.string.mode_negative);
            } else {
                nextEffectKey = effectModes.higherKey(message);
                if (nextEffectKey == null) {
                    nextEffectKey = effectModes.firstKey();
                }
            }
            effectMode = effectModes.get(nextEffectKey);
            captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);
            try {
                captureSession.setRepeatingRequest(captureBuilder.build(), captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            resultCallback.onColorEffectChanged(nextEffectKey);
        } else {
            Toast.makeText(activity, "暂时不能改变颜色效果模式", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 拍照的回调函数
     */
    @Override
    public void takePicture() {
        // Camera modes 10 and above never take a still picture.
        if (app.getCameraMode() < 10) {
            captureStill();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The SurfaceTexture is kept for setDefaultBufferSize in startCamera, and the Surface is
        // created before startCamera so it can be checked and added to the session.
        this.surfaceTexture = surfaceTexture;
        previewSurface = new Surface(this.surfaceTexture);
        surfaceReady = true;
        startCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.e(tag, "SurfaceTextureAvailable破坏");
        // Only the device and the surface are released here; the session, reader and thread are
        // left for stopCamera. Returning true tells TextureView that the SurfaceTexture can be
        // released.
        surfaceReady = false;
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
        }
        previewSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Called on each preview frame drawn into the view. The OpenCV path runs only in mode 0
        // with OpenCV enabled and a loaded cascade.
        if (app.getCameraMode() == 0) {
            if (openCvEnabled) {
                if (faceCascade != null) {
                    // In mode 0 a quarter-size frame is sent for detection once every seven
                    // texture updates, as frameCount counts 0 to 6.
                    if (frameCount >= 6) {
                        frameCount = 0;
                        // 通过textureview获取Bitmap图片
                        Bitmap bitmap = textureView.getBitmap(textureView.getWidth() / 4, textureView.getHeight() / 4);
                        if (bitmap != null) {
                            app.getWorkHandler().post(new FaceCameraBase.FaceDetectTask(bitmap));
                        }
                    } else {
                        frameCount++;
                    }
                }
            }
        } else {
            // In any mode other than 0, face features still active from mode 0 are torn down:
            // hardware statistics off, overlay cleared and hidden, and the speak timer cancelled.
            if (speakTimer != null || faceRects.size() != 0) {
                // 取消脸部识别,speakTimer != null这个语句是因为人未动，导致不能取消
                if (faceDetectSupported) {
                    captureBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
                    try {
                        captureSession.setRepeatingRequest(captureBuilder.build(), captureCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
                faceOverlay.clearOverlay();
                faceOverlay.clearFaces();
                faceOverlay.setVisibility(View.GONE);
                cancelSpeakTimer();
            }
            // Mode 10 sends a tenth-size frame for detection once every 61 updates, as frameCount
            // counts 0 to 60; it does not check openCvEnabled or faceCascade.
            if (app.getCameraMode() == 10) {
                if (frameCount >= 60) {
                    frameCount = 0;
                    // 通过textureview获取Bitmap图片
                    Bitmap bitmap = textureView.getBitmap(textureView.getWidth() / 10, textureView.getHeight() / 10);
                    if (bitmap != null) {
                        app.getWorkHandler().post(new FaceCameraBase.FaceDetectTask(bitmap));
                    }
                } else {
                    frameCount++;
                }
            }
        }
    }

    /**
     * 人脸识别
     *
     * @param state
     */
    @Override
    public void toggleFaceDetection(String state) {
        // state is the current label and is flipped: the face_on label turns detection off, and
        // any other label turns it on. Nothing happens until the builder, the session and the
        // overlay all exist.
        if (activity.getString(R.string.notSupport).equals(state)) {
            return;
        }
        if (captureBuilder != null && captureSession != null && faceOverlay != null) {
            if (faceDetectSupported) {
                // With hardware detection, the statistics mode and the OpenCV flag change together
                // and the preview is resubmitted. Without it, only OpenCV, the overlay and the
                // speak timer are toggled.
                if (activity.getString(R.string.face_on).equals(state)) {
                    captureBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
                    openCvEnabled = false;
                    faceState = activity.getString(R.string.face_off);
                    faceOverlay.clearOverlay();
                    faceOverlay.clearFaces();
                    faceOverlay.setVisibility(View.GONE);
                    cancelSpeakTimer();
                } else {
                    captureBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                    if (!app.getPreferences().getBoolean("cancel_opencv", false)) {
                        openCvEnabled = true;
                    }
                    faceState = activity.getString(R.string.face_on);
                    faceOverlay.setVisibility(View.VISIBLE);
                    startSpeakTimer();
                }
                try {
                    captureSession.setRepeatingRequest(captureBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                // 这里还是保留了该语音状态，当切换相机的时候，人脸识别不能只能语音播报
                if (activity.getString(R.string.face_on).equals(state)) {
                    faceState = activity.getString(R.string.face_off);
                    openCvEnabled = false;
                    faceOverlay.clearFaces();
                    faceOverlay.setVisibility(View.GONE);
                    super.cancelSpeakTimer();
                } else {
                    faceState = activity.getString(R.string.face_on);
                    faceOverlay.setVisibility(View.VISIBLE);
                    openCvEnabled = true;
                    super.startSpeakTimer();
                }
            }
            // The new state is reported on both paths, so the UI stays in step with faceState.
            resultCallback.onFaceStateChanged(faceState);
        }
    }

}
