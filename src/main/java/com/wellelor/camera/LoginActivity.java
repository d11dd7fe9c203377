/*
 * Drives one screen that switches between login, registration and password reset by changing
 * button texts and layout visibility. The click handler reads those texts back to decide which
 * mode it is in. Each request is built as a JSON string and posted to the application's background
 * handler. The worker code reports back by sending numbered messages to LoginHandler, which
 * updates views on the main thread and dismisses the loading dialog. A successful login or
 * registration stores the account fields in the application's preferences before the success
 * dialog finishes the activity.
 */
package com.wellelor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private final String TAG = "LoginActivity";
    /**
     * Holds the activity through a WeakReference so delayed countdown messages do not keep a
     * finished activity alive; messages that arrive after it is collected are dropped at the null
     * check.
     */
    public static class LoginHandler extends Handler {
        private WeakReference<LoginActivity> activityRef = null;
        LoginHandler(LoginActivity context) {
            activityRef = new WeakReference<>(context);
        }
        @Override
        public void handleMessage(Message msg) {
            LoginActivity context = activityRef.get();
            if (context == null) {
                return;
            }
            switch (msg.what) {
                // Countdown tick. Message 2 posts the first tick immediately, so the button shows
                // 120 down to 1 once a second, and the zero tick then restores it. The case
                // returns early, so a tick never dismisses the loading dialog.
                case 1:
                    if (context.countdownSeconds > 0) {
                        context.loginButton.setText(context.countdownSeconds + "秒后重发");
                        context.countdownSeconds -= 1;
                        sendEmptyMessageDelayed(1, 1000);
                    } else {
                        // Clears every queued message on this handler, not only the countdown,
                        // before resetting the counter for the next request.
                        removeCallbacksAndMessages(null);
                        context.countdownSeconds = 120;
                        context.loginButton.setText(context.getString(R.string.yanzheng_get));
                        context.loginButton.setEnabled(true);
                    }
                    return;
                // Sent after the server accepts a code request; the button stays disabled until
                // the countdown reaches zero.
                case 2:
                    context.loginButton.setEnabled(false);
                    sendEmptyMessage(1);
                    break;
                // Falls through into case 4, so a failed registration shows the server message and
                // then re-enables the register button; 4 alone is sent when there is no message to
                // show.
                case 3:
                    ApiClient.showOneButtonDialog(context, "注册失败", (String)msg.obj, null);
                case 4:
                    context.registerButton.setEnabled(true);
                    break;
                // Same fall-through pattern as 3 and 4: the login failure dialog is followed by
                // re-enabling the login button in case 6.
                case 5:
                    ApiClient.showOneButtonDialog(context, "登录失败", (String)msg.obj, null);
                case 6:
                    context.loginButton.setEnabled(true);
                    break;
                case 7:
                    ApiClient.showOneButtonDialog(context, "验证错误", (String)msg.obj, null);
                    break;
                case 8:
                    ApiClient.showOneButtonDialog(context, "登录失败", (String)msg.obj, null);
                    if (context.getString(R.string.login).equals(context.loginButton.getText())) {
                        context.loginButton.setEnabled(true);
                    }
                    context.registerButton.setEnabled(true);
                    break;
                // Results of the phone check started by focusListener: 9 means the number is
                // already registered, 11 that it is free, and 10 that the check gave no usable
                // answer, which only hides the spinner.
                case 9:
                    context.phoneProgressBar.setVisibility(View.GONE);
                    context.phoneOkIcon.setVisibility(View.VISIBLE);
                    context.phoneOkIcon.setImageResource(R.drawable.register_wrong);
                    Toast.makeText(context, "此手机号已经被注册", Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    context.phoneProgressBar.setVisibility(View.GONE);
                    break;
                case 11:
                    context.phoneProgressBar.setVisibility(View.GONE);
                    context.phoneOkIcon.setVisibility(View.VISIBLE);
                    context.phoneOkIcon.setImageResource(R.drawable.register_right);
                    break;
                // Shared success message for login and registration; the activity finishes only
                // when the user confirms the dialog.
                case 12:
                    ApiClient.showOneButtonDialog(context, "识字助手", (String)msg.obj, new ApiClient.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            context.finish();
                        }
                    });
                    break;
                // A failed reset keeps the reset form and re-enables its submit button once the
                // dialog is confirmed.
                case 13:
                    ApiClient.showOneButtonDialog(context, "密码重置失败", (String)msg.obj, new ApiClient.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            context.registerButton.setEnabled(true);
                        }
                    });
                    break;
                // The reset succeeded. On confirm, the screen returns to login mode, which also
                // cancels any running countdown and clears the password so the user logs in with
                // the new one.
                case 14:
                    ApiClient.showOneButtonDialog(context, (String)msg.obj, "请重新登录", new ApiClient.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            context.registerButton.setEnabled(true);
                            context.registerButton.setText(R.string.rig);
                            context.rePasswordLayout.setVisibility(View.GONE);
                            context.codeLayout.setVisibility(View.GONE);
                            removeCallbacksAndMessages(null);
                            context.loginButton.setEnabled(true);
                            context.passwordEdit.setText("");
                            context.passwordEdit.setHint(R.string.password_hit);
                            context.loginButton.setText(R.string.login);
                        }
                    });
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
            // Runs for every handled message except the countdown tick and closes the dialog
            // opened when the request started.
            if (context.progressDialog != null) {
                context.progressDialog.dismiss();
                context.progressDialog = null;
            }
        }
    }
    private EditText phoneEdit = null;
    private EditText passwordEdit = null;
    private EditText rePasswordEdit = null;
    private EditText codeEdit = null;
    private LoadingDialog progressDialog = null;
    private Button loginButton = null;
    private Button registerButton = null;
    private Button resetPasswordButton = null;
    /**
     * Seconds left before another code may be requested; set back to 120 each time the countdown
     * ends.
     */
    private int countdownSeconds = 120;
    private String sex = "男";
    private ProgressBar phoneProgressBar = null;
    private ImageView phoneOkIcon = null;
    private LoginHandler handler = null;
    private OcrApplication app = null;
    private LinearLayout rePasswordLayout = null;
    private LinearLayout passwordLayout = null;
    private LinearLayout codeLayout = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.login));
        // Created before any listener is attached, since every worker runnable reports through
        // this handler.
        handler = new LoginHandler(this);
        phoneEdit = (EditText)findViewById(R.id.login_phone);
        passwordEdit = (EditText)findViewById(R.id.login_password);
        rePasswordEdit = (EditText)findViewById(R.id.login_repassword);
        passwordLayout = (LinearLayout)findViewById(R.id.password_layout);
        codeEdit = (EditText)findViewById(R.id.login_yanzheng);
        loginButton = (Button)findViewById(R.id.login_login);
        app = (OcrApplication) getApplication();
        registerButton = (Button)findViewById(R.id.login_register);
        resetPasswordButton = (Button)findViewById(R.id.login_reset_password);
        rePasswordLayout = (LinearLayout)findViewById(R.id.login_repassword_layout);
        codeLayout = (LinearLayout)findViewById(R.id.login_yanzheng_layout);
        phoneProgressBar = (ProgressBar)findViewById(R.id.login_phone_test);
        phoneOkIcon = (ImageView)findViewById(R.id.login_phone_ok);
        // One listener serves all three buttons and tells them apart by view ID.
        loginButton.setOnClickListener(clickListener);
        registerButton.setOnClickListener(clickListener);
        resetPasswordButton.setOnClickListener(clickListener);
    }

    // Escapes a value for the JSON text nested inside the request's "Param" string.
    private static String escapeParam(String value) {
        // Quotes the value twice so it survives both JSON parses. a"b becomes a\"b after the first
        // quote and a\\\"b after the second. The outer parse turns that back into a\"b inside
        // Param, and the inner parse into a"b.
        String inner = JSONObject.quote(value);
        inner = inner.substring(1, inner.length() - 1);
        String outer = JSONObject.quote(inner);
        return outer.substring(1, outer.length() - 1);
    }

    /**
     * Attached to the phone field only when the registration form opens, so the existence check
     * never runs during plain login.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                final String phone = ((EditText)v).getText().toString();
                // An empty field is skipped silently, and validateInput must accept the number
                // before any request is made.
                if (phone.length() == 0) {
                    return;
                }
                if (!ApiClient.validateInput(LoginActivity.this, phoneEdit, "^1[345789]\\d{9}$")) {
                    return;
                }
                phoneProgressBar.setVisibility(View.VISIBLE);
                // The lookup runs on the application's worker thread; the result reaches the UI
                // only through messages 9, 10 or 11.
                app.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Param is itself a JSON string, so its inner quotes are escaped twice.
                        // The phone goes in without escapeParam after the pattern check has
                        // limited it to 11 digits.
                        String param = "{\"Mode\":\"ExistsUser\",\"Param\":\"{\\\"UserId\\\":\\\"" + phone + "\\\"}\"}";
                        Log.e(TAG, "验证手机号发送"+param);
                        JSONObject result = ApiClient.postJson(param);
                        if (result != null) {
                            try {
                                // A true State means an account with this number already exists,
                                // which counts as an error for registration.
                                if (result.getBoolean("State")) {
                                    handler.sendEmptyMessage(9);
                                } else {
                                    handler.sendEmptyMessage(11);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(10);
                            }
                        } else {
                            handler.sendEmptyMessage(10);
                            Toast.makeText(LoginActivity.this,  "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                });
            } else {
                // Hides the previous check result when the user returns to edit the number.
                if (phoneOkIcon.getVisibility() == View.VISIBLE) {
                    phoneOkIcon.setVisibility(View.GONE);
                }
            }
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            switch (v.getId()) {
                // Switches into reset mode: the code field replaces the password field and the
                // login button becomes the get-code button. The register button takes the reset
                // label, which later selects the ResetPasswd request below.
                case R.id.login_reset_password:
                    codeLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.GONE);
                    loginButton.setText(getString(R.string.yanzheng_get));
                    resetPasswordButton.setVisibility(View.GONE);
                    registerButton.setText(R.string.reset_password1);
                    break;
                case R.id.login_register:
                    // In registration mode the first tap only reveals the confirm-password and
                    // code fields. Every later tap, and every tap in reset mode, submits the form.
                    if (getString(R.string.rig).equals(registerButton.getText().toString()) &&
                            rePasswordLayout.getVisibility() == View.GONE) {
                        rePasswordLayout.setVisibility(View.VISIBLE);
                        codeLayout.setVisibility(View.VISIBLE);
                        phoneEdit.setOnFocusChangeListener(focusListener);
                        loginButton.setText(getString(R.string.yanzheng_get));
                        return;
                    } else {
                        // The phone must be 11 digits starting with 1, with a second digit of 3,
                        // 4, 5, 7, 8 or 9, so 13812345678 passes and 12812345678 fails. Passwords
                        // must be 6 to 16 characters.
                        if (!ApiClient.validateInput(LoginActivity.this, phoneEdit, "^1[345789]\\d{9}$")) {
                            return;
                        }
                        if (!ApiClient.validateInput(LoginActivity.this, passwordEdit, "^.{6,16}$")) {
                            return;
                        }
                        final String phone = phoneEdit.getText().toString();
                        final String password = passwordEdit.getText().toString();
                        // Reads the confirm field in reset mode as well, where it holds the
                        // repeated new password revealed after a code request.
                        if (!password.equals(rePasswordEdit.getText().toString())) {
                            rePasswordEdit.setError("输入错误");
                            Toast.makeText(LoginActivity.this, "密码不一致", Toast.LENGTH_SHORT).show();
                            rePasswordEdit.requestFocus();
                            return;
                        }
                        if (!ApiClient.validateInput(LoginActivity.this, codeEdit, null)) {
                            return;
                        }
                        final String code = codeEdit.getText().toString();

                        // Stays disabled until message 4, message 3 (through fall-through), or the
                        // confirm action of 13 or 14 enables it again, which blocks further taps
                        // while the request runs.
                        registerButton.setEnabled(false);
                        manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        progressDialog = LoadingDialog.showLoadingDialog(LoginActivity.this);
                        // Reset mode is recognized by the register button's text, set in the
                        // reset-password case above.
                        if (getString(R.string.reset_password1).equals(registerButton.getText().toString())) {
                            app.getWorkHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Code and password go through escapeParam because they are
                                    // free text. A null reply or a malformed one re-enables the
                                    // button through message 4 without a dialog.
                                    String param = "{\"Mode\":\"ResetPasswd\",\"Param\":\"{\\\"UserId\\\":\\\"" + phone + "\\\",\\\"Code\\\":\\\"" + escapeParam(code) + "\\\",\\\"NewPasswd\\\":\\\"" + escapeParam(password) + "\\\"}\"}";
                                    JSONObject result = ApiClient.postJson(param);
                                    if (result != null) {
                                        try {
                                            if (result.getBoolean("State")) {
                                                //找回成功
                                                Message message = handler.obtainMessage(14);
                                                message.obj = "密码修改成功";
                                                handler.sendMessage(message);
                                            } else {
                                                Message message = handler.obtainMessage(13);
                                                message.obj = result.getString("Msg");
                                                handler.sendMessage(message);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            handler.sendEmptyMessage(4);
                                        }
                                    } else {
                                        Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                                        handler.sendEmptyMessage(4);
                                    }
                                }
                            });
                        } else {
                            app.getWorkHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Registration sends Mode 1 inside Param along with the code.
                                    // On success, Data is stored directly as the token, unlike
                                    // login, where Data is a nested JSON object.
                                    String param = "{\"Mode\":\"Register\",\"Param\":\"{\\\"UserId\\\":\\\"" + phone + "\\\",\\\"Passwd\\\":\\\"" + escapeParam(password) + "\\\",\\\"Mode\\\":1,\\\"Code\\\":\\\"" + escapeParam(code) + "\\\"}\"}";
                                    Log.e(TAG, "注册发送："+ phone);
                                    JSONObject result = ApiClient.postJson(param);

                                    if (result != null) {
                                        try {
                                            if (result.getBoolean("State")) {
                                                String data = result.getString("Data");
                                                SharedPreferences.Editor editor = app.getPreferences().edit();
                                                editor.putString("token", data);
                                                editor.putString("phone", phone);
                                                editor.putString("password", password);
                                                editor.apply();
                                                Message message = handler.obtainMessage(12);
                                                message.obj = "注册成功";
                                                handler.sendMessage(message);
                                            } else {
                                                Message message = handler.obtainMessage(3);
                                                message.obj = result.getString("Msg");
                                                handler.sendMessage(message);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            handler.sendEmptyMessage(4);
                                        }
                                    } else {
                                        Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                                        handler.sendEmptyMessage(4);
                                    }
                                }
                            });
                        }
                        // Returns instead of breaking, so control never falls into the login case
                        // below.
                        return;
                    }
                // The login button doubles as the get-code button, and its current text decides
                // which request is sent.
                case R.id.login_login:
                    if (!ApiClient.validateInput(LoginActivity.this, phoneEdit, "^1[345789]\\d{9}$")) {
                        return;
                    }
                    final String phone = phoneEdit.getText().toString();
                    if (getString(R.string.login).equals(loginButton.getText().toString())) {
                        if (!ApiClient.validateInput(LoginActivity.this, phoneEdit, "^1[345789]\\d{9}$")) {
                            return;
                        }
                        if (!ApiClient.validateInput(LoginActivity.this, passwordEdit, "^.{6,16}$")) {
                            return;
                        }
                        final String password = passwordEdit.getText().toString();
                        // Disabled during the request and re-enabled by message 5 or 6 on failure;
                        // on success the activity finishes instead.
                        loginButton.setEnabled(false);
                        manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        progressDialog = LoadingDialog.showLoadingDialog(LoginActivity.this);
                        app.getWorkHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The login reply's Data is a JSON string that is parsed again
                                    // for Token, NickName, Amount, UserMode and Sex. All of them
                                    // must be present, or the JSONException path sends message 6.
                                    String param = "{\"Mode\":\"Check\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" + phone + "\\\",\\\"Passwd\\\":\\\"" + escapeParam(password) + "\\\"}\"}";
                                    Log.e(TAG, "验证发送" + phone);
                                    JSONObject result = ApiClient.postJson(param);

                                    if (result != null) {
                                        if (result.getBoolean("State")) {
                                            String data = result.getString("Data");
                                            JSONObject jsonObject = new JSONObject(data);
                                            String token = jsonObject.getString("Token");
                                            String name = jsonObject.getString("NickName");
                                            String amount = jsonObject.getString("Amount");
                                            int userMode = jsonObject.getInt("UserMode");
                                            sex = jsonObject.getString("Sex");
                                            //本地保存密码用户名token等
                                            SharedPreferences.Editor editor = app.getPreferences().edit();
                                            editor.putString("token", token);
                                            editor.putString("phone", phone);
                                            editor.putString("password", password);
                                            editor.putString("name", name);
                                            editor.putString("sex", sex);
                                            editor.putInt("user_mode", userMode);
                                            editor.putString("amount", amount);
                                            editor.apply();
                                            Message message = handler.obtainMessage(12);
                                            message.obj = "登陆成功";
                                            handler.sendMessage(message);

                                            //获取私有token
                                            param = "{\"Mode\":\"ReadBaiDuKey\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\"" + phone + "\\\",\\\"Passwd\\\":\\\"" + escapeParam(password) + "\\\"}\"}";
                                            // After success has been reported, the same runnable
                                            // asks a second endpoint for a key pair and exchanges
                                            // it for a token via ApiClient.getAccessToken. It
                                            // stores the pair under camera_api and camera_select,
                                            // which OcrApplication reads at startup to refresh the
                                            // private token. A null reply, false State or null
                                            // token is ignored, but a JSONException here still
                                            // sends message 6.
                                            result = ApiClient.postJsonAlt(param);
                                            if (result != null) {
                                                if (result.getBoolean("State")) {
                                                    data = result.getString("Data");
                                                    jsonObject = new JSONObject(data);
                                                    String keyApi = jsonObject.getString("KeyName");
                                                    String keySecret = jsonObject.getString("KeyValue");
                                                    token = ApiClient.getAccessToken(keyApi, keySecret);
                                                    if (token != null) {
                                                        app.setPrivateToken(token);
                                                        editor.putString("camera_api", keyApi);
                                                        editor.putString("camera_select", keySecret);
                                                        editor.apply();
                                                    }
                                                }

                                            }

                                        } else {
                                            Message message = handler.obtainMessage(5);
                                            message.obj = result.getString("Msg");
                                            handler.sendMessage(message);
                                        }
                                    } else {
                                        // A null reply re-enables the login button without a
                                        // dialog.
                                        handler.sendEmptyMessage(6);
                                        Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(6);
                                }
                            }
                        });

                    } else {
                        // In reset mode the first code request reveals the password fields again,
                        // now labeled for the new password, so the form is complete by the time
                        // the reset is submitted.
                        if (passwordLayout.getVisibility() == View.GONE) {
                            passwordLayout.setVisibility(View.VISIBLE);
                            rePasswordLayout.setVisibility(View.VISIBLE);
                            passwordEdit.setHint(R.string.new_password);
                            rePasswordEdit.setHint(R.string.re_new_password);
                        }
                        app.getWorkHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String param = "{\"Mode\":\"VerificationCode\",\"Param\":\"{\\\"Phone\\\":\\\"" + phone + "\\\"}\"}";
                                    Log.e(TAG, "验证码发送"+param);
                                    // On success, message 2 starts the countdown, and a server
                                    // refusal shows its Msg text through message 7. A null reply
                                    // only shows a toast; the button was never disabled on this
                                    // path, so it stays usable.
                                    JSONObject result = ApiClient.postJson(param);
                                    if (result != null) {
                                        if (result.getBoolean("State")) {
                                            handler.sendEmptyMessage(2);
                                        } else {
                                            Message message = handler.obtainMessage(7);
                                            message.obj = result.getString("Msg");
                                            handler.sendMessage(message);
                                        }
                                    } else {
                                        Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    break;
            }
        }
    };
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.sex_man) {
                sex = "男";
            } else {
                sex = "女";
            }
        }
    };

    /**
     * Dismisses the dialog if the activity leaves the foreground mid-request; nulling the field
     * keeps the handler from dismissing it a second time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
