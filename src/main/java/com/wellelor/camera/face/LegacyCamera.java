/*
 * Runs a camera through the android.hardware.Camera API onto a TextureView and feeds detected
 * faces to an overlay. start creates a handler thread, then opens the camera at once or, with no
 * surface yet, from onSurfaceTextureAvailable. stop saves the camera id, releases the camera and
 * quits that thread. openCamera configures flash, focus, zoom, colour effect and picture and
 * preview sizes, then starts preview and hardware face detection. onSurfaceTextureUpdated samples
 * reduced frames for FaceDetectTask. takePicture clears previewing, and the picture callback saves
 * or hands off the JPEG and posts a delayed message that restarts preview on the handler thread.
 */
package com.wellelor.camera.face;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.wellelor.camera.MainActivity;
import com.wellelor.camera.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import static android.hardware.Camera.Parameters.ANTIBANDING_60HZ;
import static android.hardware.Camera.Parameters.ANTIBANDING_AUTO;
import static android.hardware.Camera.Parameters.EFFECT_AQUA;
import static android.hardware.Camera.Parameters.EFFECT_BLACKBOARD;
import static android.hardware.Camera.Parameters.EFFECT_MONO;
import static android.hardware.Camera.Parameters.EFFECT_NEGATIVE;
import static android.hardware.Camera.Parameters.EFFECT_NONE;
import static android.hardware.Camera.Parameters.EFFECT_POSTERIZE;
import static android.hardware.Camera.Parameters.EFFECT_SEPIA;
import static android.hardware.Camera.Parameters.EFFECT_SOLARIZE;
import static android.hardware.Camera.Parameters.EFFECT_WHITEBOARD;
import static android.hardware.Camera.Parameters.FLASH_MODE_AUTO;
import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_ON;
import static android.hardware.Camera.Parameters.FLASH_MODE_RED_EYE;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;
import static android.hardware.Camera.Parameters.FOCUS_MODE_MACRO;
import static android.hardware.Camera.Parameters.SCENE_MODE_AUTO;
import static android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO;

