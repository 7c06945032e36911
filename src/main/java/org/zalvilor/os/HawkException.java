package org.zalvilor.os;

import java.util.Arrays;

import org.zalvilor.app.HawkApp;
import org.zalvilor.log.HawkLog;
import org.zalvilor.xid.HawkXID;

/**
 * Checked exception of the engine, and the common place where caught exceptions are logged.
 */
public class HawkException extends Exception {
	/**
	 * Only version 1 of this class exists, so serialized forms stay compatible while no fields are
	 * added.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Object currently handled by each thread, set before every worker dispatch
	 */
	private static final ThreadLocal<HawkXID> currentObjId = new ThreadLocal<HawkXID>();

	/**
	 * Constructor
	 * 
	 * @param msg
	 */
	public HawkException(String msg) {
		super(msg);
	}

	/**
	 * Set the id of the object the current thread is working for; it is logged with every
	 * exception caught on this thread.
	 * 
	 * @param xid
	 */
	public static void updateObjId(HawkXID xid) {
		// The id stays set for this thread until the next call, so exceptions caught later on the
		// same thread still log it.
		currentObjId.set(xid);
	}

	/**
	 * Log a caught throwable with its stack trace, the given parameters and the current object id,
	 * then hand it to the running app. Never throws.
	 * 
	 * @param e
	 * @param params
	 */
	public static void catchException(Throwable e, Object... params) {
		try {
			// The throwable goes last, after the values for the placeholders, so the log prints
			// its stack trace.
			HawkLog.errPrintln("catch exception, objId: {}, params: {}", currentObjId.get(), Arrays.toString(params), e);

			// There is no app before one is created, and then the exception is only logged.
			HawkApp app = HawkApp.getInstance();
			if (app != null) {
				app.reportException(e, params);
			}
		} catch (Throwable t) {
			// a failing parameter toString or app report must not reach the caller
			HawkLog.errPrintln("catch exception failed", t);
		}
	}
}
