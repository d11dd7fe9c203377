/*
 * Drives the login, registration, password-reset and user screens end to end under Robolectric,
 * against a stub backend that records accounts, verification codes and saved keys. The server is
 * set up once for the class, so each test uses its own phone number to keep accounts apart.
 * Buttons are pressed with click, which idles the looper so posted UI work runs. Asynchronous
 * results are awaited with waitUntil, and dialogs are read and answered through TestSupport.
 */
package com.wellelor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Jobs 1 (own key at start), 11 login, 12 register, 13 reset password, 14 user screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Shared by every test; its accounts persist between tests.
     */
    private static StubServer server;

    @BeforeClass
    public static void servers() {
        server = TestSupport.servers();
    }

    private static OcrApplication app() {
        return (OcrApplication) RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getPreferences();
    }

    private static void register(String phone, String password) throws Exception {
        TestSupport.register(server, phone, password);
    }

    /**
     * Fakes a signed-in session by writing preferences directly, without a login request. The
     * display name is set to the phone number, which the user screen then shows.
     */
    private static void logIn(String phone, String password) {
        prefs().edit().putString("phone", phone).putString("password", password).putString("name", phone)
                .putString("sex", "男").commit();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(View screen, int id) {
        screen.findViewById(id).performClick();
        TestSupport.idle();
    }

    @Test
    public void registerWithVerificationCode() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View screen = login.getWindow().getDecorView();
        click(screen, R.id.login_register);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_yanzheng_layout).getVisibility());
        EditText phone = login.findViewById(R.id.login_phone);
        phone.setText("13800000001");
        // Calling the focus listener directly simulates leaving the field, which starts the check
        // of whether the phone is free.
        phone.getOnFocusChangeListener().onFocusChange(phone, false);
        ImageView phoneIcon = login.findViewById(R.id.login_phone_ok);
        TestSupport.waitUntil(() -> phoneIcon.getVisibility() == View.VISIBLE);
        // register_right means the number is not yet taken.
        assertEquals(R.drawable.register_right, shadowOf(phoneIcon.getDrawable()).getCreatedFromResId());

        // In register mode this button requests a verification code. It then turns into a disabled
        // countdown ending in "秒后重发".
        click(screen, R.id.login_login);
        Button codeButton = login.findViewById(R.id.login_login);
        TestSupport.waitUntil(() -> codeButton.getText().toString().endsWith("秒后重发"));
        assertFalse(codeButton.isEnabled());
        type(screen, R.id.login_password, "secret1");
        type(screen, R.id.login_repassword, "secret1");
        // Uses the exact code the stub issued for this number.
        type(screen, R.id.login_yanzheng, server.lastCode("13800000001"));
        click(screen, R.id.login_register);
        TestSupport.waitUntil(() -> "注册成功".equals(TestSupport.dialogText(android.R.id.message)));
        assertTrue(server.userExists("13800000001"));
        assertEquals("13800000001", prefs().getString("phone", null));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog closes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginKeepsUserAndReadsSavedKey() throws Exception {
        register("13800000002", "secret2");
        // Saves a key straight through the recognition endpoint before login, so login has a
        // stored key to fetch. Param is a JSON string inside JSON, hence the double escaping.
        ApiClient.postJsonAlt("{\"Mode\":\"SaveBaiDuKey\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"13800000002"
                + "\\\",\\\"Passwd\\\":\\\"secret2\\\",\\\"KeyName\\\":\\\"myApi1\\\",\\\"KeyValue\\\":\\\"mySecret1\\\"}\"}");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View screen = login.getWindow().getDecorView();
        type(screen, R.id.login_phone, "13800000002");
        type(screen, R.id.login_password, "secret2");
        click(screen, R.id.login_login);
        TestSupport.waitUntil(() -> "登陆成功".equals(TestSupport.dialogText(android.R.id.message)));
        assertEquals("13800000002", prefs().getString("phone", null));
        assertEquals("男", prefs().getString("sex", null));
        // The key arrives through a separate asynchronous fetch after login, so it is awaited
        // rather than read at once.
        TestSupport.waitUntil(() -> prefs().getString("camera_api", null) != null);
        assertEquals("myApi1", prefs().getString("camera_api", null));
        // Only the "24." prefix is checked, so the test does not depend on the token's exact
        // value.
        assertTrue(app().getPrivateToken().startsWith("24."));
    }

    @Test
    public void resetPasswordWithVerificationCode() throws Exception {
        register("13800000003", "oldpass");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View screen = login.getWindow().getDecorView();
        // Switches the screen into reset mode; the login button then requests the reset code.
        click(screen, R.id.login_reset_password);
        type(screen, R.id.login_phone, "13800000003");
        click(screen, R.id.login_login);
        TestSupport.waitUntil(() -> login.findViewById(R.id.password_layout).getVisibility() == View.VISIBLE);
        // the countdown starts once the reset's own code is sent (registering sent an earlier one)
        TestSupport.waitUntil(() -> !login.findViewById(R.id.login_login).isEnabled());
        // The code is read only after the countdown has started, so it is the reset code, not the
        // one sent at registration.
        String code = server.lastCode("13800000003");
        type(screen, R.id.login_password, "newpass");
        type(screen, R.id.login_repassword, "newpass");
        type(screen, R.id.login_yanzheng, code);
        click(screen, R.id.login_register);
        TestSupport.waitUntil(() -> "请重新登录".equals(TestSupport.dialogText(android.R.id.message)));
        // Proves the change on the server by checking the new password with the Check mode.
        JSONObject check = ApiClient.postJson("{\"Mode\":\"Check\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":"
                + "\\\"13800000003\\\",\\\"Passwd\\\":\\\"newpass\\\"}\"}");
        assertTrue(check.getBoolean("State"));
    }

    @Test
    public void userScreenShowsAndChangesAccount() throws Exception {
        register("13800000004", "secret4");
        logIn("13800000004", "secret4");
        UserActivity user = Robolectric.setupActivity(UserActivity.class);
        View screen = user.getWindow().getDecorView();
        assertEquals("13800000004", ((TextView) user.findViewById(R.id.user_nike_name)).getText().toString());
        TestSupport.waitUntil(() -> user.findViewById(R.id.user_amount).getVisibility() == View.VISIBLE);
        // A new account shows a balance of "0.00".
        assertEquals("0.00", ((TextView) user.findViewById(R.id.user_amount_text)).getText().toString());

        // The first click opens editing and the second click saves.
        click(screen, R.id.user_change_info);
        type(screen, R.id.user_nike_name_edit, "小明");
        click(screen, R.id.user_sex_woman);
        click(screen, R.id.user_change_info);
        TestSupport.waitUntil(() -> "修改成功".equals(TestSupport.dialogText(android.R.id.message)));
        assertEquals("小明", prefs().getString("name", null));
        assertEquals("女", prefs().getString("sex", null));

        click(screen, R.id.user_ocr_tengnet);
        assertEquals("TENGNET", prefs().getString("user_ocr", null));
        // Choosing TENGNET for OCR hides the language choice.
        assertEquals(View.GONE, user.findViewById(R.id.user_language_parent).getVisibility());
        click(screen, R.id.user_language_en);
        assertEquals("ENG", prefs().getString("user_language", null));
        click(screen, R.id.user_general_tengnet);
        assertEquals("TENGNET", prefs().getString("user_general", null));
        // A fresh screen reads the saved preferences, so this checks that the choice persists.
        UserActivity again = Robolectric.setupActivity(UserActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.user_general_tengnet)).isChecked());
    }

    @Test
    public void userScreenSavesAndRemovesOwnKey() throws Exception {
        register("13800000005", "secret5");
        logIn("13800000005", "secret5");
        UserActivity user = Robolectric.setupActivity(UserActivity.class);
        View screen = user.getWindow().getDecorView();
        // The same button first opens the key fields and then saves them.
        click(screen, R.id.user_key);
        type(screen, R.id.user_key_api, "apiKey5");
        type(screen, R.id.user_key_secret, "secretKey5");
        click(screen, R.id.user_key);
        TestSupport.waitUntil(() -> "保存成功".equals(TestSupport.dialogText(android.R.id.message)));
        assertEquals("apiKey5", prefs().getString("camera_api", null));
        assertEquals("apiKey5", server.keyOf("13800000005"));
        assertTrue(app().getPrivateToken().startsWith("24."));

        // On a screen that already has a key, the same button removes it, and the private token is
        // reset to an empty string.
        Robolectric.setupActivity(UserActivity.class).findViewById(R.id.user_key).performClick();
        assertNull(prefs().getString("camera_api", null));
        assertEquals("", app().getPrivateToken());
    }

    @Test
    public void changePasswordAndLogout() throws Exception {
        register("13800000006", "secret6");
        logIn("13800000006", "secret6");
        UserActivity user = Robolectric.setupActivity(UserActivity.class);
        View screen = user.getWindow().getDecorView();
        click(screen, R.id.user_change_password);
        assertEquals(View.VISIBLE, user.findViewById(R.id.change_password_parent).getVisibility());
        // Starts with a wrong old password, so the refusal path runs first.
        type(screen, R.id.user_old_password, "wrong66");
        type(screen, R.id.user_new_password, "newpass6");
        type(screen, R.id.user_repassword, "newpass6");
        click(screen, R.id.user_change_password);
        TestSupport.waitUntil(() -> "密码错误".equals(TestSupport.dialogText(android.R.id.message)));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Only the old password is retyped; the new-password fields keep their text after the
        // refusal dialog.
        type(screen, R.id.user_old_password, "secret6");
        click(screen, R.id.user_change_password);
        TestSupport.waitUntil(() -> "修改成功".equals(TestSupport.dialogText(android.R.id.message)));
        assertEquals("newpass6", prefs().getString("password", null));

        UserActivity again = Robolectric.setupActivity(UserActivity.class);
        again.findViewById(R.id.user_logout).performClick();
        TestSupport.idle();
        // Logging out asks for confirmation; only after the positive button is the phone cleared
        // and the screen finished.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(prefs().getString("phone", null));
        assertTrue(again.isFinishing());
    }

    @Test
    public void appStartFetchesTokenForSavedOwnKey() {
        // Seeds a saved key and then reruns onCreate to simulate an app start with that key.
        prefs().edit().putString("camera_api", "startKey").putString("camera_select", "startSecret").commit();
        app().onCreate();
        TestSupport.waitUntil(() -> !app().getPrivateToken().isEmpty());
        assertTrue(app().getPrivateToken().startsWith("24."));
        // the SDK's sign-in to Baidu's cloud gives the app its own token
        TestSupport.waitUntil(() -> app().getAccessToken().startsWith("24."));
        // Startup also leaves the language at CHN_ENG and the volume action at 1.
        assertEquals("CHN_ENG", prefs().getString("user_language", null));
        assertEquals(1, app().getVolumeAction());
    }

    @Test
    public void inputRulesStopBadRequests() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View screen = login.getWindow().getDecorView();
        EditText phone = login.findViewById(R.id.login_phone);
        // "12345" fails the phone rule. The button stays enabled, which shows that no request was
        // sent.
        type(screen, R.id.login_phone, "12345");
        type(screen, R.id.login_password, "secret7");
        click(screen, R.id.login_login);
        assertNotNull(phone.getError());
        assertTrue(login.findViewById(R.id.login_login).isEnabled());

        click(screen, R.id.login_register);
        type(screen, R.id.login_phone, "13800000007");
        // The repeat password differs from the one typed earlier, so registration stops at
        // validation and no account is created.
        type(screen, R.id.login_repassword, "other77");
        type(screen, R.id.login_yanzheng, "123456");
        click(screen, R.id.login_register);
        assertNotNull(((EditText) login.findViewById(R.id.login_repassword)).getError());
        assertFalse(server.userExists("13800000007"));

        logIn("13800000007", "secret7");
        UserActivity user = Robolectric.setupActivity(UserActivity.class);
        click(user.getWindow().getDecorView(), R.id.user_key);
        // A key containing a dash fails the key format rule, so nothing is saved.
        type(user.getWindow().getDecorView(), R.id.user_key_api, "key-with-dash");
        type(user.getWindow().getDecorView(), R.id.user_key_secret, "secret");
        click(user.getWindow().getDecorView(), R.id.user_key);
        assertNotNull(((EditText) user.findViewById(R.id.user_key_api)).getError());
        assertNull(prefs().getString("camera_api", null));
    }

    @Test
    public void backendRefusalsAreShown() throws Exception {
        register("13800000008", "secret8");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View screen = login.getWindow().getDecorView();
        type(screen, R.id.login_phone, "13800000008");
        type(screen, R.id.login_password, "badpass8");
        click(screen, R.id.login_login);
        TestSupport.waitUntil(() -> "密码错误".equals(TestSupport.dialogText(android.R.id.message)));
        // A refused login saves nothing, and the button is enabled again after the dialog.
        assertNull(prefs().getString("phone", null));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.findViewById(R.id.login_login).isEnabled());

        // an existing phone, then a wrong verification code
        click(screen, R.id.login_register);
        EditText phone = login.findViewById(R.id.login_phone);
        // The field still holds the already registered number, so the check shows register_wrong.
        phone.getOnFocusChangeListener().onFocusChange(phone, false);
        ImageView phoneIcon = login.findViewById(R.id.login_phone_ok);
        TestSupport.waitUntil(() -> phoneIcon.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.register_wrong, shadowOf(phoneIcon.getDrawable()).getCreatedFromResId());
        type(screen, R.id.login_phone, "13800000009");
        click(screen, R.id.login_login);
        TestSupport.waitUntil(() -> server.lastCode("13800000009") != null);
        type(screen, R.id.login_password, "secret9");
        type(screen, R.id.login_repassword, "secret9");
        // Picks a code guaranteed to differ from the one the stub issued.
        type(screen, R.id.login_yanzheng, "000000".equals(server.lastCode("13800000009")) ? "111111" : "000000");
        click(screen, R.id.login_register);
        TestSupport.waitUntil(() -> "验证码错误".equals(TestSupport.dialogText(android.R.id.message)));
        assertFalse(server.userExists("13800000009"));
    }
}
