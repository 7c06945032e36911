package org.zalvilor.listener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.annotation.MessageHandler;
import org.zalvilor.annotation.ProtocolHandler;
import org.zalvilor.app.HawkAppObj;
import org.zalvilor.log.HawkLog;
import org.zalvilor.msg.HawkMsg;
import org.zalvilor.net.protocol.HawkProtocol;

/**
 * Event listener
 * 
 * Dispatches a message to the method of this object marked @MessageHandler whose one parameter is
 * the message's class (or the nearest superclass of it that has a handler), and a protocol to the
 * method marked @ProtocolHandler whose code holds the protocol's type and whose one parameter is a
 * HawkProtocol. The handlers of each class are found once and cached. An exception thrown by a
 * handler passes on to the caller.
 */
public abstract class HawkListener {
	/**
	 * Message handlers by listener class, then by message class
	 */
	private static final Map<Class<?>, Map<Class<?>, Method>> msgHandlers = new ConcurrentHashMap<Class<?>, Map<Class<?>, Method>>();
	/**
	 * Protocol handlers by listener class, then by protocol type
	 */
	private static final Map<Class<?>, Map<Integer, Method>> protoHandlers = new ConcurrentHashMap<Class<?>, Map<Integer, Method>>();

	/**
	 * Invoke the message handler
	 * 
	 * @param appObj the object the message is for (this object, or the owner of this module); the
	 *        handler is looked up on this listener
	 * @param msg
	 * @return whether a handler ran
	 */
	public boolean invokeMessage(HawkAppObj appObj, HawkMsg msg) {
		// A null message is reported as unhandled, not as an error.
		if (msg == null) {
			return false;
		}

		Map<Class<?>, Method> handlers = msgHandlers.get(getClass());
		// This check-then-put takes no lock, so two threads may scan the same class. Both build
		// equal maps, so the later put loses nothing.
		if (handlers == null) {
			handlers = scanMsgHandlers(getClass());
			msgHandlers.put(getClass(), handlers);
		}

		// The lookup walks up the superclass chain, so a handler whose parameter is HawkMsg also
		// catches subclasses that have no handler of their own. Interfaces are not searched.
		for (Class<?> msgClass = msg.getClass(); msgClass != null; msgClass = msgClass.getSuperclass()) {
			Method method = handlers.get(msgClass);
			if (method != null) {
				invokeHandler(method, msg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Invoke the protocol handler
	 * 
	 * @param appObj the object the protocol is for (this object, or the owner of this module); the
	 *        handler is looked up on this listener
	 * @param protocol
	 * @return whether a handler ran
	 */
	public boolean invokeProtocol(HawkAppObj appObj, HawkProtocol protocol) {
		if (protocol == null) {
			return false;
		}

		Map<Integer, Method> handlers = protoHandlers.get(getClass());
		if (handlers == null) {
			handlers = scanProtoHandlers(getClass());
			protoHandlers.put(getClass(), handlers);
		}

		// The int type is boxed to look up the Integer key. An unknown type returns false.
		Method method = handlers.get(protocol.getType());
		if (method == null) {
			return false;
		}
		invokeHandler(method, protocol);
		return true;
	}

	/**
	 * Run a handler on this object, passing on what it throws.
	 */
	private void invokeHandler(Method method, Object arg) {
		try {
			// The handler runs on this listener, never on appObj.
			method.invoke(this, arg);
		} catch (InvocationTargetException e) {
			// The reflection wrapper is unwrapped so callers see the handler's own exception.
			// Checked exceptions are wrapped in RuntimeException.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Find the @MessageHandler methods of a listener class and its superclasses, by message class;
	 * a subclass's handler wins over a superclass's.
	 */
	private static Map<Class<?>, Method> scanMsgHandlers(Class<?> listenerClass) {
		Map<Class<?>, Method> handlers = new HashMap<Class<?>, Method>();
		for (Class<?> cls = listenerClass; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Method method : cls.getDeclaredMethods()) {
				// Bridge methods are skipped so a generic override is not registered twice.
				if (method.isBridge() || !method.isAnnotationPresent(MessageHandler.class)) {
					continue;
				}
				if (method.getParameterCount() != 1 || !HawkMsg.class.isAssignableFrom(method.getParameterTypes()[0])) {
					HawkLog.errPrintln("message handler needs one HawkMsg parameter: {}", method);
					continue;
				}
				method.setAccessible(true);
				// The key is the exact declared parameter type. The subclass is scanned first, so
				// putIfAbsent keeps its handler. When one class has two handlers for the same
				// type, getDeclaredMethods order decides, and that order is unspecified.
				handlers.putIfAbsent(method.getParameterTypes()[0], method);
			}
		}
		return handlers;
	}

	/**
	 * Find the @ProtocolHandler methods of a listener class and its superclasses, by protocol
	 * type; a subclass's handler wins over a superclass's.
	 */
	private static Map<Integer, Method> scanProtoHandlers(Class<?> listenerClass) {
		Map<Integer, Method> handlers = new HashMap<Integer, Method>();
		for (Class<?> cls = listenerClass; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Method method : cls.getDeclaredMethods()) {
				if (method.isBridge() || !method.isAnnotationPresent(ProtocolHandler.class)) {
					continue;
				}
				// This is the reverse of the message check: the parameter must accept a
				// HawkProtocol, so it is HawkProtocol itself or a supertype.
				if (method.getParameterCount() != 1 || !method.getParameterTypes()[0].isAssignableFrom(HawkProtocol.class)) {
					HawkLog.errPrintln("protocol handler needs one HawkProtocol parameter: {}", method);
					continue;
				}
				method.setAccessible(true);
				// One method can serve several protocol codes.
				for (int code : method.getAnnotation(ProtocolHandler.class).code()) {
					handlers.putIfAbsent(code, method);
				}
			}
		}
		return handlers;
	}
}
