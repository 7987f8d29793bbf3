/*
 * Stand-in for the APICloud engine's answer to a synchronous JavaScript call.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {

	private final JSONObject mValue;

	public ModuleResult(JSONObject value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return String.valueOf(mValue);
	}
}
