/*
 * Runs a periodic robot behaviour against every online robot that registered this action class.
 * One action instance serves all robots, while each robot keeps its own ActionStat with trigger
 * count and next due time. Each update pass checks the due time per robot, runs doAction and
 * reschedules it with the base period plus a random offset.
 */
package org.zalvilor.robot;

import java.util.Map;

import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkRand;
import org.zalvilor.os.HawkTime;

/**
 * robot动作
 *
 */
public abstract class HawkRobotAction{
	/**
	 * robot action触发器统计
	 * 
	 *
	 */
	public static class ActionStat {
		/**
		 * 激活时间
		 */
		private long activeTime = HawkTime.getMillisecond();
		/**
		 * 触发次数
		 */
		private int triggerTimes;
		/**
		 * 下次触发时间
		 */
		private long nextTrigTime;
		/**
		 * 上次触发时间
		 */
		private long lastTrigTime;

		/**
		 * 获取激活时间
		 * 
		 * @return
		 */
		public long getActiveTime() {
			return activeTime;
		}

		/**
		 * 获取下次触发时间
		 * 
		 * @return
		 */
		public long getNextTrigTime() {
			return nextTrigTime;
		}

		/**
		 * 设置下次触发时间
		 * 
		 * @param nextTrigTime
		 */
		public void setNextTrigTime(long nextTrigTime) {
			this.nextTrigTime = nextTrigTime;
		}

		/**
		 * 获取上次触发时间
		 * 
		 * @return
		 */
		public long getLastTrigTime() {
			return lastTrigTime;
		}

		/**
		 * 设置上次触发时间
		 * 
		 * @param lastTrigTime
		 */
		public void setLastTrigTime(long lastTrigTime) {
			this.lastTrigTime = lastTrigTime;
		}

		/**
		 * 获取触发次数
		 * 
		 * @return
		 */
		public int getTriggerTimes() {
			return triggerTimes;
		}

		/**
		 * 增加触发次数
		 */
		public void incTriggerTimes() {
			triggerTimes++;
		}
	}

	/**
	 * 间隔时间(毫秒)
	 */
	protected int actionPeriod;
	/**
	 * 随机偏移量(毫秒)
	 */
	protected int randOffset;
	/**
	 * 是否随机性
	 */
	protected boolean random;

	/**
	 * 动作执行间隔
	 * 
	 * @return
	 */
	public int getActionPeriod() {
		return actionPeriod;
	}

	/**
	 * 设置动作执行间隔
	 * 
	 * @param actionPeriod
	 */
	public void setActionPeriod(int actionPeriod) {
		this.actionPeriod = actionPeriod;
	}

	/**
	 * 获取随机偏移量
	 * 
	 * @return
	 */
	public int getRandOffset() {
		return randOffset;
	}

	/**
	 * 设置随机偏移量
	 * 
	 * @param randOffset
	 */
	public void setRandOffset(int randOffset) {
		this.randOffset = randOffset;
	}

	/**
	 * 随机间隔时间
	 * 
	 * @return
	 */
	public long randomPeriod() {
		// The result is actionPeriod plus HawkRand.randInt(randOffset); the random flag is not
		// read here.
		return actionPeriod + HawkRand.randInt(randOffset);
	}

	/**
	 * 是否随机
	 * 
	 * @return
	 */
	public boolean isRandom() {
		return random;
	}

	/**
	 * 设置随机性
	 * 
	 * @param random
	 */
	public void setRandom(boolean random) {
		this.random = random;
	}
	
	/**
	 * 动作逻辑入口
	 */
	public void update() {
		// Iterates the application's shared robot map, so every call to update visits all
		// registered robots.
		for (Map.Entry<String, HawkRobotEntity> entry : HawkRobotApp.getInstance().getRobotMap().entrySet()) {
			HawkRobotEntity robotEntity = entry.getValue();
			if (robotEntity == null || !robotEntity.isOnline() || !robotEntity.containAction(getClass())) {
				continue;
			}
			
			// Time is read per robot, so a slow doAction for one robot shifts the timestamps
			// recorded for the next.
			long curTime = HawkTime.getMillisecond();
			ActionStat actionStat = robotEntity.getActionStat(this.getClass());
			// The first pass only schedules: with period 1000, offset 0 and curTime 5000,
			// nextTrigTime becomes 6000 and the action first fires on a pass at or after 6000.
			if (actionStat.getNextTrigTime() <= 0) {
				actionStat.setNextTrigTime(curTime + randomPeriod());
				continue;
			}
			
			if (curTime < actionStat.getNextTrigTime()) {
				continue;
			}

			// Catching here keeps one robot's failure from ending the loop for the rest.
			try {
				// 执行动作行为
				doAction(robotEntity);
				HawkLog.debugPrintln("execute action: {}, robot: {}", this.getClass().getSimpleName(), robotEntity.getPuid());
			} catch (Exception e) {
				HawkException.catchException(e);
			}
			// Stats and the next schedule are updated even when doAction threw, so a failing
			// action still waits a full period before retrying.
			actionStat.incTriggerTimes();
			actionStat.setLastTrigTime(curTime);
			actionStat.setNextTrigTime(curTime + randomPeriod());
		}
	}
	
	/**
	 * 抽象方法 - 具体动作行为
	 * 
	 * @param robotEntity
	 */
	public abstract void doAction(HawkRobotEntity robotEntity);
}
