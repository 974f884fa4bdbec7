// The start: it does the APICloud engine's part for a calls file, and no more. Under Robolectric, the
// Android host here, it reads module.json, creates the module's class with new UZWebView(context),
// and runs each line "method {json params}" by calling jsmethod_<method>. It prints every callback,
// or the returned ModuleResult, as one line: "method success|error|return {json}".
package norrano.alioss;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Kept so that JUnitCore starts this class under Robolectric, which gives module() the Android
 * Application context it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	public static void main(String[] args) {
		// JUnitCore builds the test class itself and passes it no arguments, so the calls file
		// path reaches run() through this system property.
		System.setProperty("calls", args[0]);
		Result result = new JUnitCore().run(Example.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exits 1 when the test failed, after every failure's trace has been printed, so a calling
		// script can tell a bad run.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Object module = module();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			// Limit 2 keeps all spaces after the method name inside the params: "init {a:'x y'}"
			// gives init and {a:'x y'}, and a bare "exist" gets params {} below.
			String[] call = line.trim().split(" ", 2);
			// Blank lines and lines whose first word starts with # are skipped.
			if (call[0].isEmpty() || call[0].startsWith("#")) {
				continue;
			}
			for (String reply : call(module, call[0], new JSONObject(call.length > 1 ? call[1] : "{}"))) {
				System.out.println(call[0] + " " + reply);
			}
		}
	}

	/** Creates the module that module.json registers, as the engine does. */
	static Object module() throws Exception {
		// Only the first registration in the module.json array is used, and its class needs a
		// public constructor taking a UZWebView.
		JSONObject registration = new JSONArray(new String(Files.readAllBytes(Paths.get("module.json")), StandardCharsets.UTF_8)).getJSONObject(0);
		return Class.forName(registration.getString("class")).getConstructor(UZWebView.class)
				.newInstance(new UZWebView(RuntimeEnvironment.getApplication()));
	}

	/** One JS call: its callbacks up to the final one (60 s at most), or its returned value, each "success|error|return {json}". */
	static List<String> call(Object module, String method, JSONObject params) throws Exception {
		// Synchronized because the module may run its callbacks on other threads while this thread
		// later reads the list.
		final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		UZModuleContext context = new UZModuleContext(params, new UZModuleContext.Callback() {
			@Override
			public void on(boolean success, JSONObject ret, boolean deleteCallback) {
				replies.add((success ? "success " : "error ") + ret);
				// Progress replies come with deleteCallback false and only add a line; the first
				// reply with true releases the wait.
				if (deleteCallback) {
					done.countDown();
				}
			}
		});
		Object returned = module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
		// A ModuleResult return is taken as a synchronous call and nothing is awaited; otherwise
		// the replies so far are kept, and a timeout adds one made-up error reply.
		if (returned instanceof ModuleResult) {
			replies.add("return " + ((ModuleResult) returned).json);
		} else if (!done.await(60, TimeUnit.SECONDS)) {
			replies.add("error {\"msg\":\"no final callback in 60 s\"}");
		}
		return replies;
	}
}
