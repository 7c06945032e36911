/*
 * A tickable that, once a period of at least 50 ms has passed, asks the app to dispatch a tick to
 * each object id in its set. One failing id is logged and the rest still tick, and a log line is
 * written when the pass takes longer than the configured task timeout.
 */
package org.zalvilor.task;

import java.util.Set;

import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;
import org.zalvilor.tickable.HawkTickable;
import org.zalvilor.xid.HawkXID;

/**
 * 计时器任务
 */
public class HawkTickTask extends HawkTickable {
	/**
	 * tick周期(毫秒)
	 */
	private int tickPeriod = 0;

	/**
	 * 线程对应的对象id列表
	 */
	private Set<HawkXID> threadXids;
	
	private long lastTickTime = 0;
	/**
	 * 构造
	 * 
	 * @param tickPeriod 最小50ms一次
	 * @param xids
	 */
	public HawkTickTask(int tickPeriod, Set<HawkXID> xids) {
		// For example 20 becomes 50, while 200 stays 200.
		this.tickPeriod = Math.max(tickPeriod, 50);
		this.threadXids = xids;
	}
	
	@Override
	public void onTick() {
		long currTime = HawkTime.getMillisecond();
		if (currTime - lastTickTime >= tickPeriod) {
			try {
				// lastTickTime is set before doUpdate, so the next pass is due a full period after
				// this pass started, even if it throws.
				lastTickTime = currTime;
				doUpdate();
			} finally {
				long costTimeMs = HawkTime.getMillisecond() - currTime;
				if (costTimeMs > HawkAppCfg.getInstance().getTaskTimeout()) {
					HawkLog.logPrintln("run task timeout, task: {}, desc: tickTask, costtime: {}", this.getClass().getName(), costTimeMs);
				}
			}
		}
	}

	private void doUpdate() {
		for (HawkXID xid : threadXids) {
			try {
				HawkException.updateObjId(xid);
				HawkApp.getInstance().dispatchTick(xid);
				
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}
}
