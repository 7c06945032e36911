package org.zalvilor.robot.actions;

import java.nio.charset.StandardCharsets;

import org.zalvilor.annotation.RobotAction;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.robot.HawkRobotAction;
import org.zalvilor.robot.HawkRobotEntity;

/**
 * Robot actions found by HawkRobotApp.init's package scan
 */
public class RobotActions {
	/**
	 * Echo request: the body is the robot's puid
	 */
	public static final int ECHO = 101;
	/**
	 * Period of Echo in ms
	 */
	public static final int ECHO_PERIOD = 200;

	/**
	 * Sends an echo request every ECHO_PERIOD ms
	 */
	@RobotAction(valid = true)
	public static class Echo extends HawkRobotAction {
		public Echo() {
			// In ms; HawkRobotTest bounds the trigger count by this period.
			actionPeriod = ECHO_PERIOD;
		}

		@Override
		public void doAction(HawkRobotEntity robotEntity) {
			// The server echoes the body unchanged, and the test matches it against this robot's
			// puid.
			robotEntity.sendProtocol(HawkProtocol.valueOf(ECHO, robotEntity.getPuid().getBytes(StandardCharsets.UTF_8)));
		}
	}

	/**
	 * Marked but not valid: never registered, so never runs
	 */
	@RobotAction
	public static class Off extends HawkRobotAction {
		@Override
		public void doAction(HawkRobotEntity robotEntity) {
		}
	}
}
