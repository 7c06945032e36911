package org.zalvilor.robot;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.annotation.RobotAction;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkException;
import org.zalvilor.util.HawkClassScaner;

/**
 * Robot tool application: a standalone singleton (not a HawkApp) that owns the client event
 * loop and Bootstrap every robot session connects with, the robots by puid and the robot
 * actions.
 * 
 * A robot program creates it (getInstance(), or the constructor of a subclass that overrides
 * onSessionHeartbeat / onSessionProtocol to answer the server), calls init, adds its robots,
 * connects them and calls update() on its own loop; close() stops the event loop.
 */
public class HawkRobotApp {
	/**
	 * Client event loop
	 */
	private EventLoopGroup eventGroup;
	/**
	 * Bootstrap shared by the robot sessions
	 */
	private Bootstrap bootstrap;
	/**
	 * Robots by puid
	 */
	private Map<String, HawkRobotEntity> robotMap;
	/**
	 * Registered actions
	 */
	private List<HawkRobotAction> robotActions;
	/**
	 * Unique instance
	 */
	protected static HawkRobotApp instance = null;
	
	/**
	 * The instance: the one constructed first, else a plain HawkRobotApp created on first use.
	 */
	public static HawkRobotApp getInstance() {
		// A subclass has to be constructed before the first call here. Otherwise a plain instance
		// is created and the subclass constructor then throws.
		if (instance == null) {
			new HawkRobotApp();
		}
		return instance;
	}
	
	/**
	 * Only one robot app may exist per process; the constructed object becomes the instance.
	 */
	public HawkRobotApp() {
		// A second construction always throws, whether it is a subclass or not.
		if (instance != null) {
			throw new RuntimeException("robot app instance exist");
		}
		instance = this;
		robotMap = new ConcurrentHashMap<String, HawkRobotEntity>();
		robotActions = new ArrayList<HawkRobotAction>();
	}
	
	/**
	 * Starts the client event loop and registers the actions found in the packages.
	 * 
	 * @param ioThreads event loop threads (0: netty's default)
	 * @param actionPackages comma separated packages scanned for HawkRobotAction classes marked
	 *            with @RobotAction(valid = true); each gets one instance made by its no-arg
	 *            constructor (empty: none)
	 * @return
	 */
	public boolean init(int ioThreads, String actionPackages) {
		try {
			// Calling init again keeps the existing event loop but scans and adds the actions a
			// second time.
			if (eventGroup == null) {
				eventGroup = new NioEventLoopGroup(ioThreads);
				bootstrap = new Bootstrap();
				bootstrap.group(eventGroup);
				bootstrap.channel(NioSocketChannel.class);
				// Sends small robot protocols at once instead of batching them.
				bootstrap.option(ChannelOption.TCP_NODELAY, true);
			}
			
			if (actionPackages != null) {
				for (Class<?> actionClass : HawkClassScaner.scanClassesFilter(actionPackages, RobotAction.class)) {
					RobotAction annotation = actionClass.getAnnotation(RobotAction.class);
					// This check guards the cast below, so a marked class that is not a
					// HawkRobotAction is skipped.
					if (annotation == null || !annotation.valid() || !HawkRobotAction.class.isAssignableFrom(actionClass)) {
						continue;
					}
					
					// Needs an accessible no-arg constructor. If one class fails, the rest are not
					// scanned and init returns false, but the actions already added stay.
					robotActions.add((HawkRobotAction) actionClass.newInstance());
					HawkLog.logPrintln("robot action registered: {}", actionClass.getName());
				}
			}
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return false;
	}
	
	/**
	 * Bootstrap shared by the robot sessions (null before init)
	 * 
	 * @return
	 */
	public Bootstrap getBootstrap() {
		return bootstrap;
	}
	
	/**
	 * Robots by puid
	 * 
	 * @return
	 */
	public Map<String, HawkRobotEntity> getRobotMap() {
		return robotMap;
	}
	
	/**
	 * Adds a robot under its puid
	 * 
	 * @param robotEntity
	 */
	public void addRobot(HawkRobotEntity robotEntity) {
		// A robot with a puid already in the map replaces the earlier one.
		robotMap.put(robotEntity.getPuid(), robotEntity);
	}
	
	/**
	 * Runs every registered action over the online robots; called by the robot program's loop.
	 */
	public void update() {
		// A failing action is logged and the remaining actions still run.
		for (HawkRobotAction action : robotActions) {
			try {
				action.update();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}
	
	/**
	 * Session connected: the robot is told.
	 * 
	 * @param session
	 */
	public void onSessionOpened(HawkRobotSession session) {
		HawkRobotEntity robotEntity = session.getRobotEntity();
		if (robotEntity != null) {
			HawkLog.logPrintln("robot connected, puid: {}", robotEntity.getPuid());
			robotEntity.onRobotConnected();
		}
	}
	
	/**
	 * Nothing written for the idle time: a subclass sends its heartbeat protocol here.
	 * 
	 * @param session
	 */
	public void onSessionHeartbeat(HawkRobotSession session) {
	}
	
	/**
	 * Protocol from the server: a subclass handles it for the session's robot here.
	 * 
	 * @param session
	 * @param protocol
	 */
	public void onSessionProtocol(HawkRobotSession session, HawkProtocol protocol) {
	}
	
	/**
	 * Session closed: the robot is told (it stays in the robot map). A session the robot has
	 * already replaced by connecting again closes later on the event loop: the robot's current
	 * session is then left alone.
	 * 
	 * @param session
	 */
	public void onSessionClosed(HawkRobotSession session) {
		HawkRobotEntity robotEntity = session.getRobotEntity();
		// Compared by identity, so only the robot's current session triggers the disconnect.
		if (robotEntity != null && robotEntity.getRobotSession() == session) {
			HawkLog.logPrintln("robot disconnected, puid: {}", robotEntity.getPuid());
			robotEntity.onRobotDisconnect();
		}
	}
	
	/**
	 * Stops the client event loop, closing every robot connection.
	 */
	public void close() {
		if (eventGroup != null) {
			// Blocks until the loop threads have ended, even if this thread is interrupted.
			eventGroup.shutdownGracefully().awaitUninterruptibly();
			// Cleared so that a later init builds a new event loop.
			eventGroup = null;
			bootstrap = null;
		}
	}
}
