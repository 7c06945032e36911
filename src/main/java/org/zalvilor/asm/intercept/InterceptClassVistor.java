/*
 * Rewrites a class's methods during redefinition. The class visitor checks each method against
 * that class's rules by name and descriptor, and for a match the nested AdviceAdapter emits static
 * calls to the enter callback at method start and to the exit callback before each return or
 * throw.
 */
package org.zalvilor.asm.intercept;

import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

public class InterceptClassVistor  extends ClassVisitor { 
	 
	 Set<AsmAopCfg> asmAopCfgSet;
	
	 public InterceptClassVistor(int api, ClassVisitor cv,Set<AsmAopCfg> asmAopCfgSet) {
		 super(api, cv);
		 this.asmAopCfgSet = asmAopCfgSet;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// The first matching rule in set iteration order wins, so a method gets at most one
		// adapter.
		for(AsmAopCfg  asmAopCfg:asmAopCfgSet){
			if (asmAopCfg.getInterceptMethodName().equals(name) && asmAopCfg.getInterceptMethodDesc().equals(desc)) {
				return new MyAdviceAdpater(Opcodes.ASM5,mv,access,name,desc,asmAopCfg);
			}
		}
		return mv;
	}
	
	//ADVICE 切面
	static class MyAdviceAdpater extends AdviceAdapter{
		AsmAopCfg  asmAopCfg=null;
		public MyAdviceAdpater(int api, MethodVisitor mv, int access, String name, String desc,AsmAopCfg asmAopCfg) {
			super(api, mv, access, name, desc);
			this.asmAopCfg = asmAopCfg;
		}
		
		/**
		 * 函数入口
		 */
		@Override
		protected void onMethodEnter() {
			if (asmAopCfg.getEnterClass()==null) {
				return ;
			}
			// A static method has no this, so null fills the callback's first argument;
			// loadArgArray boxes the parameters into an Object[].
			if (isStatic()) {
		      push((Type)null);
			}else{
			  loadThis();
			}
		    loadArgArray();
		    invokeStatic(Type.getType(asmAopCfg.getEnterClass()),asmAopCfg.getEnterMethod());
		}
		
		/**
		 * 函数出口onMethodExit
		 * @param opCode
		 */
		protected void onMethodExit(int opCode){
			// AdviceAdapter runs this before every return opcode and before athrow; the pushed
			// flag is true only for athrow, and the void callback takes what is pushed here,
			// leaving the return value or exception below it intact.
			if (asmAopCfg.getExitClass()==null) {
				return ;
			}
			if (isStatic()) {
				push((Type)null);
			}else{
				loadThis();
			}
			push(opCode == Opcodes.ATHROW);
		    loadArgArray();
		    invokeStatic(Type.getType(asmAopCfg.getExitClass()),asmAopCfg.getExitMethod());
		}
		
		/**
		 * Tests the ACC_STATIC bit in the access flags AdviceAdapter keeps for the method.
		 */
		public boolean isStatic() {
		    return (methodAccess & ACC_STATIC) > 0;
		}
	}
}
