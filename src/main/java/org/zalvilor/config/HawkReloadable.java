/*
 * Empty marker interface; HawkConfigBase implements it and reload listener callbacks take its
 * subtypes.
 */
package org.zalvilor.config;

public interface HawkReloadable {
}
