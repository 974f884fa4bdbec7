// Stand-in for the APICloud engine's UZModuleContext: one JS call, with its params and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
	/** The host's end of the JS callback. */
	public interface Callback {
		void on(boolean success, JSONObject ret, boolean deleteCallback);
	}

	private final JSONObject params;
	private final Callback callback;

	public UZModuleContext(JSONObject params, Callback callback) {
		this.params = params;
		this.callback = callback;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public int optInt(String name) {
		return params.optInt(name);
	}

	public int optInt(String name, int fallback) {
		return params.optInt(name, fallback);
	}

	public long optLong(String name, long fallback) {
		return params.optLong(name, fallback);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return params.optBoolean(name, fallback);
	}

	public JSONObject optJSONObject(String name) {
		return params.optJSONObject(name);
	}

	public void success(JSONObject ret, boolean deleteCallback) {
		callback.on(true, ret, deleteCallback);
	}

	/**
	 * Only err reaches the callback here and ret is dropped; the engine's error passes both to the
	 * JS callback.
	 */
	public void error(JSONObject ret, JSONObject err, boolean deleteCallback) {
		callback.on(false, err, deleteCallback);
	}
}
