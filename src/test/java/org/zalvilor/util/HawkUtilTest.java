/*
 * Each test builds its utility locally and checks results by value. Two tests differ: the object
 * pool is a process-wide singleton registered by scanning this package, and the table test starts
 * four threads behind a barrier so their writes into the same new rows race.
 */
package org.zalvilor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;
import org.zalvilor.collection.ConcurrentHashTable;
import org.zalvilor.math.HawkMathExpress;
import org.zalvilor.os.HawkWeightFactor;
import org.zalvilor.pool.HawkObjectPool;
import org.zalvilor.pool.ObjectPool;
import org.zalvilor.security.data.HawkSecurityDES;
import org.zalvilor.serializer.HawkSerializer;
import org.zalvilor.tuple.HawkTuples;

import com.google.common.collect.Table;

/**
 * In-memory utilities: word filter, math expressions, tuples, weighted pick, object pool, Kryo
 * serializer, DES and the concurrent table.
 */
public class HawkUtilTest {
	/**
	 * Pooled object: public, with a public no-arg constructor
	 */
	@ObjectPool.Declare(maxTotal = 2)
	public static class PooledItem {
		public int value;
	}

	/**
	 * Serialized object
	 */
	public static class Player {
		public String name;
		public int level;
		public List<Integer> items = new ArrayList<Integer>();
	}

	@Test
	public void wordFilterFindsAndMasksBannedWords() {
		HawkWordFilter filter = new HawkWordFilter();
		filter.addWord("bad");
		filter.addWord("worse");

		// Matching ignores case, so "BAD" is reported as written in the text; each banned word is
		// masked with one star per character, giving three stars for "BAD" and five for "worse".
		String text = "a BAD day, worse night";
		assertTrue(filter.hasWord(text));
		assertEquals(new HashSet<String>(Arrays.asList("BAD", "worse")), new HashSet<String>(filter.find(text)));
		assertEquals("a *** day, ***** night", filter.filterWord(text));

		String clean = "a good day";
		assertFalse(filter.hasWord(clean));
		assertTrue(filter.find(clean).isEmpty());
		assertEquals(clean, filter.filterWord(clean));

		// chat text with a NUL right after a banned word
		assertEquals(Arrays.asList("bad"), new ArrayList<String>(filter.find("bad\0")));
	}

	@Test
	public void mathExpressionWithPlaceholders() {
		// x1 and x2 take the trailing arguments in order: 2 * (4 + 3) = 14 and 7 / 2 - 1 = 2.5; 1
		// / 3 checks that division keeps its fraction.
		assertEquals(14.0, HawkMathExpress.calculate("x1 * (x2 + 3)", 2, 4), 1e-9);
		assertEquals(2.5, HawkMathExpress.calculate("x1 / 2 - x2", 7, 1), 1e-9);
		assertEquals(1.0 / 3, HawkMathExpress.calculate("1 / 3"), 1e-12);

		try {
			// An unknown character such as '#' must raise a RuntimeException rather than yield a
			// number.
			HawkMathExpress.calculate("1 + # 2");
			fail("malformed expression accepted");
		} catch (RuntimeException e) {
			// expected
		}
	}

	@Test
	public void tuplesEqualByValue() {
		assertEquals(HawkTuples.tuple(1, "a"), HawkTuples.tuple(1, "a"));
		assertEquals(HawkTuples.tuple(1, "a").hashCode(), HawkTuples.tuple(1, "a").hashCode());
		assertNotEquals(HawkTuples.tuple(1, "a"), HawkTuples.tuple(1, "b"));
		// A null element takes part in equality, and tuples of different length must not compare
		// equal.
		assertEquals(HawkTuples.tuple(1, 2L, "c", null, 5.0), HawkTuples.tuple(1, 2L, "c", null, 5.0));
		assertNotEquals(HawkTuples.tuple(1, 2, 3), HawkTuples.tuple(1, 2, 3, 4));
	}

	@Test
	public void weightedPickSkipsZeroWeight() {
		HawkWeightFactor<String> factor = new HawkWeightFactor<String>();
		factor.addWeightObj(0, "never");
		factor.addWeightObj(3, "often");
		factor.addWeightObj(1, "seldom");

		HashSet<String> picked = new HashSet<String>();
		// With weights 3 and 1, the chance of never drawing "seldom" in 1000 picks is (3/4)^1000,
		// so both should appear; a weight of 0 must never be drawn.
		for (int i = 0; i < 1000; i++) {
			picked.add(factor.randomObj());
		}
		assertEquals(new HashSet<String>(Arrays.asList("often", "seldom")), picked);
	}

	@Test
	public void pooledObjectBorrowedAndReturned() {
		HawkObjectPool pool = HawkObjectPool.getInstance();
		// The pool is a singleton: enabling it and scanning this package registers PooledItem
		// through its Declare annotation.
		pool.setPoolEnable(true);
		pool.scanObjectPool("org.zalvilor.util");
		assertTrue(pool.getPooledClass().contains(PooledItem.class));

		PooledItem item = pool.borrowObject(PooledItem.class);
		assertNotNull(item);
		assertEquals(1, pool.getObjectPool(PooledItem.class).getNumActive());

		pool.returnObject(item);
		assertEquals(0, pool.getObjectPool(PooledItem.class).getNumActive());
		// After the return, the same instance is handed out again rather than a new one.
		assertSame(item, pool.borrowObject(PooledItem.class));
	}

	@Test
	public void objectSerializedAndReadBack() {
		Player player = new Player();
		player.name = "hawk";
		player.level = 7;
		player.items.add(1001);

		byte[] bytes = HawkSerializer.serialize(player);
		Player copy = HawkSerializer.deserialize(bytes, Player.class);
		assertEquals("hawk", copy.name);
		assertEquals(7, copy.level);
		assertEquals(Arrays.asList(1001), copy.items);
	}

	@Test
	public void desTextEncryptedAndDecrypted() throws Exception {
		String key = "12345678";
		byte[] plain = "secret text".getBytes(StandardCharsets.UTF_8);

		String encrypted = HawkSecurityDES.encrypt(plain, key);
		// The ciphertext must not carry the plain text, and decrypt receives the ciphertext's
		// UTF-8 bytes with the same key.
		assertFalse(encrypted.contains("secret"));
		assertArrayEquals(plain, HawkSecurityDES.decrypt(encrypted.getBytes(StandardCharsets.UTF_8), key));
	}

	@Test
	public void concurrentTableKeepsEveryCellOfSharedNewRows() throws Exception {
		final Table<Integer, Integer, Integer> table = ConcurrentHashTable.create();
		final int threads = 4, rows = 20000;
		// The barrier holds every writer until all four have started, so their puts on the same
		// new rows overlap.
		final CyclicBarrier start = new CyclicBarrier(threads);
		List<Thread> writers = new ArrayList<Thread>();
		for (int t = 0; t < threads; t++) {
			final int column = t;
			Thread writer = new Thread() {
				@Override
				public void run() {
					try {
						start.await();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					// every thread writes its own column into the same new rows
					for (int row = 0; row < rows; row++) {
						table.put(row, column, row);
					}
				}
			};
			writer.start();
			writers.add(writer);
		}
		for (Thread writer : writers) {
			writer.join();
		}
		// Four threads each write 20000 cells in their own column, so 80000 cells are expected; a
		// cell lost when two threads create the same row at once would lower the count.
		assertEquals(threads * rows, table.size());

		try {
			// Null values must be refused with a NullPointerException.
			table.put(1, 1, null);
			fail("null value accepted");
		} catch (NullPointerException e) {
			// expected
		}
	}
}
