/*
 * Exercises a running app end to end: one JobsApp started once for the class with two worker
 * threads, one extra thread and a 20 ms tick, plus two object managers, and a shared queue that
 * handlers, invokers and tasks push thread-tagged strings into. Each test posts work and pulls the
 * strings with next in the order they must arrive, so the assertions check both the dispatch and
 * the thread chosen by hashing the xid. Tests share the app and the queue, so strings left over by
 * one test would break the order checks of another.
 */
package org.zalvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.annotation.MessageHandler;
import org.zalvilor.callback.HawkCallback;
import org.zalvilor.intercept.HawkInterceptHandler;
import org.zalvilor.msg.HawkFutureMsg;
import org.zalvilor.msg.HawkMsg;
import org.zalvilor.msg.HawkMsgManager;
import org.zalvilor.msg.HawkRpcMsg;
import org.zalvilor.msg.invoker.HawkMsgInvoker;
import org.zalvilor.msg.invoker.HawkRpcInvoker;
import org.zalvilor.obj.HawkObjBase;
import org.zalvilor.task.HawkDelayTask;
import org.zalvilor.task.HawkTaskManager;
import org.zalvilor.thread.HawkTask;
import org.zalvilor.util.HawkOrderlyLock;
import org.zalvilor.xid.HawkXID;

/**
 * The core jobs of a running app: objects, messages, tasks, orderly locks, modules and the
 * intercept handler. One app for the whole class (one app per JVM).
 */
public class HawkAppJobsTest {
	/** Thread names seen by handlers, invokers and tasks, in order */
	static final BlockingQueue<String> seen = new ArrayBlockingQueue<String>(100);

	static JobsApp app;

	static class JobsApp extends HawkApp {
		/**
		 * Filled by the sweep of timed-out objects, possibly on another thread, which is why a
		 * copy-on-write list is polled by the test.
		 */
		final List<HawkAppObj> timedOut = new CopyOnWriteArrayList<HawkAppObj>();

		JobsApp() {
			super(HawkXID.valueOf(100, 1));
		}

		@Override
		protected HawkAppObj onCreateObj(HawkXID xid) {
			// Every xid the app creates gets a GameObj, so create can cast getImpl without
			// checking the type.
			return new GameObj(xid);
		}

		@Override
		protected void onRemoveTimeoutObj(HawkAppObj appObj) {
			timedOut.add(appObj);
		}
	}

	static class PingMsg extends HawkMsg {
	}

	static class AskMsg extends HawkFutureMsg<String> {
		AskMsg() {
			super(2);
		}
	}

	static class GameObj extends HawkAppObj {
		final AtomicInteger pings = new AtomicInteger();
		/**
		 * Volatile because it is written by the worker that ticks the object and read by the test
		 * thread's polling loop.
		 */
		volatile String tickThread;

		GameObj(HawkXID xid) {
			super(xid);
		}

		@Override
		public boolean onTick() {
			tickThread = Thread.currentThread().getName();
			return super.onTick();
		}

		@MessageHandler
		void onPing(PingMsg msg) {
			pings.incrementAndGet();
			// The thread name lets the tests check that a message reached the object's hashed
			// worker.
			seen.add("ping " + Thread.currentThread().getName());
		}

		@MessageHandler
		void onAsk(AskMsg msg) {
			// This is the value that postFutureMsg(...).getResult hands back to the test.
			msg.setResult("answer of " + getXid());
		}
	}

	static class PingModule extends HawkObjModule {
		PingModule(HawkAppObj appObj) {
			super(appObj);
		}

		@MessageHandler
		void onPing(PingMsg msg) {
			// Carries no thread name: moduleAndIntercept only checks that the module also receives
			// PingMsg, after the object's own handler.
			seen.add("module ping");
		}
	}

	static class Notify extends HawkMsgInvoker {
		@Override
		public boolean onMessage(HawkAppObj appObj, HawkMsg message) {
			seen.add("notify " + appObj.getXid() + " " + Thread.currentThread().getName());
			return true;
		}
	}

