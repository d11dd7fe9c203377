/*
 * Runs the main camera screen. onCreate binds the buttons to one click listener, restores the
 * delay_capture and camera-mode preferences, asks for any missing permissions, and creates the
 * FaceCameraBase controller and the TtsSpeaker. onResume and onPause start and stop the controller
 * once permissionsGranted is set, and they also register and unregister the light sensor. The
 * controller reports back through the ResultCallback methods, which relabel buttons and speak
 * changes. MessageHandler turns `what` codes into result dialogs, delayed captures and repeating
 * light announcements. Capture, photo browsing and volume-key actions need a stored "phone"
 * preference; without it they show a login dialog instead.
 */
package com.wellelor.camera;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.wellelor.camera.face.FaceCameraBase;
import com.wellelor.parameter.UpdateChecker;
import com.wellelor.verify.VerifyManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own TTS init listener and as the controller's ResultCallback, so cameraController
 * and voiceHelper call back into this instance.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, FaceCameraBase.ResultCallback {

    static {
        // Runs when the class is initialized, so the named native library is loaded before
        // onCreate builds the camera controller.
        System.loadLibrary("opencv_java3");
    }
    /**
     * Assigned in onCreate. It stays null until then, which is why onKeyUp checks it before use.
     */
    private FaceCameraBase cameraController = null;
    private Button moreButton = null;
    private Button actionButton = null;
    /**
     * True between a start() and the next stop(). onKeyUp reads it so the volume keys act only
     * while the camera is running.
     */
    private boolean cameraActive = false;
    /**
     * Set in onCreate when nothing needs to be requested, or in onRequestPermissionsResult when
     * every permission is granted. onResume and onPause start and stop the camera only when it is
     * true.
     */
    private boolean permissionsGranted = false;
    /**
     * Latest light-sensor reading, cut to a whole number by the int cast. Message 4 reads it when
     * it speaks the light level.
     */
    private int lightLevel = 0;
    private RadioGroup cameraModeGroup = null;
    /**
     * Last level reported by onZoomChanged, starting at 0. Zoom buttons and volume keys request
     * one step above or below it.
     */
    private int zoomLevel = 0;
    private LinearLayout topLayout = null;
    private OcrApplication ocrApplication = null;
    private Button loginButton = null;
    /**
     * Created in onCreate and cleared of pending messages in onDestroy.
     */
    private MessageHandler messageHandler = null;

    /**
     * Static so MessageHandler, a static nested class, can call it without an activity reference.
     * onCreate replaces it and onDestroy shuts it down.
     */
    public static TtsSpeaker voiceHelper;
    /**
     * Set to true only by a successful onInit. onFacingChanged checks it before speaking.
     */
    public static boolean ttsReady;

    /**
     * Gives callers the handler whose `what` codes are dispatched in MessageHandler.handleMessage.
     */
    public Handler getHandler() {
        return messageHandler;
    }

    private LinearLayout moreLayout;
    /**
     * Changed only in onAnimationEnd, so it shows whether the last slide finished open or closed,
     * not whether a slide is running.
     */
    private boolean moreExpanded = false;
    /**
     * True from the start to the end of a slide. toggleMoreMenu ignores calls while it is set, so
     * one tap cannot stack a second animation.
     */
    private boolean animating = false;
    private Button flashModeButton;
    private Button frontBackButton;
    private Button colorModeButton;
    private Button faceModeButton;
    /**
     * Saves the delay checkbox state under delay_capture. The action button and volume-down read
     * it at capture time.
     */
    private CompoundButton.OnCheckedChangeListener captureDelayListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the capture_delay checkbox writes the preference. Any other button using this
            // listener would change nothing.
            if(buttonView.getId()==R.id.capture_delay){
                SharedPreferences.Editor editor=ocrApplication.getPreferences().edit();
                if(isChecked){
                    editor.putBoolean("delay_capture",true);
                }
                else {
                    editor.putBoolean("delay_capture",false);
                }
                // apply() updates the in-memory preferences at once, so the next capture sees the
                // new value even before the disk write ends.
                editor.apply();
            }
        }
    };
    /**
     * One listener serves every button in onCreate and dispatches on the view id. Ids with no case
     * are ignored.
     */
    private View.OnClickListener buttonClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()){
                case R.id.more:
                    toggleMoreMenu();
                    break;
                case R.id.zoombig:
                    // Zoom is requested relative to zoomLevel, which changes only when onZoomChanged
                    // reports back. For example, two quick taps at level 2 can both request 3.
                    cameraController.setZoom(zoomLevel+1);
                    break;
                case R.id.zoomsmall:
                    // zoomLevel-1 is passed as it is, so at level 0 this requests -1. Any lower
                    // bound is left to the controller.
                    cameraController.setZoom(zoomLevel-1);
                    break;
                case R.id.photos:
                    SharedPreferences preferences=ocrApplication.getPreferences();
                    String phone=preferences.getString("phone",null);
                    // A missing phone preference is treated as logged out. The dialog offers
                    // LoginActivity, and the break inside this branch leaves the switch without
                    // opening PhotoDirActivity.
                    if(phone==null){
                        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle(MainActivity.this.getString(R.string.app_name));
                        builder.setMessage("请先登录");
                        builder.setPositiveButton("去登陆", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent=new Intent(MainActivity.this,LoginActivity.class);
                                MainActivity.this.startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                        break;
                    }
                    intent=new Intent(MainActivity.this,PhotoDirActivity.class);
                    startActivity(intent);
                    break;
                case R.id.action:
                    SharedPreferences prefs=ocrApplication.getPreferences();
                    String phonestr=prefs.getString("phone",null);
                    if(phonestr==null){
                        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle(MainActivity.this.getString(R.string.app_name));
                        builder.setMessage("请先登录");
                        builder.setPositiveButton("去登陆", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent=new Intent(MainActivity.this,LoginActivity.class);
                                MainActivity.this.startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                        break;
                    }
                    // Without delay the picture is taken at once. With delay a sound plays and
                    // message 6 is scheduled 3000 ms later. Removing any pending 6 first restarts
                    // the timer, so taps at 0 ms and 2000 ms give a single capture at 5000 ms.
                    if(!prefs.getBoolean("delay_capture",false)){
                        cameraController.takePicture();
                    }
                    else {
                        cameraController.playDelaySound();
                        if (messageHandler.hasMessages(6)) {
                            messageHandler.removeMessages(6);
                        }
                        messageHandler.sendEmptyMessageDelayed(6, 3000L);
                    }
                    break;
                case R.id.button_volume:
                    intent=new Intent(MainActivity.this,VolumeSettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.button_mode_default:
                    SharedPreferences.Editor editor=ocrApplication.getPreferences().edit();
                    // Stores the mode now in use under camera_mode.
                    editor.putInt("camera_mode",ocrApplication.getCameraMode());
                    editor.apply();
                    break;
                case R.id.flash_mode:
                    // Passes the current label to the controller. The button's text changes only
                    // in onFlashModeChanged, not here.
                    cameraController.nextFlashMode(flashModeButton.getText().toString());
                    break;
                case R.id.front_back_camera:
                    cameraController.switchCamera();
                    break;
                case R.id.color_mode:
                    // Same pattern as flash: the label goes out, and onColorEffectChanged sets the
                    // new text.
                    cameraController.nextColorEffect(colorModeButton.getText().toString());
                    break;
                case R.id.face_recognition:
                    cameraController.toggleFaceDetection(faceModeButton.getText().toString());
                    break;
                case R.id.button_login:
                    // onResume sets this label from the phone preference, so the text decides
                    // whether the login screen or the user screen opens.
                    if(getString(R.string.login).equals(loginButton.getText().toString())){
                        intent=new Intent(MainActivity.this,LoginActivity.class);
                        startActivity(intent);
                    }
                    else {
                        intent=new Intent(MainActivity.this,UserActivity.class);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };
    /**
     * Shared by every slide of moreLayout. Opening shows the menu and hides topLayout as the slide
     * begins. Closing hides the menu and shows topLayout only after the slide ends, and
     * moreExpanded flips at the end either way.
     */
    private Animation.AnimationListener moreAnimationListener=new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            animating=true;
            if(!moreExpanded) {
                moreLayout.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating=false;
            if(moreExpanded){
                moreExpanded=false;
                moreLayout.setVisibility(View.GONE);
                moreButton.setText(getString(R.string.more));
                topLayout.setVisibility(View.VISIBLE);
            }
            else {
                moreExpanded=true;
                moreButton.setText(getString(R.string.more_close));
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Opening slides from minus the layout width to 0 and closing slides from 0 to minus the
     * width, each over 300 ms. For a 400 px wide menu, opening moves it from -400 to 0. fillAfter
     * keeps the view where the slide ends.
     */
    private void toggleMoreMenu() {
        if(animating){
            return;
        }
        if(moreExpanded){
            TranslateAnimation animation=new TranslateAnimation(0,-moreLayout.getWidth(),0,0);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setAnimationListener(moreAnimationListener);
            moreLayout.startAnimation(animation);
        }
        else {
            TranslateAnimation animation=new TranslateAnimation(-moreLayout.getWidth(),0,0,0);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setAnimationListener(moreAnimationListener);
            moreLayout.startAnimation(animation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        VerifyManager manager=new VerifyManager(this);
        manager.verify();
        CustomLayout customLayout=(CustomLayout)findViewById(R.id.fullscreen_content);
        TextureView surfaceView=(TextureView)findViewById(R.id.surface);

        View zoomInButton=findViewById(R.id.zoombig);
        View zoomOutButton=findViewById(R.id.zoomsmall);
        View photosButton=findViewById(R.id.photos);
        moreButton=(Button)findViewById(R.id.more);
        topLayout=(LinearLayout)findViewById(R.id.top_layout);

        actionButton=(Button)findViewById(R.id.action);

        CheckBox captureDelay=(CheckBox)findViewById(R.id.capture_delay);
        ocrApplication=(OcrApplication)getApplication();
        SharedPreferences sharedPreferences=ocrApplication.getPreferences();
        // The checkbox is set from the preference before its listener is attached, so this
        // setChecked does not write the value back.
        captureDelay.setChecked(sharedPreferences.getBoolean("delay_capture",false));
        captureDelay.setOnCheckedChangeListener(captureDelayListener);

        messageHandler=new MessageHandler(this);
        View volumeSettingButton=findViewById(R.id.button_volume);
        View userSettingButton=findViewById(R.id.button_mode_default);
        loginButton=(Button)findViewById(R.id.button_login);
        cameraModeGroup=(RadioGroup)findViewById(R.id.radio_group);
        int cameraMode=ocrApplication.getCameraMode();
        String modeDesc="拍照";
        // Turns the stored mode number into the spoken description of the action button. A mode
        // with no case keeps the default camera label.
        switch (cameraMode) {
            case 0:
                modeDesc = "拍照";
                break;
            case 2:
                modeDesc="看文字";
                break;
            case 3:
                modeDesc="看文字(高清)";
                break;
            case 4:
                modeDesc="看菜品";
                break;
            case 1:
                modeDesc="看图像";
                break;
            case 6:
                modeDesc="看车型";
                break;
            case 7:
                modeDesc="看商标";
                break;
            case 5:
                modeDesc="看公众人物";
                break;
            case 8:
                modeDesc="看动物";
                break;
            case 9:
                modeDesc="看植物";
                break;
            case 10:
                modeDesc="看光照强度";
                break;
        }
        actionButton.setContentDescription(modeDesc);
        // Collects only the permissions not yet granted. Each request uses code 101, which
        // onRequestPermissionsResult matches.
        List<String> permissions=new ArrayList<>();
        if(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(PermissionChecker.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.CAMERA);
        }
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // When nothing is missing, the flag is set here, before the first onResume, so that call
        // starts the camera straight away.
        if(permissions.size()!=0){
            String[] permissionStrs=new String[permissions.size()];
            for(int i=0;i<permissions.size();i++){
                permissionStrs[i]= permissions.get(i);
            }
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                requestPermissions(permissionStrs,101);
            }
            else {
                ActivityCompat.requestPermissions(this, permissionStrs, 101);
            }
        }
        else {
            permissionsGranted=true;
        }
        ((RadioButton)cameraModeGroup.getChildAt(ocrApplication.getCameraMode())).setChecked(true);
        // The radio button at the index of the current mode was checked before this listener was
        // attached, so start-up does not run applyCameraMode.
        cameraModeGroup.setOnCheckedChangeListener(cameraModeListener);
        moreLayout=(LinearLayout)findViewById(R.id.moregrpup);
        flashModeButton=(Button)findViewById(R.id.flash_mode);
        frontBackButton=(Button)findViewById(R.id.front_back_camera);
        colorModeButton=(Button)findViewById(R.id.color_mode);
        faceModeButton=(Button)findViewById(R.id.face_recognition);


        // Built once the views exist. Its results come back to this activity, and customLayout
        // passes center-rect updates to it.
        cameraController= FaceCameraBase.create(this, surfaceView);
        cameraController.setResultCallback(this);
        customLayout.setCenterRectListener(cameraController);
        // Passes this activity as the init listener, so onInit decides ttsReady.
        voiceHelper=new TtsSpeaker(this,this,"com.wellelor.voiceback");
        loginButton.setOnClickListener(buttonClickListener);
        userSettingButton.setOnClickListener(buttonClickListener);
        volumeSettingButton.setOnClickListener(buttonClickListener);
        zoomInButton.setOnClickListener(buttonClickListener);
        zoomOutButton.setOnClickListener(buttonClickListener);
        photosButton.setOnClickListener(buttonClickListener);
        moreButton.setOnClickListener(buttonClickListener);
        actionButton.setOnClickListener(buttonClickListener);
        flashModeButton.setOnClickListener(buttonClickListener);
        frontBackButton.setOnClickListener(buttonClickListener);
        colorModeButton.setOnClickListener(buttonClickListener);
        faceModeButton.setOnClickListener(buttonClickListener);

        // Runs last in onCreate, after the camera and the listeners are set up.
        UpdateChecker updateChecker=new UpdateChecker(this);
        updateChecker.checkUpdate();
    }
    public boolean isMoreExpanded() {
        return moreExpanded;
    }

    public boolean isMuted() {
        // Silent or vibrate mode keeps the focus sound quiet.
        AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Handles only code 101, which onCreate uses for every request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 101:
                // num starts at the result count and drops by one at the first denial, then the
                // loop stops. It equals the count only when every result is granted, and num!=0
                // rejects an empty result array. With 3 results and the second denied, num is 2
                // and the dialog shows.
                int num=grantResults.length;
                for(int i=0;i<grantResults.length;i++){
                    if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                        num--;
                        break;
                    }
                }
                if(num==grantResults.length && num!=0){
                    permissionsGranted = true;
                    // Starts the camera here and also sets the flag that lets later onResume calls
                    // start it.
                    cameraController.start();
                    cameraActive =true;
                }
                else {
                    // Without every permission, the one-button dialog's confirm closes the
                    // activity.
                    ApiClient.showOneButtonDialog(this, getString(R.string.app_name), "缺少软件运行所必须的权限,请在设置中开启权限后重试", new ApiClient.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            MainActivity.this.finish();
                        }
                    });
                }
        }
    }

    /**
     * Maps each radio id to a mode number. Numbers do not follow screen order: text is 2 while
     * general is 1. An unknown id falls back to mode 0 with the default label.
     */
    RadioGroup.OnCheckedChangeListener cameraModeListener=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int newMode;
            String modeDesc="拍照";
            switch (checkedId){
                case R.id.radio_button_camera:
                    newMode=0;
                    modeDesc="拍照";
                    break;
                case R.id.radio_button_text:
                    newMode=2;
                    modeDesc="看文字";
                    break;
                case R.id.radio_button_text_plus:
                    newMode=3;
                    modeDesc="看文字(高清)";
                    break;
                case R.id.radio_button_food:
                    newMode=4;
                    modeDesc="看菜品";
                    break;
                case R.id.radio_button_general:
                    newMode=1;
                    modeDesc="看图像";
                    break;
                case R.id.radio_button_car:
                    newMode=6;
                    modeDesc="看车型";
                    break;
                case R.id.radio_button_logo:
                    newMode=7;
                    modeDesc="看商标";
                    break;
                case R.id.radio_button_people:
                    newMode=5;
                    modeDesc="看公众人物";
                    break;
                case R.id.radio_button_ani:
                    newMode=8;
                    modeDesc="看动物";
                    break;
                case R.id.radio_button_plant:
                    newMode=9;
                    modeDesc="看植物";
                    break;
                case R.id.radio_button_shine:
                    newMode=10;
                    modeDesc="看光照强度";
                    break;
                case R.id.radio_button_money:
                    newMode=11;
                    modeDesc="看钞票";
                    break;
                case R.id.radio_button_mark:
                    newMode=12;
                    modeDesc="看标签";
                    break;
                default:newMode=0;
            }
            actionButton.setContentDescription(modeDesc);
            applyCameraMode(newMode);
            // Closes the open menu after a choice. Because moreAnimationListener is attached,
            // moreExpanded flips when the slide ends.
            if(moreExpanded){
                TranslateAnimation animation=new TranslateAnimation(0,-moreLayout.getWidth(),0,0);
                animation.setDuration(300);
                animation.setFillAfter(true);
                animation.setAnimationListener(moreAnimationListener);
                moreLayout.startAnimation(animation);
            }
        }
    };

    // Keeps the latest ambient light reading
    private SensorEventListener lightSensorListener=new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if(event.sensor.getType()==Sensor.TYPE_LIGHT){
                // The cast truncates, so a reading of 123.7 is stored as 123.
                lightLevel=(int)event.values[0];
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * This does nothing when the mode is unchanged. The face button is visible only in mode 0, and
     * enableFaceDetection is called only when entering mode 0.
     */
    private void applyCameraMode(int newMode) {
        int cameraMode=ocrApplication.getCameraMode();
        if(cameraMode!=newMode) {
            if(cameraMode==0){
                faceModeButton.setVisibility(View.GONE);
            }
            if(newMode==0){
                faceModeButton.setVisibility(View.VISIBLE);
                cameraController.enableFaceDetection();
            }
            // The mode is kept through ocrApplication, which onCreate, message 4 and volume-key
            // cycling read back. For example, going from 0 to 2 hides the face button, and going
            // from 2 to 0 shows it and enables face detection.
            ocrApplication.setCameraMode(newMode);
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the camera is stopped only if it could have been started. The light
        // listener is always removed, matching its registration on every resume.
        if(permissionsGranted){
            cameraActive=false;
            cameraController.stop();
        }
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(lightSensorListener);
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences=ocrApplication.getPreferences();
        // Refreshed on every resume, so a change to the phone preference made while away shows on
        // return.
        String phone=sharedPreferences.getString("phone",null);
        if(phone==null){
            loginButton.setText(getString(R.string.login));
        }
        else{
            loginButton.setText(getString(R.string.person_message));
        }
        // Needs permissions first. Before they are granted, onRequestPermissionsResult starts the
        // camera instead.
        if(permissionsGranted){
            cameraController.start();
            cameraActive=true;
        }
        SensorManager sensorManager=(SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(lightSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * true selects the front-camera label and announcement, false the back. Speech happens only
     * after TTS is ready, but the label is set either way.
     */
    @Override
    public void onFacingChanged(boolean facing) {
        String tips;
        if(facing){
            tips=getString(R.string.camera_front);
            if(ttsReady) {
                voiceHelper.announce("前镜头");
            }
        }
        else {
            tips = getString(R.string.camera_back);
            if(ttsReady) {
                voiceHelper.announce("后镜头");
            }
        }
        frontBackButton.setText(tips);
    }

    @Override
    public void onFlashModeChanged(Object flashMode) {
        // A null flashMode shows the notSupport text. Any non-null value must be a String, or the
        // cast throws ClassCastException.
        if(flashMode==null){
            flashMode=getString(R.string.notSupport);
        }
        flashModeButton.setText((String)flashMode);
    }

    @Override
    public void onColorEffectChanged(Object colorEffect) {
        // Same rule as flash mode: null shows the notSupport text.
        if(null==colorEffect){
            colorEffect=getString(R.string.notSupport);
        }
        colorModeButton.setText((String)colorEffect);
    }

    /**
     * Any nonzero level is spoken with QUEUE_FLUSH, which drops earlier queued speech. Level 0 is
     * spoken only when coming from a nonzero level, because zoomLevel still holds the old value at
     * that point. So 1 to 0 speaks, 0 to 0 is silent, and level 10 adds the maximum notice.
     */
    @Override
    public void onZoomChanged(int level) {
        if(level!=0){
            voiceHelper.announceWithMode("放大" + level + "倍",TextToSpeech.QUEUE_FLUSH);
        }
        else if(zoomLevel!=0){
            voiceHelper.announceWithMode("放大0倍",TextToSpeech.QUEUE_FLUSH);
        }
        if(level==10){
            voiceHelper.announce("已经放到最大");
        }
        zoomLevel=level;
    }

    @Override
    protected void onDestroy() {
        // Clearing every message first stops a pending delayed capture or the repeating light
        // message from reaching a released controller.
        messageHandler.removeCallbacksAndMessages(null);
        cameraController.release();
        if(voiceHelper!=null) {
            voiceHelper.stop();
            voiceHelper.shutdown();
        }
        super.onDestroy();
        Log.e("Mianactivity","onDestroy()");
        // Ends the whole process after teardown, so the static voiceHelper and ttsReady do not
        // outlive the activity.
        System.exit(0);
    }

    /**
     * Back closes the open menu, and otherwise finishes. Both volume keys are consumed on key-down
     * so the system volume does not change, and their actions run in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK){
            if(moreExpanded) {
                TranslateAnimation animation = new TranslateAnimation(0, -moreLayout.getWidth(), 0, 0);
                animation.setDuration(300);
                animation.setFillAfter(true);
                animation.setAnimationListener(moreAnimationListener);
                moreLayout.startAnimation(animation);
            }
            else{
                finish();
            }
            return true;
        }
        else if(keyCode== KeyEvent.KEYCODE_VOLUME_UP||keyCode== KeyEvent.KEYCODE_VOLUME_DOWN){
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("MainActivity","onKeyDown被调用");
        // Volume keys act only while the camera runs. getVolumeAction 0 makes them zoom. Any other
        // value makes up cycle the mode and down take a picture.
        if(cameraController!=null&&cameraActive){
            if(ocrApplication.getVolumeAction()==0){
                if(keyCode== KeyEvent.KEYCODE_VOLUME_UP){
                    cameraController.setZoom(zoomLevel+1);
                    return true;
                }
                else if(keyCode== KeyEvent.KEYCODE_VOLUME_DOWN){
                    cameraController.setZoom(zoomLevel-1);
                    return true;
                }
            }
            else{
                SharedPreferences prefs=ocrApplication.getPreferences();
                String phone=prefs.getString("phone",null);
                // Without a stored phone, the dialog shows and the key goes to the default
                // handling.
                if(phone==null){
                    AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(MainActivity.this.getString(R.string.app_name));
                    builder.setMessage("请先登录");
                    builder.setPositiveButton("去登陆", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent(MainActivity.this,LoginActivity.class);
                            MainActivity.this.startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                    return super.onKeyUp(keyCode,event);
                }
                if(keyCode== KeyEvent.KEYCODE_VOLUME_UP) {
                    int cameraMode=ocrApplication.getCameraMode();
                    // Cycles modes 0 to 10 and wraps after 10, so 10 gives 0 and 3 gives 4. Each
                    // case also speaks the new mode's name.
                    cameraMode=(cameraMode+1)%11;
                    String modeDesc="拍照";
                    switch (cameraMode) {
                        case 0:
                            modeDesc = "拍照";
                            voiceHelper.announce("相机");
                            break;
                        case 2:
                            modeDesc="看文字";
                            voiceHelper.announce("看文字");
                            break;
                        case 3:
                            modeDesc="看文字(高清)";
                            voiceHelper.announce("看文字(高清)");
                            break;
                        case 4:
                            modeDesc="看菜品";
                            voiceHelper.announce("看菜品");
                            break;
                        case 1:
                            modeDesc="看图像";
                            voiceHelper.announce("看图像");
                            break;
                        case 6:
                            modeDesc="看车型";
                            voiceHelper.announce("看车型");
                            break;
                        case 7:
                            modeDesc="看商标";
                            voiceHelper.announce("看商标");
                            break;
                        case 5:
                            modeDesc="看公众人物";
                            voiceHelper.announce("看公众人物");
                            break;
                        case 8:
                            modeDesc="看动物";
                            voiceHelper.announce("看动物");
                            break;
                        case 9:
                            modeDesc="看植物";
                            voiceHelper.announce("看植物");
                            break;
                        case 10:
                            modeDesc="看光照强度";
                            voiceHelper.announce("看光照强度");
                            break;
                    }
                    actionButton.setContentDescription(modeDesc);
                    applyCameraMode(cameraMode);
                    RadioButton radioButton=(RadioButton)cameraModeGroup.getChildAt(cameraMode);
                    // The listener is detached while the matching radio button is checked, so
                    // cameraModeListener does not run again for a mode already applied, then it is
                    // reattached.
                    cameraModeGroup.setOnCheckedChangeListener(null);
                    radioButton.setChecked(true);
                    cameraModeGroup.setOnCheckedChangeListener(cameraModeListener);
                    return true;
                }
                else if(keyCode== KeyEvent.KEYCODE_VOLUME_DOWN){
                    // Same immediate-or-delayed capture as the action button, using message 6 and
                    // the 3000 ms delay.
                    if(!prefs.getBoolean("delay_capture",false)){
                        cameraController.takePicture();
                    }
                    else{
                        cameraController.playDelaySound();
                        if (messageHandler.hasMessages(6)) {
                            messageHandler.removeMessages(6);
                        }
                        messageHandler.sendEmptyMessageDelayed(6, 3000L);
                    }
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode,event);
    }

    @Override
    public void onFaceStateChanged(String faceState) {
        // null shows the notSupport text, as in the other state callbacks.
        if(faceState==null){
            faceState=getString(R.string.notSupport);
        }
        faceModeButton.setText(faceState);
    }

    @Override
    public void onInit(int status) {
        // Only success sets ttsReady. Failure shows a toast and leaves the flag unchanged.
        if(status== TextToSpeech.SUCCESS){
            ttsReady = true;
        }
        else{
            Toast.makeText(this, "示例语音登录失败，请先安装“示例读屏”", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static with a weak reference, so delayed messages hold no strong reference to the activity.
     * Created with no Looper argument, it runs on the thread that built it, here the one running
     * onCreate.
     */
    public static class MessageHandler extends Handler{
        private WeakReference<MainActivity> activityRef = null;

        MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final MainActivity activity = activityRef.get();
            // Once the activity has been collected, every message is dropped.
            if (null == activity) return;

            switch (msg.what) {
                // Closes the menu only if it is open.
                case 1:
                    if (activity.moreExpanded) {
                        activity.toggleMoreMenu();
                    }
                    break;
                // Expects a String in obj and shows it in a one-button dialog.
                case 2:
                    ApiClient.showOneButtonDialog(activity,"识别结果",(String)msg.obj,null);
                    break;
                case 3:
                    // Shows the text with a copy button. Copy puts it on the clipboard as plain
                    // text, or shows a toast if the clipboard service is missing.
                    final String text=(String)msg.obj;
                    AlertDialog.Builder builder=new AlertDialog.Builder(activity);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle("文字识别结果");
                    builder.setMessage(text);
                    builder.setNeutralButton("复制", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipData selectedData=ClipData.newPlainText("文字识别结果",text);
                            ClipboardManager clipboardManager=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            if(clipboardManager!=null){
                                clipboardManager.setPrimaryClip(selectedData);
                            }
                            else{
                                Toast.makeText(activity, "剪贴板操作失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                    break;
                case 4:
                    // Message 4 re-posts itself every 4000 ms for as long as the mode stays 10 (light).
                    // It stops on the first delivery after the mode changes.
                    if (activity.ocrApplication.getCameraMode() == 10) {
                        voiceHelper.announce("光照强度" + activity.lightLevel);
                        this.sendEmptyMessageDelayed(4, 4000L);
                    }
                    break;
                // Fires the delayed capture scheduled by the action button or volume-down.
                case 6:
                    activity.cameraController.takePicture();
                    break;
                // Reads the keys Data, Msg and Bytes from the bundle. A non-empty Data adds a
                // confirm button and renames the dismiss button to cancel. Null or empty Data
                // leaves only the dismiss button.
                case 10:
                    builder=new AlertDialog.Builder(activity);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle("免费次数用完了");
                    Bundle bundle=msg.getData();
                    String pay=bundle.getString("Data");
                    String noticeMessage=bundle.getString("Msg");
                    String negativeText="确定";
                    builder.setMessage(noticeMessage);
                    if(pay!=null&&pay.length()!=0){
                        final byte[] bytes=bundle.getByteArray("Bytes");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirm stores the day of the year under pay_date (1 February
                                // gives 32). When bytes exist, it then posts an OcrTask for them
                                // to the work handler.
                                Calendar calendar=Calendar.getInstance();
                                int day=calendar.get(Calendar.DAY_OF_YEAR);
                                SharedPreferences.Editor editor=activity.ocrApplication.getPreferences().edit();
                                editor.putInt("pay_date",day);
                                editor.apply();
                                if(bytes!=null)
                                    activity.ocrApplication.getWorkHandler().post(new FaceCameraBase.OcrTask(bytes, activity.ocrApplication, activity));
                            }
                        });
                        negativeText="取消";
                    }
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                    break;
                case 13:
                    // Shows the String in obj in a one-button dialog.
                    ApiClient.showOneButtonDialog(activity, "费用支付",(String)msg.obj,null);
                    break;
                default:
                    // Codes not listed above go to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }
}
