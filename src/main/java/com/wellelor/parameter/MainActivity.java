/*
 * An activity whose creation only runs the base step, with no layout set, and whose click handler
 * switches on the view id with no cases.
 */
package com.wellelor.parameter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}
}
