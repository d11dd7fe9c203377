/*
 * Drives MainActivity on one back camera and checks photo saving, light-level speech, face
 * detection and volume-key zoom. Frames reach the app by building FaceCameraBase's private
 * FaceDetectTask reflectively and posting it to the application's work handler. Stills are taken
 * by clicking the action button, waiting for the request to reach RecordingCaptureSession, then
 * handing JPEG bytes to savePhoto. Results are read from the spoken-text list, the album
 * directory, scan broadcasts and the content resolver's inserts.
 */
package com.wellelor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.wellelor.camera.face.FaceCameraBase;
import com.wellelor.camera.face.FaceOverlayView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Jobs 5 (photo saving), 7 (light level), 8 (faces) and 10 (volume keys). */
@RunWith(RobolectricTestRunner.class)
public class CameraVisionTest {
    /**
     * A face JPEG read from the host's file system. It supplies both the saved photos' bytes and
     * the face frame, so these tests need that file present.
     */
    private static final String FACE_PHOTO = "/usr/share/codeblocks/templates/wizard/opencv/files/arnold_schwarzenegger.jpg";

    @BeforeClass
    public static void servers() {
        TestSupport.servers();
    }

    @Before
    public void device() {
        // stills is static and shared across tests, so it is cleared before each one.
        RecordingCaptureSession.stills.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage root is created on the host so the album directory can be made under it.
        Environment.getExternalStorageDirectory().mkdirs();
        TestSupport.addCamera("0", CameraMetadata.LENS_FACING_BACK);
        TestSupport.grantPermissions();
    }

    private static OcrApplication app() {
        return (OcrApplication) RuntimeEnvironment.getApplication();
    }

    private static List<String> spoken() {
        return shadowOf(MainActivity.voiceHelper).getSpokenTextList();
    }

