/*
 * Starts one HawkRpcServer on two free loopback ports, giving it the package org.zalvilor.rpc
 * where EchoHandler and SlowEchoHandler are declared. Each test connects its own HawkRpcClient
 * with a distinct identity, and the server is closed after all tests. The tests check routing by
 * request type to its handler, a timeout for a type with no handler, that a late answer is not
 * taken as the answer to the next request, and that two overlapping clients each receive their own
 * answer.
 */
package org.zalvilor.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.net.protocol.HawkProtocol;

/**
 * ZeroMQ RPC end to end over tcp://127.0.0.1: HawkRpcClient, HawkRpcServer (router, dealer and
 * proxy), HawkRpcWorker threads and the declared HawkRpcHandlers. Each test has a time limit, so a
 * client that waits for ever fails the test instead of hanging the build.
 */
public class HawkRpcServerTest {
	/**
	 * Request type answered by EchoHandler
	 */
	static final int ECHO_REQUEST = 1001;
	/**
	 * Response type of EchoHandler
	 */
	static final int ECHO_RESPONSE = 1002;
	/**
	 * Request type answered by SlowEchoHandler
	 */
	static final int SLOW_ECHO_REQUEST = 1003;
	/**
	 * Request type that no handler declares
	 */
	static final int UNDECLARED_REQUEST = 1999;

