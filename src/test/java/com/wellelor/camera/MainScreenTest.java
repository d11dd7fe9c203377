/*
 * Checks the main screen's permission handling, lens switching, grid layout, focal lengths, modes,
 * capture rules, zoom, flash, colour effect and the more panel. Each test starts with an empty
 * static still list and one back camera, then adds a front camera, grants permissions or stores
 * login details as it needs. Camera requests are read from RecordingCaptureSession, speech from
 * the shadowed voiceHelper, and dialogs through TestSupport.
 */
package com.wellelor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Jobs 2, 3, 4 and 9 on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void servers() {
        TestSupport.servers();
    }

    @Before
    public void device() {
        RecordingCaptureSession.stills.clear();
        TestSupport.addCamera("0", CameraMetadata.LENS_FACING_BACK);
    }

    private static OcrApplication app() {
        return (OcrApplication) RuntimeEnvironment.getApplication();
    }

    private static List<String> spoken() {
        return shadowOf(MainActivity.voiceHelper).getSpokenTextList();
    }

    private static void logIn() {
        app().getPreferences().edit().putString("phone", "13800000020").putString("password", "secret20").commit();
    }

    /**
     * Sends a full press, down then up, then idles the main looper so the key's effects are
     * complete before any assertion.
     */
    private static void key(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TestSupport.idle();
    }

    @Test
    public void deniedPermissionShowsClosingDialog() {
        MainActivity activity = TestSupport.launchMainBehindLicence();
        // The app asks for its permissions with request code 101. The answer is fed back by hand,
        // with location denied.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        // One denial is enough to bring up the closing dialog, and its positive button finishes
        // the activity.
        assertEquals("缺少软件运行所必须的权限,请在设置中开启权限后重试", TestSupport.dialogText(android.R.id.message));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewSpeaksLensAndSwitchesIt() {
        TestSupport.addCamera("1", CameraMetadata.LENS_FACING_FRONT);
        TestSupport.grantPermissions();
        MainActivity activity = TestSupport.launchMainWithPreview();
        // Starting the preview speaks the lens in use. Switching speaks the other lens once the
        // button label has changed.
        assertTrue(spoken().contains("后镜头"));
        activity.findViewById(R.id.front_back_camera).performClick();
        Button lens = activity.findViewById(R.id.front_back_camera);
        TestSupport.waitUntil(() -> activity.getString(R.string.camera_front).equals(lens.getText().toString()));
        assertTrue(spoken().contains("前镜头"));
    }

    @Test
    public void gridLinesPlacedInsideTheLayoutWhereverItSits() {
        MainActivity activity = TestSupport.launchMainBehindLicence();
        // The content layout is placed 200 pixels down in an 800×800 box. The surface sits at its
        // parent's top, while both first grid lines come out at 200.
        activity.findViewById(R.id.fullscreen_content).layout(0, 200, 800, 1000);
        assertEquals(0, activity.findViewById(R.id.surface).getTop());
        assertEquals(200, activity.findViewById(R.id.horizontal_view1).getTop());
        assertEquals(200, activity.findViewById(R.id.vertical_view1).getLeft());
    }

    @Test
    public void focalLengthsFollowTheLens() {
        // This front lens reports two focal lengths, 4.0 and 8.0.
        TestSupport.addCamera("1", CameraMetadata.LENS_FACING_FRONT, 4.0f, 8.0f);
        TestSupport.grantPermissions();
        logIn();
        MainActivity activity = TestSupport.launchMainWithPreview();
        Button lens = activity.findViewById(R.id.front_back_camera);
        // repeating is cleared so that it becoming non-null marks the new lens's preview request.
        RecordingCaptureSession.repeating = null;
        lens.performClick();
        TestSupport.waitUntil(() -> RecordingCaptureSession.repeating != null);
        // a photo before any zoom is taken at the lens's first focal length
        activity.findViewById(R.id.action).performClick();
        TestSupport.waitUntil(() -> RecordingCaptureSession.stills.size() == 1);
        assertEquals(Float.valueOf(4.0f), RecordingCaptureSession.stills.get(0).get(CaptureRequest.LENS_FOCAL_LENGTH));
        // back on the one-focal-length lens, zoom crops
        RecordingCaptureSession.repeating = null;
        lens.performClick();
        TestSupport.waitUntil(() -> RecordingCaptureSession.repeating != null);
        activity.findViewById(R.id.zoombig).performClick();
        TestSupport.waitUntil(() -> spoken().contains("放大1倍"));
        // Zoom level 1 on the back lens, which has a single focal length, crops the sensor. It
        // trims 150 from each side of 4000 (a ratio of 0.0375), and 3000 × 0.0375 = 112.5, which
        // appears as 113 at the top and bottom.
        assertEquals(new Rect(150, 113, 3850, 2887), RecordingCaptureSession.repeating.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void oneLensCannotSwitch() {
        TestSupport.grantPermissions();
        MainActivity activity = TestSupport.launchMainBehindLicence();
        activity.findViewById(R.id.front_back_camera).performClick();
        // With only camera 0 added, the switch shows a toast instead.
        assertEquals("您的设备只有一个镜头", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modesFromRadioGroupAndVolumeUp() {
        TestSupport.grantPermissions();
        MainActivity activity = TestSupport.launchMainWithPreview();
        activity.findViewById(R.id.radio_button_text).performClick();
        // The text radio button sets mode 2, relabels the action button and hides the face button.
        // button_mode_default then stores the current mode under camera_mode.
        assertEquals(2, app().getCameraMode());
        assertEquals("看文字", activity.findViewById(R.id.action).getContentDescription());
        assertEquals(View.GONE, activity.findViewById(R.id.face_recognition).getVisibility());
        activity.findViewById(R.id.button_mode_default).performClick();
        assertEquals(2, app().getPreferences().getInt("camera_mode", 0));

        logIn();
        // When logged in, volume up steps from mode 2 to 3, checks that mode's radio button and
        // speaks its name. From mode 10 it wraps to 0, where the face button is shown again.
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(3, app().getCameraMode());
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_button_text_plus)).isChecked());
        assertTrue(spoken().contains("看文字(高清)"));
        activity.findViewById(R.id.radio_button_shine).performClick();
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, app().getCameraMode());
        assertTrue(spoken().contains("相机"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.face_recognition).getVisibility());
    }

    @Test
    public void captureNeedsLogin() {
        TestSupport.grantPermissions();
        MainActivity activity = TestSupport.launchMainBehindLicence();
        // Without a login, capture shows a prompt whose positive button starts LoginActivity.
        // Volume down shows the same prompt, and no still is ever requested.
        activity.findViewById(R.id.action).performClick();
        TestSupport.idle();
        assertEquals("请先登录", TestSupport.dialogText(android.R.id.message));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("请先登录", TestSupport.dialogText(android.R.id.message));
        assertTrue(RecordingCaptureSession.stills.isEmpty());
    }

    @Test
    public void captureAtOnceOrAfterDelay() {
        TestSupport.grantPermissions();
        logIn();
        MainActivity activity = TestSupport.launchMainWithPreview();
        activity.findViewById(R.id.action).performClick();
        TestSupport.waitUntil(() -> RecordingCaptureSession.stills.size() == 1);
        // The still request asks for JPEG quality 90.
        assertEquals(Byte.valueOf((byte) 90), RecordingCaptureSession.stills.get(0).get(android.hardware.camera2.CaptureRequest.JPEG_QUALITY));

        activity.findViewById(R.id.capture_delay).performClick();
        assertTrue(app().getPreferences().getBoolean("delay_capture", false));
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With delay_capture on, nothing is taken by 2.9 s and the still arrives by 3.1 s, so the
        // delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, RecordingCaptureSession.stills.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSupport.waitUntil(() -> RecordingCaptureSession.stills.size() == 2);
    }

    @Test
    public void zoomFlashAndEffectControls() {
        TestSupport.grantPermissions();
        MainActivity activity = TestSupport.launchMainWithPreview();
        activity.findViewById(R.id.zoombig).performClick();
        TestSupport.waitUntil(() -> spoken().contains("放大1倍"));
        // faces seen near the sensor's top right corner: the crop moves to them but stays on the sensor
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "cameraController"), "faceCenter", new Point(3900, 100));
        activity.findViewById(R.id.zoombig).performClick();
        TestSupport.waitUntil(() -> spoken().contains("放大2倍"));
        Rect crop = RecordingCaptureSession.repeating.get(CaptureRequest.SCALER_CROP_REGION);
        assertTrue(crop.toString(), crop.top == 0 && crop.right == 4000 && crop.left > 0 && crop.bottom < 3000);
        Button flash = activity.findViewById(R.id.flash_mode);
        String first = flash.getText().toString();
        flash.performClick();
        // The flash label changes on each click. The effect button goes from normal to negative,
        // and the preview request carries CONTROL_EFFECT_MODE_NEGATIVE.
        assertTrue(!first.equals(flash.getText().toString()));
        Button effect = activity.findViewById(R.id.color_mode);
        assertEquals(activity.getString(R.string.mode_normal), effect.getText().toString());
        effect.performClick();
        assertEquals(activity.getString(R.string.mode_negative), effect.getText().toString());
        assertEquals(Integer.valueOf(CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE),
                RecordingCaptureSession.repeating.get(android.hardware.camera2.CaptureRequest.CONTROL_EFFECT_MODE));
    }

    @Test
    public void morePanelOpensAndBackClosesIt() {
        TestSupport.grantPermissions();
        MainActivity activity = TestSupport.launchMainWithPreview();
        Button more = activity.findViewById(R.id.more);
        more.performClick();
        // 400 ms of looper time lets the panel's opening and closing run to completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moregrpup).getVisibility());
        assertEquals(activity.getString(R.string.more_close), more.getText().toString());
        // The first back press closes the panel and keeps the activity; only a second press
        // finishes it.
        key(activity, KeyEvent.KEYCODE_BACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, activity.findViewById(R.id.moregrpup).getVisibility());
        assertTrue(!activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
