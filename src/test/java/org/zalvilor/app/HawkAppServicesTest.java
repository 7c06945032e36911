/*
 * Starts one app with bytecode interception, object pooling, encoded uuids and the profiler
 * analyzer switched on, then checks each of those services and the reflection and entity JSON
 * helpers they rest on. startApp writes an interception config to cfg/asm_aop.xml, starts the app,
 * removes the file again, and creates one Player under a manager of type 2. Tests post messages
 * and protocols to that Player. Its handlers and the interception callbacks append to the shared
 * calls list, and ServicesApp.analyzerWrite stores each analyzer report in written. Tests clear
 * calls before use and poll written until the keys they expect appear.
 */
package org.zalvilor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.annotation.MessageHandler;
import org.zalvilor.annotation.ProtocolHandler;
import org.zalvilor.asm.HawkAsmMethod;
import org.zalvilor.asm.intercept.AsmAopCfg;
import org.zalvilor.asm.intercept.HawkAsmManager;
import org.zalvilor.db.HawkDBEntity;
import org.zalvilor.db.serializer.HawkEntitySerializer;
import org.zalvilor.msg.HawkMsg;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkTime;
import org.zalvilor.pool.HawkObjectPool;
import org.zalvilor.pool.ObjectPool;
import org.zalvilor.profiler.HawkJVMMonitor;
import org.zalvilor.profiler.HawkProfilerAnalyzer;
import org.zalvilor.profiler.HawkProfilerAnalyzer.TaskProfiler;
import org.zalvilor.profiler.HawkSysProfiler;
import org.zalvilor.reflect.HawkReflectManager;
import org.zalvilor.task.HawkTaskManager;
import org.zalvilor.util.HawkNumberConvert;
import org.zalvilor.uuid.HawkUUIDGenerator;
import org.zalvilor.xid.HawkXID;

import com.alibaba.fastjson.JSONObject;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * One app with AOP, object pool, uuid and analyzer on; the helpers these services rest on.
 */
public class HawkAppServicesTest {
	/**
	 * Object type for the manager made in startApp; PLAYER_XID is the single object every message
	 * and protocol here is sent to.
	 */
	static final int PLAYER = 2;
	static final HawkXID PLAYER_XID = HawkXID.valueOf(PLAYER, 1);
	/**
	 * A concurrent list, so a handler or callback on another thread can append while the test
	 * thread clears or reads it.
	 */
	static final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * One list per analyzer key, kept in write order, so get(0) is the first report under that key
	 * and the last element is the newest.
	 */
	static final Map<String, List<String>> written = new ConcurrentHashMap<String, List<String>>();
	static ServicesApp app;

	public static class ServicesApp extends TestApps.PlainApp {
		@Override
		public Instrumentation getInstrumentation() {
			// Attaches a ByteBuddy agent to this running JVM and hands back its Instrumentation,
			// which the interception setup gets from the app in order to change Target after it
			// has loaded.
			return ByteBuddyAgent.install();
		}

		@Override
		public void analyzerWrite(String key, String value, String type) {
			// computeIfAbsent creates a key's list atomically on its first write, so concurrent
			// reports never replace each other's list.
			written.computeIfAbsent(key, k -> new CopyOnWriteArrayList<String>()).add(value);
		}

		@Override
		public String getProtoName(int protoId) {
			// Analyzer reports name a protocol through this, so code 101 shows up as "proto-101"
			// in protoTimeoutAvg.
			return "proto-" + protoId;
		}

		@Override
		public boolean isSystemAppObj(HawkXID xid) {
			return true;
		}

		@Override
		protected HawkAppObj onCreateObj(HawkXID xid) {
			// Each object created under the manager becomes a Player, which is what gives
			// PLAYER_XID the handlers below.
			return new Player(xid);
		}
	}

	/**
	 * scanObjectPool finds classes carrying this annotation in the scanned package and gives each
	 * a pool, so PooledMsg can be borrowed and returned.
	 */
	@ObjectPool.Declare
	public static class PooledMsg extends HawkMsg {
	}

	/**
	 * Not pooled. Its handler sleeps 60 ms, which is past the 30 ms protoTimeout set in startApp,
	 * so the analyzer records it as slow.
	 */
	public static class SlowMsg extends HawkMsg {
	}

	public static class Player extends HawkAppObj {
		public Player(HawkXID xid) {
			super(xid);
		}

		@MessageHandler
		public void onPooled(PooledMsg msg) {
			calls.add("pooled");
		}

