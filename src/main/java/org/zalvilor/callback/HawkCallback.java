/*
 * Callback base: subclasses implement invoke on one untyped argument and return an int.
 */
package org.zalvilor.callback;

public abstract class HawkCallback {
    public abstract int invoke(Object args);
}
