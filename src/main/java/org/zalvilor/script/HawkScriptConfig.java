package org.zalvilor.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.zalvilor.config.HawkXmlCfg;
import org.zalvilor.os.HawkOSOperator;

/**
 * Scripts file (the app's scriptXml), read with HawkXmlCfg. Its form:
 * 
 * <pre>
 * &lt;scripts encryptCrc="20180101"&gt;
 * 	&lt;script id="reload" class="com.game.script.ReloadScript" signature="true" encrypt="false" ip="127.0.0.1"/&gt;
 * 	&lt;script id="online" encrypt="true"/&gt;
 * &lt;/scripts&gt;
 * </pre>
 * 
 * <ul>
 * <li>encryptCrc (root, int, default 0): added to the uri crc when a response is encrypted
 * (HawkScript.encryptResponse).</li>
 * <li>id (required): the script id, served at /script/&lt;id&gt;.</li>
 * <li>class (optional): a HawkScript subclass with a public no-arg constructor; the script manager
 * registers it under the id as a configured script. Without it the entry only configures the
 * script that a @HawkScript.Declare annotation registers under the same id.</li>
 * <li>signature (default false): the request must carry the "signature" header
 * (annotation scripts never check it).</li>
 * <li>encrypt (default false): the response is encrypted.</li>
 * <li>ip (optional): comma list of the client addresses allowed to call the script
 * (as HawkOSOperator.getHttpIpAddr gives them); none allows every address.</li>
 * </ul>
 */
public class HawkScriptConfig {
	/**
	 * Settings of one script
	 */
	public static class ScriptInfo {
		/**
		 * Script id
		 */
		private String id;
		/**
		 * Class name of a configured script, null when the entry has none
		 */
		private String className;
		/**
		 * Whether the request must be signed
		 */
		private boolean signature;
		/**
		 * Whether the response is encrypted
		 */
		private boolean encrypt;
		/**
		 * Allowed client addresses, empty for all
		 */
		private List<String> allowIps;
		
		/**
		 * Script id
		 * 
		 * @return
		 */
		public String getId() {
			return id;
		}
		
		/**
		 * Class name of a configured script
		 * 
		 * @return null when the entry names no class
		 */
		public String getClassName() {
			return className;
		}
		
		/**
		 * Whether the request must be signed
		 * 
		 * @return
		 */
		public boolean isSignature() {
			return signature;
		}
		
		/**
		 * Whether the response is encrypted
		 * 
		 * @return
		 */
		public boolean isEncrypt() {
			return encrypt;
		}
		
		/**
		 * Allowed client addresses
		 * 
		 * @return empty when every address is allowed
		 */
		public List<String> getAllowIps() {
			return allowIps;
		}
	}
	
	/**
	 * Crc added to the uri crc when encrypting responses
	 */
	private int encryptCrc;
	/**
	 * Script settings by id
	 */
	private Map<String, ScriptInfo> scriptInfos;
	
	/**
	 * Constructor of an empty config
	 */
	public HawkScriptConfig() {
		// Insertion order keeps the file order of the entries, which the script manager registers
		// in.
		this.encryptCrc = 0;
		this.scriptInfos = new LinkedHashMap<String, ScriptInfo>();
	}
	
	/**
	 * Load the scripts file
	 * 
	 * @param scriptXml file path
	 * @throws Exception when the file cannot be read or an entry has no id
	 */
	public void load(String scriptXml) throws Exception {
		HawkXmlCfg xmlCfg = new HawkXmlCfg(scriptXml);
		// Missing attribute gives 0.
		encryptCrc = xmlCfg.getInt("[@encryptCrc]", 0);
		
		List<HierarchicalConfiguration> scriptCfgs = xmlCfg.configurationsAt("script");
		for (HierarchicalConfiguration scriptCfg : scriptCfgs) {
			ScriptInfo scriptInfo = new ScriptInfo();
			// A missing attribute gives null, which is rejected below.
			scriptInfo.id = scriptCfg.getString("[@id]");
			if (HawkOSOperator.isEmptyString(scriptInfo.id)) {
				throw new Exception("script without id in " + scriptXml);
			}
			
			// Null when the entry names no class.
			scriptInfo.className = scriptCfg.getString("[@class]");
			scriptInfo.signature = scriptCfg.getBoolean("[@signature]", false);
			scriptInfo.encrypt = scriptCfg.getBoolean("[@encrypt]", false);
			
			// the attribute is split at its commas by the configuration reader
			scriptInfo.allowIps = new ArrayList<String>();
			// A missing attribute yields an empty array, so every address is allowed. "a, b,"
			// gives ["a", "b"], with the empty piece dropped.
			for (String ip : scriptCfg.getStringArray("[@ip]")) {
				if (!HawkOSOperator.isEmptyString(ip.trim())) {
					scriptInfo.allowIps.add(ip.trim());
				}
			}
			// A repeated id replaces the earlier entry's settings but keeps that entry's position.
			scriptInfos.put(scriptInfo.id, scriptInfo);
		}
	}
	
	/**
	 * Crc added to the uri crc when encrypting responses
	 * 
	 * @return
	 */
	public int getEncryptCrc() {
		return encryptCrc;
	}
	
	/**
	 * Settings of a script
	 * 
	 * @param id
	 * @return null when the file has no entry for the id
	 */
	public ScriptInfo getScriptById(String id) {
		return scriptInfos.get(id);
	}
	
	/**
	 * Settings of every script in the file
	 * 
	 * @return
	 */
	public Collection<ScriptInfo> getScriptInfos() {
		// A read-only view that follows the map, not a copy.
		return Collections.unmodifiableCollection(scriptInfos.values());
	}
}