		@MessageHandler
		public void onSlow(SlowMsg msg) throws Exception {
			Thread.sleep(60);
		}

		/**
		 * Code 101 is the protocol that the profiler test posts. Like onSlow, it sleeps past the
		 * 30 ms limit.
		 */
		@ProtocolHandler(code = 101)
		public void onSlowProtocol(HawkProtocol protocol) throws Exception {
			Thread.sleep(60);
		}
	}

	/**
	 * Intercepted by cfg/asm_aop.xml
	 */
	public static class Target {
		/**
		 * Wrapped by the aop entry written in startApp, so each call runs onEnter before it and
		 * onExit after it until the classes are reset.
		 */
		public int add(int a, int b) {
			return a + b;
		}
	}

	/**
	 * The parameters must match the descriptor (Object, Object[]) checked in
	 * aopCallbackDescriptorsAreJvmForm. Calling add(2, 3) records "enter [2, 3]".
	 */
	public static void onEnter(Object obj, Object[] args) {
		calls.add("enter " + Arrays.toString(args));
	}

	/**
	 * thrown is false for a normal return, which is the only way add can exit, so each intercepted
	 * call records "exit false".
	 */
	public static void onExit(Object obj, boolean thrown, Object[] args) {
		calls.add("exit " + thrown);
	}

	/**
	 * The field and the method are private to Base, so a lookup that starts from Hero finds them
	 * only by walking up to the superclass.
	 */
	public static class Base {
		private int level = 3;

		private int levelUp(int add) {
			return level += add;
		}
	}

	public static class Hero extends Base {
		public String greet(String name) {
			return "hi " + name;
		}
	}

	/**
	 * Plain public fields. entityRoundTripsThroughJson registers them as columns before
	 * serializing.
	 */
	public static class Account extends HawkDBEntity {
		public String id;
		public long createTime;
		public long updateTime;
		public int level;
		public byte[] data;

		public String getPrimaryKey() { return id; }
		public void setPrimaryKey(String primaryKey) { id = primaryKey; }
		public long getCreateTime() { return createTime; }
		public void setCreateTime(long createTime) { this.createTime = createTime; }
		public long getUpdateTime() { return updateTime; }
		public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
	}

	@BeforeClass
	public static void startApp() throws Exception {
		File aop = new File("cfg/asm_aop.xml");
		aop.getParentFile().mkdirs();
		String cls = HawkAppServicesTest.class.getName();
		// The target is given as class#method(parameter types), here with a space after the comma.
		// The test at 212 parses the form without the space.
		Files.write(aop.toPath(), ("<data><aop id='1' intercept='" + Target.class.getName() + "#add(int, int)' enterMethodCallback='"
				+ cls + "#onEnter' exitMethodCallBack='" + cls + "#onExit'/></data>").getBytes(StandardCharsets.UTF_8));
		HawkAppCfg cfg = new HawkAppCfg();
		cfg.useAsm = true;
		cfg.objectPool = true;
		cfg.uuidEncode = true;
		// genUUID output starts with the encoded server id followed by "-", which
		// uuidsUniqueRoundTripAndRebased checks.
		cfg.serverId = "7";
		cfg.analyzerEnable = true;
		cfg.analyzerPeriod = 300;
		cfg.protoTimeout = 30;
		// The config file is deleted in finally, so it exists only while the app starts, and it is
		// removed even when the start throws.
		try {
			app = TestApps.start(new ServicesApp(), cfg);
		} finally {
			aop.delete();
			aop.getParentFile().delete();
		}
		// The manager for type 2 is created first, and createObj then builds the Player through
		// onCreateObj.
		app.createObjMan(PLAYER, true);
		app.createObj(PLAYER_XID);
	}

	@AfterClass
	public static void stopApp() throws Exception {
		TestApps.stop(app);
	}

	@Test(timeout = 30000)
	public void aopCallbacksRunAroundMethodUntilReset() {
		// calls is shared with other tests, so it is emptied before each recorded sequence.
		calls.clear();
		assertEquals(5, new Target().add(2, 3));
		assertEquals(Arrays.asList("enter [2, 3]", "exit false"), calls);

		// After resetClasses succeeds, add runs without its callbacks: 3 + 4 gives 7 and leaves
		// calls empty.
		assertTrue(HawkAsmManager.getInstance().resetClasses(""));
		calls.clear();
		assertEquals(7, new Target().add(3, 4));
		assertTrue(calls.isEmpty());
	}

