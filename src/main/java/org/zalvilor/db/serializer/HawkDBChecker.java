/*
 * Hooks for checking entity operations; here every check returns true and onOperation does
 * nothing, so all creates, deletes and updates are allowed.
 */
package org.zalvilor.db.serializer;

import org.zalvilor.db.HawkDBEntity;

/**
 * HawkDBChecker    check db entity operation authority
 *
 *
 */
public class HawkDBChecker {
	
    public void onOperation(HawkDBEntity dbEntity, int operation) { }

	public boolean checkCreate(HawkDBEntity dbEntity) {
		return true;
	}
	
	public boolean checkDelete(HawkDBEntity dbEntity) {
		return true;
	}
	
	public boolean checkUpdate(HawkDBEntity dbEntity) {
		return true;
	}
}
