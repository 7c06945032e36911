/*
 * Holds every object of a rectangular scene in an id map and in two single-axis lists, X and Y.
 * Placement, movement, removal and attribute changes become enter, move, leave, update and sync
 * callbacks, which a subclass implements. Each query asks both axis lists and keeps the
 * intersection, because each list checks only its own axis. Until notifyInitOK is called, add only
 * indexes objects. Each callback runs in its own try block, so an exception in one is reported and
 * the others still run.
 */
package org.zalvilor.game.aoi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkException;

/**
 * AOI场景抽象类
 * 
 */
public abstract class HawkAOIScene {
	/**
	 * 全局ID生成器
	 */
	static AtomicInteger ID_GENERATOR = new AtomicInteger(0);
	
	/**
	 * 场景宽高
	 */
	private int width, height;
	
	/**
	 * 初始化完成标志
	 */
	private boolean initOK;
	
	/**
	 * AOI坐标队列
	 */
	private HawkAOIList[] xyObjs;
	
	/**
	 * AOI map
	 */
	ConcurrentHashMap<Integer, HawkAOIObj> aoiObjs;
	
	/**
	 * 构造函数
	 * 
	 * @param width 场景宽度
	 * @param height 场景高度
	 * @param searchRadius 对象搜索半径
	 */
	public HawkAOIScene(int width, int height, int searchRadius) {
		this.width = width;
		this.height = height;
		this.initOK = false;
		this.xyObjs = new HawkAOIList[2];
		this.xyObjs[0] = new HawkAOIList(this, HawkAOIList.AxisType.X_AXIS, width, searchRadius);
		this.xyObjs[1] = new HawkAOIList(this, HawkAOIList.AxisType.Y_AXIS, height, searchRadius);
		this.aoiObjs = new ConcurrentHashMap<Integer, HawkAOIObj>();
	}
	
	/**
	 * AOI场景初始化完成，各节点初始放置完毕，以此为标志进入正常运行模式
	 */
	public void notifyInitOK() {
		// After this flag is set, add starts sending enter and sync callbacks.
		this.initOK = true;
	}
	
	/**
	 * AOI场景是否初始化完成
	 * 
	 * @return
	 */
	public boolean isInitOK() {
		return initOK;
	}
	
	/**
	 * 通过ID获取AOI对象
	 * 
	 * @param id
	 * @return
	 */
	public HawkAOIObj getObjById(int id) {
		return aoiObjs.get(id);
	}
	
	/**
	 * 添加AOI对象
	 * 
	 * @param type 自定义对象类型
	 * @param id 对象ID
	 * @param x X轴坐标
	 * @param y Y轴坐标
	 * @param userData 用户自定义数据
	 */
	public int add(int type, int id, int x, int y, Object userData) {
		// Size and view radii are zero, so other objects can see this one but its own view is
		// empty.
		return add(type, id, x, y, 0, 0, 0, 0, userData);
	}
	
