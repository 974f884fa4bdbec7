package norrano.alioss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.OssServer;

/** Every job through the module that module.json registers, as the engine joins it, against the OSS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AliOSSTest {
	private static final String PROGRESS = "success \\{\"oper\":\"progress\",\"progress\":\"\\d+\\.\\d\\d%\"\\}";
	private static final String DATE = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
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
		return last(kind, Example.call(module, method, new JSONObject(params)));
	}

	private static JSONObject last(String kind, List<String> replies) throws Exception {
		String last = replies.get(replies.size() - 1);
		assertTrue(last, last.startsWith(kind + " "));
		return new JSONObject(last.substring(kind.length() + 1));
	}

	private String keyPair(String secret) {
		return "{endpoint:'" + endpoint + "',accessKeyId:'testKeyId',accessKeySecret:'" + secret + "',bucketName:'bkt'}";
	}

	/** init with the key pair, and the bucket bkt. */
	private void init() throws Exception {
		expect("success", "init", keyPair("testKeySecret"));
		expect("success", "createBucket", "{bucketName:'bkt'}");
	}

	private File file(String name, byte[] data) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private static byte[] random(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	private static String md5(byte[] data) throws Exception {
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** The form body of the last request the stand-in got on this path. */
	private String lastForm(String path) throws Exception {
		String form = null;
		for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null;) {
			form = path.equals(request.getPath()) ? request.getBody().readUtf8() : form;
		}
		return form;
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

	@Test
	public void initByEachCredentialWay() throws Exception {
		init();
		String upload = "{file:'" + file("a.txt", "hello".getBytes()) + "',name:'a.txt'}";
		assertTrue(expect("return", "uploadSync", upload).getBoolean("code"));
		expect("success", "init", "{endpoint:'" + endpoint + "',stsUrl:'" + endpoint + "/sts',bucketName:'bkt',params:{uid:'42'}}");
		assertTrue(expect("return", "uploadSync", upload).getBoolean("code"));
		assertEquals("uid=42", lastForm("/sts"));

		HttpURLConnection sts = (HttpURLConnection) new URL(endpoint + "/sts").openConnection();
		sts.setDoOutput(true);
		sts.getOutputStream().close();
		File token = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fs/sts.json");
		token.getParentFile().mkdirs();
		Files.copy(sts.getInputStream(), token.toPath());
		expect("success", "init", "{endpoint:'" + endpoint + "',stsUrl:'fs://sts.json',bucketName:'bkt'}");
		assertTrue(expect("return", "uploadSync", upload).getBoolean("code"));

		expect("success", "init", "{endpoint:'" + endpoint + "',signUrl:'" + endpoint + "/sign',bucketName:'bkt',params:{uid:'43'}}");
		assertTrue(expect("return", "uploadSync", upload).getBoolean("code"));
		assertTrue(lastForm("/sign").startsWith("uid=43&content=PUT"));

		expect("success", "init", keyPair("wrongSecret"));
		JSONObject refused = expect("return", "uploadSync", upload);
		assertFalse(refused.getBoolean("code"));
		assertEquals("SignatureDoesNotMatch", refused.getString("serverErrorCode"));
	}

	@Test
	public void uploadSyncReturnsTheETag() throws Exception {
		init();
		byte[] data = "hello oss".getBytes();
		JSONObject result = expect("return", "uploadSync", "{file:'" + file("a.txt", data) + "',name:'dir/a.txt'}");
		assertTrue(result.getBoolean("code"));
		assertEquals(md5(data), result.getString("ETag"));
		assertFalse(result.getString("requestId").isEmpty());
	}

	@Test
	public void uploadSyncReportsFailuresInItsResult() throws Exception {
		init();
		File file = file("a.txt", "hello".getBytes());
		assertEquals("参数设置不正确！", expect("return", "uploadSync", "{file:'" + file + "',name:''}").getString("msg"));
		assertEquals("文件不存在！", expect("return", "uploadSync", "{file:'" + file + ".gone',name:'a.txt'}").getString("msg"));
		JSONObject noBucket = expect("return", "uploadSync", "{file:'" + file + "',name:'a.txt',bucketName:'none'}");
		assertFalse(noBucket.getBoolean("code"));
		assertEquals("NoSuchBucket", noBucket.getString("serverErrorCode"));
	}

	@Test
	public void uploadSendsProgressThenCompletes() throws Exception {
		init();
		byte[] data = random(100000);
		List<String> replies = Example.call(module, "upload", new JSONObject("{file:'" + file("a.bin", data) + "',name:'a.bin',verify:'crc'}"));
		assertTrue(replies.get(0), replies.get(0).matches(PROGRESS));
		assertEquals("success {\"oper\":\"progress\",\"progress\":\"100.00%\"}", replies.get(replies.size() - 2));
		JSONObject done = last("success", replies);
		assertEquals("complete", done.getString("oper"));
		assertEquals(md5(data), done.getString("ETag"));
		assertFalse(done.getString("requestId").isEmpty());
	}

	@Test
	public void uploadErrorsCarryTheirCodes() throws Exception {
		init();
		File file = file("a.txt", "hello".getBytes());
		assertEquals(412, expect("error", "upload", "{file:'" + file + "'}").getInt("code"));
		assertEquals(404, expect("error", "upload", "{file:'" + file + ".gone',name:'a.txt'}").getInt("code"));
		assertEquals(500, expect("error", "upload", "{file:'" + file + "',name:'a.txt',bucketName:'none'}").getInt("code"));
	}

	@Test
	public void resumableUploadStoresALargeFileInParts() throws Exception {
		init();
		byte[] data = random(600000);
		List<String> replies = Example.call(module, "resumableUpload", new JSONObject("{file:'" + file("big.bin", data) + "',name:'big.bin',verify:'crc'}"));
		assertTrue(replies.get(0), replies.get(0).matches(PROGRESS));
		JSONObject done = last("success", replies);
		assertEquals("complete", done.getString("oper"));
		assertFalse(done.getString("requestId").isEmpty());
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "fs/oss_record").isDirectory());
		File back = new File(folder.getRoot(), "back.bin");
		expect("success", "getObject", "{objectKey:'big.bin',saveAs:'" + back + "'}");
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void getObjectWritesTheFile() throws Exception {
		init();
		byte[] data = "hello oss".getBytes();
		expect("return", "uploadSync", "{file:'" + file("a.txt", data) + "',name:'dir/a.txt',verify:'crc'}");
		File saveAs = new File(folder.getRoot(), "got.txt");
		List<String> replies = Example.call(module, "getObject", new JSONObject("{objectKey:'dir/a.txt',saveAs:'" + saveAs + "',verify:'crc'}"));
		assertEquals("success {\"oper\":\"progress\",\"progress\":\"100.00%\"}", replies.get(0));
		JSONObject done = last("success", replies);
		assertEquals("complete", done.getString("oper"));
		assertEquals(saveAs.getPath(), done.getString("path"));
		assertEquals(data.length, done.getLong("contentLength"));
		assertEquals("text/plain", done.getString("contentType"));
		assertEquals(md5(data), done.getString("ETag"));
		assertTrue(done.getString("lastModified").matches(DATE));
		assertArrayEquals(data, Files.readAllBytes(saveAs.toPath()));
	}

	@Test
	public void getObjectErrorsCarryTheirCodes() throws Exception {
		init();
		expect("return", "uploadSync", "{file:'" + file("a.txt", "hello".getBytes()) + "',name:'a.txt'}");
		assertEquals(412, expect("error", "getObject", "{objectKey:'a.txt'}").getInt("code"));
		assertEquals(500, expect("error", "getObject", "{objectKey:'gone.txt',saveAs:'" + folder.getRoot() + "/b.txt'}").getInt("code"));
		assertEquals(500, expect("error", "getObject", "{objectKey:'a.txt',saveAs:'" + folder.getRoot() + "/none/b.txt'}").getInt("code"));
	}

	@Test
	public void getHeadDescribesTheObject() throws Exception {
		init();
		byte[] data = "hello oss".getBytes();
		expect("return", "uploadSync", "{file:'" + file("a.txt", data) + "',name:'a.txt'}");
		JSONObject head = expect("success", "getHead", "{objectKey:'a.txt'}");
		assertEquals(data.length, head.getLong("contentLength"));
		assertEquals("text/plain", head.getString("contentType"));
		assertEquals(md5(data), head.getString("ETag"));
		assertTrue(head.getString("lastModified").matches(DATE));
	}

	@Test
	public void existTellsStoredKeys() throws Exception {
		init();
		expect("return", "uploadSync", "{file:'" + file("a.txt", "hello".getBytes()) + "',name:'a.txt'}");
		assertTrue(expect("success", "exist", "{objectKey:'a.txt'}").getBoolean("exist"));
		assertFalse(expect("success", "exist", "{objectKey:'b.txt'}").getBoolean("exist"));
	}

	@Test
	public void deleteRemovesTheObject() throws Exception {
		init();
		expect("return", "uploadSync", "{file:'" + file("a.txt", "hello".getBytes()) + "',name:'a.txt'}");
		assertTrue(expect("success", "delete", "{objectKey:'a.txt'}").getBoolean("deleted"));
		assertFalse(expect("success", "exist", "{objectKey:'a.txt'}").getBoolean("exist"));
	}

	@Test
	public void defaultBucketNameOverridesBucketName() throws Exception {
		init();
		expect("success", "createBucket", "{bucketName:'other'}");
		expect("success", "init", keyPair("testKeySecret").replace("}", ",defaultBucketName:'other'}"));
		expect("return", "uploadSync", "{file:'" + file("a.txt", "hello".getBytes()) + "',name:'a.txt'}");
		assertTrue(expect("success", "exist", "{objectKey:'a.txt',bucketName:'other'}").getBoolean("exist"));
		assertFalse(expect("success", "exist", "{objectKey:'a.txt',bucketName:'bkt'}").getBoolean("exist"));
	}
}