/**
 * 摄像头 SurfaceAPI 5.0 之前
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LegacyCamera extends FaceCameraBase
{

    private final String tag="类 CameraLessThan21";

    /**
     * A static initializer runs once when the class loads, so the default handler is installed for
     * the whole process and covers every thread without a handler of its own.
     */
    static
    {
        //崩溃日志捕获
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }


    private Camera             camera;                   // 摄像头对象
    /**
     * Static, so the value is shared by all instances and outlives any one of them; start uses it
     * to decide whether to open the camera now or wait for the surface callback.
     */
    private static boolean     surfaceReady;             // 标记Surface准备好了

    private Camera.Parameters  cameraParameters=null;    // 实时更新参数
    /**
     * Also static; openCamera fills it through Camera.getCameraInfo, and computeDisplayOrientation
     * reads facing and orientation from whichever camera was opened last.
     */
    private static Camera.CameraInfo cameraInfo;         // 摄像头相关信息
    private Camera.Size        previewSize =null;        // 预览尺寸
    private String             colorEffect       =null;  // 颜色效果,目前是保存样式
    private String             flashMode         =null;  // 闪光效果

    private Matrix             matrix          =new Matrix();
    private CameraHandler      cameraHandler;
    private HandlerThread      handlerThread   =null;    // 摄像头任务线程
    /**
     * takePicture clears this flag and restartPreview sets it again. takePicture,
     * onRotationChanged and toggleFaceDetection act only while it is true, and restartPreview acts
     * only while it is false.
     */
    private boolean            previewing      =false;   // 预览是否已开启
    private int                cameraId        =0;       // 摄像头ID
    private int                cameraCount;              // 摄像头个数
    private boolean            soundEnabled    =false;   // 快门是否静音
    private int                lastCameraId=-1;          // 来回切换摄像头时需要,只有在摄像头正常切换后才会更改
    /**
     * Keyed by localized label and sorted by that label, so nextFlashMode cycles in label order,
     * not in the order the modes were added.
     */
    private TreeMap<String,String> flashModes  =new TreeMap<>();// 闪光效果
    private TreeMap<String,String> colorEffects =new TreeMap<>();// 颜色效果
    /**
     * This is the zoom step size, not the hardware maximum; 0 means zoom is off and setZoom
     * refuses.
     */
    private int maxZoom                         =0;       // 最大拉近镜头参数




    public LegacyCamera(MainActivity activity, TextureView textureView)
    {
        super(activity, textureView);

        //低版本摄像头
        cameraInfo=new Camera.CameraInfo();

        // With no camera the process exits right after the toast, so later methods can assume at
        // least one camera id.
        cameraCount=Camera.getNumberOfCameras();
        if (cameraCount==0)
        {
            Toast.makeText(activity,"你的设备没有摄像头",Toast.LENGTH_LONG).show();
            System.exit(0);
        }


    }

    //---------------------------------基类生命周期回调方法------------------------------------
    @Override
    public void enableFaceDetection() {
        // Acts only when the stored state is the on label. Hardware detection and OpenCV detection
        // are enabled separately, OpenCV unless the cancel_opencv preference is true.
        if (activity.getString(R.string.face_on).equals(faceState))
        {
            //人脸识别库对面部进行分析,标出人脸位置
            if (faceDetectSupported)
            {
                camera.startFaceDetection();
            }
            //启用OpenCV人脸检测
            if(!app.getPreferences().getBoolean("cancel_opencv", false))
            {
                openCvEnabled=true;
            }
            faceOverlay.setVisibility(View.VISIBLE);
            startSpeakTimer();
        }
    }





    /**
     * Returns the clockwise angle given to setDisplayOrientation so the preview appears upright
     * for the current display rotation.
     */
    private int computeDisplayOrientation(Activity activity){
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees  = 0;

        switch (rotation)
        {
            case Surface.ROTATION_90:degrees = 90;break;
            case Surface.ROTATION_180:degrees = 180;break;
            case Surface.ROTATION_270:degrees = 270;break;
        }

        // Back camera (the else branch): orientation minus display rotation, with 360 added to
        // keep the result non-negative. Example: orientation 90 at rotation 270 gives
        // (90-270+360)%360 = 180.
        int result;
        //说明对应的cameraId是前置摄像头
        if (cameraInfo.facing== Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front camera: the sensor angle plus the display rotation is negated modulo 360
            // because the front preview is mirrored. Example: orientation 270 at rotation 0 gives
            // 270, then 90.
            result = (cameraInfo.orientation + degrees)%360;
            result = (360-result)%360;//与显示方向一致
        }
        else result = (cameraInfo.orientation-degrees+360)%360;//说明对应的cameraId是后置摄像头
        return result;

    }




    /**
     * 打开摄像头,配置参数并开始预览
     */
    private void openCamera()
    {
        // Does nothing while a camera is open. A failed open leaves camera null, so a later call
        // retries.
        if (camera==null)
        {

            try
            {
                camera=Camera.open(cameraId); //1：前置摄像头  0：后置摄像头
                // Fills the shared cameraInfo for this id; sensorOrientation, mirrored and the
                // display orientation all come from it.
                Camera.getCameraInfo(cameraId,cameraInfo);//活动中获取摄像头信息
                sensorOrientation=cameraInfo.orientation;
                mirrored=cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT; //本地镜像变量并更改图标
                resultCallback.onFacingChanged(mirrored);
                // 获取摄像头参数
                cameraParameters=camera.getParameters();

//-----------------------------------设置闪光灯----------------------------------------------
                List<String> supportedFlash ;
                // The saved flash mode is reused only when the same camera is reopened, as after
                // stop. After switchCamera, lastCameraId differs, so the list is rebuilt for the
                // new hardware.
                if (flashMode!=null && lastCameraId==cameraId)
                {
                    cameraParameters.setFlashMode(flashMode);
                }
                else
                {
                    supportedFlash=cameraParameters.getSupportedFlashModes();
                    if (supportedFlash!=null && supportedFlash.size()!=0)
                    {
                        flashModes.clear();
                        if(supportedFlash.contains(FLASH_MODE_OFF))
                            flashModes.put(activity.getResources().getString(R.string.flash_off),FLASH_MODE_OFF);

                        if(supportedFlash.contains(FLASH_MODE_ON))
                            flashModes.put(activity.getResources().getString(R.string.flash_on),FLASH_MODE_ON);

                        if(supportedFlash.contains(FLASH_MODE_RED_EYE))
                            flashModes.put(activity.getResources().getString(R.string.flash_red_eye),FLASH_MODE_RED_EYE);

                        if(supportedFlash.contains(FLASH_MODE_TORCH))
                            flashModes.put(activity.getResources().getString(R.string.flash_aways),FLASH_MODE_TORCH);

                        // Auto is the default when the camera offers it; otherwise the first mode
                        // the camera reports is used.
                        if(supportedFlash.contains(FLASH_MODE_AUTO))
                        {
                            flashModes.put(activity.getResources().getString(R.string.flash_auto),FLASH_MODE_AUTO);
                            flashMode=FLASH_MODE_AUTO;
                        }
                        else flashMode=supportedFlash.get(0);

                        // The UI gets the label found in flashModes for the chosen driver value.
                        cameraParameters.setFlashMode(flashMode);
                        resultCallback.onFlashModeChanged(findKeyByValue(flashModes,flashMode));
                    }
                    else
                    {
                        // With no flash support, the map and mode are emptied so nextFlashMode
                        // refuses to cycle.
                        if (!flashModes.isEmpty())
                        {
                            flashModes.clear();
                            flashMode=null;
                        }
                        resultCallback.onFlashModeChanged(null);
                    }
                }
//-----------------------------------设置闪光灯----------------------------------------------

                //自动对焦,或微观聚焦
                List<String> focusModes=cameraParameters.getSupportedFocusModes();
                // Auto focus is preferred and macro is the fallback. With neither, the camera's
                // default focus mode stays and autoFocus is not started below.
                if (focusModes!=null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                else if (focusModes!=null && focusModes.contains(FOCUS_MODE_MACRO))
                    cameraParameters.setFocusMode(FOCUS_MODE_MACRO);

                //通过参数设置快门音效
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    ShutterSoundController shutterSoundController=new ShutterSoundController(camera,cameraInfo);
                    // soundEnabled takes whatever setShutterSound returns and decides in onShutter
                    // whether the app plays its own sound; below API 17 it stays false.
                    soundEnabled = shutterSoundController.setShutterSound(false);
                }

                // 变焦
                if (cameraParameters.isZoomSupported())
                {
                    // The zoom range is split into 10 steps that setZoom multiplies back.
                    // Example: getMaxZoom 99 gives 9, so step 10 is 90 and never exceeds the
                    // maximum. A maximum under 10 gives 0, which disables zoom.
                    maxZoom=(int)Math.floor(cameraParameters.getMaxZoom()/10F);
                    // The zoom UI is reset to level 0 each time the camera opens.
                    resultCallback.onZoomChanged(0); //更新变焦界面
                }
                else Toast.makeText(activity, "您的设备不支持变焦", Toast.LENGTH_SHORT).show();

                // 图片格式
                List<Integer> picturePixels = cameraParameters.getSupportedPictureFormats();
                if (picturePixels!=null && picturePixels.contains(ImageFormat.JPEG))
                    cameraParameters.setPictureFormat(ImageFormat.JPEG);

//-----------------------------------设置颜色效果----------------------------------------------
                List<String> supportedEffect ;
                // Same reuse rule as for flash: the saved effect is applied only when the same
                // camera id is reopened.
                if (colorEffect!=null && lastCameraId==cameraId)
                {
                    cameraParameters.setColorEffect(colorEffect);
                }
                else
                {
                    supportedEffect=cameraParameters.getSupportedColorEffects();
                    if (supportedEffect!=null)
                    {
                        colorEffects.clear();
                        // Cleared first so the fallback below can tell whether the none effect was
                        // found.
                        colorEffect=null;
                        if(supportedEffect.contains(EFFECT_NONE))
                        {
                            colorEffects.put(activity.getResources().getString(R.string.mode_normal),EFFECT_NONE);
                            colorEffect=EFFECT_NONE;
                        }
                        if(supportedEffect.contains(EFFECT_NEGATIVE))
                            colorEffects.put(activity.getResources().getString(R.string.mode_negative),EFFECT_NEGATIVE);
                        if(supportedEffect.contains(EFFECT_AQUA))
                            colorEffects.put(activity.getResources().getString(R.string.mode_aqua),EFFECT_AQUA);
                        if(supportedEffect.contains(EFFECT_BLACKBOARD))
                            colorEffects.put(activity.getResources().getString(R.string.mode_blackboard),EFFECT_BLACKBOARD);

                        if(supportedEffect.contains(EFFECT_MONO))
                            colorEffects.put(activity.getResources().getString(R.string.mode_monocolor),EFFECT_MONO);
                        if(supportedEffect.contains(EFFECT_POSTERIZE))
                            colorEffects.put(activity.getResources().getString(R.string.mode_posterization),EFFECT_POSTERIZE);
                        if(supportedEffect.contains(EFFECT_SEPIA))
                            colorEffects.put(activity.getResources().getString(R.string.mode_sepia),EFFECT_SEPIA);
                        if(supportedEffect.contains(EFFECT_SOLARIZE))
                            colorEffects.put(activity.getResources().getString(R.string.mode_solarisation),EFFECT_SOLARIZE);
                        if(supportedEffect.contains(EFFECT_WHITEBOARD))
                            colorEffects.put(activity.getResources().getString(R.string.mode_whiteboard),EFFECT_WHITEBOARD);

                        if (colorEffect==null)
                        {
                            // Without the none effect, the first effect the camera reports becomes
                            // the current one.
                            colorEffect=supportedEffect.get(0);
                        }

                        cameraParameters.setColorEffect(colorEffect);
                        resultCallback.onColorEffectChanged(findKeyByValue(colorEffects,colorEffect));
                    }
                    else
                    {
                        if (!colorEffects.isEmpty())
                        {
                            colorEffects.clear();
                            colorEffect=null;
                        }
                        resultCallback.onColorEffectChanged(null);
                    }
                }
//-----------------------------------设置颜色效果----------------------------------------------

                // 照片尺寸取最大
                Camera.Size maxPictureSize=largestSize(cameraParameters.getSupportedPictureSizes());

                // An empty or missing size list throws here, and the catch below then releases the
                // camera.
                Log.e(tag, "照片尺寸是    "+maxPictureSize.width+" "+maxPictureSize.height);
                cameraParameters.setPictureSize(maxPictureSize.width,maxPictureSize.height);
                // JPEG quality on the 0 to 100 scale.
                cameraParameters.setJpegQuality(90);

                List<String> supportedAntibanding = cameraParameters.getSupportedAntibanding();
                if (supportedAntibanding!=null)
                {
                    // 60 Hz antibanding is preferred over auto; if the camera lists neither, its
                    // default is kept.
                    if (supportedAntibanding.contains(ANTIBANDING_60HZ))
                        cameraParameters.setAntibanding(ANTIBANDING_60HZ);
                    else if (supportedAntibanding.contains(ANTIBANDING_AUTO))
                        cameraParameters.setAntibanding(ANTIBANDING_AUTO);
                }

                //人脸识别功能默认开启
                faceDetectSupported=false;
                // Hardware detection counts as supported only when the camera reports a nonzero
                // face limit. The listener is attached before preview, so results reach
                // faceCallback.
                if (cameraParameters.getMaxNumDetectedFaces()!=0)
                {

                    faceDetectSupported=true;
                    camera.setFaceDetectionListener(faceCallback);
                }
                // The face state persists across reopens and switches; it defaults to on only the
                // first time.
                if (faceState==null)
                    faceState=activity.getString(R.string.face_on);
                resultCallback.onFaceStateChanged(faceState);

                //选取不小于显示尺寸的最小预览尺寸
                previewSize = chooseBigEnoughPreviewSize(cameraParameters.getSupportedPreviewSizes(),textureView.getWidth(), textureView.getHeight());
                // Before layout the view size can be 0x0. Every size then qualifies, and the one
                // with the smallest area is picked.
                cameraParameters.setPreviewSize(previewSize.width,previewSize.height);

                List<String> supportedScene = cameraParameters.getSupportedSceneModes();
                if (supportedScene!=null)
                {
                    if (supportedScene.contains(SCENE_MODE_AUTO))
                        cameraParameters.setSceneMode(SCENE_MODE_AUTO);
                }

                List<String> supportedWB = cameraParameters.getSupportedWhiteBalance();
                if (supportedWB!=null)
                {
                    if (supportedWB.contains(WHITE_BALANCE_AUTO))
                        cameraParameters.setWhiteBalance(WHITE_BALANCE_AUTO);
                }

                // Sets the rotation written into captured JPEGs, separate from the on-screen
                // orientation set below.
                cameraParameters.setRotation(displayRotation);
                // All queued settings reach the driver in this single call; a rejected combination
                // throws and ends in the catch.
                camera.setParameters(cameraParameters);
                // Needs the SurfaceTexture stored by onSurfaceTextureAvailable, which is why start
                // waits for the surface before opening.
                camera.setPreviewTexture(surfaceTexture);
                camera.setDisplayOrientation(computeDisplayOrientation(activity));

                // previewing is set before startPreview. If anything here throws, the camera is
                // released below so that the next openCamera opens it again.
                previewing=true;
                camera.startPreview();

                // Face detection starts only after startPreview, and only in camera mode 0 with
                // the state on.
                if (faceDetectSupported && activity.getString(R.string.face_on).equals(faceState) && app.getCameraMode() == 0)
                {
                    camera.startFaceDetection();
                }

                //开始自动对焦
                if (cameraParameters.getFocusMode().equals(FOCUS_MODE_AUTO) || cameraParameters.getFocusMode().equals(FOCUS_MODE_MACRO))
                {
                    camera.autoFocus(autoFocusCallback);
                }
            }
            catch (Exception e)
            {
                // Any failure above ends here: preview is marked off and the camera is released so
                // nothing keeps holding the device.
                e.printStackTrace();
                previewing=false;
                if (camera!=null)
                {
                    camera.release();
                    camera=null;
                }
            }
        }
    }

    /**
     * 当应用暂停或锁屏后,进入前台
     */
    @Override
    public void start()
    {
        Log.e(tag, "onResume");
        //必须在onResume开启自己的线程与摄像头建立联系
        handlerThread=new HandlerThread("huawei");
        handlerThread.start();
        // Restart-preview messages, flash sounds and the mode-0 FaceDetectTask jobs all run on
        // this thread's looper.
        cameraHandler=new CameraHandler(this,handlerThread.getLooper());
        super.start();

        // Before the surface exists, opening waits for onSurfaceTextureAvailable; otherwise the
        // camera opens now.
        if (!surfaceReady)
            textureView.setSurfaceTextureListener(this);
        else openCamera();
    }


    @Override
    public void stop()
    {
        Log.e(tag, "onPause");
        // Recording the current id before release lets the next openCamera keep the chosen
        // flash and color effect.
        lastCameraId=cameraId;
        releaseCamera();

        if (handlerThread!=null)
        { //移除与摄像头相关联的任务(回调完成)
            // Pending preview restarts, sounds and detection jobs are dropped before the looper
            // quits. cameraHandler is then null, so pictureCallback skips its posts.
            cameraHandler.removeCallbacksAndMessages(null);
            handlerThread.quit();
            cameraHandler=null;
        }
        super.stop();
    }
    //------------------------------------生命周期回调结束----------------------------------------------------------




    /**
     * 释放摄像头
     */
    private void releaseCamera()
    {
        if (camera!=null)
        {
            // Stops hardware detection under the same conditions that started it, and before
            // preview stops.
            if (faceDetectSupported && activity.getString(R.string.face_on).equals(faceState))
            {
                camera.stopFaceDetection();
            }
            camera.stopPreview();
            camera.release();
            camera=null;
        }
    }

    private class SizeComparator implements Comparator<Camera.Size>
    {
        @Override
        public int compare(Camera.Size first,
                           Camera.Size second) {
            return compareSizes(first,
                    second);
        }

        public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
            // Areas and their difference are computed as long so they cannot overflow int; signum
            // reduces the result to -1, 0 or 1.
            long l = (long) lhs.width * lhs.height - (long) rhs.width
                    * rhs.height;
            return Long.signum(l);
        }
    }

    /**
     * 返回尺寸最大的Size
     */
    private Camera.Size largestSize(List<Camera.Size> supportedSizes)
    {
        // Starts from the first entry and replaces it only on a strictly larger area, so ties keep
        // the earlier size; an empty list throws.
        Camera.Size largestSize=supportedSizes.get(0);
        int largestArea=supportedSizes.get(0).height*supportedSizes.get(0).width;
        for(Camera.Size s:supportedSizes){
            int area=s.width*s.height;
            if(area>largestArea){
                largestSize =s;
                largestArea=area;
            }
        }
        return largestSize;
    }

    /**
     * 选择足够大的最小预览尺寸,没有则返回第一个
     */
    private Camera.Size chooseBigEnoughPreviewSize(List<Camera.Size> sizes, int minWidth, int minHeight)
    {
        List<Camera.Size> bigEnough = new ArrayList<>();
        for (Camera.Size size : sizes) {
            // A size qualifies only if it covers both dimensions. Example: for a 1280x720 view,
            // from 1920x1080, 1280x720 and 640x480 the first two qualify, and 1280x720 wins with
            // the smaller area.
            if ((size.width >= minWidth) && (size.height >= minHeight))
                bigEnough.add(size);
        }
        if (bigEnough.size() > 0) {
            System.out.println("合适的预览尺寸！！bigEnough.size()=" + bigEnough.size()+"个");
            return Collections.min(bigEnough, new SizeComparator());
        }
        System.out.println("找不到合适的预览尺寸！！！");

        // No size covers the view, so the camera's first listed size is used whatever its area.
        return sizes.get(0);
    }

    // 切换摄像头
    @Override
    public void switchCamera()
    {
        //将前=>后/后=>前
        if (cameraId<(cameraCount-1))
        {
            // Ids advance 0, 1, and so on up to cameraCount-1, then wrap to 0. lastCameraId takes
            // the old id, so openCamera rebuilds the flash and effect lists for the new camera.
            lastCameraId=cameraId;
            cameraId++;
        }
        else
        {
            // With a single camera the id is already 0 and is also the last id, so the method
            // returns without reopening anything.
            if (cameraId==0)
                return;
            lastCameraId=cameraId;
            cameraId=0;
        }


        // workHandler belongs to the base class; its pending tasks belong to the previous camera.
        if (workHandler!=null)
        {
            //切换了摄像头,移除之前还未执行完的任务
            workHandler.removeCallbacksAndMessages(null);
        }
        //最好立刻终止正在进行的人脸识别操作
        faceRecognizing=false;

        //重新打开摄像头
        releaseCamera();
        // Release must come before open, because openCamera does nothing while camera is non-null.
        openCamera();

        // The timer restarts only in camera mode 0 when the face state is not off.
        if(app.getCameraMode()==0 && !activity.getString(R.string.face_off).equals(faceState))
            super.startSpeakTimer();  //成功切换后重启定时器
    }

    /**
     * 调整变焦级别(0-10)
     */
    @Override
    public void setZoom(int level)
    {
        if (cameraParameters!=null && camera!=null && maxZoom!=0)
        {
            // The level is clamped to 0..10 and multiplied by the step. Example: with maxZoom 9,
            // level 7 sets zoom 63, and level 15 is clamped to 10, giving 90.
            if (level<=0)
                level=0;
            else if (level>10)
                level=10;

            int zoomValue=maxZoom*level;
            cameraParameters.setZoom(zoomValue);
            camera.setParameters(cameraParameters);
            resultCallback.onZoomChanged(level);
        }
        else Toast.makeText(activity, "暂时不能缩放", Toast.LENGTH_SHORT).show();

    }

    /**
     * 切换到下一个闪光灯模式
     */
    @Override
    public void nextFlashMode(String cur)
    {
        // cur is a label, not a driver mode; the not-supported label means there is nothing to
        // cycle.
        if (activity.getString(R.string.notSupport).equals(cur))
            return;
        if (cameraParameters!=null && camera!=null && !flashModes.isEmpty())
        {
            // higherKey gives the next label in sorted order; past the last one it wraps to the
            // first.
            String nextKey=flashModes.higherKey(cur);
            if (nextKey==null)
                nextKey=flashModes.firstKey();

            flashMode=flashModes.get(nextKey);
            cameraParameters.setFlashMode(flashMode);
            camera.setParameters(cameraParameters);
            resultCallback.onFlashModeChanged(nextKey);
        }
        else Toast.makeText(activity, "暂时不能改变闪光灯模式", Toast.LENGTH_SHORT).show();
    }

    //拍照后重新开启预览和对焦
    private void restartPreview()
    {
        if (camera!=null && !previewing)
        {
            // Set before restarting, so a second restart message finds previewing true and does
            // nothing.
            previewing=true;
            // Detection is stopped before startPreview and started after it, because takePicture
            // ended the preview.
            if (faceDetectSupported && activity.getString(R.string.face_on).equals(faceState))
            {
                camera.stopFaceDetection();
                camera.startPreview();
                camera.startFaceDetection();
            }
            else
            {
                camera.startPreview();
            }

            if (cameraParameters.getFocusMode().equals(FOCUS_MODE_AUTO) || cameraParameters.getFocusMode().equals(FOCUS_MODE_MACRO))
            {
                // Any running focus is cancelled so the new autoFocus call starts fresh and plays
                // the focus sound on success.
                camera.cancelAutoFocus();
                camera.autoFocus(autoFocusCallback);
            }
        }
    }

    @Override
    public void nextColorEffect(String cur)
    {
        if (activity.getString(R.string.notSupport).equals(cur))
            return;
        if (cameraParameters!=null && camera!=null && !colorEffects.isEmpty()) // key值产生有序集合
        {
            String next;
            // 正常模式之后切换到负片
            if (cur.equals(activity.getString(R.string.mode_normal)) && colorEffects.containsKey(activity.getString(R.string.mode_negative)))
                next=activity.getString(R.string.mode_negative);
            else
            {
                // Apart from the normal-label case, cycling follows the sorted label order and
                // wraps from the last label to the first.
                next=colorEffects.higherKey(cur);
                if (next==null)
                    next=colorEffects.firstKey();
            }

            colorEffect=colorEffects.get(next);
            cameraParameters.setColorEffect(colorEffect);
            camera.setParameters(cameraParameters);
            resultCallback.onColorEffectChanged(next);
        }
        else Toast.makeText(activity, "暂时不能改变颜色效果模式", Toast.LENGTH_SHORT).show();


    }

    @Override
    public void takePicture()
    {
        // Pictures are taken only while app.getCameraMode() is below 10.
        // One picture at a time: the preview is stopped until restartPreview.
        if (app.getCameraMode()<10 && camera != null && previewing)
        {
            // Cleared before the call, so a second takePicture is ignored until restartPreview
            // sets it again.
            previewing=false;
            //shutterCallback:快门按下时的回调;
            //rawCallback:未经压缩过的数据回调,比如raw;
            //jpegCallback:已经压缩后的数据回调,比如jpeg.
            camera.takePicture(shutterCallback, null, pictureCallback);
        }
    }
    //------------------------------------------------------------------------------------------------------



    //------------------------------------------各种回调-------------------------------------------------------
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        // 快门按下的时候onShutter()
        @Override
        public void onShutter() {
            // Plays one sound key in camera mode 0 and another in other modes, and only when
            // soundEnabled is true.
            if (app.getCameraMode()==0)
            {
                if(soundEnabled)
                    soundPool.play(soundIds.get("kk"), 1, 1, 0, 0, 1);
            }
            else
            {
                if(soundEnabled)
                    soundPool.play(soundIds.get("decoder"), 1, 1, 0, 0, 1);
            }
        }
    };
    private Camera.AutoFocusCallback autoFocusCallback=new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
            // Plays the focus sound only on success and only while the activity's isMoreExpanded
            // returns false.
            if (success && !activity.isMoreExpanded())
            {
                soundPool.play(soundIds.get("onfocus"), 1, 1, 0, 0, 1);
            }
        }
    };
    private Camera.FaceDetectionListener faceCallback=new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] face, Camera camera)
        {
            // Hardware results are forwarded only in camera mode 0; an empty array clears the
            // overlay instead of drawing.
            if (app.getCameraMode()==0 && faceOverlay!=null)
            {
                if (face.length > 0)
                    faceOverlay.drawFrame(face, mirrored);
                else faceOverlay.clearOverlay();
            }
        }
    };
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera takenCamera) {

            // With flash forced on, a sound is scheduled 350 ms later on the camera handler
            // thread.
            if (FLASH_MODE_ON.equals(flashMode) && cameraHandler!=null) {
                //延迟播放闪光提示音
                cameraHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            soundPool.play(soundIds.get("onflash"), 1, 1, 0, 0, 1);
                        }
                    }, 350);

            }
            // When app.getCameraMode() is 0, the photo is saved. Otherwise the JPEG bytes go to OcrTask on
            // app.getWorkHandler().
            if (app.getCameraMode()==0)
            {
                savePhoto(data);
            }
            else
            {
                app.getWorkHandler().post(new OcrTask(data,app,activity));
            }
            //重新打开预览
            if (cameraHandler!=null)
            {
                // Message 1 reaches CameraHandler after 300 ms and calls restartPreview on the
                // handler thread.
                cameraHandler.sendEmptyMessageDelayed(1,300);
            }

        }
    };

    /**
     * Static with a weak reference, so queued messages do not keep the LegacyCamera reachable.
     * Once it is collected, messages are ignored.
     */
    private static class CameraHandler extends Handler
    {
        private WeakReference<LegacyCamera> controllerRef=null;
        CameraHandler(LegacyCamera controller, Looper looper) {
            super(looper);
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg)
        {
            LegacyCamera controller = controllerRef.get();
            if (null==controller)
            {
                return;
            }
            // Only what 1 is handled; any other message goes to the default Handler handling.
            if (msg.what==1)
            {
                controller.restartPreview();
            }
            else super.handleMessage(msg);

        }

    }
    //--------------------------------------------各种回调结束-------------------------------------------------


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        Log.e(tag, "surfaceCreated:");
        surfaceTexture=surface;
        // Set before opening, so a later start on any instance opens the camera directly.
        surfaceReady=true;
        openCamera();
    }

    /**
     * 旋转后会回调
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        Log.e(tag, "surfaceChanged:width= "+width+"  height= "+height);
        Log.e(tag, "surfaceView尺寸:宽=  "+textureView.getWidth()+"   高="+textureView.getHeight());
        // The preview size is chosen again only when the new width matches neither view dimension;
        // a swap of width and height after rotation leaves it unchanged.
        if (width!=textureView.getWidth() && width!=textureView.getHeight())
        {
            Log.e(tag, "surfaceChanged:与surface大小不同");
            if (cameraParameters!=null)
                previewSize = chooseBigEnoughPreviewSize(cameraParameters.getSupportedPreviewSizes(), width, height);
            // Both checks are needed because cameraParameters keeps its value after the camera has
            // been released.
            if (camera!=null && cameraParameters!=null)
            {
                cameraParameters.setPreviewSize(previewSize.width,previewSize.height);
                camera.setParameters(cameraParameters);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        Log.e(tag, "surfaceDestroyed:");
        // Cleared so the next start waits for a new surface instead of opening at once.
        surfaceReady=false;

        if (camera!=null)
        {
            //记得停止识别
            if (activity.getString(R.string.face_on).equals(faceState) && faceDetectSupported)
            {
                camera.stopFaceDetection();
            }
            camera.stopPreview();
            camera.release();
            camera=null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    /**
     * 按帧间隔截取缩小的预览画面进行检测
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (app.getCameraMode()==0)
        {
            if (openCvEnabled && faceCascade != null)
            {
                // frameCount climbs to 6 over six frames and the seventh frame triggers, so one
                // frame in seven is sampled. The sample is a quarter of the view size, the scale
                // that FaceOverlayView.onDraw multiplies back by 4.
                if(frameCount >=6)
                {
                    frameCount =0;
                    Bitmap perBitmap=textureView.getBitmap(textureView.getWidth() /4,textureView.getHeight()/4);
                    // Detection runs on the camera handler thread, off the UI thread.
                    if(perBitmap!=null) cameraHandler.post(new FaceDetectTask(perBitmap));
                }
                else  frameCount++;
            }
        }
        else
        {
            //关闭人脸识别
            if (speakTimer!=null || faceRects.size()!=0)
            {
                //停止人脸检测
                if (faceDetectSupported)
                {
                    // Outside camera mode 0, hardware detection, OpenCV sampling, the overlay and
                    // the speak timer are all shut down whenever a timer exists or faceRects is
                    // not empty.
                    camera.stopFaceDetection();
                }
                openCvEnabled=false;
                faceOverlay.clearOverlay();
                faceOverlay.clearFaces();
                faceOverlay.setVisibility(View.GONE);
                cancelSpeakTimer(); //关闭定时器
            }
            if (app.getCameraMode()==10)
            {
                // In this mode, one frame in sixty-one is sampled at a tenth of the view size and
                // posted to app.getWorkHandler().
                if(frameCount >=60)
                {
                    frameCount =0;
                    // Shares frameCount with the mode-0 path. The tenth-size bitmap goes to the
                    // app's work handler rather than the camera thread.
                    Bitmap perBitmap=textureView.getBitmap(textureView.getWidth() /10,textureView.getHeight()/10);
                    if(perBitmap!=null) app.getWorkHandler().post(new FaceDetectTask(perBitmap));
                }
                else  frameCount++;
            }
        }
    }



    /**
     * 旋转时会回调
     */
    @Override
    public void onRotationChanged(int rotation)
    {
        // Updates only the JPEG rotation, and only while previewing; the on-screen orientation
        // stays as openCamera set it.
        if (camera!=null && previewing && cameraParameters!=null)
        {
            cameraParameters.setRotation(rotation);
            camera.setParameters(cameraParameters);
        }
    }

    /**
     * 切换人脸识别开关
     */
    @Override
    public void toggleFaceDetection(String state)
    {
        if (faceOverlay!=null && camera!=null && previewing)
        {
            if (activity.getString(R.string.notSupport).equals(state))
                return;

            // state is the current state: the on label turns detection off, and any other label
            // except not-supported turns it on.
            if (activity.getString(R.string.face_on).equals(state))
            {
                //停止人脸检测
                if (faceDetectSupported)
                {
                    camera.stopFaceDetection();
                }
                openCvEnabled=false;
                faceState=activity.getString(R.string.face_off);
                faceOverlay.clearOverlay();
                faceOverlay.clearFaces();
                faceOverlay.setVisibility(View.GONE);
                cancelSpeakTimer();
            }
            else
            {
                //重新开启人脸检测
                if (faceDetectSupported)
                {
                    camera.startFaceDetection();
                }
                if(!app.getPreferences().getBoolean("cancel_opencv", false))
                {
                    openCvEnabled=true;
                }

                faceState=activity.getString(R.string.face_on);
                faceOverlay.setVisibility(View.VISIBLE);
                startSpeakTimer();
            }
            // Reported only after a change, since the whole block needs an overlay, an open camera
            // and a running preview.
            resultCallback.onFaceStateChanged(faceState); //及时响应状态
        }
    }

    //------------------------------------------------------------------------------------------------------




    @Override
    public int getDisplayOrientation()
    {
        // Recomputed on each call from the current display rotation and the info of the last
        // opened camera.
        return computeDisplayOrientation(activity);
    }

    /**
     * 获取预览窗口大小
     */
    @Override
    public int getPreviewDimension(String qualifier)
    {
        // "width" returns the width and any other qualifier the height; the result is 0 until a
        // preview size is chosen.
        if (previewSize!=null)
            if ("width".equals(qualifier))
                return previewSize.width;
            else return previewSize.height;
        return 0;
    }

}
