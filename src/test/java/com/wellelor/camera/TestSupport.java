/*
 * Helpers that give the tests a device: the StubServer backend, accounts registered through
 * ApiClient, camera lenses with set characteristics, granted permissions and a ready preview
 * surface. launchMain resets the static preview flag, builds MainActivity from the launcher
 * intent, completes text-to-speech setup and makes the surface available. launchMainBehindLicence
 * then waits for the licence refusal, and launchMainWithPreview also waits for a repeating
 * request. waitUntil polls the main looper every 20 ms for up to 20 s while the app's own threads
 * run in real time, and waitAdvancing also moves the clock. dialogText and clickDialogButton act
 * on the latest dialog, and busy blocks handler threads until its latch opens.
 */
package com.wellelor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.util.Size;
import android.view.TextureView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import com.wellelor.camera.face.Camera2Preview;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the host gives the app here: a camera, granted permissions, the stand-in servers, a drawn surface. */
public final class TestSupport {

    public static StubServer servers() {
        try {
            // Checked exceptions become an IllegalStateException, so callers need no throws
            // clause.
            return StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An account made through the backend, as the register screen makes it. */
    public static void register(StubServer server, String phone, String password) throws Exception {
        // Param holds JSON inside a JSON string, so its quotes are escaped twice: for phone p the
        // body is {"Mode":"VerificationCode","Param":"{\"Phone\":\"p\"}"}.
        ApiClient.postJson("{\"Mode\":\"VerificationCode\",\"Param\":\"{\\\"Phone\\\":\\\"" + phone + "\\\"}\"}");
        // Registration must come after the code request, because the code is read back with
        // lastCode for that phone.
        JSONObject result = ApiClient.postJson("{\"Mode\":\"Register\",\"Param\":\"{\\\"UserId\\\":\\\"" + phone
                + "\\\",\\\"Passwd\\\":\\\"" + password + "\\\",\\\"Mode\\\":1,\\\"Code\\\":\\\""
                + server.lastCode(phone) + "\\\"}\"}");
        // A false State stops the test with the whole response as the message.
        if (!result.getBoolean("State")) {
            throw new AssertionError(result.toString());
        }
    }

    /** A lens with the given focal lengths (one, 4 mm, when none are given). */
    public static void addCamera(String id, int facing, float... focalLengths) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // The sensor is mounted at 90 degrees and has a flash and three effect modes; face
        // detection is off because the maximum face count is 0.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[] {CameraMetadata.CONTROL_EFFECT_MODE_OFF,
                CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE, CameraMetadata.CONTROL_EFFECT_MODE_MONO});
        shadow.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 0);
        // A 4000 by 3000 active array, with the same size offered for JPEG and digital zoom up to
        // 4.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // An empty varargs array falls back to the single 4 mm lens.
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, focalLengths.length == 0 ? new float[] {4.0f} : focalLengths);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x22 /* HAL implementation-defined: previews */, new Size(1280, 720))
                .addOutputSize(0x21 /* HAL blob: JPEG */, new Size(4000, 3000))
                .build());
        Context context = RuntimeEnvironment.getApplication();
        // The lens is registered with the shadow CameraManager under the given id, so a second
        // call with another id adds another lens.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // The location, camera and storage permissions are granted up front, so no permission
        // prompt appears during the tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** MainActivity as the launcher starts it, its preview surface then made available as the display would. */
    public static ActivityController<MainActivity> launchMain() {
        // a new process: no preview surface is ready yet (the app keeps that flag in a static)
        ReflectionHelpers.setStaticField(Camera2Preview.class, "surfaceReady", false);
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so MainActivity starts as from the
        // home screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // the text-to-speech engine connects
        shadowOf(MainActivity.voiceHelper).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextureView surface = controller.get().findViewById(R.id.surface);
        // The callback runs only if the app has set a listener, at the size of a 1080 by 1920
        // portrait display.
        if (surface.getSurfaceTextureListener() != null) {
            surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        }
        // Runs what the surface and text-to-speech callbacks posted on the main thread before the
        // controller is returned.
        idle();
        return controller;
    }

    /** MainActivity started, once the licence check's refusal is shown (the other jobs begin behind it). */
    public static MainActivity launchMainBehindLicence() {
        MainActivity activity = launchMain().get();
        // The refusal text comes from the verify module's resources; the wait ends once it is the
        // latest dialog's message.
        String refusal = activity.getString(com.wellelor.verify.R.string.verify_mgr_invalid_licence_alert_text);
        waitUntil(() -> refusal.equals(dialogText(android.R.id.message)));
        return activity;
    }

    /** MainActivity behind the licence alert, with the camera's preview running. */
    public static MainActivity launchMainWithPreview() {
        // Reset before launch, so a request left from an earlier test cannot end the wait below.
        RecordingCaptureSession.repeating = null;
        MainActivity activity = launchMainBehindLicence();
        waitUntil(() -> RecordingCaptureSession.repeating != null);
        return activity;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitUntil(BooleanSupplier condition) {
        // A 20 second deadline; after that the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The looper idles before each check, so main-thread work posted by the app's threads
            // is applied before the condition is read.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep gives the app's own threads real time to work between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("condition not met within 20 s");
    }

    /** The text of a view in the latest dialog (android.R.id.message for an alert's message). */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown, when it has been dismissed, or when it lacks the
        // view, so callers compare with the literal first.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    public static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles after the click, so the dialog's follow-up work on the main thread has run when
        // this returns.
        idle();
    }

    /** Like waitUntil, moving the clock on so that delayed work on the app's handlers comes due. */
    public static void waitAdvancing(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll moves the main looper's clock on by 10 ms, so delayed posts come due
            // within the 20 s real-time limit.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    /** Keeps the given threads busy until the returned latch counts down. */
    public static CountDownLatch busy(Handler... threads) {
        // One latch for all given handlers: each one is blocked by a posted await, and a single
        // countDown frees them all.
        CountDownLatch busy = new CountDownLatch(1);
        for (Handler thread : threads) {
            // Work posted later on these handlers queues behind the await and runs only after the
            // countDown.
            thread.post(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return busy;
    }

    public static void idle() {
        // Runs only the main-looper tasks already due and leaves the clock where it is;
        // waitAdvancing is the helper that moves it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
