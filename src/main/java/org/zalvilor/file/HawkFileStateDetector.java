/*
 * Keeps a digest for each file path in a process-wide singleton and reports whether a file's
 * content differs from the last time it was checked. The first check of an existing path returns
 * true and stores its digest. Later checks return true only when the digest changes. A missing
 * file or a failure returns false and leaves the stored value as it was.
 */
package org.zalvilor.file;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.cryption.HawkMd5;
import org.zalvilor.os.HawkException;

/**
 * 文件状态改变检测工具类
 * 
 */
public class HawkFileStateDetector {
	/**
	 * 文件当前md5映射表
	 */
	private Map<String, String> fileMd5Map = new ConcurrentHashMap<String, String>();
	
	/**
	 * 本类全局唯一实例
	 */
	private static HawkFileStateDetector instance;

	/**
	 * 获取共享的实例
	 * 
	 * @return
	 */
	public static synchronized HawkFileStateDetector getInstance() {
		if (null == instance) {
			instance = new HawkFileStateDetector();
		}
		return instance;
	}

	/**
	 * 构造函数
	 */
	private HawkFileStateDetector() {
	}
	
	/**
	 * 检测文件是否改变
	 * 
	 * @param filePath
	 * @return
	 */
	public synchronized boolean detectFileChanged(String filePath) {
		try {
			File file = new File(filePath);
			if(!file.exists()) {
				return false;
			}
			// 文件的当前MD5
			String fileMd5 = HawkMd5.makeMD5(file);
			// 文件如果没有变化则不需要再缓存
			if (fileMd5Map.containsKey(filePath) && fileMd5.equals(fileMd5Map.get(filePath))) {
				return false;
			} 
			// 修改文件当前最新md5映射表
			fileMd5Map.put(filePath, fileMd5);
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
}
