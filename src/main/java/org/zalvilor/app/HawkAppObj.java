package org.zalvilor.app;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zalvilor.delay.HawkDelayAction;
import org.zalvilor.intercept.HawkInterceptHandler;
import org.zalvilor.listener.HawkEventDelegate;
import org.zalvilor.listener.HawkListener;
import org.zalvilor.msg.HawkMsg;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.tickable.HawkTickable;
import org.zalvilor.tickable.HawkTickableContainer;
import org.zalvilor.xid.HawkXID;

/**
 * App object
 * 
 * The base of the app and of every object it manages. onTick runs the object's tickables and its
 * due delay actions (for HawkApp this is all its main loop does), then its modules' ticks.
 * onMessage and onProtocol go to this object's own @MessageHandler / @ProtocolHandler methods,
 * then to its modules. When the app has an intercept handler, each of the three asks it first and
 * stops there if it intercepts. Tickables, delay actions and modules may be added from any thread.
 */
public class HawkAppObj extends HawkListener implements HawkEventDelegate {
	/**
	 * Object identifier
	 */
	protected HawkXID xid;
	/**
	 * Tickable container
	 */
	protected HawkTickableContainer tickableContainer;
	/**
	 * Delay actions
	 */
	protected Queue<HawkDelayAction> delayActions;
	/**
	 * Object modules
	 */
	protected List<HawkObjModule> modules;

	/**
	 * Both containers can take adds from other threads while onTick iterates them. A module added
	 * during a tick starts receiving ticks from a later one, because the list iterator works on a
	 * snapshot.
	 */
	public HawkAppObj(HawkXID xid) {
		this.xid = xid;
		this.tickableContainer = new HawkTickableContainer();
		this.delayActions = new ConcurrentLinkedQueue<HawkDelayAction>();
		this.modules = new CopyOnWriteArrayList<HawkObjModule>();
	}

	/**
	 * Get the object identifier
	 * 
	 * @return
	 */
	public HawkXID getXid() {
		return xid;
	}

	/**
	 * Add a tickable, ticked by onTick
	 * 
	 * @param tickable
	 */
	public void addTickable(HawkTickable tickable) {
		tickableContainer.addTickable(tickable);
	}

	/**
	 * Add a delay action, run by the first onTick at or after the delay
	 * 
	 * @param delayTime milliseconds
	 * @param action
	 */
	public void addDelayAction(long delayTime, HawkDelayAction action) {
		// The delay is set before queuing, so a tick on another thread never sees the action
		// without its delay.
		action.setDelayTime(delayTime);
		delayActions.add(action);
	}

	/**
	 * Add a module, which then receives this object's ticks, messages and protocols
	 * 
	 * @param module
	 */
	public void addModule(HawkObjModule module) {
		modules.add(module);
	}

	@Override
	public boolean onTick() {
		HawkInterceptHandler interceptHandler = findInterceptHandler();
		// An intercepting handler skips tickables, delay actions and modules for this tick.
		if (interceptHandler != null && interceptHandler.onTick(this)) {
			return true;
		}

		tickableContainer.onTick();

		Iterator<HawkDelayAction> iterator = delayActions.iterator();
		while (iterator.hasNext()) {
			HawkDelayAction action = iterator.next();
			// updateAction runs first. The action is dropped when that call returns true or when
			// it is already complete. Removing through the iterator is allowed on
			// ConcurrentLinkedQueue.
			if (action.updateAction() || action.isComplete()) {
				iterator.remove();
			}
		}

		for (HawkObjModule module : modules) {
			module.onTick();
		}
		// Always true, whether or not anything ran.
		return true;
	}

	@Override
	public boolean onMessage(HawkMsg msg) {
		HawkInterceptHandler interceptHandler = findInterceptHandler();
		if (interceptHandler != null && interceptHandler.onMessage(this, msg)) {
			return true;
		}

		// The non-short-circuit |= gives every module the message even after one has handled it.
		// The result is true if any handler took it.
		boolean handled = invokeMessage(this, msg);
		for (HawkObjModule module : modules) {
			handled |= module.onMessage(msg);
		}
		return handled;
	}

	@Override
	public boolean onProtocol(HawkProtocol protocol) {
		HawkInterceptHandler interceptHandler = findInterceptHandler();
		if (interceptHandler != null && interceptHandler.onProtocol(this, protocol)) {
			return true;
		}

		// As with messages, every module sees the protocol, and the result is true if any handler
		// took it.
		boolean handled = invokeProtocol(this, protocol);
		for (HawkObjModule module : modules) {
			handled |= module.onProtocol(protocol);
		}
		return handled;
	}

	/**
	 * The app's intercept handler, null without an app or a handler
	 */
	private HawkInterceptHandler findInterceptHandler() {
		HawkApp app = HawkApp.getInstance();
		return app == null ? null : app.getInterceptHandler();
	}
}