	static class Rpc extends HawkRpcInvoker {
		@Override
		public boolean onMessage(HawkAppObj appObj, HawkRpcMsg msg, Map<String, Object> data) {
			// Data written on the target's thread is read back in onComplete, showing that the map
			// travels from the request to the completion.
			data.put("by", appObj.getXid().toString());
			seen.add("request " + Thread.currentThread().getName());
			return true;
		}

		@Override
		public boolean onComplete(HawkAppObj appObj, Map<String, Object> data) {
			// The messages test expects this to run on the caller's worker, with the target's xid
			// still in the data.
			seen.add("complete " + appObj.getXid() + " " + data.get("by") + " " + Thread.currentThread().getName());
			return true;
		}
	}

	/** A task that records the thread it ran on */
	static class NamedTask extends HawkTask {
		final String name;

		NamedTask(String name) {
			this.name = name;
		}

		@Override
		public Object run() {
			seen.add(name + " " + Thread.currentThread().getName());
			return name;
		}
	}

	/** A delay task that does nothing */
	static class NopDelay extends HawkDelayTask {
		NopDelay(long delayTime) {
			// Going by HawkDelayTask(200, 100, 3) in tasks, which runs 100 ms after posting and
			// then every 200 ms, the delay is the second argument; it is the only one varied here.
			super(1, delayTime, 1);
		}

		@Override
		public Object run() {
			return null;
		}
	}

	@BeforeClass
	public static void startApp() throws Exception {
		HawkAppCfg cfg = new HawkAppCfg();
		// Two workers make getHashThread(2) the formula used by thread(), and one extra thread
		// gives the single ExtraExecutor-0.
		cfg.threadNum = 2;
		cfg.extraThreads = 1;
		cfg.tickPeriod = 20;
		app = TestApps.start(new JobsApp(), cfg);
		// Types 1 and 2 are the only managers, so type 3 in gameObjects fails; type 2 gets 300,
		// the timeout under which gameObjects expects an idle object to be swept.
		app.createObjMan(1, true);
		app.createObjMan(2, true, 300);
	}

	@AfterClass
	public static void stopApp() throws Exception {
		TestApps.stop(app);
	}

	static String next() throws InterruptedException {
		// Waits up to 10 s, so a stalled worker fails with a message before the test's own
		// timeout.
		String s = seen.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", s);
		return s;
	}

	static GameObj create(int type, long id) {
		HawkObjBase<HawkXID, HawkAppObj> objBase = app.createObj(HawkXID.valueOf(type, id));
		assertNotNull(objBase);
		// The cast holds because onCreateObj only makes GameObj.
		return (GameObj) objBase.getImpl();
	}

	/** Worker thread of an xid, as the task manager hashes it */
	static String thread(HawkXID xid) {
		// Mirrors the task manager's naming with the two threads of startApp; for example id 10
		// gives 10 mod 2 = 0, so TaskExecutor-0.
		return "TaskExecutor-" + xid.getHashThread(2);
	}

