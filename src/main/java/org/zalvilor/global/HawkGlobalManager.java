package org.zalvilor.global;

/**
 * Global manager
 * 
 * The app's global manager, initialised by HawkApp.init. It holds no state yet, so init has
 * nothing to set up and cannot fail.
 */
public class HawkGlobalManager {
	/**
	 * Singleton
	 */
	private static final HawkGlobalManager instance = new HawkGlobalManager();

	/**
	 * Get the singleton
	 * 
	 * @return
	 */
	public static HawkGlobalManager getInstance() {
		return instance;
	}

	private HawkGlobalManager() {
	}

	/**
	 * Initialise
	 * 
	 * @return true
	 */
	public boolean init() {
		// Always succeeds. Nothing is set up, so repeated calls do no harm.
		return true;
	}
}
