/*
 * Opens the private params_mgr_config preferences for a context and keeps a reference to them, but
 * exposes no methods that read or write them.
 */
package com.wellelor.parameter.download;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigStore {
	private Context context;
	private SharedPreferences prefs;

	public ConfigStore(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("params_mgr_config", Context.MODE_PRIVATE);
	}

}
