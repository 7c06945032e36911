/*
 * Holds one rule from cfg/asm_aop.xml. The four config strings come from the config storage; the
 * other fields stay empty until HawkAsmManager parses a copy and fills in classes, JVM descriptors
 * and ASM Method objects. InterceptClassVistor matches methods by the parsed intercept name and
 * descriptor, and builds static calls from the enter and exit class and Method. When the enter or
 * exit class is null, that side gets no injected call.
 */
package org.zalvilor.asm.intercept;

import java.util.ArrayList;
import java.util.List;

import org.zalvilor.config.HawkConfigBase;
import org.zalvilor.config.HawkConfigManager;
import org.objectweb.asm.commons.Method;

/**
 * 字节码aop配置
 * @see HawkAsmManager
 */
@HawkConfigManager.XmlResource(file = "cfg/asm_aop.xml")
public class AsmAopCfg extends HawkConfigBase{
	
	@HawkConfigBase.Id
	private final String id;
	/**
	 * 拦截函数
	 */
	private final String intercept;
	/**
	 * 拦截函数进入callback 方法 样例：org.zalvilor.asm.intercept.IpmlInterceptCallBack#halfmetal(java.lang.Object,java.lang.Object[])
	 */
	private final String enterMethodCallback;
	/**
	 * 拦截函数退出callback 方法 样例：org.zalvilor.asm.intercept.IpmlInterceptCallBack#halfmetalExit(java.lang.Object,boolean,java.lang.Object[])
	 */
	private final String exitMethodCallBack;
	
	
	/**
	 * 解析后的intercept实体类
	 */
	private Class<?> interceptClass;
	/**
	 * Method name taken from the intercept string, e.g. "foo" from "a.b.C#foo(int)".
	 */
	private String interceptMethodName;
	/**
	 * JVM descriptor such as "(I)V", built from parameter and return types; it must equal the desc
	 * ASM reports in visitMethod for the method to be matched.
	 */
	private String interceptMethodDesc;
	/**
	 * Replaced as a whole by the list the parser builds; it stays empty for a method with no
	 * parameters.
	 */
	private List<Class<?>> interceptMethodParameterList = new ArrayList<>();
	
	/**
	 * 解析后的 enter callback 
	 */
	private Class<?> enterClass;
	/**
	 * 注入字节码后的进入函数名称
	 */
	private String enterMethodName;
	/**
	 * 注入字节码后的进入函数描述
	 */
	private String enterMethodDesc;
	/**
	 * asm 函数元数据类
	 */
	private Method enterMethod;
	
	/**
	 * 解析后的 exit callback 
	 */
	private Class<?> exitClass;
	/**
	 * exit callback 解析后的方法名称
	 */
	private String exitMethodName;
	/**
	 * exit callback 解析后的描述
	 */
	private String exitMethodDesc;
	/**
	 * asm 函数元数据类
	 */
	private Method exitMethod;
	
	/**
	 * Leaves the config strings empty and every parsed field null until parsing runs.
	 */
	public AsmAopCfg() {
		id = "";
		intercept = "";
		enterMethodCallback = "";
		exitMethodCallBack = "";
	}
	
	/**
	 * Used by copy to make a fresh instance that holds only the config strings.
	 */
	public AsmAopCfg(String id, String intercept, String enterMethodCallback, String exitMethodCallBack) {
		super();
		this.id = id;
		this.intercept = intercept;
		this.enterMethodCallback = enterMethodCallback;
		this.exitMethodCallBack = exitMethodCallBack;
	}
	
	public String getId() {
		return id;
	}


	public String getEnterMethodCallback() {
		return enterMethodCallback;
	}

	public String getExitMethodCallBack() {
		return exitMethodCallBack;
	}

	public Class<?> getInterceptClass() {
		return interceptClass;
	}

	public void setInterceptClass(Class<?> interceptClass) {
		this.interceptClass = interceptClass;
	}

	public String getInterceptMethodName() {
		return interceptMethodName;
	}

	public void setInterceptMethodName(String interceptMethodName) {
		this.interceptMethodName = interceptMethodName;
	}

	public String getInterceptMethodDesc() {
		return interceptMethodDesc;
	}

	public void setInterceptMethodDesc(String interceptMethodDesc) {
		this.interceptMethodDesc = interceptMethodDesc;
	}

	public Class<?> getEnterClass() {
		return enterClass;
	}

	public void setEnterClass(Class<?> enterClass) {
		this.enterClass = enterClass;
	}

	public String getEnterMethodName() {
		return enterMethodName;
	}

	public void setEnterMethodName(String enterMethodName) {
		this.enterMethodName = enterMethodName;
	}

	public Class<?> getExitClass() {
		return exitClass;
	}

	public void setExitClass(Class<?> exitClass) {
		this.exitClass = exitClass;
	}

	public String getExitMethodName() {
		return exitMethodName;
	}

	public void setExitMethodName(String exitMethodName) {
		this.exitMethodName = exitMethodName;
	}

	public String getEnterMethodDesc() {
		return enterMethodDesc;
	}

	public void setEnterMethodDesc(String enterMethodDesc) {
		this.enterMethodDesc = enterMethodDesc;
	}

	public String getExitMethodDesc() {
		return exitMethodDesc;
	}

	public void setExitMethodDesc(String exitMethodDesc) {
		this.exitMethodDesc = exitMethodDesc;
	}

	public String getIntercept() {
		return intercept;
	}
	

	public List<Class<?>> getInterceptMethodParameterList() {
		return interceptMethodParameterList;
	}

	public void setInterceptMethodParameterList(List<Class<?>> interceptMethodParameterList) {
		this.interceptMethodParameterList = interceptMethodParameterList;
	}

	public Method getEnterMethod() {
		return enterMethod;
	}

	public void setEnterMethod(Method enterMethod) {
		this.enterMethod = enterMethod;
	}

	public Method getExitMethod() {
		return exitMethod;
	}

	public void setExitMethod(Method exitMethod) {
		this.exitMethod = exitMethod;
	}

	/**
	 * Carries over only the four config strings, so parsing the copy fills that copy and never
	 * this instance; parsed fields start null and the parameter list starts empty.
	 */
	public  AsmAopCfg copy(){
		return new AsmAopCfg(id, intercept, enterMethodCallback, exitMethodCallBack);
	}
}