	@Test
	public void aopCallbackDescriptorsAreJvmForm() {
		String cls = getClass().getName();
		// Id "2" keeps this entry apart from the file's entry, which has id '1'.
		AsmAopCfg cfg = new AsmAopCfg("2", Target.class.getName() + "#add(int,int)", cls + "#onEnter", cls + "#onExit");
		assertTrue(HawkAsmManager.getInstance().parseAsmAopCfg(cfg));
		// JVM descriptor form: Ljava/lang/Object; is Object, [ marks an array, Z is boolean and V
		// is a void return, matching onEnter and onExit.
		assertEquals("(Ljava/lang/Object;[Ljava/lang/Object;)V", cfg.getEnterMethodDesc());
		assertEquals("(Ljava/lang/Object;Z[Ljava/lang/Object;)V", cfg.getExitMethodDesc());
	}

	@Test(timeout = 30000)
	public void handledMessageReturnsToPool() throws Exception {
		HawkObjectPool pool = HawkObjectPool.getInstance();
		// Gives PooledMsg its pool before the first borrow.
		pool.scanObjectPool(getClass().getPackage().getName());
		PooledMsg msg = pool.borrowObject(PooledMsg.class);
		calls.clear();
		assertTrue(app.postMsg(PLAYER_XID, msg));
		// The idle count goes from 0 to 1 only once the handled message is returned. The loop is
		// bounded by the 30 s test timeout.
		while (pool.getObjectPool(PooledMsg.class).getNumIdle() == 0) {
			Thread.sleep(10);
		}
		assertEquals(Collections.singletonList("pooled"), calls);
		// Borrowing again returns the very instance that was posted, which shows the message came
		// back to the pool and was not replaced by a new one.
		assertSame(msg, pool.borrowObject(PooledMsg.class));
	}

	@Test
	public void uuidsUniqueRoundTripAndRebased() {
		String first = HawkUUIDGenerator.genUUID();
		assertNotEquals(first, HawkUUIDGenerator.genUUID());
		assertTrue(first.startsWith(HawkNumberConvert.convertString(7) + "-"));
		// strUUID2Long and longUUID2Str are inverse to each other, so the string survives the trip
		// through a long.
		assertEquals(first, HawkUUIDGenerator.longUUID2Str(HawkUUIDGenerator.strUUID2Long(first)));

		// With the time base set 100 seconds back, the second dash-separated part decodes to the
		// seconds elapsed since that base. That is 100, plus up to 10 seconds of slack for a slow
		// run.
		app.updateUuidTimeBase(HawkTime.getSeconds() - 100);
		String id = (String) new HawkUUIDGenerator().generate(null, new Object());
		long offset = HawkNumberConvert.convertLong(id.split("-")[1]);
		assertTrue("offset " + offset, offset >= 100 && offset <= 110);
	}

	@Test(timeout = 30000)
	public void profilerReportsAndAnalyzerCountsSlowTasks() throws Exception {
		// run() starts the profiler, then the analyzer, whose first pass writes "mem"
		while (!written.containsKey("mem")) {
			Thread.sleep(50);
		}
		HawkSysProfiler profiler = HawkSysProfiler.getInstance();
		// the show methods refill one shared object each: hold the profiler so the analyzer waits
		synchronized (profiler) {
			assertTrue(profiler.showCpuInfo().containsKey("cpu-1"));
			assertTrue(profiler.showMemInfo().getLongValue("usedMem") > 0);
			assertTrue(profiler.showNetInfo().getLongValue("RxBytes") > 0);
			assertTrue(profiler.showDiskInfo().containsKey("total"));
		}

		// One protocol goes through the task manager and one message through the app. Both
		// handlers sleep 60 ms, so the analyzer's next pass reports each of them as slow.
		HawkTaskManager.getInstance().postProtocol(PLAYER_XID, HawkProtocol.valueOf(101));
		app.postMsg(PLAYER_XID, new SlowMsg());
		while (!written.containsKey("protoTimeoutAvg") || !written.containsKey("msgTimeoutAvg")) {
			Thread.sleep(50);
		}
		// getProtoName supplies the "proto-101" name, and the report pairs it with 1 after the
		// colon.
		assertTrue(written.get("protoTimeoutAvg").get(0).contains("proto-101:1"));
		assertTrue(written.get("msgTimeoutAvg").get(0).contains("SlowMsg-0:1"));
		assertTrue(written.get("msgTimeoutStat").get(0).contains("SlowMsg-0"));
		assertTrue(written.get("cpu").get(written.get("cpu").size() - 1).contains("cpu-1"));
		assertTrue(written.get("gc").get(0).contains("young gc"));
	}

