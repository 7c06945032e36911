package org.zalvilor.os;

public class HawkRTException extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public HawkRTException(){
		super(HawkRTException.class.getName());
	}
	
	public HawkRTException(String msg){
		// The message is prefixed with the class name and a colon, e.g. "x" becomes
		// "org.zalvilor.os.HawkRTException:x".
		super(HawkRTException.class.getName() + ":" + msg);
	}
	
	public static void throwException(String msg){
		throw new HawkRTException(msg);
	}
}
