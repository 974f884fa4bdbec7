// Stand-in for the APICloud engine's APICloudHttpClient: it really sends a form POST, or reads a
// file: URL, and hands back the body.
package com.uzmap.pkg.uzkit.request;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class APICloudHttpClient {
	private static final APICloudHttpClient INSTANCE = new APICloudHttpClient();

	public static void createInstance(Context context) {
	}

	public static APICloudHttpClient instance() {
		return INSTANCE;
	}

	public HttpResult doRequest(HttpPost post) {
		HttpResult result = new HttpResult();
		try {
			URLConnection connection = new URL(post.url).openConnection();
			connection.setConnectTimeout(post.timeout * 1000);
			connection.setReadTimeout(post.timeout * 1000);
			if (connection instanceof HttpURLConnection) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> value : post.params.values.entrySet()) {
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(value.getValue(), "UTF-8"));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes("UTF-8"));
				}
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) != -1;) {
					body.write(b, 0, n);
				}
				result.data = body.toString("UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
