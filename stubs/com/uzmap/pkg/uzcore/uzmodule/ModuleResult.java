// Stand-in for the APICloud engine's ModuleResult: the value a synchronous module method returns to JS.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {
	public final JSONObject json;

	public ModuleResult(JSONObject json) {
		this.json = json;
	}
}
