/*
 * Drives each jsmethod of the registered module through Example.call against a fresh in-memory
 * OssServer on a free local port, so no test sees another's buckets or objects. Most tests first
 * call init(), which initializes with the one key pair the server accepts and creates bucket bkt.
 * The store and read helpers then put objects in through uploadSync and take them out through
 * getObject. expect and last check the kind of the final reply string and parse its JSON.
 * lastRequest drains the server's request queue, so it sees only requests made since the previous
 * drain.
 */
package norrano.alioss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.OssServer;

/** Every method of the module that module.json registers, as the engine joins it, against the OSS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AliOSSTest {
	/**
	 * Matches a whole progress reply whose percentage has two decimals, such as success
	 * {"oper":"progress","progress":"42.10%"}; String.matches must match the entire reply.
	 */
	private static final String PROGRESS = "success \\{\"oper\":\"progress\",\"progress\":\"\\d+\\.\\d\\d%\"\\}";
	/**
	 * lastModified as four-digit year, two-digit month and day split by slashes, a space, then
	 * two-digit hours, minutes and seconds split by colons.
	 */
	private static final String DATE = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d";

	/**
	 * The rule gives each test an empty folder and deletes it afterwards, so files written for
	 * uploads and downloads never carry over.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MockWebServer server;
	private Object module;
	private String endpoint;

	@Before
	public void start() throws Exception {
		server = OssServer.start(0, "testKeyId", "testKeySecret");
		endpoint = "http://127.0.0.1:" + server.getPort();
		// Created after the server so every test starts with an uninitialized module.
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

	/**
	 * Only the final reply is checked, so earlier progress replies are ignored; for kind error and
	 * reply error {"code":412}, it returns the JSON {"code":412}.
	 */
	private static JSONObject last(String kind, List<String> replies) throws Exception {
		String last = replies.get(replies.size() - 1);
		assertTrue(last, last.startsWith(kind + " "));
		return new JSONObject(last.substring(kind.length() + 1));
	}

	/**
	 * Single-quoted, unquoted-key JSON, which org.json's lenient parser accepts; only the secret
	 * varies, so a test can send a wrong one.
	 */
	private String keyPair(String secret) {
		return "{endpoint:'" + endpoint + "',accessKeyId:'testKeyId',accessKeySecret:'" + secret + "',bucketName:'bkt'}";
	}

	/** init with the key pair, and the bucket bkt. */
	private void init() throws Exception {
		expect("success", "init", keyPair("testKeySecret"));
		// This must run once per test, because a second createBucket of bkt fails (see
		// createBucketErrorsCarryTheirCodes).
		expect("success", "createBucket", "{bucketName:'bkt'}");
	}

	/**
	 * The same name overwrites the earlier file, which store relies on when it reuses "upload" for
	 * every key.
	 */
	private File file(String name, byte[] data) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private static byte[] random(int size) {
		byte[] data = new byte[size];
		// Seeded with the size, so a given size always yields the same bytes and a failing run can
		// be repeated.
		new Random(size).nextBytes(data);
		return data;
	}

	private static String md5(byte[] data) throws Exception {
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** The last request the stand-in got on this path. */
	private RecordedRequest lastRequest(String path) throws Exception {
		RecordedRequest last = null;
		// takeRequest with a zero timeout returns null once the queue is empty, so this drains
		// every request so far and keeps the last whose path, query included, equals the argument.
		for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null;) {
			last = path.equals(request.getPath()) ? request : last;
		}
		return last;
	}

	/** Stores each key in bkt with the bytes of its name. */
	private void store(String... keys) throws Exception {
		for (String key : keys) {
			// Each object's content is its own key's bytes, so "a.txt" is 5 bytes;
			// listObjectsDescribesEachObject counts on that size.
			assertTrue(expect("return", "uploadSync", "{file:'" + file("upload", key.getBytes()) + "',name:'" + key + "'}").getBoolean("code"));
		}
	}

	/** The bytes of the object, through getObject. */
	private byte[] read(String bucketName, String key) throws Exception {
		// One shared target file, overwritten by each read.
		File saveAs = new File(folder.getRoot(), "read");
		expect("success", "getObject", "{bucketName:'" + bucketName + "',objectKey:'" + key + "',saveAs:'" + saveAs + "'}");
		return Files.readAllBytes(saveAs.toPath());
	}

	/** The body that a plain GET of the url gives, or null when it is refused. */
	private static byte[] fetch(String url) throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 gives null; checking the code first avoids getInputStream,
		// which throws on an error status.
		if (get.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = get.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Keys in reply order, joined by single spaces, so an assertion can compare a whole listing in
	 * one string.
	 */
	private static String keys(JSONObject list) throws Exception {
		StringBuilder keys = new StringBuilder();
		for (int i = 0; i < list.getJSONArray("objects").length(); i++) {
			keys.append(list.getJSONArray("objects").getJSONObject(i).getString("key")).append(' ');
		}
		return keys.toString().trim();
	}

	@Test
	public void initWithKeyPair() throws Exception {
		assertEquals("初始化成功！", expect("success", "init", keyPair("testKeySecret")).getString("msg"));
	}

	@Test
	public void initChecksItsParams() throws Exception {
		// Each call leaves out one required piece: the secret, then the endpoint, then the
		// endpoint beside a signUrl; only a non-HTTP signUrl gets the separate invalid-URL
		// message.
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
		// STS by URL: the params object is posted to /sts as a form.
		expect("success", "init", "{endpoint:'" + endpoint + "',stsUrl:'" + endpoint + "/sts',bucketName:'bkt',params:{uid:'42'}}");
		assertTrue(expect("return", "uploadSync", upload).getBoolean("code"));
		// The body is exactly uid=42, so the params are the only form fields the module sent.
		assertEquals("uid=42", lastRequest("/sts").getBody().readUtf8());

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
		// The sign server receives the params and then the string to sign, which begins with the
		// method PUT; the prefix check relies on the stub's HttpParams keeping insertion order.
		assertTrue(lastRequest("/sign").getBody().readUtf8().startsWith("uid=43&content=PUT"));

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
		// uploadSync reports every failure in its returned result rather than a callback: here an
		// empty name, a missing file, and an unknown bucket.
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
		// 100000 random bytes with verify crc; progress replies come first, then a 100.00% reply
		// just before the final one.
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
		// The codes tell the cases apart: 412 for a missing name, 404 for a missing local file,
		// 500 for a failure reported by the server.
		assertEquals(412, expect("error", "upload", "{file:'" + file + "'}").getInt("code"));
		assertEquals(404, expect("error", "upload", "{file:'" + file + ".gone',name:'a.txt'}").getInt("code"));
		assertEquals(500, expect("error", "upload", "{file:'" + file + "',name:'a.txt',bucketName:'none'}").getInt("code"));
	}

	@Test
	public void resumableUploadStoresALargeFileInParts() throws Exception {
		init();
		// 600000 bytes with crc verification go through the multipart calls; reading them back
		// checks that the parts were joined in order.
		byte[] data = random(600000);
		List<String> replies = Example.call(module, "resumableUpload", new JSONObject("{file:'" + file("big.bin", data) + "',name:'big.bin',verify:'crc'}"));
		assertTrue(replies.get(0), replies.get(0).matches(PROGRESS));
		JSONObject done = last("success", replies);
		assertEquals("complete", done.getString("oper"));
		assertFalse(done.getString("requestId").isEmpty());
		// The module keeps its resume records under fs/oss_record in the app's files dir.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "fs/oss_record").isDirectory());
		assertArrayEquals(data, read("bkt", "big.bin"));
	}

	@Test
	public void getObjectWritesTheFile() throws Exception {
		init();
		byte[] data = "hello oss".getBytes();
		expect("return", "uploadSync", "{file:'" + file("a.txt", data) + "',name:'dir/a.txt',verify:'crc'}");
		File saveAs = new File(folder.getRoot(), "got.txt");
		List<String> replies = Example.call(module, "getObject", new JSONObject("{objectKey:'dir/a.txt',saveAs:'" + saveAs + "',verify:'crc'}"));
		// For this 9-byte object the first reply is already 100.00%.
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
		store("a.txt");
		// 412 when saveAs is missing; 500 when the key is gone or saveAs lies in a folder that
		// doesn't exist.
		assertEquals(412, expect("error", "getObject", "{objectKey:'a.txt'}").getInt("code"));
		assertEquals(500, expect("error", "getObject", "{objectKey:'gone.txt',saveAs:'" + folder.getRoot() + "/b.txt'}").getInt("code"));
		assertEquals(500, expect("error", "getObject", "{objectKey:'a.txt',saveAs:'" + folder.getRoot() + "/none/b.txt'}").getInt("code"));
	}

	@Test
	public void getHeadDescribesTheObject() throws Exception {
		init();
		store("a.txt");
		byte[] data = "a.txt".getBytes();
		JSONObject head = expect("success", "getHead", "{objectKey:'a.txt'}");
		assertEquals(data.length, head.getLong("contentLength"));
		assertEquals("text/plain", head.getString("contentType"));
		assertEquals(md5(data), head.getString("ETag"));
		assertTrue(head.getString("lastModified").matches(DATE));
	}

	@Test
	public void existTellsStoredKeys() throws Exception {
		init();
		store("a.txt");
		assertTrue(expect("success", "exist", "{objectKey:'a.txt'}").getBoolean("exist"));
		assertFalse(expect("success", "exist", "{objectKey:'b.txt'}").getBoolean("exist"));
	}

	@Test
	public void deleteRemovesTheObject() throws Exception {
		init();
		store("a.txt");
		assertTrue(expect("success", "delete", "{objectKey:'a.txt'}").getBoolean("deleted"));
		assertFalse(expect("success", "exist", "{objectKey:'a.txt'}").getBoolean("exist"));
	}

	@Test
	public void defaultBucketNameOverridesBucketName() throws Exception {
		init();
		expect("success", "createBucket", "{bucketName:'other'}");
		// keyPair has a single closing brace, so the replace adds defaultBucketName while
		// bucketName stays bkt; uploads without a bucketName then land in other.
		expect("success", "init", keyPair("testKeySecret").replace("}", ",defaultBucketName:'other'}"));
		store("a.txt");
		assertTrue(expect("success", "exist", "{objectKey:'a.txt',bucketName:'other'}").getBoolean("exist"));
		assertFalse(expect("success", "exist", "{objectKey:'a.txt',bucketName:'bkt'}").getBoolean("exist"));
	}

	@Test
	public void createBucketSendsTheAcl() throws Exception {
		// Only init is needed here, not createBucket of bkt, because the test creates its own
		// bucket.
		expect("success", "init", keyPair("testKeySecret"));
		assertTrue(expect("success", "createBucket", "{bucketName:'pub',acl:'Public-Read'}").getBoolean("result"));
		assertEquals("public-read", lastRequest("/pub").getHeader("x-oss-acl"));
	}

	@Test
	public void createBucketErrorsCarryTheirCodes() throws Exception {
		init();
		assertEquals(500, expect("error", "createBucket", "{bucketName:'bkt'}").getInt("code"));
		assertEquals(412, expect("error", "createBucket", "{acl:'private'}").getInt("code"));
	}

	@Test
	public void listObjectsDescribesEachObject() throws Exception {
		init();
		store("a.txt", "dir1/b.txt", "dir2/c.txt");
		JSONObject all = expect("success", "listObjects", "{}");
		assertEquals("a.txt dir1/b.txt dir2/c.txt", keys(all));
		assertEquals(3, all.getInt("length"));
		JSONObject first = all.getJSONArray("objects").getJSONObject(0);
		assertFalse(first.getBoolean("isDir"));
		assertEquals(5, first.getLong("size"));
		assertEquals("Normal", first.getString("status"));
		assertEquals(md5("a.txt".getBytes()), first.getString("ETag"));
		assertTrue(first.getString("lastModified").matches(DATE));
		JSONObject level = expect("success", "listObjects", "{current:true}");
		assertEquals("dir1/ dir2/ a.txt", keys(level));
		assertTrue(level.getJSONArray("objects").getJSONObject(0).getBoolean("isDir"));
		assertEquals(1, level.getInt("length"));
	}

	@Test
	public void listObjectsFiltersAndPages() throws Exception {
		init();
		store("a.txt", "dir1/b.txt", "dir1/c.txt", "dir2/d.txt");
		assertEquals("dir1/b.txt dir1/c.txt", keys(expect("success", "listObjects", "{prefix:'dir1/'}")));
		// Four keys with maxKeys 3: the fourth key sets IsTruncated, and the marker is dir1/c.txt,
		// the last key returned.
		JSONObject page = expect("success", "listObjects", "{maxKeys:3}");
		assertEquals("a.txt dir1/b.txt dir1/c.txt", keys(page));
		page = expect("success", "listObjects", "{maxKeys:3,marker:'" + page.getString("marker") + "'}");
		assertEquals("dir2/d.txt", keys(page));
		assertFalse(page.has("marker"));
		assertEquals(500, expect("error", "listObjects", "{bucketName:'none'}").getInt("code"));
	}

	@Test
	public void copyDuplicatesTheObject() throws Exception {
		init();
		expect("success", "createBucket", "{bucketName:'other'}");
		store("a.txt");
		// Copies first within bkt, then into bucket other, checking the copied bytes each time.
		assertTrue(expect("success", "copy", "{objectKey:'a.txt',toObjectKey:'b.txt'}").getBoolean("result"));
		assertArrayEquals("a.txt".getBytes(), read("bkt", "b.txt"));
		assertTrue(expect("success", "copy", "{objectKey:'a.txt',toBucketName:'other',toObjectKey:'c.txt'}").getBoolean("result"));
		assertArrayEquals("a.txt".getBytes(), read("other", "c.txt"));
	}

	@Test
	public void copyDefaultsCascadeAndErrors() throws Exception {
		init();
		expect("success", "createBucket", "{bucketName:'other'}");
		store("a.txt");
		// With no toObjectKey the key stays a.txt; in the next call, with no toBucketName, the
		// copy stays in the source bucket other.
		expect("success", "copy", "{objectKey:'a.txt',toBucketName:'other'}");
		assertTrue(expect("success", "exist", "{objectKey:'a.txt',bucketName:'other'}").getBoolean("exist"));
		expect("success", "copy", "{bucketName:'other',objectKey:'a.txt',toObjectKey:'d.txt'}");
		assertTrue(expect("success", "exist", "{objectKey:'d.txt',bucketName:'other'}").getBoolean("exist"));
		// 500 when the source key is gone; 412 when objectKey is missing.
		assertEquals(500, expect("error", "copy", "{objectKey:'gone.txt',toObjectKey:'e.txt'}").getInt("code"));
		assertEquals(412, expect("error", "copy", "{toObjectKey:'e.txt'}").getInt("code"));
	}

	@Test
	public void urlFetchesTheObject() throws Exception {
		init();
		store("a.txt");
		assertArrayEquals("a.txt".getBytes(), fetch(expect("success", "url", "{objectKey:'a.txt'}").getString("url")));
		assertEquals(null, fetch(expect("success", "url", "{objectKey:'a.txt',expired:-60}").getString("url")));
		String processed = expect("success", "url", "{objectKey:'a.txt',process:'image/resize,w_10'}").getString("url");
		assertEquals("image/resize,w_10", HttpUrl.parse(processed).queryParameter("x-oss-process"));
		assertArrayEquals("a.txt".getBytes(), fetch(processed));
	}

	@Test
	public void previewDocSignsItsProcess() throws Exception {
		init();
		store("a.doc");
		assertEquals("imm/previewdoc", expect("success", "previewDoc", "{objectKey:'a.doc'}").getString("process"));
		JSONObject preview = expect("success", "previewDoc", "{objectKey:'a.doc',copy:1}");
		// copy:1 is appended to the process as copy_1, both in the reply and in the signed URL.
		assertEquals("imm/previewdoc,copy_1", preview.getString("process"));
		assertEquals("imm/previewdoc,copy_1", HttpUrl.parse(preview.getString("url")).queryParameter("x-oss-process"));
		assertArrayEquals("a.doc".getBytes(), fetch(preview.getString("url")));
	}

	@Test
	public void detectFaceAndTagImageDescribeAnImage() throws Exception {
		init();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		expect("return", "uploadSync", "{file:'" + file("img.png", png.toByteArray()) + "',name:'img.png'}");
		for (String method : new String[] { "detectFace", "tagImage" }) {
			JSONObject done = expect("success", method, "{objectKey:'img.png'}");
			assertEquals("complete", done.getString("oper"));
			assertEquals("img.png", done.getJSONObject("result").getString("key"));
			assertEquals(3, done.getJSONObject("result").getInt("width"));
			assertEquals(2, done.getJSONObject("result").getInt("height"));
		}
	}

	@Test
	public void detectFaceAndTagImageRefuseOtherFiles() throws Exception {
		init();
		store("a.txt");
		assertEquals(500, expect("error", "detectFace", "{objectKey:'a.txt'}").getInt("code"));
		assertEquals(500, expect("error", "tagImage", "{objectKey:'a.txt'}").getInt("code"));
	}
}
