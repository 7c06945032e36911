/*
 * Checks the notification order of an area-of-interest scene by overriding each callback of
 * HawkAOIScene to append a line of text to a list, then comparing the whole list after a fixed
 * sequence of adds, a move, an update and a leave. Ids in each line are sorted through a TreeSet,
 * so the expected strings do not depend on set iteration order. Protocol broadcast is stubbed out,
 * as the test only observes who is notified.
 */
package org.zalvilor.game.aoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.zalvilor.net.protocol.HawkProtocol;

public class HawkAOISceneTest {
	/**
	 * Records each callback as "event object [ids of the set]"
	 */
	static class Scene extends HawkAOIScene {
		final List<String> events = new ArrayList<String>();

		Scene() {
			super(100, 100, 20);
		}

		void record(String event, HawkAOIObj aoiObj, Set<HawkAOIObj> objs) {
			Set<Integer> ids = new TreeSet<Integer>();
			// A null set is recorded like an empty one, as [].
			if (objs != null) {
				for (HawkAOIObj obj : objs) {
					ids.add(obj.getId());
				}
			}
			events.add(event + " " + aoiObj.getId() + " " + ids);
		}

		@Override
		protected void notifyObjEnter(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs) {
			record("enter", aoiObj, effectObjs);
		}

		@Override
		protected void notifyObjMove(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs) {
			record("move", aoiObj, effectObjs);
		}

		@Override
		protected void notifyObjUpdate(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs) {
			record("update", aoiObj, effectObjs);
		}

		@Override
		protected void notifyObjLeave(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs) {
			record("leave", aoiObj, effectObjs);
		}

		@Override
		protected void syncSceneObjs(HawkAOIObj aoiObj, Set<HawkAOIObj> oldInviewObjs, Set<HawkAOIObj> nowInviewObjs, float moveSpeed) {
			record("sync", aoiObj, oldInviewObjs);
			record("now", aoiObj, nowInviewObjs);
		}

		@Override
		protected void broadcastObjProtocol(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs, HawkProtocol protocol) {
		}
	}

	/**
	 * Objects enter, move, update and leave; each callback gets the objects whose view covers
	 * the object (itself included, its view covering its own place), the sync the objects it
	 * sees before and after
	 */
	@Test
	public void notificationsFollowViews() {
		Scene scene = new Scene();
		scene.notifyInitOK();
		// All three adds pass the same trailing arguments; only id and position differ, so who
		// sees whom follows from the positions alone: 2 at (12, 12) is seen by 1, while 3 at (50,
		// 50) is out of reach of both.
		scene.add(0, 1, 10, 10, 2, 2, 5, 5, null);
		scene.add(0, 2, 12, 12, 2, 2, 5, 5, null);
		scene.add(0, 3, 50, 50, 2, 2, 5, 5, null);
		// Moving 2 from beside 1 to beside 3 gives a leave seen by 1, a move seen only by 2 itself
		// and an enter seen by 3, in that order, then the sync from [1] to [3].
		scene.move(2, 48, 48, 1f);
		scene.update(3);
		scene.leave(2);
		assertEquals(Arrays.asList(
				"enter 1 [1]", "sync 1 []", "now 1 []",
				"enter 2 [1, 2]", "sync 2 []", "now 2 [1]",
				"enter 3 [3]", "sync 3 []", "now 3 []",
				"leave 2 [1]", "move 2 [2]", "enter 2 [3]", "sync 2 [1]", "now 2 [3]",
				"update 3 [2, 3]",
				"leave 2 [3]"), scene.events);

		// The range query at (10, 10) finds only object 1, object 2 having left.
		assertEquals(1, scene.getRangeObjs(10, 10, 3, 3).size());
		assertFalse(scene.move(3, 100, 0, 1f));
	}
}
