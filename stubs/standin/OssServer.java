// Stand-in for the Alibaba Cloud OSS service, and for the app's own STS token server (POST /sts) and
// signing server (POST /sign), on 127.0.0.1. It keeps buckets and objects in memory, checks the
// signature of every request and presigned URL, and computes every answer from the requests.
// Image and document processing is not rebuilt: imm/detectface and imm/tagimage answer the
// image's key, width and height with no faces or tags found, any other process gives the object.
// Start: OssServer <port> <accessKeyId> <accessKeySecret>
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class OssServer extends Dispatcher {
	private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
	private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter ISO8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	/**
	 * Only these subresources enter the signed string here; real OSS also signs others such as
	 * position, append, delete and tagging. A request that carries one of those therefore fails
	 * the check here, though not at OSS.
	 */
	private static final String[] SUB_RESOURCES = { "acl", "partNumber", "security-token", "uploadId", "uploads", "x-oss-process" };

	static class Obj {
		byte[] data;
		String type;
		long modified = System.currentTimeMillis();
	}

	static class Upload {
		String key;
		String type;
		Map<Integer, byte[]> parts = new ConcurrentSkipListMap<Integer, byte[]>();
	}

	static class Bucket {
		String acl;
		ConcurrentSkipListMap<String, Obj> objects = new ConcurrentSkipListMap<String, Obj>();
	}

	private final String accessKeyId;
	private final String accessKeySecret;
	private final Map<String, Bucket> buckets = new ConcurrentHashMap<String, Bucket>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
	/** accessKeyId -> {secret, security token or null, expiry in ms or null} */
	private final Map<String, String[]> keys = new ConcurrentHashMap<String, String[]>();

	public OssServer(String accessKeyId, String accessKeySecret) {
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
		keys.put(accessKeyId, new String[] { accessKeySecret, null, null });
	}

	public static MockWebServer start(int port, String accessKeyId, String accessKeySecret) throws IOException {
		QUIET.setLevel(Level.WARNING);
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new OssServer(accessKeyId, accessKeySecret));
		server.start(InetAddress.getByName("127.0.0.1"), port);
		return server;
	}

	public static void main(String[] args) throws IOException {
		MockWebServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("OSS stand-in on http://127.0.0.1:" + server.getPort() + "  (STS: /sts, signing: /sign)");
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		MockResponse response;
		try {
			response = answer(request, id);
		} catch (Exception e) {
			e.printStackTrace();
			response = error(id, 500, "InternalError", String.valueOf(e));
		}
		response.setHeader("x-oss-request-id", id);
		System.out.println(request.getMethod() + " " + request.getPath() + " -> " + response.getStatus().substring(9));
		return response;
	}

	private MockResponse answer(RecordedRequest request, String id) throws Exception {
		HttpUrl url = request.getRequestUrl();
		String method = request.getMethod();
		byte[] body = request.getBody().clone().readByteArray();
		if ("POST".equals(method) && ("/sts".equals(url.encodedPath()) || "/sign".equals(url.encodedPath()))) {
			Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
			System.out.println("  form: " + String.valueOf(form).replace("\n", "\\n"));
			if ("/sign".equals(url.encodedPath())) {
				return new MockResponse().setBody("OSS " + accessKeyId + ":" + hmac(accessKeySecret, form.get("content")));
			}
			String tempId = "STS." + UUID.randomUUID().toString().replace("-", "");
			long expiry = System.currentTimeMillis() + 3600000;
			String[] temp = { UUID.randomUUID().toString(), UUID.randomUUID().toString(), String.valueOf(expiry) };
			keys.put(tempId, temp);
			return new MockResponse().setHeader("Content-Type", "application/json").setBody(String.format(
					"{\"AccessKeyId\":\"%s\",\"AccessKeySecret\":\"%s\",\"SecurityToken\":\"%s\",\"Expiration\":\"%s\"}", tempId, temp[0], temp[1],
					DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(expiry))));
		}
		String bucketName = url.pathSegments().get(0);
		String key = String.join("/", url.pathSegments().subList(1, url.pathSize()));
		MockResponse denied = authError(request, url, "/" + bucketName + "/" + key, id);
		if (denied != null) {
			return denied;
		}
		Bucket bucket = buckets.get(bucketName);
		if (key.isEmpty() && "PUT".equals(method)) {
			if (bucket != null) {
				return error(id, 409, "BucketAlreadyExists", "The requested bucket name is not available.");
			}
			bucket = new Bucket();
			bucket.acl = request.getHeader("x-oss-acl") == null ? "private" : request.getHeader("x-oss-acl");
			buckets.put(bucketName, bucket);
			System.out.println("  bucket " + bucketName + " acl " + bucket.acl);
			return new MockResponse();
		}
		if (bucket == null) {
			return "HEAD".equals(method) ? new MockResponse().setResponseCode(404) : error(id, 404, "NoSuchBucket", "The specified bucket does not exist.");
		}
		if (key.isEmpty()) {
			return list(bucket, bucketName, url);
		}
		String uploadId = url.queryParameter("uploadId");
		Upload upload = uploadId == null ? null : uploads.get(uploadId);
		if (uploadId != null && upload == null) {
			return error(id, 404, "NoSuchUpload", "The specified upload does not exist.");
		}
		Obj obj = bucket.objects.get(key);
		switch (method) {
		case "POST":
			if (upload != null) {
				ByteArrayOutputStream whole = new ByteArrayOutputStream();
				// Parts are joined in the order the XML lists them. There is no check of ascending
				// part numbers or of the minimum part size, both of which real OSS enforces for
				// every part but the last.
				Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
				while (part.find()) {
					byte[] data = upload.parts.get(Integer.valueOf(part.group(1)));
					if (data == null) {
						return error(id, 400, "InvalidPart", "One or more of the specified parts could not be found.");
					}
					whole.write(data);
				}
				uploads.remove(uploadId);
				// The joined object gets the MD5 of its whole content as ETag and object type
				// Normal; real OSS gives a multipart object a different ETag form and the type
				// Multipart.
				Obj done = store(bucket, key, whole.toByteArray(), upload.type);
				return object(new MockResponse(), done).setHeader("Content-Type", "application/xml")
						.setBody(xml("CompleteMultipartUploadResult", "Location", url.toString(), "Bucket", bucketName, "Key", key, "ETag", etag(done.data)));
			}
			upload = new Upload();
			upload.key = key;
			upload.type = request.getHeader("Content-Type");
			uploadId = UUID.randomUUID().toString().replace("-", "");
			uploads.put(uploadId, upload);
			return new MockResponse().setHeader("Content-Type", "application/xml")
					.setBody(xml("InitiateMultipartUploadResult", "Bucket", bucketName, "Key", key, "UploadId", uploadId));
		case "PUT":
			if (upload != null) {
				upload.parts.put(Integer.valueOf(url.queryParameter("partNumber")), body);
				return new MockResponse().setHeader("ETag", etag(body)).setHeader("x-oss-hash-crc64ecma", crc64(body));
			}
			String source = request.getHeader("x-oss-copy-source");
			if (source != null) {
				String[] from = URLDecoder.decode(source, "UTF-8").substring(1).split("/", 2);
				Bucket fromBucket = buckets.get(from[0]);
				Obj original = fromBucket == null ? null : fromBucket.objects.get(from[1]);
				if (original == null) {
					return error(id, 404, fromBucket == null ? "NoSuchBucket" : "NoSuchKey", "The copy source does not exist.");
				}
				Obj copy = store(bucket, key, original.data, original.type);
				return new MockResponse().setHeader("Content-Type", "application/xml")
						.setBody(xml("CopyObjectResult", "ETag", etag(copy.data), "LastModified", ISO8601.format(Instant.ofEpochMilli(copy.modified))));
			}
			// A Content-MD5 header is only signed, never checked against the body, while real OSS
			// refuses a body whose MD5 differs from that header.
			return object(new MockResponse(), store(bucket, key, body, request.getHeader("Content-Type")));
		case "DELETE":
			if (upload != null) {
				uploads.remove(uploadId);
			} else {
				bucket.objects.remove(key);
			}
			return new MockResponse().setResponseCode(204);
		default:
			if (upload != null) {
				StringBuilder parts = new StringBuilder();
				for (Map.Entry<Integer, byte[]> part : upload.parts.entrySet()) {
					parts.append(xml("Part", "PartNumber", part.getKey(), "LastModified", ISO8601.format(Instant.now()), "ETag", etag(part.getValue()), "Size", part.getValue().length));
				}
				return new MockResponse().setHeader("Content-Type", "application/xml").setBody(xml("ListPartsResult", "Bucket", bucketName, "Key", upload.key,
						"UploadId", uploadId, "MaxParts", 1000, "IsTruncated", false).replace("</ListPartsResult>", parts + "</ListPartsResult>"));
			}
			if (obj == null) {
				return "HEAD".equals(method) ? new MockResponse().setResponseCode(404) : error(id, 404, "NoSuchKey", "The specified key does not exist.");
			}
			if ("HEAD".equals(method)) {
				return object(new MockResponse(), obj).setHeader("Content-Length", obj.data.length);
			}
			String process = url.queryParameter("x-oss-process");
			if ("imm/detectface".equals(process) || "imm/tagimage".equals(process)) {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(obj.data));
				if (image == null) {
					return error(id, 400, "InvalidArgument", "The object is not an image.");
				}
				return new MockResponse().setHeader("Content-Type", "application/json").setBody(String.format("{\"key\":\"%s\",\"width\":%d,\"height\":%d,\"%s\":[]}",
						key.replace("\\", "\\\\").replace("\"", "\\\""), image.getWidth(), image.getHeight(), process.endsWith("face") ? "faces" : "tags"));
			}
			return object(new MockResponse(), obj).setBody(new okio.Buffer().write(obj.data));
		}
	}

	private MockResponse list(Bucket bucket, String bucketName, HttpUrl url) {
		String prefix = value(url.queryParameter("prefix"));
		String marker = value(url.queryParameter("marker"));
		String delimiter = value(url.queryParameter("delimiter"));
		// max-keys has no upper bound here; real OSS limits it to 1000.
		int max = url.queryParameter("max-keys") == null ? 100 : Integer.parseInt(url.queryParameter("max-keys"));
		StringBuilder entries = new StringBuilder();
		String last = null;
		boolean truncated = false;
		int count = 0;
		for (Map.Entry<String, Obj> entry : bucket.objects.tailMap(marker, false).entrySet()) {
			String key = entry.getKey();
			if (!key.startsWith(prefix)) {
				continue;
			}
			int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
			String common = cut < 0 ? null : key.substring(0, cut + delimiter.length());
			if (common != null && (common.compareTo(marker) <= 0 || common.equals(last))) {
				continue;
			}
			if (count++ == max) {
				truncated = true;
				break;
			}
			last = common != null ? common : key;
			Obj obj = entry.getValue();
			entries.append(common != null ? xml("CommonPrefixes", "Prefix", common) : xml("Contents", "Key", key, "LastModified",
					ISO8601.format(Instant.ofEpochMilli(obj.modified)), "ETag", etag(obj.data), "Type", "Normal", "Size", obj.data.length, "StorageClass", "Standard"));
		}
		String result = xml("ListBucketResult", "Name", bucketName, "Prefix", prefix, "Marker", marker, "MaxKeys", max, "Delimiter", delimiter,
				"IsTruncated", truncated, "NextMarker", truncated ? last : null);
		return new MockResponse().setHeader("Content-Type", "application/xml").setBody(result.replace("</ListBucketResult>", entries + "</ListBucketResult>"));
	}

	/** Checks the Authorization header, or a presigned URL's Expires, OSSAccessKeyId and Signature. */
	private MockResponse authError(RecordedRequest request, HttpUrl url, String resource, String id) throws Exception {
		String expires = url.queryParameter("Expires");
		String authorization = value(request.getHeader("Authorization"));
		boolean presigned = expires != null;
		// The bucket's acl is stored but never read: unsigned requests are always refused here,
		// while real OSS lets anonymous reads through on a public-read bucket.
		if (!presigned && !authorization.startsWith("OSS ")) {
			return error(id, 403, "AccessDenied", "Anonymous access is forbidden.");
		}
		String accessKey = presigned ? url.queryParameter("OSSAccessKeyId") : authorization.substring(4, authorization.lastIndexOf(':'));
		String signature = presigned ? url.queryParameter("Signature") : authorization.substring(authorization.lastIndexOf(':') + 1);
		String token = presigned ? url.queryParameter("security-token") : request.getHeader("x-oss-security-token");
		String[] key = keys.get(value(accessKey));
		if (key == null) {
			return error(id, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
		}
		if (presigned && Long.parseLong(expires) * 1000 < System.currentTimeMillis() || key[2] != null && Long.parseLong(key[2]) < System.currentTimeMillis()) {
			return error(id, 403, "AccessDenied", "Request has expired.");
		}
		if (key[1] != null && !key[1].equals(token)) {
			return error(id, 403, "InvalidSecurityToken", "The security token you provided is invalid.");
		}
		StringBuilder toSign = new StringBuilder(request.getMethod()).append('\n');
		if (presigned) {
			toSign.append("\n\n").append(expires).append('\n');
		} else {
			// The Date header enters the signed string, but its age is not checked; real OSS
			// refuses a request whose Date is more than 15 minutes off its clock.
			toSign.append(value(request.getHeader("Content-MD5"))).append('\n').append(value(request.getHeader("Content-Type"))).append('\n')
					.append(value(request.getHeader("Date"))).append('\n');
			TreeMap<String, String> ossHeaders = new TreeMap<String, String>();
			for (String name : request.getHeaders().names()) {
				if (name.toLowerCase(Locale.US).startsWith("x-oss-")) {
					ossHeaders.put(name.toLowerCase(Locale.US), request.getHeader(name).trim());
				}
			}
			for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
				toSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
			}
		}
		toSign.append(resource);
		char separator = '?';
		for (String name : SUB_RESOURCES) {
			String sub = url.queryParameter(name);
			if (url.queryParameterNames().contains(name)) {
				toSign.append(separator).append(name).append(sub == null || sub.isEmpty() ? "" : "=" + sub);
				separator = '&';
			}
		}
		if (!hmac(key[0], toSign.toString()).equals(signature)) {
			return error(id, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
		}
		return null;
	}

	private static Obj store(Bucket bucket, String key, byte[] data, String type) {
		Obj obj = new Obj();
		obj.data = data;
		obj.type = type == null ? "application/octet-stream" : type;
		bucket.objects.put(key, obj);
		return obj;
	}

	private static MockResponse object(MockResponse response, Obj obj) {
		return response.setHeader("Content-Type", obj.type).setHeader("ETag", etag(obj.data)).setHeader("x-oss-hash-crc64ecma", crc64(obj.data))
				.setHeader("Last-Modified", RFC822.format(Instant.ofEpochMilli(obj.modified))).setHeader("x-oss-object-type", "Normal");
	}

	private static MockResponse error(String id, int status, String code, String message) {
		return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/xml")
				.setBody(xml("Error", "Code", code, "Message", message, "RequestId", id, "HostId", "127.0.0.1"));
	}

	/** An XML element holding the given name/value pairs as child elements, values escaped; a null value is left out. */
	private static String xml(String root, Object... children) {
		StringBuilder xml = new StringBuilder("<" + root + ">");
		for (int i = 0; i < children.length; i += 2) {
			if (children[i + 1] == null) {
				continue;
			}
			String text = String.valueOf(children[i + 1]).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			xml.append('<').append(children[i]).append('>').append(text).append("</").append(children[i]).append('>');
		}
		return xml.append("</").append(root).append('>').toString();
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		return form;
	}

	private static String value(String text) {
		return text == null ? "" : text;
	}

	private static String hmac(String secret, String content) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
	}

	private static String etag(byte[] data) {
		try {
			return "\"" + String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** CRC-64/ECMA-182 as OSS gives it, unsigned decimal. */
	private static String crc64(byte[] data) {
		long crc = -1;
		for (byte b : data) {
			crc ^= b & 0xff;
			for (int i = 0; i < 8; i++) {
				crc = (crc >>> 1) ^ (0xC96C5795D7870F42L & -(crc & 1));
			}
		}
		return Long.toUnsignedString(~crc);
	}
}
