/*
 * Loads AOP rules from cfg/asm_aop.xml, turns each rule's strings into classes, JVM method
 * descriptors and ASM Method objects, and groups them by target class. Each target class's
 * bytecode is then rewritten through InterceptClassVistor and swapped in with the Instrumentation
 * that HawkApp supplies. init sets the order: agent check, load, parse, then
 * redefineClasses(true), which also keeps every class's pre-injection bytes in
 * originalByteArrayMap. resetClass and resetClasses later redefine classes from those saved bytes,
 * while redefineClasses(false) reapplies the current rules and leaves the saved bytes alone.
 */
package org.zalvilor.asm.intercept;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.config.HawkConfigStorage;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 配置文件 cfg/asm_aop.xml
			  {
				id:1
				intercept: 
				enterMethodCallback:
				exitMethodCallBack:         
			  }
			  
aop 注入点有函数进入和函数退出， 函数进入的回调类型为（  Object  obj  ,  Object[]  para ）， 函数退出的回调类型为（  Object  obj  , boolean  isThrow  ,  Object[]  para ）;
 </pre>
 */
public class HawkAsmManager {
	public static final Logger logger = LoggerFactory.getLogger("Server");
	/**
	 * Separators for rule strings like "a.b.C#foo(int,java.lang.String)": "#" splits the class
	 * from the method and "," splits the parameters; the REGULAR_ forms escape the parentheses
	 * because String.split and replaceAll take regexes.
	 */
	static final String  SPLIT_METHOD = "#";
	static final String  SPLIT_PARAMETER = ",";
	static final String  METHOD_START = "(";
	static final String  REGULAR_METHOD_START = "\\(";
	static final String  METHOD_END = ")";
	static final String  REGULAR_METHOD_END = "\\)";
	static final String  SPLIT_METHOD_DESC_PARAMETER = ";";
	
	/**
	 * 目前asm 只能对项目里面的类进行加强 不能对框架底层的类
	 */
	static final Set<String>  FORBIDDEN_ZONE = new HashSet<>(Arrays.asList("java.lang"));
	/**
	 * 以拦截函数为主键的全局aop配置
	 * key:类全名 value：该类下的全部aop配置
	 */
	Map<String,Set<AsmAopCfg>> asmAopCfgSetMap = new HashMap<>();
	/**
	 * Key is the full dotted class name, value the class bytes from before the first injection; it
	 * is filled only by redefineClasses(true).
	 */
	Map<String, byte[]>  originalByteArrayMap = new HashMap<>();
	private static HawkAsmManager  instance=null;
	
	/**
	 * Created on the first call; every caller then shares the same rule map and saved bytes.
	 */
	public static HawkAsmManager  getInstance(){
		if (instance == null) {
			instance = new HawkAsmManager();
		}
		return instance;
	}
	
	private HawkAsmManager(){
		
	}
	
	/**
	 * 初始化aop配置数据 
	 */
	public boolean  init(){	
		// Without an agent the feature is skipped and startup still counts as successful.
		if (!checkInitUseAgent()) {
			HawkLog.logPrintln("server start not use agent");
			return true;
		}
		//load aop 配置数据
		Set<AsmAopCfg> cfgSet = loadAsmAopCfg();
		// A null here comes from a missing file or from an exception while reading, and either one
		// makes init fail.
		if (cfgSet == null) {
			logger.error("load asm aop cfg failed");
			return false;
		}
		// On a parse failure asmAopCfgSetMap keeps its previous content and no class is redefined.
		boolean  parseResult = parseAsmAopCfg(cfgSet);
		if (!parseResult) {
			return false;
		}
		return redefineClasses(true);
	}
	