	/**
	 * Answers "echo:" + the request body
	 */
	@HawkRpcHandler.Declare(id = ECHO_REQUEST)
	public static class EchoHandler extends HawkRpcHandler {
		@Override
		public HawkProtocol onRequest(HawkProtocol request) {
			String body = new String(request.getData(), StandardCharsets.UTF_8);
			// The "echo:" prefix tells this handler's answers apart from SlowEchoHandler's
			// "slow:".
			return HawkProtocol.valueOf(ECHO_RESPONSE, ("echo:" + body).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Like EchoHandler, but takes 300 ms, so requests of two clients overlap in the server
	 */
	@HawkRpcHandler.Declare(id = SLOW_ECHO_REQUEST)
	public static class SlowEchoHandler extends HawkRpcHandler {
		@Override
		public HawkProtocol onRequest(HawkProtocol request) {
			try {
				// 300 ms is longer than the 100 ms timeout in the late-answer test and shorter
				// than the 5000 ms timeout in the two-client test.
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared, then still answers.
				Thread.currentThread().interrupt();
			}
			String body = new String(request.getData(), StandardCharsets.UTF_8);
			return HawkProtocol.valueOf(ECHO_RESPONSE, ("slow:" + body).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static HawkRpcServer server;
	private static String serverAddr;

	@BeforeClass
	public static void startServer() throws Exception {
		int port = freePort();
		// A second distinct port, passed to init as the worker port.
		int workerPort = freePort();
		server = new HawkRpcServer();
		assertTrue(server.init(port, workerPort, 2, "org.zalvilor.rpc"));
		// Clients connect to the first port only.
		serverAddr = "tcp://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.close();
		}
	}

	private static int freePort() throws Exception {
		// Bound to loopback with backlog 1; try closes the socket after its port is read, so the
		// port is free only at that moment.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Distinct identities keep one test's client apart from another's on the shared server.
	 */
	private static HawkRpcClient connect(String identity) {
		HawkRpcClient client = new HawkRpcClient();
		assertTrue(client.init(serverAddr, identity));
		// Checked here so a test fails at connect and not later as a missing answer.
		assertTrue("client connected within init", client.isConnected());
		return client;
	}

	private static HawkProtocol request(int type, String body) {
		return HawkProtocol.valueOf(type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static String body(HawkProtocol protocol) {
		return new String(protocol.getData(), StandardCharsets.UTF_8);
	}

	@Test(timeout = 20000)
	public void requestIsAnsweredByItsDeclaredHandler() {
		HawkRpcClient client = connect("client-answered");

		HawkProtocol response = client.doRequest(request(ECHO_REQUEST, "hello"), 3000);
		assertNotNull(response);
		assertEquals(ECHO_RESPONSE, response.getType());
		assertEquals("echo:hello", body(response));

		// a second request on the same client
		response = client.doRequest(request(ECHO_REQUEST, "again"), 3000);
		assertNotNull(response);
		assertEquals("echo:again", body(response));
	}

	@Test(timeout = 20000)
	public void undeclaredTypeGetsNoAnswerAndTheClientTimesOut() {
		HawkRpcClient client = connect("client-unanswered");

		long start = System.currentTimeMillis();
		// No handler is declared for 1999, so only the 500 ms timeout can end the wait.
		HawkProtocol response = client.doRequest(request(UNDECLARED_REQUEST, "nobody"), 500);
		long elapsed = System.currentTimeMillis() - start;
		assertNull(response);
		// 400 ms leaves 100 ms of slack below the 500 ms timeout for timer granularity.
		assertTrue("waited the timeout, elapsed " + elapsed, elapsed >= 400);
		assertTrue("returned soon after the timeout, elapsed " + elapsed, elapsed < 3000);

		// the client is not blocked: its next request is answered
		response = client.doRequest(request(ECHO_REQUEST, "after"), 3000);
		assertNotNull(response);
		assertEquals("echo:after", body(response));
	}

	@Test(timeout = 20000)
	public void lateAnswerOfATimedOutRequestIsNotHandedToTheNextRequest() throws Exception {
		HawkRpcClient client = connect("client-late");

		// 100 ms ends the wait before SlowEchoHandler's 300 ms sleep is over.
		assertNull(client.doRequest(request(SLOW_ECHO_REQUEST, "late"), 100));
		// the slow answer arrives while nobody waits for it
		Thread.sleep(1000L);

		// If the stale answer were handed over, this would read "slow:late" instead of
		// "echo:next".
		HawkProtocol response = client.doRequest(request(ECHO_REQUEST, "next"), 3000);
		assertNotNull(response);
		assertEquals("echo:next", body(response));
	}

	@Test(timeout = 20000)
	public void twoClientsAtOnceEachGetTheirOwnAnswer() throws Exception {
		final HawkRpcClient first = connect("client-first");
		final HawkRpcClient second = connect("client-second");
		// Both tasks wait on this latch, so their requests start at the same moment.
		final CountDownLatch go = new CountDownLatch(1);
		ExecutorService executor = Executors.newFixedThreadPool(2);
		try {
			Future<HawkProtocol> firstAnswer = executor.submit(new Callable<HawkProtocol>() {
				@Override
				public HawkProtocol call() throws Exception {
					go.await();
					// 5000 ms is well above the 300 ms handler time, so only a lost answer makes
					// this null.
					return first.doRequest(request(SLOW_ECHO_REQUEST, "first"), 5000);
				}
			});
			Future<HawkProtocol> secondAnswer = executor.submit(new Callable<HawkProtocol>() {
				@Override
				public HawkProtocol call() throws Exception {
					go.await();
					return second.doRequest(request(SLOW_ECHO_REQUEST, "second"), 5000);
				}
			});

			go.countDown();
			// Waiting 10 s exceeds the 5000 ms request timeout, so get returns the client's own
			// result.
			HawkProtocol firstResponse = firstAnswer.get(10, TimeUnit.SECONDS);
			HawkProtocol secondResponse = secondAnswer.get(10, TimeUnit.SECONDS);

			assertNotNull(firstResponse);
			assertNotNull(secondResponse);
			assertEquals("slow:first", body(firstResponse));
			// Each client getting its own body shows answers are routed per client.
			assertEquals("slow:second", body(secondResponse));
		} finally {
			// In finally, so the pool threads are stopped even when an assertion fails.
			executor.shutdownNow();
		}
	}
}
