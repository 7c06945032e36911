package org.zalvilor.script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.util.HawkClassScaner;

/**
 * Script manager: loads the scripts file (see HawkScriptConfig for its form) and registers the
 * scripts that HawkScriptServlet runs, by id:
 * <ul>
 * <li>every HawkScript subclass marked @HawkScript.Declare in the script packages, under the
 * annotation's id (the simple class name when the id is empty); these skip the signature check;</li>
 * <li>every entry of the scripts file that names a class, under the entry's id.</li>
 * </ul>
 * A script whose file entry lists client addresses gets them as its allowed addresses.
 */
public class HawkScriptManager {
	/**
	 * Scripts file settings, empty before init
	 */
	private HawkScriptConfig scriptConfig;
	/**
	 * Registered scripts by id
	 */
	private Map<String, HawkScript> scripts;
	/**
	 * Single instance
	 */
	private static final HawkScriptManager instance = new HawkScriptManager();
	
	/**
	 * Get the instance
	 * 
	 * @return
	 */
	public static HawkScriptManager getInstance() {
		return instance;
	}
	
	/**
	 * Constructor
	 */
	private HawkScriptManager() {
		this.scriptConfig = new HawkScriptConfig();
		this.scripts = new ConcurrentHashMap<String, HawkScript>();
	}
	
	/**
	 * Load the scripts file and register the scripts
	 * 
	 * @param scriptXml scripts file path
	 * @param scriptPackages comma list of the packages scanned for @HawkScript.Declare classes
	 * @return false when the file cannot be loaded or a script cannot be created
	 */
	public boolean init(String scriptXml, String scriptPackages) {
		try {
			// Loaded into a new config and swapped in only on success, so a failed load keeps the
			// previous settings.
			HawkScriptConfig config = new HawkScriptConfig();
			config.load(scriptXml);
			this.scriptConfig = config;
		} catch (Exception e) {
			HawkException.catchException(e);
			HawkLog.errPrintln("script config load failed: {}", scriptXml);
			return false;
		}
		
		// scripts declared by annotation
		if (!HawkOSOperator.isEmptyString(scriptPackages)) {
			for (Class<?> scriptClass : HawkClassScaner.scanClassesFilter(scriptPackages, HawkScript.Declare.class)) {
				HawkScript.Declare declare = scriptClass.getAnnotation(HawkScript.Declare.class);
				String scriptId = declare.id();
				// An empty id falls back to the simple class name, e.g. "ReloadScript".
				if (HawkOSOperator.isEmptyString(scriptId)) {
					scriptId = scriptClass.getSimpleName();
				}
				
				// The first failure ends init. Scripts registered before it stay in the map.
				if (!registerScript(scriptId, scriptClass, true)) {
					return false;
				}
			}
		}
		
		// scripts configured in the scripts file
		for (HawkScriptConfig.ScriptInfo scriptInfo : scriptConfig.getScriptInfos()) {
			if (HawkOSOperator.isEmptyString(scriptInfo.getClassName())) {
				continue;
			}
			
			try {
				Class<?> scriptClass = Class.forName(scriptInfo.getClassName());
				if (!registerScript(scriptInfo.getId(), scriptClass, false)) {
					return false;
				}
			} catch (Exception e) {
				HawkException.catchException(e);
				HawkLog.errPrintln("script class not found, id: {}, class: {}", scriptInfo.getId(), scriptInfo.getClassName());
				return false;
			}
		}
		
		HawkLog.logPrintln("script manager init success, scripts: {}", scripts.keySet());
		return true;
	}
	
	/**
	 * Create a script and register it under an id
	 * 
	 * @param scriptId
	 * @param scriptClass
	 * @param fromAnno whether the script is declared by annotation
	 * @return
	 */
	private boolean registerScript(String scriptId, Class<?> scriptClass, boolean fromAnno) {
		// Checked before construction, so a class that is not a HawkScript is never instantiated.
		if (!HawkScript.class.isAssignableFrom(scriptClass)) {
			HawkLog.errPrintln("script class is not a HawkScript, id: {}, class: {}", scriptId, scriptClass.getName());
			return false;
		}
		
		try {
			// getConstructor finds only a public no-arg constructor; without one this throws and
			// the script is not registered.
			HawkScript script = (HawkScript) scriptClass.getConstructor().newInstance();
			script.setScriptCmd(scriptId, fromAnno);
			HawkScriptConfig.ScriptInfo scriptInfo = script.getScriptInfo();
			// Null when the scripts file has no entry for this id; the script then keeps its
			// default addresses.
			if (scriptInfo != null) {
				for (String ip : scriptInfo.getAllowIps()) {
					script.addAllowIp(ip);
				}
			}
			
			scripts.put(scriptId, script);
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
			HawkLog.errPrintln("script create failed, id: {}, class: {}", scriptId, scriptClass.getName());
		}
		return false;
	}
	
	/**
	 * Scripts file settings
	 * 
	 * @return never null (empty before init)
	 */
	public HawkScriptConfig getScriptConfig() {
		return scriptConfig;
	}
	
	/**
	 * Crc added to the uri crc when encrypting responses
	 * 
	 * @return
	 */
	public int getScriptEncryptCrc() {
		return scriptConfig.getEncryptCrc();
	}
	
	/**
	 * Registered script
	 * 
	 * @param scriptId
	 * @return null when no script has the id
	 */
	public HawkScript getScript(String scriptId) {
		return scripts.get(scriptId);
	}
	
	/**
	 * Drop the registered scripts
	 */
	public void close() {
		// Only the scripts are dropped; the loaded config stays.
		scripts.clear();
	}
}
