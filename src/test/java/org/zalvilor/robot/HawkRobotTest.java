package org.zalvilor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.annotation.ProtocolHandler;
import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.HawkAppObj;
import org.zalvilor.app.TestApps;
import org.zalvilor.net.client.HawkClientHeartbeatHandler;
import org.zalvilor.net.client.HawkClientIoHandler;
import org.zalvilor.net.client.HawkClientSession;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.session.HawkSession;
import org.zalvilor.robot.actions.RobotActions;
import org.zalvilor.xid.HawkXID;

/**
 * Robots (HawkRobotApp, HawkRobotEntity, HawkRobotSession over HawkClientSession) against a game
 * server app in the same JVM over loopback.
 */
public class HawkRobotTest {
	/**
	 * Xid type of player objects; the game server creates its object manager for it.
	 */
	static final int PLAYER = 2;
	/**
	 * These types differ from RobotActions.ECHO (101) and from each other.
	 */
	static final int ECHO_RET = 102;
	static final int HEARTBEAT = 103;
	static final int KICK = 104;
	/**
	 * Static and shared by all tests. heartbeatWhenIdle therefore counts from a baseline, and only
	 * serverClosesRobot sends KICK, so serverKicks ends at 1.
	 */
	static final AtomicInteger serverHeartbeats = new AtomicInteger();
	static final AtomicInteger serverKicks = new AtomicInteger();

	/**
	 * Player object of the server: answers echo, counts heartbeats, closes its session on kick
	 */
	public static class Player extends HawkAppObj {
		public Player(HawkXID xid) {
			super(xid);
		}

		@ProtocolHandler(code = RobotActions.ECHO)
		public void onEcho(HawkProtocol protocol) {
			// Answers on the session the request arrived on, so each robot hears only its own
			// echoes.
			protocol.getSession().sendProtocol(HawkProtocol.valueOf(ECHO_RET, protocol.getData()));
		}

		@ProtocolHandler(code = HEARTBEAT)
		public void onHeartbeat(HawkProtocol protocol) {
			serverHeartbeats.incrementAndGet();
		}

		@ProtocolHandler(code = KICK)
		public void onKick(HawkProtocol protocol) {
			serverKicks.incrementAndGet();
			protocol.getSession().close();
		}
	}

	/**
	 * Game server: a session's first protocol binds it to a new player
	 */
	static class GameServer extends HawkApp {
		final AtomicLong playerIds = new AtomicLong();

		GameServer() {
			super(HawkXID.valueOf(1, 1));
			// Must exist before onSessionProtocol calls createObj for PLAYER.
			createObjMan(PLAYER, true);
		}

		@Override
		protected HawkAppObj onCreateObj(HawkXID xid) {
			return new Player(xid);
		}

		@Override
		public boolean onSessionProtocol(HawkSession session, HawkProtocol protocol) {
			// Only the first protocol of a session, of any type, creates its player.
			if (session.getAppObject() == null) {
				// Ids count up from 1, a new one for each session.
				session.setAppObject(createObj(HawkXID.valueOf(PLAYER, playerIds.incrementAndGet())).getImpl());
			}
			return super.onSessionProtocol(session, protocol);
		}
	}

	/**
	 * Robot that records its callbacks and the echo answers it hears
	 */
	static class Robot extends HawkRobotEntity {
		final String puid;
		final AtomicInteger connected = new AtomicInteger();
		final AtomicInteger disconnected = new AtomicInteger();
		final AtomicInteger heartbeats = new AtomicInteger();
		final List<String> answers = new CopyOnWriteArrayList<>();

		Robot(String puid) {
			this.puid = puid;
			// Uses the static robots, so Robots must be built in start before any Robot.
			robots.addRobot(this);
		}

		@Override
		public String getPuid() {
			return puid;
		}

		@Override
		public String getPlayerId() {
			return puid;
		}

		@Override
		public boolean isOnline() {
			// Online only while a session exists and is active.
			return getRobotSession() != null && getRobotSession().isActive();
		}

		@Override
		public void onRobotConnected() {
			connected.incrementAndGet();
		}

		@Override
		public void onRobotDisconnect() {
			disconnected.incrementAndGet();
			// The base handling still runs; serverClosesRobot then expects getRobotSession to be
			// null.
			super.onRobotDisconnect();
		}
	}

	/**
	 * Robot app that sends a heartbeat protocol when idle and hands echo answers to the robot
	 */
	static class Robots extends HawkRobotApp {
		@Override
		public void onSessionHeartbeat(HawkRobotSession session) {
			((Robot) session.getRobotEntity()).heartbeats.incrementAndGet();
			session.sendProtocol(HawkProtocol.valueOf(HEARTBEAT));
		}

		@Override
		public void onSessionProtocol(HawkRobotSession session, HawkProtocol protocol) {
			if (protocol.getType() == ECHO_RET) {
				((Robot) session.getRobotEntity()).answers.add(new String(protocol.getData(), StandardCharsets.UTF_8));
			}
		}
	}

