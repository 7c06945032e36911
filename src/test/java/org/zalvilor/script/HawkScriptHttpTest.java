package org.zalvilor.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;
import org.zalvilor.cryption.HawkMd5;
import org.zalvilor.net.http.HawkHttpServer;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.xid.HawkXID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * GM scripts over the app's http server: local scripts, the signature and encryption of
 * configured scripts, post bodies and the GM proxy (which targets this same server as server "1").
 */
public class HawkScriptHttpTest {
	/**
	 * Answers its parameters, and the octet-stream body when there is one
	 */
	@HawkScript.Declare(id = "echo")
	public static class EchoScript extends HawkScript {
		@Override
		public String action(Map<String, String> params, HawkScriptHttpInfo httpInfo) {
			JSONObject json = new JSONObject();
			json.putAll(params);
			// The attribute is null on a GET. A body posted directly as octet-stream lands here,
			// while through the proxy the body arrives as parameters instead.
			byte[] postData = (byte[]) httpInfo.getRequest().getAttribute("PostData");
			if (postData != null) {
				json.put("postData", new String(postData, StandardCharsets.UTF_8));
			}
			return successResponse("echo", json);
		}
	}

	/**
	 * Configured in the scripts file with signature and encrypt
	 */
	public static class SecretScript extends HawkScript {
		@Override
		public String action(Map<String, String> params, HawkScriptHttpInfo httpInfo) {
			return successResponse("secret " + params.get("a"));
		}
	}

	/**
	 * App whose server "1" is itself
	 */
	static class ScriptApp extends HawkApp {
		/**
		 * The test thread sets this and the http server's threads read it, hence volatile. False
		 * makes script requests answer 406.
		 */
		volatile boolean available = true;

		ScriptApp() {
			super(HawkXID.valueOf(1, 1));
		}

		@Override
		public boolean isScriptAvailable() {
			return available;
		}

		@Override
		public String getServerScriptUri(String serverId) {
			// Only server "1" maps to this app's own address. Any other id gives null, which the
			// proxy answers as "server not exist: 9".
			return "1".equals(serverId) ? "127.0.0.1:" + port : null;
		}

		void setInitOK(boolean ok) {
			// While this is false, both script and proxy requests answer 403.
			initOK = ok;
		}
	}

	static final int ENCRYPT_CRC = 20180101;
	static int port;
	static ScriptApp app;

	@BeforeClass
	public static void startApp() throws Exception {
		File xml = File.createTempFile("scripts", ".xml");
		xml.deleteOnExit();
		Files.write(xml.toPath(), ("<scripts encryptCrc=\"" + ENCRYPT_CRC + "\">"
				+ "<script id=\"secret\" class=\"" + SecretScript.class.getName() + "\" signature=\"true\" encrypt=\"true\" ip=\"127.0.0.2, 127.0.0.1\"/>"
				+ "<script id=\"closed\" class=\"" + SecretScript.class.getName() + "\" ip=\"127.0.0.2\"/>"
				+ "</scripts>").getBytes(StandardCharsets.UTF_8));
		// getServerScriptUri reads this port too, so the proxy forwards to this same server.
		port = TestApps.freePort();
		HawkAppCfg cfg = new HawkAppCfg();
		cfg.httpCfg = "127.0.0.1:" + port;
		cfg.scriptXml = xml.getPath();
		cfg.scriptPackages = "org.zalvilor.script";
		cfg.httpUrlTimeout = 10000;
		app = TestApps.start(new ScriptApp(), cfg);
	}

	@AfterClass
	public static void stopApp() throws Exception {
		TestApps.stop(app);
	}

	/**
	 * Send a request to the app's http server
	 * 
	 * @return status code, then the body
	 */
	static String[] request(String method, String path, String contentType, String body, String signature) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod(method);
		if (signature != null) {
			conn.setRequestProperty("signature", signature);
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// getErrorStream may be null when the error has no body. The loop checks for that, and
		// try-with-resources skips closing a null resource.
		try (InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			byte[] bytes = new byte[1024];
			int size;
			while (is != null && (size = is.read(bytes)) > 0) {
				baos.write(bytes, 0, size);
			}
		}
		conn.disconnect();
		return new String[] { String.valueOf(status), baos.toString("UTF-8") };
	}

	static JSONObject getJson(String path) throws Exception {
		String[] answer = request("GET", path, null, null, null);
		assertEquals("200", answer[0]);
		return JSON.parseObject(answer[1]);
	}

