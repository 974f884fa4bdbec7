// Stand-in for the APICloud engine's HttpResult: the body of an answer.
package com.uzmap.pkg.uzkit.request;

public class HttpResult {
	public String data;
}
