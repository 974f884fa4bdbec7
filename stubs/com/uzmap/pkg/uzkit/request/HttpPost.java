// Stand-in for the APICloud engine's HttpPost: a form POST to a URL, with its timeout in seconds.
package com.uzmap.pkg.uzkit.request;

public class HttpPost {
	final String url;
	final HttpParams params;
	int timeout = 15;

	public HttpPost(String url, HttpParams params) {
		this.url = url;
		this.params = params;
	}

	public void setTimeout(int seconds) {
		timeout = seconds;
	}
}