	/**
	 * An annotation script answers its json; an unknown id or a client address not allowed
	 * fails; 403 before init is done, 406 while scripts are unavailable; a second server on the
	 * same port fails to start
	 */
	@Test(timeout = 60000)
	public void annotationScript() throws Exception {
		// The app's server already holds the port, so a second start returns false.
		assertFalse(HawkHttpServer.getInstance().startTomcatHttp("127.0.0.1:" + port));
		// The query is decoded as UTF-8: E4 BD A0 is U+4F60.
		JSONObject json = getJson("/script/echo?a=1&b=%E4%BD%A0");
		assertEquals(0, json.getIntValue("code"));
		assertEquals("echo", json.getString("msg"));
		assertEquals("1", json.getString("a"));
		assertEquals("\u4f60", json.getString("b"));

		json = getJson("/script/nope?a=1");
		assertEquals(HawkScript.SCRIPT_ERROR, json.getIntValue("code"));
		assertEquals("script not exist: nope", json.getString("msg"));
		assertEquals("ip not allowed: 127.0.0.1", getJson("/script/closed").getString("msg"));

		app.setInitOK(false);
		try {
			assertEquals("403", request("GET", "/script/echo?a=1", null, null, null)[0]);
			// The proxy path is gated by init as well.
			assertEquals("403", request("GET", "/proxy/1/echo?a=1", null, null, null)[0]);
		} finally {
			app.setInitOK(true);
		}

		app.available = false;
		try {
			assertEquals("406", request("GET", "/script/echo?a=1", null, null, null)[0]);
		} finally {
			app.available = true;
		}
	}

	/**
	 * A configured script with signature and encrypt: the right signature header runs it and
	 * the answer is encrypted; a wrong or missing one is refused
	 */
	@Test(timeout = 60000)
	public void signedEncryptedScript() throws Exception {
		String uri = "/script/secret";
		String query = "a=7";
		// Signature: MD5 hex of the query bytes, each XORed with the CRC of the uri path. The
		// compound XOR on a byte keeps only the CRC's low 8 bits.
		int uriCrc = HawkOSOperator.calcCrc(uri.getBytes());
		byte[] bytes = query.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= uriCrc;
		}
		String signature = HawkMd5.md5BytesToHexString(MessageDigest.getInstance("MD5").digest(bytes));

		String[] answer = request("GET", uri + "?" + query, null, null, signature);
		assertEquals("200", answer[0]);
		byte[] plain = Base64.getDecoder().decode(answer[1]);
		for (int i = 0; i < plain.length; i++) {
			// The answer is Base64 of the response bytes XORed with uriCrc + ENCRYPT_CRC. Again
			// only the low byte of that sum matters.
			plain[i] ^= uriCrc + ENCRYPT_CRC;
		}
		assertEquals(HawkScript.successResponse("secret 7"), new String(plain, StandardCharsets.UTF_8));

		String refused = HawkScript.failedResponse(HawkScript.SCRIPT_ERROR, "signature check failed");
		// Every occurrence of the first character becomes 'x', which is no hex digit, so the
		// signature always differs.
		assertEquals(refused, request("GET", uri + "?" + query, null, null, signature.replace(signature.charAt(0), 'x'))[1]);
		assertEquals(refused, request("GET", uri + "?" + query, null, null, null)[1]);
	}

	/**
	 * Post bodies: through the proxy a text or octet-stream body arrives as the query; posted
	 * directly an octet-stream body is the PostData attribute
	 */
	@Test(timeout = 60000)
	public void postBodies() throws Exception {
		for (String type : new String[] { "text/plain", "application/octet-stream" }) {
			// For both content types the proxied body "a=1&b=2" becomes the script's parameters.
			JSONObject json = JSON.parseObject(request("POST", "/proxy/1/echo", type, "a=1&b=2", null)[1]);
			assertEquals(type, "1", json.getString("a"));
			assertEquals(type, "2", json.getString("b"));
		}

		JSONObject json = JSON.parseObject(request("POST", "/script/echo?a=3", "application/octet-stream", "raw data", null)[1]);
		assertEquals("3", json.getString("a"));
		assertEquals("raw data", json.getString("postData"));
	}

	/**
	 * The GM proxy forwards to the server that getServerScriptUri names; an unknown server fails
	 */
	@Test(timeout = 60000)
	public void gmProxy() throws Exception {
		JSONObject json = getJson("/proxy/1/echo?a=1&b=2");
		assertEquals("echo", json.getString("msg"));
		assertEquals("1", json.getString("a"));
		assertEquals("2", json.getString("b"));
		// A proxied GET carries no PostData attribute.
		assertNull(json.getString("postData"));

		json = getJson("/proxy/9/echo?a=1");
		assertEquals(HawkScript.SCRIPT_ERROR, json.getIntValue("code"));
		assertEquals("server not exist: 9", json.getString("msg"));
	}
}
