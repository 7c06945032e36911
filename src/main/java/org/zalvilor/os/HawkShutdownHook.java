package org.zalvilor.os;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zalvilor.app.HawkApp;

/**
 * Process shutdown hook
 * 
 * Installs one JVM shutdown hook (however often install is called) that calls the app's
 * onShutdown(): on SIGTERM or System.exit the app lands its data and ends its main loop.
 */
public class HawkShutdownHook {
	/**
	 * Singleton
	 */
	private static final HawkShutdownHook instance = new HawkShutdownHook();
	/**
	 * Whether installed
	 */
	private final AtomicBoolean installed = new AtomicBoolean(false);

	/**
	 * Get the singleton
	 * 
	 * @return
	 */
	public static HawkShutdownHook getInstance() {
		return instance;
	}

	private HawkShutdownHook() {
	}

	/**
	 * Install the shutdown hook, once
	 * 
	 * @return true when this call installed it, false when it was already installed
	 */
	public boolean install() {
		// compareAndSet lets exactly one caller pass, even when several threads call install at
		// the same time.
		if (!installed.compareAndSet(false, true)) {
			return false;
		}

		// The JVM starts this thread on exit. It does not run when the process is killed outright.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HawkApp app = HawkApp.getInstance();
					if (app != null) {
						app.onShutdown();
					}
				} catch (Exception e) {
					// The failure is logged so that the hook thread still ends normally.
					HawkException.catchException(e);
				}
			}
		}, "ShutdownHook"));
		return true;
	}
}
