/*
 * Account and settings screen. It shows the stored nickname, sex and balance, stores the OCR,
 * language and general provider choices, and lets the user edit the profile, change the password,
 * save or remove a key pair, or log out. All persistent state lives in the application's
 * preferences. The radio groups write to them immediately, and network results are written only
 * after the server reports success. Each request runs on the application's work handler and
 * reports back through UserHandler messages. The handler always dismisses any loading dialog
 * first, then shows a result dialog or fills in the balance views.
 */
package com.wellelor.camera;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends AppCompatActivity {
	private OcrApplication app = null;
	private LoadingDialog loadingDialog = null;
	private LinearLayout nikeNameParent = null;
	private LinearLayout sexParent = null;
	private LinearLayout changePasswordParent = null;
	private LinearLayout sexLayout = null;
	private LinearLayout amountLayout = null;
	private LinearLayout languageTypeParent = null;
	private LinearLayout languageParent = null;
	private TextView nikeNameText = null;
	private EditText keyApiEdit = null;
	private EditText keySecretEdit = null;
	private UserHandler handler = null;
	/**
	 * Sex value sent with a profile update. It starts from preferences and is kept in step with
	 * the sex radio group.
	 */
	private String sex = null;
	private EditText nikeNameEdit = null;
	private TextView amountText = null;
	private TextView timesText = null;
	private EditText oldPasswordEdit = null;
	private EditText newPasswordEdit = null;
	private EditText repasswordEdit = null;

	// Escapes a value for the JSON that is itself embedded as a string in the request JSON
	private static String jsonValue(String value) {
		// Param is a JSON object carried as a string inside the outer JSON, so values are escaped
		// twice. For example, a"b becomes a\"b and then a\\\"b. The outer parse gives back a\"b,
		// and the inner parse gives back a"b.
		return escapeJson(escapeJson(value));
	}

	private static String escapeJson(String value) {
		// quote wraps the result in double quotes. The substring strips them so the value can be
		// spliced between the quotes already in the request template.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		app = (OcrApplication) this.getApplication();
		nikeNameParent = findViewById(R.id.user_nike_name_parent);
		sexParent = findViewById(R.id.user_sex_parent);
		sexLayout = findViewById(R.id.user_sex_layout);
		amountLayout = findViewById(R.id.user_amount);
		changePasswordParent = findViewById(R.id.change_password_parent);
		languageTypeParent = findViewById(R.id.user_language_type_parent);
		languageParent = findViewById(R.id.user_language_parent);
		nikeNameEdit = findViewById(R.id.user_nike_name_edit);
		amountText = findViewById(R.id.user_amount_text);
		timesText = findViewById(R.id.user_times_text);
		handler = new UserHandler(this);
		oldPasswordEdit = findViewById(R.id.user_old_password);
		newPasswordEdit = findViewById(R.id.user_new_password);
		repasswordEdit = findViewById(R.id.user_repassword);

		keyApiEdit = findViewById(R.id.user_key_api);
		keySecretEdit = findViewById(R.id.user_key_secret);
		Button keyBtn = findViewById(R.id.user_key);
		String keyApi = app.getPreferences().getString("camera_api", null);
		// The button label records whether a key is stored. The click listener later compares the
		// label text to choose between removing and saving.
		if (keyApi == null) {
			keyBtn.setText(R.string.save_key);
		} else {
			keyBtn.setText(R.string.remove_key);
		}

		// setChecked runs before the group listeners are attached, so restoring the saved
		// selection writes nothing back to preferences.
		String userLanguage = app.getPreferences().getString("user_language",
				"CHN_ENG");
		if ("CHN_ENG".equals(userLanguage)) {
			RadioButton languageBtn = findViewById(R.id.user_language_en_cn);
			languageBtn.setChecked(true);
		} else {
			RadioButton languageBtn = findViewById(R.id.user_language_en);
			languageBtn.setChecked(true);
		}
		RadioGroup languageGroup = findViewById(R.id.user_language_group);
		languageGroup.setOnCheckedChangeListener(checkedChangeListener);
		// When nothing is stored this defaults to BAIDU. Any other stored value selects the second
		// button.
		RadioButton generalBtn = findViewById("BAIDU".equals(app.getPreferences().getString("user_general", "BAIDU"))
				? R.id.user_general_baidu : R.id.user_general_tengnet);
		generalBtn.setChecked(true);
		RadioGroup generalGroup = findViewById(R.id.user_general_group);
		generalGroup.setOnCheckedChangeListener(checkedChangeListener);

		String ocrType = app.getPreferences().getString("user_ocr", "BAIDU");
		// The language row only applies to BAIDU OCR. The checked-change listener applies the same
		// rule.
		if ("BAIDU".equals(ocrType)) {
			RadioButton ocrBtn = findViewById(R.id.user_ocr_baidu);
			ocrBtn.setChecked(true);
			languageParent.setVisibility(View.VISIBLE);
		} else {
			RadioButton ocrBtn = findViewById(R.id.user_ocr_tengnet);
			ocrBtn.setChecked(true);
			languageParent.setVisibility(View.GONE);
		}
		RadioGroup ocrGroup = findViewById(R.id.user_ocr_group);
		ocrGroup.setOnCheckedChangeListener(checkedChangeListener);

		Button changePasswordBtn = findViewById(R.id.user_change_password);
		Button changeInfoBtn = findViewById(R.id.user_change_info);
		Button logoutBtn = findViewById(R.id.user_logout);
		changePasswordBtn.setOnClickListener(clickListener);
		changeInfoBtn.setOnClickListener(clickListener);
		keyBtn.setOnClickListener(clickListener);
		logoutBtn.setOnClickListener(clickListener);

		nikeNameText = findViewById(R.id.user_nike_name);
		TextView sexText = findViewById(R.id.user_sex);
		String nikeName = app.getPreferences().getString("name", "");
		nikeNameText.setText(nikeName);
		sex = app.getPreferences().getString("sex", "");
		sexText.setText(sex);
		RadioGroup sexGroup = findViewById(R.id.user_sex_group);
		RadioButton sexBtn = null;
		// Any stored value other than "男", including none, selects the woman button and sets sex
		// to "女", so a later profile submit sends "女".
		if ("男".equals(sex)) {
			sexBtn = findViewById(R.id.user_sex_man);
		} else {
			sexBtn = findViewById(R.id.user_sex_woman);
			sex = "女";
		}
		sexBtn.setChecked(true);
		sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.user_sex_man) {
					sex = "男";
				} else {
					sex = "女";
				}
			}
		});

		// Fetches the balance once on the worker thread. Only a response whose State is true posts
		// message 10. A null response, a false State or bad Data leaves the balance row as the
		// layout set it.
		app.getWorkHandler().post(new Runnable() {
			public void run() {
				JSONObject json = ApiClient
						.postJsonAlt("{\"Mode\":\"Amount\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\""
								+ jsonValue(app.getPreferences().getString("phone", ""))
								+ "\\\",\\\"Passwd\\\":\\\""
								+ jsonValue(app.getPreferences().getString("password", ""))
								+ "\\\"}\"}");

				if (json != null) {
					if (json.optBoolean("State")) {
						try {
							String data = json.getString("Data");
							JSONObject dataJson = new JSONObject(data);
							String amount = dataJson.getString("Amount");
							String times = dataJson
									.getString("FreeOrdinaryTxt");
							Message message = handler.obtainMessage(10);
							Bundle datas = new Bundle();
							datas.putString("Amount", amount);
							datas.putString("FreeOrdinaryTxt", times);
							message.setData(datas);
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * One listener serves three groups and tells them apart by group id. Each change is saved at
	 * once with apply.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			SharedPreferences.Editor editor = app.getPreferences().edit();
			switch (group.getId()) {
			case R.id.user_ocr_group:
				if (checkedId == R.id.user_ocr_baidu) {
					languageParent.setVisibility(View.VISIBLE);
					editor.putString("user_ocr", "BAIDU");
				} else {
					languageParent.setVisibility(View.GONE);
					editor.putString("user_ocr", "TENGNET");
				}
				break;
			case R.id.user_language_group:
				if (checkedId == R.id.user_language_en_cn) {
					editor.putString("user_language", "CHN_ENG");
				} else {
					editor.putString("user_language", "ENG");
				}
				break;
			case R.id.user_general_group:
				if (checkedId == R.id.user_general_baidu) {
					editor.putString("user_general", "BAIDU");
				} else {
					editor.putString("user_general", "TENGNET");
				}
				break;
			}
			editor.apply();
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Button btn = (Button) v;
			switch (v.getId()) {
			// Password change takes two taps. While the profile row is visible, the first tap
			// swaps the form to the password fields and relabels the button. Once the profile row
			// is hidden, the next tap validates the fields and submits.
			case R.id.user_change_password:
				if (nikeNameParent.getVisibility() != View.VISIBLE) {
					if (!ApiClient.validateInput(UserActivity.this,
							oldPasswordEdit, "^.{6,16}$")) {
						return;
					}
					if (!ApiClient.validateInput(UserActivity.this,
							newPasswordEdit, "^.{6,16}$")) {
						return;
					}
					final String oldPassword = oldPasswordEdit.getText()
							.toString();
					final String newPassword = newPasswordEdit.getText()
							.toString();
					String repassword = repasswordEdit.getText().toString();
					// A mismatched confirmation stops here, before any network call.
					if (!newPassword.equals(repassword)) {
						repasswordEdit.setError("输入错误");
						Toast.makeText(UserActivity.this, "密码不一致",
								Toast.LENGTH_SHORT).show();
						repasswordEdit.requestFocus();
						return;
					}
					// No loading dialog is shown for this request, so the handler's dismiss step
					// does nothing for it.
					app.getWorkHandler().post(new Runnable() {
						public void run() {
							JSONObject json = ApiClient
									.postJson("{\"Mode\":\"AlterPasswd\",\"Param\":\"{\\\"UserId\\\":\\\""
											+ jsonValue(app.getPreferences().getString(
													"phone", ""))
											+ "\\\",\\\"OldPasswd\\\":\\\""
											+ jsonValue(oldPassword)
											+ "\\\",\\\"NewPasswd\\\":\\\""
											+ jsonValue(newPassword) + "\\\"}\"}");
							if (json != null) {
								boolean success = false;
								try {
									success = json.getBoolean("State");

									if (success) {
										SharedPreferences.Editor editor = app.getPreferences()
												.edit();
										// The stored password is replaced only after the server
										// accepts it, because later requests send the stored
										// value.
										editor.putString("password",
												newPassword);
										editor.apply();
										Message message = handler
												.obtainMessage(1);
										message.obj = "修改成功";
										handler.sendMessage(message);
									} else {
										Message message = handler
												.obtainMessage(2);
										message.obj = json.getString("Msg");
										handler.sendMessage(message);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// Message 6 has no case of its own in UserHandler and only
								// dismisses the loading dialog.
								handler.sendEmptyMessage(6);
								Toast.makeText(UserActivity.this, "网络错误",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else {
					nikeNameParent.setVisibility(View.GONE);
					languageTypeParent.setVisibility(View.GONE);
					sexParent.setVisibility(View.GONE);
					sexLayout.setVisibility(View.GONE);
					amountLayout.setVisibility(View.GONE);
					changePasswordParent.setVisibility(View.VISIBLE);
					UserActivity.this.findViewById(R.id.user_change_info)
							.setVisibility(View.GONE);
					btn.setText(R.string.change_submit);
				}
				break;
			case R.id.user_change_info:
				// The button label selects the mode. While it reads change_info, a tap switches to
				// edit mode; otherwise a tap validates and submits.
				if (getString(R.string.change_info).equals(btn.getText()
						.toString())) {
					nikeNameText.setVisibility(View.GONE);
					languageTypeParent.setVisibility(View.GONE);
					nikeNameEdit.setVisibility(View.VISIBLE);
					sexParent.setVisibility(View.GONE);
					sexLayout.setVisibility(View.VISIBLE);
					amountLayout.setVisibility(View.GONE);
					UserActivity.this.findViewById(R.id.user_change_password)
							.setVisibility(View.GONE);
					btn.setText(R.string.change_submit);
				} else {
					if (!ApiClient.validateInput(UserActivity.this,
							nikeNameEdit, "^.{1,10}$")) {
						return;
					}
					final String nikeName = nikeNameEdit.getText().toString();
					loadingDialog = LoadingDialog
							.showLoadingDialog(UserActivity.this);
					app.getWorkHandler().post(new Runnable() {
						public void run() {
							JSONObject json = ApiClient
									.postJson("{\"Mode\":\"AlterUserInfo\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\""
											+ jsonValue(app.getPreferences().getString(
													"phone", ""))
											+ "\\\",\\\"Passwd\\\":\\\""
											+ jsonValue(app.getPreferences().getString(
													"password", ""))
											+ "\\\",\\\"NickName\\\":\\\""
											+ jsonValue(nikeName)
											+ "\\\",\\\"Sex\\\":\\\""
											+ jsonValue(sex)
											+ "\\\"}\"}");
							if (json != null) {
								boolean success = false;
								try {
									success = json.getBoolean("State");

									if (success) {
										SharedPreferences.Editor editor = app.getPreferences()
												.edit();
										editor.putString("name", nikeName);
										editor.putString("sex", sex);
										editor.apply();
										Message message = handler
												.obtainMessage(1);
										message.obj = "修改成功";
										handler.sendMessage(message);
									} else {
										Message message = handler
												.obtainMessage(2);
										message.obj = json.getString("Msg");
										handler.sendMessage(message);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								handler.sendEmptyMessage(6);
								Toast.makeText(UserActivity.this, "网络错误",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				break;
			case R.id.user_key:
				// The key button has three states. While labelled remove_key, a tap clears the
				// token and the stored pair. While the inputs are hidden, a tap reveals them.
				// Otherwise a tap validates the inputs and saves.
				if (getString(R.string.remove_key).equals(btn.getText()
						.toString())) {
					UserActivity.this.app.setPrivateToken(null);
					SharedPreferences.Editor editor = app.getPreferences().edit();
					editor.remove("camera_api");
					editor.remove("camera_select");
					editor.apply();
					btn.setText(R.string.save_key);
				} else if (keyApiEdit.getVisibility() == View.GONE) {
					keyApiEdit.setVisibility(View.VISIBLE);
					keySecretEdit.setVisibility(View.VISIBLE);
				} else {
					if (!ApiClient.validateInput(UserActivity.this, keyApiEdit,
							"^[0-9a-zA-Z]+$")) {
						return;
					}
					if (!ApiClient.validateInput(UserActivity.this,
							keySecretEdit, "^[0-9a-zA-Z]+$")) {
						return;
					}
					final String keyApi = keyApiEdit.getText().toString();
					final String keySecret = keySecretEdit.getText().toString();
					loadingDialog = LoadingDialog
							.showLoadingDialog(UserActivity.this);
					app.getWorkHandler().post(new Runnable() {
						public void run() {
							// Message 5 reports a timeout unless the token arrives first
							handler.sendEmptyMessageDelayed(5, 5000);
							String token = ApiClient.getAccessToken(keyApi,
									keySecret);
							if (token != null) {
								// Cancelling the timeout before saving keeps the failure dialog
								// from appearing over a success.
								handler.removeMessages(5);
								app.setPrivateToken(token);
								SharedPreferences.Editor editor = app.getPreferences().edit();
								// The pair is stored locally as soon as a token is obtained,
								// whether or not the server save below succeeds.
								editor.putString("camera_api", keyApi);
								editor.putString("camera_select", keySecret);
								editor.apply();

								JSONObject json = ApiClient
										.postJsonAlt("{\"Mode\":\"SaveBaiDuKey\",\"Param\":\"{\\\"Mode\\\":1,\\\"UserId\\\":\\\""
												+ jsonValue(app.getPreferences()
														.getString("phone", ""))
												+ "\\\",\\\"Passwd\\\":\\\""
												+ jsonValue(app.getPreferences()
														.getString("password",
																""))
												+ "\\\",\\\"KeyName\\\":\\\""
												+ keyApi
												+ "\\\",\\\"KeyValue\\\":\\\""
												+ keySecret + "\\\"}\"}");
								if (json != null) {
									boolean success = false;
									try {
										success = json.getBoolean("State");

										if (success) {
											Message message = handler
													.obtainMessage(3);
											message.obj = "保存成功";
											handler.sendMessage(message);
										} else {
											Message message = handler
													.obtainMessage(4);
											message.obj = json.getString("Msg");
											handler.sendMessage(message);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									handler.sendEmptyMessage(6);
									Toast.makeText(UserActivity.this, "网络错误",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}
				break;
			case R.id.user_logout:
				AlertDialog.Builder alert = new AlertDialog.Builder(UserActivity.this);
				alert.setIcon(R.drawable.ic_launcher);
				alert.setTitle("您要退出登录吗？");
				alert.setMessage("退出登录将清除所有数据");
				alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = app.getPreferences().edit();
						// Logging out clears every preference, including the stored phone and
						// password, before the screen closes.
						editor.clear();
						editor.apply();
						UserActivity.this.finish();
					}
				});
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				alert.show();
				break;
			}
		}
	};

	/**
	 * Message codes: 1 reports a successful change and closes the screen on confirm, 2 reports a
	 * failed change, 3 and 4 report that the key was saved or failed, 5 reports the key timeout,
	 * and 10 carries the balance. Any other code only dismisses the dialog.
	 */
	private static class UserHandler extends Handler {
		private WeakReference<UserActivity> activityRef = null;

		UserHandler(UserActivity activity) {
			activityRef = new WeakReference<UserActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final UserActivity activity = this.activityRef.get();
			if (activity == null) {
				return;
			}
			// The dialog is dismissed for every message, including codes without a case below.
			if (activity.loadingDialog != null) {
				activity.loadingDialog.dismiss();
				activity.loadingDialog = null;
			}
			switch (msg.what) {
			case 1:
				ApiClient.showOneButtonDialog(activity, "修改资料",
						(String) msg.obj, new ApiClient.ConfirmListener() {
							@Override
							public void onConfirm() {
								activity.finish();
							}
						});
				break;
			case 2:
				ApiClient.showOneButtonDialog(activity, "修改资料",
						(String) msg.obj, null);
				break;
			case 3:
				ApiClient.showOneButtonDialog(activity, "保存秘钥",
						(String) msg.obj, new ApiClient.ConfirmListener() {
							@Override
							public void onConfirm() {
							}
						});
				break;
			case 4:
				ApiClient.showOneButtonDialog(activity, "保存秘钥",
						(String) msg.obj, null);
				break;
			case 5:
				// Drops every queued task on the application's shared work handler, not only this
				// screen's. A task that is already running is not stopped.
				activity.app.getWorkHandler().removeCallbacksAndMessages(null);
				ApiClient.showOneButtonDialog(activity, "保存秘钥", "获取秘钥失败",
						null);
				break;
			case 10:
				Log.e("用户", "收到消息10");
				Bundle datas = msg.getData();
				// The balance row becomes visible only once the data has arrived.
				activity.amountLayout.setVisibility(View.VISIBLE);
				activity.amountText.setText(datas.getString("Amount"));
				activity.timesText.setText(datas.getString("FreeOrdinaryTxt"));
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
}
