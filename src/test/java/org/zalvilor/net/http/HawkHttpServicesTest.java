/*
 * Starts a JDK HttpServer on a loopback port chosen by the system, with three handlers: /echo
 * answers with the request method, query and body; /slow answers only after 5 s; /sms queues each
 * request's URI and body and replies {"result":0}. Before the app starts, the system property
 * qcloud.sms.url is pointed at /sms and an sms send is attempted. Then a plain app is started
 * whose config enables the url service and sets smsURL to the same /sms. The tests share the
 * server, its thread pool and the app, and stopApp shuts all three down after the class.
 */
package org.zalvilor.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;
import org.zalvilor.email.HawkEmailService;
import org.zalvilor.net.sms.HawkSmsService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The http client, sms and email services as the app starts them, against a local http server
 */
public class HawkHttpServicesTest {
	static HttpServer server;
	static ExecutorService executor;
	static String base;
	/** "uri body" of every request to /sms */
	static BlockingQueue<String> smsRequests = new LinkedBlockingQueue<>();
	/**
	 * Set in startApp before the app exists; sms() asserts it is false.
	 */
	static boolean sentBeforeInit;
	static TestApps.PlainApp app;

	@BeforeClass
	public static void startApp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		// The answer joins the three parts with spaces, so a GET without a body ends in a trailing
		// space, e.g. "GET a=1 ".
		server.createContext("/echo", ex -> answer(ex, ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + read(ex)));
		server.createContext("/slow", ex -> {
			try {
				// 5000 ms is far above the 300 ms timeout urlService gives this path and above its
				// 4000 ms bound, so a null there can only come from the client timing out.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			answer(ex, "late");
		});
		server.createContext("/sms", ex -> {
			// Stored as "uri body"; sms() splits each entry at its first space.
			smsRequests.add(ex.getRequestURI() + " " + read(ex));
			answer(ex, "{\"result\":0}");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before the first HawkSmsService call below, so any url read from this property is
		// the local /sms.
		System.setProperty("qcloud.sms.url", base + "/sms");

		ArrayList<String> phones = new ArrayList<>(Arrays.asList("13800000001"));
		// With ||, sendSdkSms runs only when sendSms returned false.
		sentBeforeInit = HawkSmsService.getInstance().sendSms("hi", phones) || HawkSmsService.getInstance().sendSdkSms("hi", phones);

		HawkAppCfg cfg = new HawkAppCfg();
		cfg.urlServiceEnable = true;
		cfg.httpUrlTimeout = 5000;
		cfg.extraThreads = 1;
		cfg.smsAppId = "1400";
		cfg.smsAppKey = "key";
		cfg.smsURL = base + "/sms";
		cfg.emailHost = "127.0.0.1";
		// A fresh free port with no listener, so no mail can be delivered.
		cfg.emailPort = TestApps.freePort();
		app = TestApps.start(new TestApps.PlainApp(), cfg);
	}

	@AfterClass
	public static void stopApp() throws Exception {
		// app stays null if TestApps.start threw, and then there is nothing to stop.
		if (app != null) {
			TestApps.stop(app);
		}
		server.stop(0);
		// shutdownNow interrupts a handler still sleeping in /slow; its empty catch swallows the
		// interrupt and it still answers.
		executor.shutdownNow();
	}

	static String read(HttpExchange ex) throws java.io.IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (InputStream is = ex.getRequestBody()) {
			byte[] bytes = new byte[1024];
			int size;
			// Reads in 1 KB chunks until read returns -1 at end of body (or 0).
			while ((size = is.read(bytes)) > 0) {
				baos.write(bytes, 0, size);
			}
		}
		// Decoded as UTF-8 so the non-ASCII char posted in urlService comes back intact.
		return baos.toString("UTF-8");
	}

	static void answer(HttpExchange ex, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * doGet and doPost reach the server; a request slower than its timeout gives null
	 */
	@Test(timeout = 60000)
	public void urlService() throws Exception {
		ContentResponse response = HawkHttpUrlService.getInstance().doGet(base + "/echo?a=1", 5000);
		assertEquals(200, response.getStatus());
		assertEquals("GET a=1 ", response.getContentAsString());

		// The body includes U+4F60 to check the UTF-8 round trip in both directions.
		response = HawkHttpUrlService.getInstance().doPost(base + "/echo?b=2", "body \u4f60", 5000);
		assertEquals("POST b=2 body \u4f60", response.getContentAsString());

		long start = System.currentTimeMillis();
		assertNull(HawkHttpUrlService.getInstance().doGet(base + "/slow", 300));
		// Returning within 4000 ms shows the 300 ms timeout cut the wait short, well before /slow
		// answers.
		assertTrue(System.currentTimeMillis() - start < 4000);
	}

	/**
	 * No send before init; sendSms, sendHttpsMsg and sendSdkSms post the message json with its
	 * sha256 signature
	 */
	@Test(timeout = 60000)
	public void sms() throws Exception {
		assertFalse(sentBeforeInit);
		// Two numbers, so tel holds two entries and the signature joins both.
		ArrayList<String> phones = new ArrayList<>(Arrays.asList("13800000001", "13800000002"));
		HawkSmsService sms = HawkSmsService.getInstance();
		assertTrue(sms.sendSms("hello", phones));
		assertTrue(sms.sendHttpsMsg("hello", phones));
		assertTrue(sms.sendSdkSms("hello", phones));
		// One queued request for each of the three sends above; each poll waits up to 20 s.
		for (int i = 0; i < 3; i++) {
			String request = smsRequests.poll(20, TimeUnit.SECONDS);
			assertNotNull(request);
			String uri = request.substring(0, request.indexOf(' '));
			assertTrue(uri, uri.startsWith("/sms?sdkappid=1400&random="));
			// random is taken after the last '=', so it must be the last query parameter of the
			// URI.
			String random = uri.substring(uri.lastIndexOf('=') + 1);
			JSONObject data = JSON.parseObject(request.substring(request.indexOf(' ') + 1));
			assertEquals("hello", data.getString("msg"));
			JSONArray tel = data.getJSONArray("tel");
			assertEquals("86", tel.getJSONObject(0).getString("nationcode"));
			assertEquals("13800000002", tel.getJSONObject(1).getString("mobile"));
			// The signed text is appkey, random, the body's time and the mobiles comma-joined in
			// list order, e.g. "appkey=key&random=R&time=T&mobile=13800000001,13800000002".
			String text = "appkey=key&random=" + random + "&time=" + data.getLongValue("time") + "&mobile=13800000001,13800000002";
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			// %064x left-pads with zeros, because BigInteger drops leading zero bytes of the hash.
			assertEquals(String.format("%064x", new BigInteger(1, hash)), data.getString("sig"));
		}
	}

	/**
	 * The email service installs with a local smtp setting and closes (nothing sends mail)
	 */
	@Test
	public void email() throws Exception {
		// Nothing listens on this port; install is expected to succeed without connecting.
		assertTrue(HawkEmailService.getInstance().install("127.0.0.1", TestApps.freePort(), "user", "pwd"));
		HawkEmailService.getInstance().close(false);
	}
}
