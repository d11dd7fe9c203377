/*
 * Robolectric tests of the app's update flow against the stub servers, and of how VerifyManager
 * turns licence answers into alerts. One StubServer serves the whole class, and its release list
 * is reset before every test, so a test that rewrites it changes only itself. Results that arrive
 * over the network are polled with TestSupport.waitUntil. Activities the app only asks to start
 * are built here from the recorded Intent, since Robolectric records such requests without
 * launching them.
 */
package com.wellelor.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraMetadata;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.wellelor.camera.LoginActivity;
import com.wellelor.camera.MainActivity;
import com.wellelor.camera.TestSupport;
import com.wellelor.parameter.UpdateChecker;
import com.wellelor.parameter.UpdateDialogActivity;
import com.wellelor.parameter.http.JsonParser;
import com.wellelor.parameter.update.UpdateResponse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import stubserver.StubServer;

/** Job 18 (update) and the licence part of job 2. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAndUpdateTest {
    private static StubServer server;

    @BeforeClass
    public static void servers() {
        server = TestSupport.servers();
    }

    @Before
    public void device() {
        // versionCode 2 counts as newer: the test that serves versionCode 1 expects no update
        // screen.
        server.setReleases("{\"wellelor-camera\":[{\"versionCode\":2,\"title\":\"新版本\",\"description\":\"更好用\","
                + "\"downloadUrl\":\"http://update.example/download/camera-2.apk\"}]}");
        TestSupport.addCamera("0", CameraMetadata.LENS_FACING_BACK);
        TestSupport.grantPermissions();
    }

    private static String message(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The stub licence server refuses every device with status licence_invalid, so launch must end
     * in the invalid-licence alert, and its positive button closes MainActivity.
     */
    @Test
    public void mainScreenShowsLicenceRefusalAndOkCloses() {
        MainActivity activity = TestSupport.launchMain().get();
        // Polled because the licence answer comes back from the stub server some time after
        // launch.
        TestSupport.waitUntil(() -> message(R.string.verify_mgr_invalid_licence_alert_text)
                .equals(TestSupport.dialogText(android.R.id.message)));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * peek only looks and get takes the Intent off the queue; the class check fails the test if
     * the first activity requested is not UpdateDialogActivity.
     */
    private static Intent updateScreenStartedBy(MainActivity activity) {
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateDialogActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Confirming must pass the release's downloadUrl to DownloadManager, store the request id and
     * a title-based apk name in params_mgr_config, and close the screen.
     */
    @Test
    public void newerReleaseIsOfferedAndDownloaded() {
        Intent intent = updateScreenStartedBy(TestSupport.launchMain().get());
        // Built from the very Intent MainActivity sent, as a real launch would receive it.
        Activity update = Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(update.getResources().getIdentifier("dialog_base_title_name", "id", update.getPackageName()));
        assertEquals("新版本", title.getText().toString());
        Button confirm = dialog.findViewById(update.getResources().getIdentifier("dialog_base_confirm", "id", update.getPackageName()));
        assertEquals("立刻升级", confirm.getText().toString());
        confirm.performClick();

        DownloadManager manager = (DownloadManager) update.getSystemService(Context.DOWNLOAD_SERVICE);
        // -1 when no download_id was stored, in which case no request is found and the test fails.
        long id = update.getSharedPreferences("params_mgr_config", Context.MODE_PRIVATE).getLong("download_id", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals("http://update.example/download/camera-2.apk", request.getUri().toString());
        // For the title 新版本 the saved name must begin with 新版本_.
        assertTrue(update.getSharedPreferences("params_mgr_config", Context.MODE_PRIVATE)
                .getString("apk_name", "").startsWith("新版本_"));
        assertTrue(update.isFinishing());
    }

    /**
     * One Intent, two screens: the first is dismissed with later, then a finished download is
     * faked for the second, whose confirm button must open the package installer on that file.
     */
    @Test
    public void laterClosesAndDownloadedApkIsInstalled() throws Exception {
        Intent intent = updateScreenStartedBy(TestSupport.launchMain().get());
        Activity later = Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
        ((Button) ShadowDialog.getLatestDialog().findViewById(later.getResources()
                .getIdentifier("dialog_base_cancel", "id", later.getPackageName()))).performClick();
        assertTrue(later.isFinishing());

        File dir = new File(Environment.getExternalStorageDirectory(), "AppUpdate");
        dir.mkdirs();
        new File(dir, "camera.apk").createNewFile();
        later.getSharedPreferences("params_mgr_config", Context.MODE_PRIVATE).edit().putString("apk_name", "camera.apk").commit();
        Activity install = Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
        ((Button) ShadowDialog.getLatestDialog().findViewById(install.getResources()
                .getIdentifier("dialog_base_confirm", "id", install.getPackageName()))).performClick();
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().toString().endsWith("AppUpdate/camera.apk"));
    }

    /**
     * Serving versionCode 1 must open no update screen. With no event to wait for, the test waits
     * for the licence alert as a sign that launch work has run, then sleeps 500 ms and idles so
     * that a late update answer would have been handled before the check.
     */
    @Test
    public void sameVersionOrBadAnswerOpensNothing() throws Exception {
        server.setReleases("{\"wellelor-camera\":[{\"versionCode\":1,\"title\":\"旧\",\"description\":\"旧\","
                + "\"downloadUrl\":\"http://update.example/download/camera-1.apk\"}]}");
        MainActivity activity = TestSupport.launchMain().get();
        TestSupport.waitUntil(() -> TestSupport.dialogText(android.R.id.message) != null);
        Thread.sleep(500);
        TestSupport.idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // A body that is not JSON, such as an HTML page, parses to null rather than throwing.
        assertNull(JsonParser.fromJson("<html>not json</html>", UpdateResponse.class));
        // a manifest without meta-data has no product key
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        assertNull(new UpdateChecker(activity).getProductKey(activity));
    }

    /**
     * Rows pair an answer body with the alert text it must raise; non-JSON and null fall back to
     * the invalid-licence text. After the rows, a valid status must add no dialog.
     */
    @Test
    public void eachRefusalShowsItsText() {
        String[][] cases = {
                {"{\"status\":\"cert_invalid\"}", message(R.string.verify_mgr_cert_invalid_alert_text)},
                {"{\"status\":\"product_type\"}", message(R.string.verify_mgr_product_type_alert_text)},
                {"{\"status\":\"not_enabled\"}", message(R.string.verify_mgr_app_not_enabled_alert_text)},
                {"{\"status\":\"old_version\"}", message(R.string.verify_mgr_old_version_alert_text)},
                {"{\"status\":\"not_found\"}", message(R.string.verify_mgr_app_not_found_alert_text)},
                {"not json", message(R.string.verify_mgr_invalid_licence_alert_text)},
                {null, message(R.string.verify_mgr_invalid_licence_alert_text)},
        };
        for (String[] refusal : cases) {
            // A new host per row limits the Intent read below to what this row's answer started.
            LoginActivity host = Robolectric.setupActivity(LoginActivity.class);
            new VerifyManager(host).handleAnswer(refusal[0]);
            TestSupport.idle();
            assertEquals(refusal[1], TestSupport.dialogText(android.R.id.message));
            Intent download = shadowOf(host).getNextStartedActivity();
            // Only the old-version and not-found refusals also open verify_mgr_download_url; every
            // other row must start nothing.
            if (refusal[1].equals(message(R.string.verify_mgr_old_version_alert_text))
                    || refusal[1].equals(message(R.string.verify_mgr_app_not_found_alert_text))) {
                assertEquals(message(R.string.verify_mgr_download_url), download.getDataString());
            } else {
                assertNull(download);
            }
        }
        int shown = ShadowDialog.getShownDialogs().size();
        new VerifyManager(Robolectric.setupActivity(LoginActivity.class)).handleAnswer("{\"status\":\"valid\"}");
        TestSupport.idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