	/**
	 * Reads every AsmAopCfg row through HawkConfigStorage into a set, and returns null if the file
	 * is absent or reading throws.
	 */
	private Set<AsmAopCfg> loadAsmAopCfg(){
		//不存在asm配置文件 --》 没有开启asm aop功能
		if (!HawkOSOperator.existFile("cfg/asm_aop.xml")) {
			return null;
		}
		Set<AsmAopCfg> cfgSet = new HashSet<>();
		try {
			HawkConfigStorage storage = new HawkConfigStorage(AsmAopCfg.class);
			storage.getConfigIterator().stream().forEach(cfg -> cfgSet.add((AsmAopCfg)cfg));
			return cfgSet;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return null;
	}
	
	/**
	 * 全量重定义
	 * @param start 为true记录redefineClass之前的所有的字节信息
	 * @return
	 */
	public boolean redefineClasses(boolean start){
		// Redefines every class in asmAopCfgSetMap, applying that class's full rule set in one
		// pass.
		Instrumentation instrumentation = getInstrumentation();
		// Copies collect here and reach originalByteArrayMap only after the loop, so a failed pass
		// does not replace bytes saved earlier.
		Map<String, byte[]>  localMap = new HashMap<>();
		try {
            for(Entry<String, Set<AsmAopCfg>> entry : asmAopCfgSetMap.entrySet()){
                Class<?> clazz = str2Class(entry.getKey());
                // ASM loads this class file by name from the system class loader.
                ClassReader cr = new ClassReader(entry.getKey());
                // Only the start pass keeps a copy per class name; resetClass later redefines the
                // class from that stored copy.
                if (start) {
                	byte[] sourceBytes = Arrays.copyOf(cr.b,cr.b.length);
    				localMap.put(entry.getKey(), sourceBytes);
                }
                //注入后需要重新计算栈帧与最大栈深度
                ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
                InterceptClassVistor ic = new InterceptClassVistor(Opcodes.ASM5,cw,entry.getValue());
                // AdviceAdapter works on expanded frames, so the class has to be read with
                // EXPAND_FRAMES.
                cr.accept(ic, ClassReader.EXPAND_FRAMES);
                byte[] adviceByteArray = cw.toByteArray();
                ClassDefinition def = new ClassDefinition(clazz, adviceByteArray);
 				// Classes are redefined one at a time, so those before a failing class stay
 				// redefined.
 				instrumentation.redefineClasses(def);
 				// only debug to write clazz
 				if (start && HawkAppCfg.getInstance().isDebug()) {
 	 				File codeFolder = new File("asmCode");
 					if (!codeFolder.exists()) {
 						codeFolder.mkdir();
 					}
 	                // Writes the rewritten bytes to a file such as asmCode/org.foo.Bar, one per
 	                // class, for inspecting the injected code.
 	                File codeFile = new File(codeFolder.getName()+File.separator+clazz.getName());
 					FileUtils.writeByteArrayToFile(codeFile,adviceByteArray);
 				}
            }
            if (start) {
            	// This replaces the map instead of merging into it, so a class that has left the
            	// rules also loses its saved bytes.
            	originalByteArrayMap = localMap;
			}
            return true;
		} catch (Exception e) {
			HawkException.catchException(e);
			// Classes redefined before the failing one keep their originals, so resetClass can
			// still restore them.
			if (start) {
				originalByteArrayMap.putAll(localMap);
			}
		}
		return false;
	}
	
	/**
	 * 重置指定类到原始状态
	 * @param name
	 * @return
	 */
	public boolean resetClass(String name){
		// The name must be the full dotted class name used as a key in originalByteArrayMap; a
		// class with no saved bytes yields false.
		try {
            byte[] originalBytes = originalByteArrayMap.get(name);
            if (originalBytes == null || originalBytes.length <= 0) {
            	logger.error("original bytes is empty");
            	return false;
			}
            Instrumentation instrumentation = getInstrumentation();
            Class<?> clazz = str2Class(name);
            ClassDefinition def = new ClassDefinition(clazz, originalBytes);
            instrumentation.redefineClasses(def);
            return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	public boolean resetClasses(String name ){	
	    // An empty name resets every saved class; the &= keeps going after a failure, and the
	    // result is true only if all resets succeed.
	    if (HawkOSOperator.isEmptyString(name)) {
	    	boolean result = true;
	    	for(String fullName:originalByteArrayMap.keySet()){
	    		result &=resetClass(fullName);
	    	}
	    	return result;
		}
	    // Takes underscores in place of dots, e.g. "org_foo_Bar" becomes "org.foo.Bar".
	    String fullName =name.replaceAll("_",".");
	    return resetClass(fullName);
	}
	
	private boolean  checkInitUseAgent(){
		try {
			// Counts as having an agent only if HawkApp returns a non-null Instrumentation; an
			// exception counts as no agent.
			Instrumentation  ins = getInstrumentation();
			if (ins != null) {
				return true;
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	public Instrumentation  getInstrumentation(){
		return HawkApp.getInstance().getInstrumentation();
	}
	
	//解析aop 配置数据
	private  boolean  parseAsmAopCfg(Set<AsmAopCfg> asmCfgSet){
 		// Builds a new map and assigns it to asmAopCfgSetMap only once every rule has parsed, so
 		// the first failure returns false and leaves the old map in place.
 		Map<String,Set<AsmAopCfg>> cfgSetMap = new HashMap<>();
		for(AsmAopCfg cfg:asmCfgSet){
			// Parses a copy so the parsed fields are set on it and never on the loaded config
			// object.
			AsmAopCfg asmAopCfg = cfg.copy(); 
			boolean  result = parseAsmAopCfg(asmAopCfg);
			if (!result) {
				return false;
			}
 			// Groups rules by target class name, because the rewrite runs once per class with all
 			// of that class's rules.
 			Set<AsmAopCfg> cfgSet = cfgSetMap.get(asmAopCfg.getInterceptClass().getName());
			if (cfgSet == null) {
				cfgSet = new HashSet<>();
				cfgSetMap.put(asmAopCfg.getInterceptClass().getName(), cfgSet);
			}
			cfgSet.add(asmAopCfg);
		}
		asmAopCfgSetMap=cfgSetMap;
 		return true;
	}
	
	/**
	 * Parses the intercept first and the callbacks second, stopping at the first failure.
	 */
	public boolean  parseAsmAopCfg(AsmAopCfg asmAopCfg){
		boolean  result = parseIntercept(asmAopCfg); 
		if (!result) {
			return false;
		}
		return parseCallback(asmAopCfg);
	}
	
	//解析进入和退出的 callback 配置
	private boolean parseCallback(AsmAopCfg asmAopCfg) {
		// An empty callback string is skipped, so its class stays null and the visitor injects
		// nothing for that side.
		Object[] objects = null;
		if (!HawkOSOperator.isEmptyString(asmAopCfg.getEnterMethodCallback())) {
			objects = parseCallback(asmAopCfg,asmAopCfg.getEnterMethodCallback(),true);
			if (objects == null) {
				return false;
			}
			// The result array holds the class name, the method name, the descriptor and the ASM
			// Method, in that order.
			asmAopCfg.setEnterClass(str2Class((String)objects[0]));
			asmAopCfg.setEnterMethodName((String)objects[1]);
			asmAopCfg.setEnterMethodDesc((String)objects[2]);
			asmAopCfg.setEnterMethod((Method)objects[3]);
		}
		if (!HawkOSOperator.isEmptyString(asmAopCfg.getExitMethodCallBack())) {
			objects = parseCallback(asmAopCfg,asmAopCfg.getExitMethodCallBack(),false);
			if (objects == null) {
				return false;
			}
			asmAopCfg.setExitClass(str2Class((String)objects[0]));
			asmAopCfg.setExitMethodName((String)objects[1]);
			asmAopCfg.setExitMethodDesc((String)objects[2]);
			asmAopCfg.setExitMethod((Method)objects[3]);
		}
		return true;
	}
	
	private Object[] parseCallback(AsmAopCfg asmAopCfg,String callback,boolean isBegin) {
		// Expects "pkg.Cls#method", with only the method name after "#"; the parameter types are
		// fixed by isBegin.
		String[] callbackArray = callback.split(SPLIT_METHOD);
		Class<?> callbackClazz = str2Class(callbackArray[0]);
		if (callbackClazz == null) {
 			return null;
		}
		String callbackMethod = callbackArray[1];
		Object[] objs = new Object[4];
		objs[0]=callbackArray[0];
		objs[1]=callbackMethod;
		try {
			Class<?>[] callBackParamArray = null;
			// Enter callbacks take (Object, Object[]); exit callbacks take (Object, boolean,
			// Object[]) and get the throw flag in the middle.
			if(isBegin){
				callBackParamArray = new Class[] { Object.class, Object[].class };
			}else{
				callBackParamArray = new Class[] { Object.class,boolean.class , Object[].class };
			}
			// getDeclaredMethod finds only methods declared on that class itself; if there is no
			// match it throws NoSuchMethodException, which is caught below and gives null.
			java.lang.reflect.Method matchMethod = callbackClazz.getDeclaredMethod(callbackMethod, callBackParamArray);
			if (matchMethod == null) {
				HawkLog.errPrintln("can not found callback match :{} param must (object, object[])", callback);
				return null;
			}
			//拼接callback方法描述
			StringBuilder sb = new StringBuilder(METHOD_START);
			for(Class<?> clazz:callBackParamArray){
				sb.append(Type.getDescriptor(clazz));
			}
			sb.append(METHOD_END);
			sb.append("V");
			objs[2]=sb.toString();
			// The ASM Method built from the reflected method is what the adapter's invokeStatic
			// uses to emit the call.
			objs[3]=Method.getMethod(matchMethod);
			// The callback must return void; the injected call leaves nothing of its own on the
			// stack only because of this.
			if (matchMethod.getReturnType() == void.class) {
				return objs;
			}else{
				HawkLog.errPrintln("callback metho return type must be void id:{}", asmAopCfg.getId());
				return null;
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return null;
	}
	
	/**
	 * 解析intercept 配置数据
	 * @param asmAopCfg
	 */
	private boolean parseIntercept(AsmAopCfg asmAopCfg) {
		// Spaces are removed first, so "foo(int, String)" parses the same as "foo(int,String)".
		String intercept = asmAopCfg.getIntercept().replace(" ", "");
		String[] interceptArray = intercept.split(SPLIT_METHOD);
		Class<?> interceptClazz = null;
		try {
			interceptClazz = Class.forName(interceptArray[0]);
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		}
		if (interceptClazz == null) {
			HawkLog.errPrintln("can not foud class:{}", interceptArray[0]);
			return false;
		}
		// This is a substring test, so "java.lang.String" and "java.lang.reflect.Proxy" are both
		// rejected; it runs only after the class has loaded.
		for(String  forbiddenClass:FORBIDDEN_ZONE){
			if(interceptArray[0].contains(forbiddenClass)){
				HawkLog.errPrintln("clazz :{}  is forbidden ", interceptArray[0]);
				return false;
			}
		}
		String interceptMethodInfo = interceptArray[1];
		// Worked trace: "foo(int,java.lang.String)" gives the name "foo" and, after splitting at
		// "(" and removing parentheses, "int,java.lang.String"; "foo()" reduces to one empty
		// string, which the loop skips.
		String interceptMethodName = interceptMethodInfo.split(REGULAR_METHOD_START)[0];
		String[] parameterArray = interceptMethodInfo.split(REGULAR_METHOD_START)[1].replaceAll(REGULAR_METHOD_START, "").replaceAll(REGULAR_METHOD_END, "").split(SPLIT_PARAMETER);
		StringBuilder interceptMethodDesc = new StringBuilder(METHOD_START);
		Class<?> parameterClazz = null;
		List<Class<?>> parameterClassList = new ArrayList<>();
		for(String parameter : parameterArray){
			// 为空代表无参数
			if (HawkOSOperator.isEmptyString(parameter)) {
				continue;
			}
			parameterClazz = str2Class(parameter);
			if (parameterClazz == null) {
				HawkLog.errPrintln("asm aop class not found id:{} class:{}", asmAopCfg.getId(), parameter);
				return false;
			}
			parameterClassList.add(parameterClazz);
			// Adds each parameter's descriptor, e.g. "I" for int and "Ljava/lang/String;" for
			// String, giving "(ILjava/lang/String;" before the return type.
			interceptMethodDesc.append(Type.getDescriptor(parameterClazz));
		}
		interceptMethodDesc.append(METHOD_END);
		try {
			// Needs an exact match on parameter types among methods declared on the class; the
			// return type's descriptor, e.g. "V", then completes the descriptor.
			java.lang.reflect.Method method = interceptClazz.getDeclaredMethod(interceptMethodName, parameterClassList.toArray(new Class[0]));
			if (method == null) {
				HawkLog.errPrintln("can not found method str:{}", asmAopCfg.getIntercept());
				return false;
			}
			interceptMethodDesc.append(Type.getReturnType(method).getDescriptor());
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		}
		asmAopCfg.setInterceptMethodName(interceptMethodName);
		asmAopCfg.setInterceptClass(interceptClazz);
		asmAopCfg.setInterceptMethodDesc(interceptMethodDesc.toString());
		asmAopCfg.setInterceptMethodParameterList(parameterClassList);
		return true;
	}
	
	/**
	 * 支持的字符串解析 包括基本类型和 包装类型和其他类全名
	 * @param fullClassName
	 * @return
	 */
	private Class<?> str2Class(String fullClassName){
		// Accepts primitive names, short wrapper names and "String"; any other name must be fully
		// qualified for Class.forName, and a failed lookup is logged and returns null.
		Class<?> clazz = null; 
		switch(fullClassName){
		case "boolean": 
			clazz = boolean.class;

			break;
		case "byte": 
			clazz = byte.class;
			break;
		case "short": 
			clazz = short.class; 
			break;
		case "char": 
			clazz = char.class; 
			break;
		case "int": 
			clazz = int.class; 
			break;
		case "float": 
			clazz = float.class; 
			break;
		case "long": 
			clazz = long.class; 
			break;
		case "double": 
			clazz = double.class;
			break;
		case "Boolean": 
			clazz = Boolean.class; 
			break;
		case "Byte": 
			clazz = Byte.class;
			break;
		case "Short": 
			clazz = Short.class;
			break;
		case "Integer": 
			clazz = Integer.class;
			break;
		case "Float": 
			clazz = Float.class;
			break;
		case "Long": 
			clazz = Long.class;
			break;
		case "Double": 
			clazz = Double.class; 
			break;
		case "String": 
			clazz = String.class; 
			break;
		default:
			try {
				clazz = Class.forName(fullClassName);
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
		return clazz;
	}
}
