/*
 * Routes notify and rpc messages between app objects. The msgCall overloads validate their
 * arguments, attach the invoker to a HawkNotifyMsg and post it through HawkTaskManager, and
 * onMsgNotify later runs that invoker on the target. rpcCall also stores its invoker in
 * rpcInvokerMap under a fresh rpc id. onRpcRequest runs that invoker on the target and posts a
 * response with the same id, and onRpcResponse removes the entry and passes the result map to
 * onComplete. Each handler first offers the message to the app's intercept handler.
 */
package org.zalvilor.msg;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.HawkAppObj;
import org.zalvilor.collection.ConcurrentHashSet;
import org.zalvilor.intercept.HawkInterceptHandler;
import org.zalvilor.msg.invoker.HawkInvoker;
import org.zalvilor.msg.invoker.HawkMsgInvoker;
import org.zalvilor.msg.invoker.HawkRpcInvoker;
import org.zalvilor.os.HawkException;
import org.zalvilor.task.HawkTaskManager;
import org.zalvilor.xid.HawkXID;

/**
 * 消息管理器

 * 
 */
public class HawkMsgManager {
	/**
	 * rpc调用处理器map
	 */
	private Map<Integer, HawkRpcInvoker> rpcInvokerMap = new ConcurrentHashMap<Integer, HawkRpcInvoker>();
	/**
	 * 消息管理器实例
	 */
	private static HawkMsgManager instance = null;

	/**
	 * 获取消息管理器实例对象
	 * 
	 * @return
	 */
	public static HawkMsgManager getInstance() {
		if (instance == null) {
			instance = new HawkMsgManager();
		}
		return instance;
	}
	
	/**
	 * Invoker class names that already passed the synthetic-field check, so each class is scanned
	 * once.
	 */
	private Set<String> trustInvokerSet;
	
	private HawkMsgManager() {
		trustInvokerSet = new ConcurrentHashSet<String>();
	}
	
	/**
	 * 发送订阅消息
	 * @param typeId
	 * @param targetObj
	 * @param invoker
	 * @return
	 */
	public boolean msgCall(int typeId, HawkAppObj targetObj, HawkMsgInvoker invoker) {
		if (invoker == null || targetObj == null) {
			throw new RuntimeException("msg call args illegality");
		}
		// Delegates with a null caller, so the notify message has no source.
		return msgCall(typeId, null, targetObj.getXid(), invoker);
	}
	
	/**
	 * 发送订阅消息
	 * @param typeId
	 * @param targetXid
	 * @param invoker
	 * @return
	 */
	public boolean msgCall(int typeId, HawkXID targetXid, HawkMsgInvoker invoker) {
		if (invoker == null || targetXid == null || !targetXid.isValid()) {
			throw new RuntimeException("msg call args illegality");
		}
		return msgCall(typeId, null, targetXid, invoker);
	}

	/**
	 * 发送订阅消息
	 * 
	 * @param typeId
	 * @param callerObj
	 * @param targetObj
	 * @param invoker
	 * @return
	 */
	public boolean msgCall(int typeId, HawkAppObj callerObj, HawkAppObj targetObj, HawkMsgInvoker invoker) {
		if (invoker == null || targetObj == null) {
			throw new RuntimeException("msg call args illegality");
		}
		HawkXID callerXid = callerObj == null ? null : callerObj.getXid();
		return msgCall(typeId, callerXid, targetObj.getXid(), invoker);
	}

	/**
	 * 发送订阅消息
	 * @param typeId
	 * @param callerXid
	 * @param targetXid
	 * @param invoker
	 * @return
	 */
	public boolean msgCall(int typeId, HawkXID callerXid, HawkXID targetXid, HawkMsgInvoker invoker) {
		if (invoker == null || targetXid == null || !targetXid.isValid()) {
			throw new RuntimeException("msg call args illegality");
		}
		// Runs before the message is built, so a rejected invoker throws and nothing is posted.
		checkTrustInvoker(invoker);
		HawkNotifyMsg notifyMsg = HawkNotifyMsg.valueOf(typeId, callerXid, targetXid);
		// 将消息类型id设置到订阅handler中
		invoker.setMsgTypeId(typeId);
		notifyMsg.setMsgInvoker(invoker);
		return HawkTaskManager.getInstance().postMsg(notifyMsg, 0);
	}

	/**
	 * 发送rpc远程调用消息
	 * @param typeId
	 * @param callerObj
	 * @param targetObj
	 * @param invoker
	 * @return
	 */
	public boolean rpcCall(int typeId, HawkAppObj callerObj, HawkAppObj targetObj, HawkRpcInvoker invoker) {
		// Unlike msgCall, rpc requires a caller, because the response is addressed back to it.
		if (invoker == null || callerObj == null || targetObj == null) {
			throw new RuntimeException("rpc call args illegality");
		}
		
		return rpcCall(typeId, callerObj.getXid(), targetObj.getXid(), invoker);
	}

