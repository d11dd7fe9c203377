/*
 * A serializable holder for the UpdateInfo parsed from the update endpoint's JSON, exposed through
 * a getter only.
 */
package com.wellelor.parameter.update;

import java.io.Serializable;

public class UpdateResponse implements Serializable {

	private UpdateInfo info;

	public UpdateInfo getInfo() {
		return info;
	}

}
