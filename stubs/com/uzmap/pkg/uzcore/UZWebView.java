// Stand-in for the APICloud engine's UZWebView: it only holds the app's Android Context.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
	private final Context context;

	public UZWebView(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
