/*
 * A BaseDialog whose body is a padded text view inside a ScrollView. The constructor first lets
 * BaseDialog build the frame, then inflates the message view, wraps it and adds it to the content
 * area. Only after that does it set the title and message, because setMessage needs messageView to
 * exist.
 */
package com.wellelor.parameter.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelor.parameter.http.ResourceIds;

public class TextDialog extends  BaseDialog {
	private Context context;
	private TextView messageView;

	public TextDialog(Context context, CharSequence title, CharSequence message) {
		super(context);
		this.context = context;
		initViews();
		setTitle(title);
		setMessage(message);
	}

	@Override
	public void show() {
		super.show();
	}

	private void initViews() {
		// Inflated with no parent, so the ScrollView that wraps it supplies its layout parameters.
		messageView = (TextView) LayoutInflater.from(context).inflate(ResourceIds.getLayoutId(context, "op_dialog_textview"), null);
		int padding = (int) context.getResources().getDimension(ResourceIds.getDimenId(context, "margin_xbigest"));
		int vpadding = (int) context.getResources().getDimension(ResourceIds.getDimenId(context, "margin_xxbigest"));
		messageView.setPadding(padding, vpadding, padding, vpadding);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(messageView);
		addContent(scrollView);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	public void setMessage(CharSequence message) {
		// A null or empty message leaves the inflated view's text unchanged.
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		}
	}

}