	@Test(timeout = 60000)
	public void gameObjects() throws Exception {
		GameObj obj = create(1, 1);
		HawkXID xid = obj.getXid();
		// Creating an xid that already exists returns null rather than replacing the object.
		assertNull(app.createObj(xid));
		assertSame(obj, app.queryObject(xid).getImpl());
		HawkObjBase<HawkXID, HawkAppObj> locked = app.lockObject(xid);
		assertSame(obj, locked.getImpl());
		// lockObject holds the object until unlockObj, so it is released before removeObj.
		locked.unlockObj();
		// Type 3 has no object manager.
		assertNull(app.createObj(HawkXID.valueOf(3, 1)));

		// ticked on its own worker thread
		for (int i = 0; i < 500 && obj.tickThread == null; i++) {
			Thread.sleep(10);
		}
		// The first tick runs on the hashed worker: id 1 gives 1 mod 2 = 1, so TaskExecutor-1.
		assertEquals(thread(xid), obj.tickThread);

		assertSame(obj, app.removeObj(xid));
		assertNull(app.queryObject(xid));

		// an idle object of a manager with a timeout is swept and handed to onRemoveTimeoutObj
		GameObj idle = create(2, 1);
		// Waits up to 500 x 10 ms = 5 s for the sweep; the other tests only create type 1 objects,
		// so exactly one timed-out object is expected.
		for (int i = 0; i < 500 && app.timedOut.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(1, app.timedOut.size());
		assertSame(idle, app.timedOut.get(0));
		assertNull(app.queryObject(idle.getXid()));
	}

	@Test(timeout = 60000)
	public void messages() throws Exception {
		GameObj target = create(1, 10);
		GameObj caller = create(1, 11);
		assertTrue(app.postMsg(target.getXid(), new PingMsg()));
		// Target id 10 hashes to worker 0.
		assertEquals("ping " + thread(target.getXid()), next());

		HawkMsgManager.getInstance().msgCall(1, target, new Notify());
		assertEquals("notify " + target.getXid() + " " + thread(target.getXid()), next());

		HawkMsgManager.getInstance().rpcCall(1, caller, target, new Rpc());
		// The request runs on the target's worker (id 10 gives 0) and the completion on the
		// caller's worker (id 11 gives 1).
		assertEquals("request " + thread(target.getXid()), next());
		assertEquals("complete " + caller.getXid() + " " + target.getXid() + " " + thread(caller.getXid()), next());

		assertEquals("answer of " + target.getXid(), HawkTaskManager.getInstance().postFutureMsg(target.getXid(), new AskMsg()).getResult(10000));

		// an xid no object holds (any more) gets nothing; a future to it finishes without result
		GameObj gone = create(1, 12);
		app.removeObj(gone.getXid());
		// Posting to a removed xid still returns true, but nothing is delivered, so pings stays 0
		// and the queue stays empty.
		assertTrue(app.postMsg(gone.getXid(), new PingMsg()));
		assertNull(HawkTaskManager.getInstance().postFutureMsg(gone.getXid(), new AskMsg()).getResult(10000));
		assertEquals(0, gone.pings.get());
		// The queue must also be empty of earlier strings, since next took each one that was
		// expected.
		assertTrue(seen.isEmpty());

		// a future cancelled while its task waits in the queue is not dispatched
		final CountDownLatch hold = new CountDownLatch(1);
		// The blocking task goes to the target's own worker, so that the future message queues
		// behind it.
		int idx = target.getXid().getHashThread(2);
		assertTrue(HawkTaskManager.getInstance().postTask(new HawkTask() {
			@Override
			public Object run() {
				try {
					// Holds the worker until the future has been cancelled.
					hold.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}, idx));
		AskMsg ask = new AskMsg();
		// Cancelling succeeds because the message is still waiting in the queue.
		assertTrue(HawkTaskManager.getInstance().postFutureMsg(target.getXid(), ask).cancel(false));
		hold.countDown();
		// A task posted after the release runs on the same worker; once it reports, the cancelled
		// message has had its turn, so a null result shows it was never dispatched.
		assertTrue(HawkTaskManager.getInstance().postTask(new NamedTask("after"), idx));
		assertEquals("after " + thread(target.getXid()), next());
		assertNull(ask.getResult());
	}

	@Test(timeout = 60000)
	public void tasks() throws Exception {
		HawkTaskManager tasks = HawkTaskManager.getInstance();
		// Index 1 picks TaskExecutor-1 directly.
		assertTrue(tasks.postTask(new NamedTask("task"), 1));
		assertEquals("task TaskExecutor-1", next());
		assertTrue(tasks.postExtraTask(new NamedTask("extra")));
		assertEquals("extra ExtraExecutor-0", next());

		// asyncCallback posted from worker 1: the task runs on the extra pool, the callback back
		// on worker 1 with the task's result
		tasks.postTask(new HawkTask() {
			@Override
			public Object run() {
				// Called from worker 1, so the callback is expected back on worker 1 with the
				// task's return value as its result.
				tasks.asyncCallback(new NamedTask("async"), new HawkCallback() {
					@Override
					public int invoke(Object result) {
						seen.add("callback " + result + " " + Thread.currentThread().getName());
						return 0;
					}
				});
				return null;
			}
		}, 1);
		assertEquals("async ExtraExecutor-0", next());
		assertEquals("callback async TaskExecutor-1", next());

		// The pool's threads are named after the pool, so its single thread is named-0.
		tasks.startThreadPool("named", 1, true);
		assertTrue(tasks.getThreadPool("named").addTask(new NamedTask("pooled"), -1, false));
		assertEquals("pooled named-0", next());

		// a delay task runs its count of times, once a period
		final List<Long> runs = new CopyOnWriteArrayList<Long>();
		long posted = System.currentTimeMillis();
		assertTrue(tasks.postTask(new HawkDelayTask(200, 100, 3) {
			@Override
			public Object run() {
				runs.add(System.currentTimeMillis());
				return null;
			}
		}, 0));
		// 1500 ms covers the last run at about 100 + 2 x 200 = 500 ms, with room for a fourth run
		// at 700 ms to show up if it wrongly happened.
		Thread.sleep(1500);
		assertEquals(3, runs.size());
		for (int i = 0; i < 3; i++) {
			// No run may come before its trigger time: 100, 300 and 500 ms after posting.
			assertTrue(runs.get(i) - posted >= 100 + 200 * i);
		}

		// delay tasks more than 24.8 days apart still sort by trigger time
		assertTrue(new NopDelay(0).compareTo(new NopDelay(30L * 24 * 3600 * 1000)) < 0);
	}

	@Test(timeout = 60000)
	public void orderlyLock() throws Exception {
		final GameObj a = create(1, 20);
		final GameObj b = create(1, 21);
		// two threads lock the same pair given in opposite orders: the global order keeps them
		// out of a deadlock
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final boolean reverse = t == 1;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 2000; i++) {
					// Thread 1 passes the pair reversed; the xid order is the global lock order,
					// so both threads take the locks in the same sequence. lock() can fail, and
					// only a lock that was taken is released.
					HawkOrderlyLock lock = reverse ? new HawkOrderlyLock(b, a) : new HawkOrderlyLock(a, b);
					if (lock.lock()) {
						lock.unlock();
					}
				}
			});
			// Daemon, so a deadlocked thread cannot keep the JVM alive after the join gives up.
			threads[t].setDaemon(true);
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join(30000);
			// A thread still alive after 30 s is taken as a deadlock.
			assertFalse("deadlocked", thread.isAlive());
		}

