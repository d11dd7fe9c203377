/*
 * Shows a progress dialog whose content is a custom layout. The static helper applies a theme,
 * sets a title, shows the dialog and returns it so the caller can dismiss it later.
 */
package com.wellelor.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public class LoadingDialog extends ProgressDialog {
 public LoadingDialog(Context context, int theme) {
  super(context, theme);
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Replaces the default progress content after the base setup has run.
  setContentView(
          R.layout.progress
  );
 }

 /**
  * 加载dialog
  *
  * @param context 上下文
  * @return LoadingDialog
  */
 public static LoadingDialog showLoadingDialog(Context context) {
  LoadingDialog dialog = new LoadingDialog(context, R.style.DialogeTheme);
  dialog.setTitle("正在加载");
  dialog.show();
  return dialog;
 }
}