    private static FaceCameraBase camera(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "cameraController");
    }

    /** A preview frame handed to the detection task, as onSurfaceTextureUpdated hands the TextureView's picture. */
    private static void detect(MainActivity activity, Bitmap frame) throws Exception {
        // FaceDetectTask is an inner class, so its constructor takes the enclosing FaceCameraBase
        // before the frame.
        Class<?> task = Class.forName("com.wellelor.camera.face.FaceCameraBase$FaceDetectTask");
        Constructor<?> constructor = task.getDeclaredConstructor(FaceCameraBase.class, Bitmap.class);
        constructor.setAccessible(true);
        app().getWorkHandler().post((Runnable) constructor.newInstance(camera(activity), frame));
    }

    private static FaceOverlayView overlay(MainActivity activity) {
        return ReflectionHelpers.getField(camera(activity), "faceOverlay");
    }

    /** The display drawing the overlay's next frame. */
    private static void draw(View view) {
        // Bitmap.createBitmap rejects a zero width or height, so a view that hasn't been laid out
        // still gets a 1×1 canvas.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888)));
    }

    /** The action button takes the still; Robolectric's camera delivers no JPEG, so the bytes go to the code the ImageReader listener calls in mode 0. */
    private static void takePhoto(MainActivity activity) throws Exception {
        // The still count is taken before the click, so the wait below sees this photo's request
        // and not an earlier one.
        int stills = RecordingCaptureSession.stills.size();
        activity.findViewById(R.id.action).performClick();
        TestSupport.waitUntil(() -> RecordingCaptureSession.stills.size() > stills);
        ReflectionHelpers.callInstanceMethod(FaceCameraBase.class, camera(activity), "savePhoto",
                ReflectionHelpers.ClassParameter.from(byte[].class, Files.readAllBytes(Paths.get(FACE_PHOTO))));
    }

    /** Scan requests the app broadcast for saved photos. */
    private static long scans(MainActivity activity) {
        // Only ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts are counted. Each saved photo adds one,
        // so the waits use the count as the sign that a save has finished.
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())).count();
    }

    @Test
    public void photoSavedInAlbumWithPlace() throws Exception {
        // A stored phone number lets the capture go ahead; with none, the action button shows a
        // login prompt instead.
        app().getPreferences().edit().putString("phone", "13800000030").commit();
        MainActivity activity = TestSupport.launchMainWithPreview();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager, and the looper is idled so the app
        // holds it before the first photo. Its coordinates are read back from EXIF below.
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestSupport.idle();

        File album = new File(Environment.getExternalStorageDirectory(), "示例相册");
        takePhoto(activity);
        TestSupport.waitUntil(() -> scans(activity) == 1);
        // a second later, in the same session (photos are named by the second)
        Thread.sleep(1000);
        takePhoto(activity);
        TestSupport.waitUntil(() -> scans(activity) == 2);
        String[] names = album.list();
        // Names carry the capture time to the second, so sorting puts them in capture order, which
        // is the order the inserts are compared against.
        Arrays.sort(names);
        assertEquals(2, names.length);
        for (String name : names) {
            assertTrue(name, name.matches("纵向拍摄于\\d{4}年\\d\\d月\\d\\d日\\d\\d点\\d\\d分\\d\\d秒无面孔\\.jpg"));
        }
        // the media store has a row for each
        List<String> rows = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            rows.add(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        }
        assertEquals(Arrays.asList(names), rows);
        File photo = new File(album, names[1]);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // parseCoordinate turns each EXIF value and its reference back into degrees; the 0.0001
        // tolerance allows for the rounding in the stored form.
        assertEquals(39.9087, ApiClient.parseCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)), 0.0001);
        assertEquals(116.3975, ApiClient.parseCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)), 0.0001);

        // a photo taken while the app's threads are busy, and the screen stops before it is written
        CountDownLatch busy = TestSupport.busy(app().getWorkHandler(), ReflectionHelpers.getField(camera(activity), "workHandler"));
        takePhoto(activity);
        camera(activity).stop();
        busy.countDown();
        TestSupport.waitUntil(() -> scans(activity) == 3);
    }

    @Test
    public void faceFoundIsSpokenWithSizeAndPlace() throws Exception {
        MainActivity activity = TestSupport.launchMainWithPreview();
        Bitmap photo = BitmapFactory.decodeFile(FACE_PHOTO);
        detect(activity, Bitmap.createScaledBitmap(photo, 182, 206, true));
        FaceOverlayView overlay = overlay(activity);
        // Each round draws the overlay, as a display frame would, until a count phrase beginning
        // 1个 has been spoken.
        TestSupport.waitAdvancing(() -> {
            draw(overlay);
            return spoken().stream().anyMatch(text -> text.startsWith("1个"));
        });
        // A second phrase follows with the face's place: either one beginning 位于 or exactly 居中.
        TestSupport.waitAdvancing(() -> spoken().stream().anyMatch(text -> text.startsWith("位于") || text.equals("居中")));
        // The whole spoken list is the failure message, so a mismatch shows everything that was
        // said.
        assertTrue(spoken().toString(), spoken().stream().anyMatch(text -> text.matches("1个.*面孔")));
    }

    @Test
    public void noFaceAndFaceButtonOffAndOn() throws Exception {
        MainActivity activity = TestSupport.launchMainWithPreview();
        Bitmap blank = Bitmap.createBitmap(180, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GRAY);
        detect(activity, blank);
        // A uniform gray frame gives the no-face phrase and never a count.
        TestSupport.waitUntil(() -> spoken().contains("无面孔"));
        assertFalse(spoken().stream().anyMatch(text -> text.startsWith("1个")));

        Button face = activity.findViewById(R.id.face_recognition);
        // The face button toggles. The first click shows face_off and sets the overlay to GONE;
        // the second click restores face_on and VISIBLE.
        face.performClick();
        assertEquals(activity.getString(R.string.face_off), face.getText().toString());
        assertEquals(View.GONE, overlay(activity).getVisibility());
        face.performClick();
        assertEquals(activity.getString(R.string.face_on), face.getText().toString());
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
    }

    @Test
    public void lightLevelOfDarkAndBrightFrames() throws Exception {
        MainActivity activity = TestSupport.launchMainWithPreview();
        activity.findViewById(R.id.radio_button_shine).performClick();
        // The shine radio button sets camera mode 10, and frames posted after that produce
        // light-level phrases.
        assertEquals(10, app().getCameraMode());
        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        detect(activity, frame);
        // An all-black frame gives the darkest phrase, and an all-white frame gives level 10.
        TestSupport.waitUntil(() -> spoken().contains("伸手不见五指"));
        Bitmap bright = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bright.eraseColor(Color.WHITE);
        detect(activity, bright);
        TestSupport.waitUntil(() -> spoken().contains("光照强度:10"));
        // the frame is RGBA: pure blue is dark
        Bitmap blue = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        detect(activity, blue);
        TestSupport.waitUntil(() -> spoken().contains("光照强度:1"));
    }

    @Test
    public void volumeSettingKeptAndKeysZoom() {
        VolumeSettingActivity setting = Robolectric.setupActivity(VolumeSettingActivity.class);
        assertTrue(((RadioButton) setting.findViewById(R.id.volume_mode)).isChecked());
        setting.findViewById(R.id.volume_scale).performClick();
        // Choosing volume_scale stores 0 under volume_action, and a freshly built settings screen
        // reads it back as checked.
        assertEquals(0, app().getPreferences().getInt("volume_action", -1));
        assertTrue(((RadioButton) Robolectric.setupActivity(VolumeSettingActivity.class).findViewById(R.id.volume_scale)).isChecked());

        MainActivity activity = TestSupport.launchMainWithPreview();
        // Eleven volume-up presses. Level i is spoken for i up to 10; the eleventh press stays at
        // 10 and adds the at-maximum phrase checked below.
        for (int i = 1; i <= 11; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
            final int level = Math.min(i, 10);
            TestSupport.waitUntil(() -> spoken().contains("放大" + level + "倍"));
        }
        assertTrue(spoken().contains("已经放到最大"));
        // At level 10 the crop is centred and a quarter of the 4000×3000 full region on each side:
        // 1000 wide starting at 1500, and 750 high starting at 1125.
        assertEquals(new Rect(1500, 1125, 2500, 1875), RecordingCaptureSession.repeating.get(CaptureRequest.SCALER_CROP_REGION));
        for (int i = 0; i < 11; i++) {
            // Only key-up events are sent for volume down. Eleven of them bring the level from 10
            // back to 0 and the crop back to the whole sensor.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
            TestSupport.idle();
        }
        TestSupport.waitUntil(() -> spoken().contains("放大0倍"));
        assertEquals(new Rect(0, 0, 4000, 3000), RecordingCaptureSession.repeating.get(CaptureRequest.SCALER_CROP_REGION));
        // With the scale setting, volume keys only zoom and never request a still.
        assertTrue(RecordingCaptureSession.stills.isEmpty());
    }
}