	/**
	 * 添加AOI对象 
	 * 
	 * @param type 自定义对象类型
	 * @param id 对象ID
	 * @param x X轴坐标
	 * @param y Y轴坐标
	 * @param width 对象宽度
	 * @param height 对象高度
	 * @param viewRadiusX 对象视野X轴半径大小
	 * @param viewRadiusY 对象视野Y轴半径大小
	 * @param userData 用户自定义数据
	 */
	public int add(int type, int id, int x, int y, int width, int height, int viewRadiusX, int viewRadiusY, Object userData) {
		if (!checkPosValid(x, y)) {
			return 0;
		}
		
		try {
            if (id <= 0) {
            	id = ID_GENERATOR.incrementAndGet();
            }
            
			// An id already in the map updates size, view radii and user data, then moves the
			// object with speed 0. Its type is not changed.
			HawkAOIObj aoiObj = aoiObjs.get(id);
			if (aoiObj != null) {
				// 更新对象属性
				aoiObj.setWidth(width);
				aoiObj.setHeight(height);
				aoiObj.setViewRadiusX(viewRadiusX);
				aoiObj.setViewRadiusY(viewRadiusY);
				aoiObj.setUserData(userData);
				move(id, x, y, 0);
				return aoiObj.getId();
			}
			
			aoiObj = new HawkAOIObj(type, id, x, y, width, height, viewRadiusX, viewRadiusY);
			aoiObj.setX(x);
            aoiObj.setY(y);
            aoiObj.setWidth(width);
            aoiObj.setHeight(height);
            aoiObj.setViewRadiusX(viewRadiusX);
            aoiObj.setViewRadiusY(viewRadiusY);
            aoiObj.setUserData(userData);
            aoiObjs.put(aoiObj.getId(), aoiObj);
            if (!initOK) {
            	// Before initialisation both add calls return null, so their results are ignored.
            	xyObjs[0].add(aoiObj);
            	xyObjs[1].add(aoiObj);
            } else {
            	// Objects that see the new object on both axes get the enter callback. The new
            	// object's own in-view set is then passed to syncSceneObjs with no old set.
            	Set<HawkAOIObj> effectObjs = xyObjs[0].add(aoiObj);
            	effectObjs.retainAll(xyObjs[1].add(aoiObj));
            	
            	try {
                    notifyObjEnter(aoiObj, effectObjs);
                } catch (Exception e) {
                    HawkException.catchException(e);
                }
            	
            	Set<HawkAOIObj> inviewObjs = xyObjs[0].getInviewObjs(aoiObj);
            	inviewObjs.retainAll(xyObjs[1].getInviewObjs(aoiObj));
            	
                try {
                	syncSceneObjs(aoiObj, null, inviewObjs, 0);
                } catch (Exception e) {
                    HawkException.catchException(e);
                }
            }
            
			return aoiObj.getId();
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return 0;
	}
	
	/**
	 * 移动AOI对象
	 * 
	 * @param id 对象ID
	 * @param x X轴坐标
	 * @param y Y轴坐标
	 */
	public boolean move(int id, int x, int y, float moveSpeed) {
		if (!checkPosValid(x, y)) {
			return false;
		}
		
		try {
			HawkAOIObj aoiObj = aoiObjs.get(id);
			if (aoiObj == null) {
				return false;
			}
			
			// 移动前的有效set列表
			Set<HawkAOIObj> oldEffectObjs = xyObjs[0].getEffectObjs(aoiObj);
			oldEffectObjs.retainAll(xyObjs[1].getEffectObjs(aoiObj));
			// 移动前的视野列表
			Set<HawkAOIObj> oldInviewObjs = xyObjs[0].getInviewObjs(aoiObj);
			oldInviewObjs.retainAll(xyObjs[1].getInviewObjs(aoiObj));
          	
			// 移动后有效列表
			Set<HawkAOIObj> nowEffectObjs = xyObjs[0].update(aoiObj, x);
			nowEffectObjs.retainAll(xyObjs[1].update(aoiObj, y));

			// 移动后视野
			Set<HawkAOIObj> nowInviewObjs = xyObjs[0].getInviewObjs(aoiObj);
			nowInviewObjs.retainAll(xyObjs[1].getInviewObjs(aoiObj));
			
			// Example: with an old effect set {A, B} and a new one {B, C}, A gets leave, B gets
			// move and C gets enter.
			Set<HawkAOIObj> leaveSet = new HashSet<HawkAOIObj>(oldEffectObjs.size());
			leaveSet.addAll(oldEffectObjs);
			leaveSet.removeAll(nowEffectObjs);
			
			try {
				notifyObjLeave(aoiObj, leaveSet);
            } catch (Exception e) {
            	HawkException.catchException(e);
            }
			
			Set<HawkAOIObj> moveSet = new HashSet<HawkAOIObj>(oldEffectObjs.size());
			moveSet.addAll(oldEffectObjs);
			moveSet.retainAll(nowEffectObjs);
			
			try {
				notifyObjMove(aoiObj, moveSet);
            } catch (Exception e) {
            	HawkException.catchException(e);
            }
			
			Set<HawkAOIObj> enterSet = new HashSet<HawkAOIObj>(nowEffectObjs.size());
			enterSet.addAll(nowEffectObjs);
			enterSet.removeAll(oldEffectObjs);

			try {
                notifyObjEnter(aoiObj, enterSet);
            } catch (Exception e) {
            	HawkException.catchException(e);
            }
      
			try {
				syncSceneObjs(aoiObj, oldInviewObjs, nowInviewObjs, moveSpeed);
            } catch (Exception e) {
            	HawkException.catchException(e);
            }
			
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	/**
	 * 从场景中移除AOI对象
	 * 
	 * @param id 对象ID
	 * @return
	 */
	public boolean leave(int id) {
		try {
			HawkAOIObj aoiObj = aoiObjs.get(id);
			if (aoiObj == null) {
				return false;
			}
			
			// The object is taken out of both lists and the id map first. The leave callback then
			// goes to the objects whose view covered its last position.
			Set<HawkAOIObj> effectObjs = xyObjs[0].remove(aoiObj);
			effectObjs.retainAll(xyObjs[1].remove(aoiObj));
			aoiObjs.remove(aoiObj.getId());
          
			try {
				notifyObjLeave(aoiObj, effectObjs);
            } catch (Exception e) {
            	HawkException.catchException(e);
            }
			
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return false;
	}
	
	/**
	 * 对象属性有更新，通知其他节点
	 * 
	 * @param id 对象ID
	 * @return
	 */
	public boolean update(int id) {
		try {
			HawkAOIObj aoiObj = aoiObjs.get(id);
			if (aoiObj == null) {
				return false;
			}
				
			// update and broadcastProtocol use the same recipients: objects whose own view covers
			// this object on both axes.
			Set<HawkAOIObj> effectObjs = xyObjs[0].getEffectObjs(aoiObj);
			effectObjs.retainAll(xyObjs[1].getEffectObjs(aoiObj));

			try {
				notifyObjUpdate(aoiObj, effectObjs);
            } catch (Exception e) {
            	HawkException.catchException(e);
            }
			
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	/**
	 * 广播协议
	 * 
	 * @param id
	 * @param protocol
	 * @return
	 */
	public boolean broadcastProtocol(int id, HawkProtocol protocol) {
		try {
			HawkAOIObj aoiObj = aoiObjs.get(id);
			if (aoiObj == null) {
				return false;
			}
				
			Set<HawkAOIObj> effectObjs = xyObjs[0].getEffectObjs(aoiObj);
			effectObjs.retainAll(xyObjs[1].getEffectObjs(aoiObj));

			try {
				broadcastObjProtocol(aoiObj, effectObjs, protocol);
            } catch (Exception e) {
            	HawkException.catchException(e);
            }
			
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	/**
	 * 获取指定矩形范围内的对象列表
	 * 
	 * @param x 范围中心点X轴坐标
	 * @param y 范围中心点Y轴坐标
	 * @param viewRadiusX 矩形视野X轴半径大小
	 * @param viewRadiusY 矩形视野Y轴半径大小
	 * 
	 * @return
	 */
	public Set<HawkAOIObj> getRangeObjs(int x, int y, int viewRadiusX, int viewRadiusY) {
		// Records how many axis lists matched each object. A value of 2 means the object passed
		// both the X and Y tests, and 1 means only one of them.
		Map<HawkAOIObj, Integer> rangeObjs = new HashMap<HawkAOIObj, Integer>();
		if (!checkPosValid(x, y)) {
			return rangeObjs.keySet();
		}
		
		xyObjs[0].getInviewObjs(x, y, viewRadiusX, viewRadiusY, rangeObjs);
		xyObjs[1].getInviewObjs(x, y, viewRadiusX, viewRadiusY, rangeObjs);
		
		// 只保留两个轴向上都在范围内的对象
		Iterator<Map.Entry<HawkAOIObj, Integer>> it = rangeObjs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<HawkAOIObj, Integer> entry = it.next();
			if (entry.getValue() < 2) {
				it.remove();
			}
		}
		
		return rangeObjs.keySet();
	}
	
	private boolean checkPosValid(int x, int y) {
		// Valid coordinates run from 0 to width - 1 and from 0 to height - 1. Anything else is
		// logged and rejected before any index is used.
		if (x < 0 || x >= width || y < 0 || y >= height) {
			HawkLog.errPrintln("aoi scene check pos valid, x:{}, y:{}", x,  y);
			return false;
		}
		return true;
	}

    /**
     * 通知对象有节点进入其视野
     * 
     * @param aoiObj
     * @param effectObjs
     */
	protected abstract void notifyObjEnter(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs);
	
	 /**
     * 通知对象有节点在其视野内移动
     * 
     * @param aoiObj
     * @param effectObjs
     */
	protected abstract void notifyObjMove(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs);
	
	 /**
     * 通知对象属性有变化
     * 
     * @param aoiObj
     * @param effectObjs
     */
	protected abstract void notifyObjUpdate(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs);
	
	/**
     * 通知对象有节点离开其视野
     * 
     * @param aoiObj
     * @param effectObjs
     */
	protected abstract void notifyObjLeave(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs);
	
	/**
	 * 同步场景列表
	 * 
	 * @param aoiObj
	 * @param oldInviewObjs
	 * @param nowInviewObjs
	 */
	protected abstract void syncSceneObjs(HawkAOIObj aoiObj, Set<HawkAOIObj> oldInviewObjs, Set<HawkAOIObj> nowInviewObjs, float moveSpeed);
	
	/**
	 * 广播消息给附近其他节点
	 * 
	 * @param aoiObj
	 * @param effectObjs
	 * @param protocol
	 */
	protected abstract void broadcastObjProtocol(HawkAOIObj aoiObj, Set<HawkAOIObj> effectObjs, HawkProtocol protocol);
}
