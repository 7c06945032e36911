/*
 * Base for a simulated player that owns at most one network session and a set of registered action
 * classes with per-action stats. connect replaces any existing session, the session's close clears
 * the reference through onRobotDisconnect, and sendProtocol only sends while the session is
 * active. HawkRobotAction reads the action map through containAction and getActionStat.
 */
package org.zalvilor.robot;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.robot.HawkRobotAction.ActionStat;

/**
 * 机器人对象代理
 * 
 */
public abstract class HawkRobotEntity {
	/**
	 * 注册的机器人动作
	 */
	private Map<Class<? extends HawkRobotAction>, ActionStat> robotActions = new ConcurrentHashMap<Class<? extends HawkRobotAction>, ActionStat>();
	/**
	 * 网络会话对象
	 */
	private HawkRobotSession robotSession;
	
	/**
	 * 获取机器人平台帐号id
	 * 
	 * @return
	 */
	public abstract String getPuid();
	
	/**
	 * 获取机器人玩家账号id
	 * 
	 * @return
	 */
	public abstract String getPlayerId();
	
	/**
	 * 是否在线
	 * 
	 * @return
	 */
	public abstract boolean isOnline();
	
	/**
	 * 获取上次登录时间
	 * 
	 * @return
	 */
	public long getLoginTime() {
		return 0;
	}
	
	/**
	 * 连接游戏服务
	 * 
	 * @param host
	 * @param port
	 * @param connectTimeout
	 * @param idleTimeout
	 * @return
	 */
	public boolean connect(String host, int port, int connectTimeout, int idleTimeout) {
		// Reconnecting closes and drops the previous session before creating a new one.
		if (robotSession != null) {
			robotSession.close();
			robotSession = null;
		}
		
		robotSession = new HawkRobotSession(this);
		// The new session is kept even when init returns false, so callers must check the result.
		return robotSession.init(host, port, connectTimeout, idleTimeout);
	}
	
	/**
	 * 获取会话代理对象
	 * 
	 * @return
	 */
	public HawkRobotSession getRobotSession() {
		return this.robotSession;
	}
	
	/**
	 * 关闭会话
	 * 
	 * @return
	 */
	public boolean closeSession() {
		// Returns false both when no session exists and when it is no longer active.
		if (robotSession != null && robotSession.isActive()) {
			robotSession.close();
			return true;
		}
		
		return false;
	}
	
	/**
	 * 远程服务连接事件回调
	 */
	public void onRobotConnected() {
		
	}
	
	/**
	 * 远程游戏服务连接断开事件回调
	 */
	public void onRobotDisconnect() {
		// After this, sendProtocol returns false until connect is called again.
		this.robotSession = null;
	}
	
	/**
	 * 发送网络协议
	 * 
	 * @param protocol
	 * @return
	 */
	public boolean sendProtocol(HawkProtocol protocol) {
		if (robotSession != null && robotSession.isActive()) {
			robotSession.sendProtocol(protocol);
			return true;
		}
		return false;
	}
	
	/**
	 * 添加机器人动作
	 * 
	 * @param actionClz
	 */
	public void addAction(Class<? extends HawkRobotAction> actionClz){
		// Adding a class that is already registered replaces its stats, resetting trigger count
		// and schedule.
		robotActions.put(actionClz, new ActionStat());
	}

	/**
	 * 是否包含指定动作
	 * 
	 * @param actionCls
	 * @return
	 */
	public boolean containAction(Class<? extends HawkRobotAction> actionCls) {
		return robotActions.containsKey(actionCls);
	}

	/**
	 * 获取action的统计对象
	 * 
	 * @param actionCls
	 * @return
	 */
	public ActionStat getActionStat(Class<? extends HawkRobotAction> actionCls) {
		// Returns null for a class that was never added; HawkRobotAction.update checks
		// containAction first.
		return robotActions.get(actionCls);
	}

	/**
	 * 获取拥有的action列表
	 * 
	 * @return
	 */
	public Set<Class<? extends HawkRobotAction>> getActions() {
		// Returns a copy, so callers can change the set without altering the registered actions.
		Set<Class<? extends HawkRobotAction>> actionSet = new HashSet<Class<? extends HawkRobotAction>>();
		actionSet.addAll(robotActions.keySet());
		return actionSet;
	}
}
