/*
 * A full-screen dialog frame whose style, layout and view ids are looked up by name at run time
 * through ResourceIds. The constructor sets the base layout and wires up the views before show is
 * ever called, so setters such as setTitle and addContent work right after construction.
 * Subclasses put their body into the content area through addContent. The confirm and cancel
 * buttons report to a single DialogClickListener.
 */
package com.wellelor.parameter.dialog;

import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelor.parameter.http.ResourceIds;

public class BaseDialog extends Dialog {
	private boolean cancelable = true;
	private boolean dismissOnClick = true;
	private AnimatorSet animator;
	private long duration;
	private DialogClickListener listener;
	private RelativeLayout rootLayout;
	private LinearLayout bgLayout;
	private LinearLayout contentLayout;
	private LinearLayout buttonLayout;
	protected Button confirmButton;
	protected Button cancelButton;
	private Context context;
	private TextView titleView;
	private View titleLine;

	public BaseDialog(Context context) {
		super(context, ResourceIds.getStyleId(context, "dialog"));
		this.context = context;
		// Calls super.setContentView directly, because this class's own override adds views to the
		// content area instead of replacing the frame layout.
		super.setContentView(ResourceIds.getLayoutId(context, "op_dialog_general_base"));
		// Must come after the layout is set, because the lookups inside search the layout that was
		// just set.
		initViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// Both dimensions are set to match the parent, so the dialog window spans the whole screen
		// instead of wrapping its content.
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	private void initViews() {
		animator = new AnimatorSet();
		duration = 500L;
		titleView = (TextView) findViewById(ResourceIds.getViewId(context, "dialog_base_title_name"));
		titleLine = findViewById(ResourceIds.getViewId(context, "dialog_base_title_line"));
		rootLayout = (RelativeLayout) findViewById(ResourceIds.getViewId(context, "dialog_base_layout"));
		bgLayout = (LinearLayout) findViewById(ResourceIds.getViewId(context, "dialog_base_bg_layout"));
		contentLayout = (LinearLayout) findViewById(ResourceIds.getViewId(context, "dialog_base_content"));
		buttonLayout = (LinearLayout) findViewById(ResourceIds.getViewId(context, "dialog_base_button_layout"));
		confirmButton = (Button) findViewById(ResourceIds.getViewId(context, "dialog_base_confirm"));
		cancelButton = (Button) findViewById(ResourceIds.getViewId(context, "dialog_base_cancel"));
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dismissOnClick is never set to false in this class, so both buttons always close
				// the dialog before the listener is called.
				if (dismissOnClick) {
					dismiss();
				}
				// With no listener set, a button click only closes the dialog.
				if (listener != null) {
					listener.onConfirm(v);
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dismissOnClick) {
					dismiss();
				}
				if (listener != null) {
					listener.onCancel(v);
				}
			}
		});
		// A tap on the root layout closes the dialog without telling the listener, so neither
		// onConfirm nor onCancel runs.
		rootLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null or empty title leaves whatever text the layout already shows.
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
	}

	@Override
	public void setContentView(View view) {
		// Sends content into the content area, so callers cannot replace the dialog frame through
		// setContentView.
		addContent(view);
	}

	public void addContent(View content) {
		contentLayout.addView(content);
	}

	public void setConfirmText(CharSequence confirmText) {
		confirmButton.setText(confirmText);
	}

	public void setCancelText(CharSequence cancelText) {
		cancelButton.setText(cancelText);
	}

	@Override
	public void show() {
		super.show();
	}

	/**
	 * Only one listener is held, and a later call replaces the earlier one.
	 */
	public void setListener(DialogClickListener listener) {
		this.listener = listener;
	}

	public interface DialogClickListener {
		void onConfirm(View button);

		void onCancel(View button);
	}
}