		// a missing object fails the lock and releases the ones already taken
		assertFalse(new HawkOrderlyLock(a.getXid(), HawkXID.valueOf(1, 999)).lock());
		// Locking a from another thread only completes if the failed lock released it; otherwise
		// next times out after 10 s.
		Thread other = new Thread(() -> {
			HawkObjBase<HawkXID, HawkAppObj> objBase = app.lockObject(a.getXid());
			objBase.unlockObj();
			seen.add("relocked");
		});
		other.setDaemon(true);
		other.start();
		assertEquals("relocked", next());
	}

	@Test(timeout = 60000)
	public void moduleAndIntercept() throws Exception {
		GameObj obj = create(1, 30);
		// The module receives the object's messages as well.
		obj.addModule(new PingModule(obj));
		app.postMsg(obj.getXid(), new PingMsg());
		assertEquals("ping " + thread(obj.getXid()), next());
		assertEquals("module ping", next());

		app.setInterceptHandler(new HawkInterceptHandler() {
			@Override
			public boolean onMessage(HawkAppObj appObj, HawkMsg msg) {
				seen.add("intercepted " + appObj.getXid());
				// Returning true for PingMsg keeps it from the object, so pings stays at 1; the
				// AskMsg gets false and is delivered.
				return msg instanceof PingMsg;
			}
		});
		try {
			app.postMsg(obj.getXid(), new PingMsg());
			assertEquals("intercepted " + obj.getXid(), next());
			// not intercepted: passes on to the object
			assertEquals("answer of " + obj.getXid(), HawkTaskManager.getInstance().postFutureMsg(obj.getXid(), new AskMsg()).getResult(10000));
			// The handler saw the AskMsg too, before letting it pass.
			assertEquals("intercepted " + obj.getXid(), next());
			assertEquals(1, obj.pings.get());
			// Neither the object nor its module received the intercepted ping.
			assertTrue(seen.isEmpty());
		} finally {
			// Reset so that the shared app dispatches normally in the other tests.
			app.setInterceptHandler(null);
		}
	}
}