	@Test(timeout = 30000)
	public void jvmCpuUsageIsPercentOfAllCores() {
		HawkJVMMonitor monitor = HawkJVMMonitor.getInstance();
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		// Wall time starts before the first getCpuUsage call, so the floor divides by a slightly
		// longer span than the monitor measures, which keeps the floor low.
		long wallStart = System.nanoTime();
		monitor.getCpuUsage();
		long cpuStart = threads.getCurrentThreadCpuTime();
		// Spins until this thread alone has used 500,000,000 ns, that is 0.5 s of CPU.
		while (threads.getCurrentThreadCpuTime() - cpuStart < 500000000L) {
			// busy: this thread's time alone is a floor for the process's
		}
		// Example: 0.5 s of CPU over about 0.5 s of wall time on 8 cores gives 0.5 * 100 / (0.5 *
		// 8) = 12.5%. The usage must then be between 11.25 (floor times 0.9) and 100.
		double floor = (threads.getCurrentThreadCpuTime() - cpuStart) * 100.0
				/ ((System.nanoTime() - wallStart) * Runtime.getRuntime().availableProcessors());
		double usage = monitor.getCpuUsage();
		assertTrue("usage " + usage + " floor " + floor, usage <= 100 && usage >= floor * 0.9);
	}

	@Test(timeout = 30000)
	public void analyzerKeepsConcurrentSlowRecords() throws Exception {
		HawkProfilerAnalyzer analyzer = HawkProfilerAnalyzer.getInstance();
		// The barrier holds all four threads until each one is ready, so their adds overlap as
		// much as possible.
		CyclicBarrier start = new CyclicBarrier(4);
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++) {
			Thread thread = new Thread(() -> {
				try {
					start.await();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				for (int i = 0; i < 5000; i++) {
					// All threads add the same 5000 keys, so each key gets 4 adds. If none is
					// lost, the counts sum to 4 * 5000 = 20000.
					analyzer.addDbOperTimeoutInfo("race-" + i, 100);
				}
			});
			thread.start();
			threads.add(thread);
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// dbProfilerMap is private, so it is read through reflection.
		Field field = HawkProfilerAnalyzer.class.getDeclaredField("dbProfilerMap");
		field.setAccessible(true);
		long count = 0;
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) field.get(analyzer)).entrySet()) {
			// Only "race-" keys are counted, which leaves out records made by other tests.
			count += ((String) entry.getKey()).startsWith("race-") ? ((TaskProfiler) entry.getValue()).getCount() : 0;
		}
		assertEquals(4 * 5000, count);
	}

	@Test
	public void reflectFindsMembersThroughSuperclasses() throws Exception {
		HawkReflectManager reflect = HawkReflectManager.getInstance();
		Hero hero = new Hero();
		// 3 comes from Base's initializer, read through a field that is private to the superclass.
		assertEquals(3, reflect.getField(Hero.class, "level").get(hero));
		// levelUp(2) on hero raises level from 3 to 5 and returns 5.
		assertEquals(5, reflect.getMethod(Hero.class, "levelUp", int.class).invoke(hero, 2));
		// A name that matches no field gives null rather than an exception.
		assertNull(reflect.getField(Hero.class, "none"));

		HawkAsmMethod greet = HawkAsmMethod.valueOf(Hero.class, Hero.class.getMethod("greet", String.class));
		assertEquals("hi hawk", greet.invoke(hero, "hawk"));
	}

	@Test
	public void entityRoundTripsThroughJson() throws Exception {
		List<Field> fields = new ArrayList<Field>();
		for (String name : new String[] { "id", "createTime", "updateTime", "level", "data" }) {
			fields.add(Account.class.getField(name));
		}
		// Registers the five fields as the columns of "Account", with one entry per field in the
		// list of empty strings, so the serializer knows what to write.
		HawkDBEntity.addColumnFields("Account", null, Collections.nCopies(fields.size(), ""), fields, Collections.<Field>emptyList());
		Account account = new Account();
		account.id = "a1";
		account.level = 9;
		account.data = new byte[] { 1, 2 };

		JSONObject json = HawkEntitySerializer.serialize(account);
		// The JSON goes out to a string and is parsed back before unserializing, so the id, the
		// int and the byte[] must all survive a text round trip.
		Account copy = (Account) HawkEntitySerializer.unserialize(Account.class, JSONObject.parseObject(json.toJSONString()));
		assertEquals("a1", copy.id);
		assertEquals(9, copy.level);
		assertArrayEquals(new byte[] { 1, 2 }, copy.data);
	}
}
