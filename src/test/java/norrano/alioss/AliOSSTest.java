package norrano.alioss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;
import standin.OssServer;

/** Every job through the module that module.json registers, as the engine joins it, against the OSS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AliOSSTest {
	private MockWebServer server;
	private Object module;
	private String endpoint;

	@Before
	public void start() throws Exception {
		server = OssServer.start(0, "testKeyId", "testKeySecret");
		endpoint = "http://127.0.0.1:" + server.getPort();
		module = Example.module();
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	/** Runs a call and returns the json of its final reply, which must be of the given kind. */
	private JSONObject expect(String kind, String method, String params) throws Exception {
		List<String> replies = Example.call(module, method, new JSONObject(params));
		String last = replies.get(replies.size() - 1);
		assertTrue(method + " gave " + last, last.startsWith(kind + " "));
		return new JSONObject(last.substring(kind.length() + 1));
	}

	@Test
	public void initWithKeyPair() throws Exception {
		assertEquals("初始化成功！", expect("success", "init", "{endpoint:'" + endpoint + "',accessKeyId:'testKeyId',accessKeySecret:'testKeySecret',bucketName:'bkt'}").getString("msg"));
	}

	@Test
	public void initChecksItsParams() throws Exception {
		assertEquals("缺少必要参数！", expect("error", "init", "{endpoint:'" + endpoint + "',accessKeyId:'testKeyId',bucketName:'bkt'}").getString("msg"));
		assertEquals("缺少必要参数！", expect("error", "init", "{accessKeyId:'testKeyId',accessKeySecret:'testKeySecret',bucketName:'bkt'}").getString("msg"));
		assertEquals("缺少必要参数！", expect("error", "init", "{signUrl:'" + endpoint + "/sign',bucketName:'bkt'}").getString("msg"));
		assertEquals("签名URL不合法！", expect("error", "init", "{signUrl:'fs://sign',endpoint:'" + endpoint + "',bucketName:'bkt'}").getString("msg"));
	}
}
