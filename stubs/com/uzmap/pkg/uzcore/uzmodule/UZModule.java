// Stand-in for the APICloud engine's UZModule: the base class of a module, with the app's Context
// and the engine's path resolution.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {
	protected final android.content.Context mContext;

	public UZModule(UZWebView webView) {
		mContext = webView.getContext();
	}

	/** fs:// and widget:// paths map to folders under the app's files dir; other paths stay as they are. */
	public String makeRealPath(String path) {
		for (String scheme : new String[] { "fs", "widget" }) {
			if (path.startsWith(scheme + "://")) {
				return new File(new File(mContext.getFilesDir(), scheme), path.substring(scheme.length() + 3)).getPath();
			}
		}
		return path;
	}
}
