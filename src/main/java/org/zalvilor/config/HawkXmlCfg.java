/*
 * Thin XMLConfiguration subclass that loads the named XML source when constructed.
 */
package org.zalvilor.config;

import org.apache.commons.configuration.XMLConfiguration;

public class HawkXmlCfg extends XMLConfiguration {

	public HawkXmlCfg(String xmlCfg) throws Exception {
		super(xmlCfg);
	}
}