	/**
	 * 发送rpc远程调用消息
	 * @param typeId
	 * @param callerXid
	 * @param targetXid
	 * @param invoker
	 * @return
	 */
	public boolean rpcCall(int typeId, HawkXID callerXid, HawkXID targetXid, HawkRpcInvoker invoker) {
		if (invoker == null || callerXid == null || !callerXid.isValid() || targetXid == null || !targetXid.isValid()) {
			throw new RuntimeException("rpc call args illegality");
		}
		
		checkTrustInvoker(invoker);
		// 创建rpc消息对象
		HawkRpcMsg rpcMsg = HawkRpcMsg.valueOf(typeId, callerXid, targetXid);
		// 将消息类型id设置到invoker对象中
		invoker.setMsgTypeId(typeId);
		// 设置rpc invoker
		rpcMsg.setRpcInvoker(invoker);
		// 生成rpcid
		rpcMsg.setRpcId(rpcMsg.buildRpcId());
		// 缓存rpc invoker
		rpcInvokerMap.put(rpcMsg.getRpcId(), invoker);
		// 发送消息, an invoker whose request is not queued gets no response and is dropped
		if (HawkTaskManager.getInstance().postMsg(rpcMsg, 0)) {
			return true;
		}
		rpcInvokerMap.remove(rpcMsg.getRpcId());
		return false;
	}
	
	/**
	 * 消息调用者安全验证
	 * @param invoker
	 * @return
	 */
	private boolean checkTrustInvoker(HawkInvoker invoker) {
		// Outside debug mode nothing is checked. In debug mode, a class with a synthetic field,
		// such as the hidden outer-instance reference of an inner or anonymous class, throws, and
		// a class that passes is remembered. Failure is only by exception, and the result is
		// always true.
		String className = invoker.getClass().getName();
		
		// 只有开发测试环境才检查
		if (HawkAppCfg.getInstance().isDebug() && !trustInvokerSet.contains(className)) {
			// 字段检查, 不允许有synthetic字段, 因为有可能是外部类字段也被编译到内部类了
			// 只是用匿名类访问了外部类, 说明会产生不安全
			Field[] fields = invoker.getClass().getDeclaredFields();
			for (Field field : fields) {
				if (field.isSynthetic()) {
					throw new RuntimeException("invoker unauthorized: " + className);
				}
			}
			
			trustInvokerSet.add(className);
		}
		return true;
	}

	/**
	 * 被调用方收到rpc请求消息
	 * 
	 * @param targetObj
	 * @param msg
	 */
	public void onRpcRequest(HawkAppObj targetObj, HawkRpcMsg msg) {
		HawkInterceptHandler interceptHandler = getInterceptHandler();
		// A true result from the intercept handler consumes the message and skips the normal
		// handling.
		if (interceptHandler != null && interceptHandler.onRpcRequest(targetObj, msg)) {
			return;
		}
		// Ids from buildRpcId start at 1 and clear resets to 0, so a message without an id gets no
		// invoker call and no response.
		if (msg.getRpcId() > 0) {
			// Filled by the invoker's onMessage and sent back as it stands: empty when no invoker
			// is stored, partly filled if the invoker throws.
			Map<String, Object> result = new HashMap<String, Object>();
			// 获取到rpc调用对象
			HawkRpcInvoker invoker = rpcInvokerMap.get(msg.getRpcId());
			// The lookup uses get, not remove, to leave the entry for onRpcResponse. An exception
			// from onMessage goes to HawkException.catchException, and the response is still sent.
			try {
				if (invoker != null) {
					invoker.onMessage(targetObj, msg, result);
				}
			} catch (Exception e) {
				HawkException.catchException(e);
			}
			// 创建一个响应消息
			HawkRpcMsg respMsg = HawkRpcMsg.valueOf(msg.getTypeId(), msg.getTarget(), msg.getSource());
			// The response swaps target and source so it travels back to the caller, and keeps the
			// request's type and rpc id so the caller can find its invoker.
			respMsg.setRpcId(msg.getRpcId());
			// 中间执行结果带回到source节点
			respMsg.addUserData("result", result);
			// 发送消息
			HawkTaskManager.getInstance().postMsg(respMsg, 0);
		}
	}

	/**
	 * RPC调用方收到请求执行结果
	 * 
	 * @param callerObj
	 * @param msg
	 */
	public void onRpcResponse(HawkAppObj callerObj, HawkRpcMsg msg) {
		HawkInterceptHandler interceptHandler = getInterceptHandler();
		if (interceptHandler != null && interceptHandler.onRpcResponse(callerObj, msg)) {
			return;
		}
		if (msg.getRpcId() > 0) {
			// 获取到rpc调用对象
			HawkRpcInvoker invoker = rpcInvokerMap.remove(msg.getRpcId());
			// The remove above makes each rpc id complete once, so a second response for the same
			// id finds no invoker and does nothing.
			try {
				if (invoker != null) {
					invoker.onComplete(callerObj, (Map<String, Object>) msg.getUserData("result"));
				}
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}

	/**
	 * 收到订阅消息,进行处理
	 * @param targetObj
	 * @param msg
	 */
	public void onMsgNotify(HawkAppObj targetObj, HawkNotifyMsg msg) {
		HawkInterceptHandler interceptHandler = getInterceptHandler();
		if (interceptHandler != null && interceptHandler.onMsgNotify(targetObj, msg)) {
			return;
		}
		// 获取到发布订阅对象handler
		HawkMsgInvoker invoker = msg.getMsgInvoker();
		// The invoker travels on the message itself, so notify needs no map lookup, and a null
		// invoker is ignored.
		try {
			if (invoker != null) {
				invoker.onMessage(targetObj, msg);
			}
		} catch (Exception e) {
			// Exceptions go to HawkException.catchException and are not rethrown, so a failing
			// invoker does not escape onMsgNotify.
			HawkException.catchException(e);
		}
	}

	/**
	 * The app's intercept handler, null without an app or a handler
	 */
	private HawkInterceptHandler getInterceptHandler() {
		HawkApp app = HawkApp.getInstance();
		return app == null ? null : app.getInterceptHandler();
	}
}
