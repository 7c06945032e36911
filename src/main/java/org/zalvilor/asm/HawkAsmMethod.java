/*
 * Wraps a ReflectASM accessor for one method: valueOf resolves the method's index once from its
 * name and parameter types, and invoke then calls it by that index on the given instance.
 */
package org.zalvilor.asm;

import com.esotericsoftware.reflectasm.MethodAccess;

import java.lang.reflect.Method;

public class HawkAsmMethod {
	private int index;
	MethodAccess access;
	
	public static HawkAsmMethod valueOf(Class<?> clazz,Method method){
		HawkAsmMethod asmMethod = new HawkAsmMethod();
		asmMethod.access = MethodAccess.get(clazz);
		asmMethod.index = asmMethod.access.getIndex(method.getName(),method.getParameterTypes());
		return asmMethod;
	}
	
	public Object invoke(Object instance,Object ...args){
		return access.invoke(instance, index, args);
	}
}
