/*
 * Runs the licence check and login with no servers started in this JVM, so every network call
 * fails. The first test waits for the invalid-licence alert and then checks that no other
 * activity, such as an update screen, was started. The second test checks that a failed login
 * re-enables the button and stores nothing. It also checks that ApiClient's token and JSON calls
 * return null.
 */
package com.wellelor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraMetadata;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** No server answers (none is started in this JVM). */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void noLicenceAnswerStillRefusesAndNoUpdateOpens() throws Exception {
        TestSupport.addCamera("0", CameraMetadata.LENS_FACING_BACK);
        TestSupport.grantPermissions();
        MainActivity activity = TestSupport.launchMain().get();
        String refusal = activity.getString(com.wellelor.verify.R.string.verify_mgr_invalid_licence_alert_text);
        TestSupport.waitUntil(() -> refusal.equals(TestSupport.dialogText(android.R.id.message)));
        // The pause and idle give any late network callback time to start an activity before the
        // check.
        Thread.sleep(300);
        TestSupport.idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void loginWithoutAnswerLetsUserTryAgain() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone)).setText("13800000010");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret10");
        login.findViewById(R.id.login_login).performClick();
        // The button is disabled while the request runs; its becoming enabled again marks the end
        // of the failed attempt.
        assertTrue(!login.findViewById(R.id.login_login).isEnabled());
        TestSupport.waitUntil(() -> login.findViewById(R.id.login_login).isEnabled());
        OcrApplication app = (OcrApplication) RuntimeEnvironment.getApplication();
        assertNull(app.getPreferences().getString("phone", null));
        assertNull(ApiClient.getAccessToken("key", "secret"));
        assertEquals(null, ApiClient.postJsonAlt("{}"));
    }
}
