/*
 * Starts MainActivity as the launcher does, with a back lens and the permissions granted, and
 * checks the screen's first state: thirteen modes with the first checked, the action button's
 * label, the login button, and the lens and flash labels once the camera preview has opened.
 */
package com.wellelor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraMetadata;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void servers() {
        // The server is needed while the app starts, and the returned reference is not kept.
        TestSupport.servers();
    }

    @Test
    public void launcherStartsMainScreenWithCameraPreview() {
        // Without a lens and permissions the preview cannot open, and the lens label checked below
        // would never be set.
        TestSupport.addCamera("0", CameraMetadata.LENS_FACING_BACK);
        TestSupport.grantPermissions();
        ActivityController<MainActivity> controller = TestSupport.launchMain();
        MainActivity activity = controller.get();

        RadioGroup modes = activity.findViewById(R.id.radio_group);
        // Thirteen mode radios, and the first is selected on start.
        assertEquals(13, modes.getChildCount());
        assertTrue(((RadioButton) modes.getChildAt(0)).isChecked());
        assertEquals("拍照", activity.findViewById(R.id.action).getContentDescription());
        assertEquals(activity.getString(R.string.login), ((Button) activity.findViewById(R.id.button_login)).getText());
        // Camera2Preview opened the back lens and reported its flash and effect modes
        Button lens = activity.findViewById(R.id.front_back_camera);
        // The lens label is set only after the camera opens off the main thread, so the test polls
        // for it.
        TestSupport.waitUntil(() -> activity.getString(R.string.camera_back).equals(lens.getText().toString()));
        assertEquals(activity.getString(R.string.flash_off), ((Button) activity.findViewById(R.id.flash_mode)).getText());
        // The launch must leave the static text-to-speech helper set.
        assertNotNull(MainActivity.voiceHelper);
    }
}
