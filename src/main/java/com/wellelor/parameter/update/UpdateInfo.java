/*
 * Carries an update's version code, download address, title and description, with getters only. It
 * is Serializable, so it can be put into Intent extras.
 */
package com.wellelor.parameter.update;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

	private int versionCode;
	private String downloadUrl;
	private String title;
	private String description;

	public int getVersionCode() {
		return versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
