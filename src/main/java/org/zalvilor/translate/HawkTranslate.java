/*
 * Puts a lazily created single instance in front of the static Translate and Detect classes. init
 * passes the client credentials to Translate, and each detection or translation call is forwarded
 * unchanged with its result or exception.
 */
package org.zalvilor.translate;

import com.memetix.mst.detect.Detect;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;

public class HawkTranslate {
	private String clientId;
	private String clientSecret;
	private static HawkTranslate instance;
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards; the private
	 * constructor blocks any other construction.
	 */
	public static HawkTranslate getInstance() {
		if (instance == null) {
			instance = new HawkTranslate();
		}
		
		return instance;
	}
	
	private HawkTranslate() {
		
	}

	/**
	 * The credentials go into Translate's static settings, so a later call replaces them for every
	 * user of the class; the method always returns true.
	 */
	public boolean init(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		
		Translate.setClientId(this.clientId);
		Translate.setClientSecret(this.clientSecret);
		
		return true;
	}
	
	public Language detectLanguage(String text) throws Exception {
		return Detect.execute(text);
	}
	
	/**
	 * The array form returns strings rather than Language values.
	 */
	public String[] detectLanguage(String[] texts) throws Exception {
		return Detect.execute(texts);
	}
	
	public String execute(String text, Language from, Language to) throws Exception {
		return Translate.execute(text, from, to);
	}
	
	/**
	 * Overloads without a source language leave the source to Translate to work out.
	 */
	public String execute(String text, Language to) throws Exception {
		return Translate.execute(text, to);
	}
	
	public String[] execute(String[] texts, Language from, Language to) throws Exception {
		return Translate.execute(texts, from, to);
	}
	
	public String[] execute(String[] texts, Language to) throws Exception {
		return Translate.execute(texts, to);
	}
}
