/*
 * Client session bound to one robot that forwards every session event (open, heartbeat, protocol,
 * close) to the HawkRobotApp singleton with itself as argument. It is built on the application's
 * shared bootstrap, so that singleton must already exist. After close, getRobotEntity returns
 * null.
 */
package org.zalvilor.robot;

import org.zalvilor.net.client.HawkClientSession;
import org.zalvilor.net.protocol.HawkProtocol;

/**
 * 机器人会话对象
 * 
 */
public class HawkRobotSession extends HawkClientSession {
	/**
	 * 会话代理机器人对象
	 */
	private HawkRobotEntity robotEntity;
	
	/**
	 * session
	 * 
	 * @param robotEntity
	 */
	public HawkRobotSession(HawkRobotEntity robotEntity) {
		super(HawkRobotApp.getInstance().getBootstrap());
		this.robotEntity = robotEntity;
	}
	
	/**
	 * 获取代理机器人对象
	 * 
	 * @return
	 */
	public HawkRobotEntity getRobotEntity() {
		return this.robotEntity;
	}
	
	/**
	 * 会话开启事件
	 */
	@Override
	protected void onSessionOpened() {
		HawkRobotApp.getInstance().onSessionOpened(this);
	}
	
	/**
	 * 会话心跳事件回调
	 */
	@Override
	protected void onSessionHeartbeat() {
		HawkRobotApp.getInstance().onSessionHeartbeat(this);
	}
	
	/**
	 * 会话协议事件回调
	 * 
	 * @param protocol
	 */
	@Override
	protected void onSessionProtocol(HawkProtocol protocol) {
		HawkRobotApp.getInstance().onSessionProtocol(this, protocol);
	}

	/**
	 * 会话关闭事件
	 */
	@Override
	protected void onSessionClosed() {
		HawkRobotApp.getInstance().onSessionClosed(this);
		// Cleared after the application handles the close, so its callback can still reach the
		// robot through getRobotEntity.
		robotEntity = null;
	}
}