	private static GameServer server;
	private static Robots robots;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		HawkAppCfg cfg = new HawkAppCfg();
		// Kept in port as well, since the robots connect to it.
		cfg.tcpPort = port = TestApps.freePort();
		cfg.ioThreads = 1;
		// heartbeatWhenIdle sleeps 1500 ms, past this 1000 ms idle time.
		cfg.sessionIdleTime = 1000;
		server = TestApps.start(new GameServer(), cfg);
		// the network starts on the first tick
		assertTrue(await(() -> {
			// The socket only probes that the port accepts, and is closed at once.
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}));
		robots = new Robots();
		assertTrue(robots.init(1, "org.zalvilor.robot.actions"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// Robots close before the server they are connected to.
		robots.close();
		TestApps.stop(server);
	}

	/**
	 * Bounded wait, 10 s at most
	 */
	static boolean await(BooleanSupplier condition) throws Exception {
		// 500 polls of 20 ms, about 10 s, then one last check.
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Two robots connect; driven by update, the valid action sends on its period and each robot
	 * hears the server's answers to its own requests; the action not marked valid never runs
	 */
	@Test(timeout = 60000)
	public void robotsActAndHearAnswers() throws Exception {
		Robot[] pair = { new Robot("a"), new Robot("b") };
		for (Robot robot : pair) {
			// The last argument is 0 here; heartbeatWhenIdle passes 150 when it wants heartbeats.
			assertTrue(robot.connect("127.0.0.1", port, 3000, 0));
			robot.addAction(RobotActions.Echo.class);
			robot.addAction(RobotActions.Off.class);
		}
		long begin = System.currentTimeMillis();
		assertTrue(await(() -> {
			// Actions run only when update is called, so it is driven inside the wait loop.
			robots.update();
			return pair[0].answers.size() >= 3 && pair[1].answers.size() >= 3;
		}));
		long elapsed = System.currentTimeMillis() - begin;
		for (Robot robot : pair) {
			assertEquals(1, robot.connected.get());
			int triggers = robot.getActionStat(RobotActions.Echo.class).getTriggerTimes();
			// At most one trigger per ECHO_PERIOD plus one. For example, 1000 ms elapsed allows 6.
			assertTrue(triggers + " in " + elapsed, triggers <= elapsed / RobotActions.ECHO_PERIOD + 1);
			for (String answer : robot.answers) {
				// Any answer carrying the other robot's puid would mean a cross delivery.
				assertEquals(robot.puid, answer);
			}
			// Off is never registered, so it never triggers.
			assertEquals(0, robot.getActionStat(RobotActions.Off.class).getTriggerTimes());
		}
	}

	/**
	 * A robot that writes nothing sends heartbeats on writer idle; they reach the server and keep
	 * the session past the server's idle time
	 */
	@Test(timeout = 60000)
	public void heartbeatWhenIdle() throws Exception {
		Robot robot = new Robot("idle");
		int before = serverHeartbeats.get();
		// 150 ms of writing nothing triggers a heartbeat.
		assertTrue(robot.connect("127.0.0.1", port, 3000, 150));
		// Longer than the server's 1000 ms idle time, so the session stays open only through the
		// heartbeats.
		Thread.sleep(1500);
		assertTrue(await(() -> serverHeartbeats.get() - before >= 3));
		assertTrue(robot.heartbeats.get() >= 3);
		assertTrue(robot.isOnline());
		assertEquals(0, robot.disconnected.get());
	}

	/**
	 * A robot whose server closes the session (on a lone empty-body request) goes offline, its
	 * disconnect callback runs once and it sends no more
	 */
	@Test(timeout = 60000)
	public void serverClosesRobot() throws Exception {
		Robot robot = new Robot("kicked");
		assertTrue(robot.connect("127.0.0.1", port, 3000, 0));
		// Waits for the callback so KICK goes over a live session.
		assertTrue(await(() -> robot.connected.get() == 1));
		// KICK has an empty body. It is this session's first protocol, so it also creates the
		// player before onKick closes the session.
		assertTrue(robot.sendProtocol(HawkProtocol.valueOf(KICK)));
		assertTrue(await(() -> robot.disconnected.get() == 1));
		assertEquals(1, serverKicks.get());
		assertFalse(robot.isOnline());
		assertNull(robot.getRobotSession());
		// False because the session is gone; serverKicks stays 1.
		assertFalse(robot.sendProtocol(HawkProtocol.valueOf(KICK)));
	}

	/**
	 * A close reaches the session through a heartbeat handler placed ahead of the io handler
	 */
	@Test
	public void closePassesHeartbeatHandler() {
		AtomicInteger closed = new AtomicInteger();
		// No connect is made; the override only counts closes.
		HawkClientSession session = new HawkClientSession(new Bootstrap()) {
			@Override
			protected void onSessionClosed() {
				closed.incrementAndGet();
			}
		};
		// Closing fires channelInactive from the head of the pipeline, so it passes the heartbeat
		// handler before reaching the io handler. A count of 1 shows it was passed on.
		new EmbeddedChannel(new HawkClientHeartbeatHandler(session), new HawkClientIoHandler(session)).close();
		assertEquals(1, closed.get());
	}

	/**
	 * A connect to a closed port returns false without callbacks; the robot connects later
	 */
	@Test(timeout = 60000)
	public void connectToClosedPort() throws Exception {
		Robot robot = new Robot("lost");
		// The port comes from freePort and nothing is expected to accept on it.
		assertFalse(robot.connect("127.0.0.1", TestApps.freePort(), 2000, 0));
		assertFalse(robot.isOnline());
		// Leaves time for any late callback before checking that none ran.
		Thread.sleep(200);
		assertEquals(0, robot.connected.get() + robot.disconnected.get());
		// The same robot object can connect after a failed attempt.
		assertTrue(robot.connect("127.0.0.1", port, 3000, 0));
		assertTrue(await(() -> robot.connected.get() == 1));
	}
}
