/*
 * Wraps a list of configuration records together with a keyed map of the same records, and acts as
 * both the Iterable and its own Iterator, moving the single cursor itIndex through the list.
 * toList and toMap hand out copies, while size, isEmpty and stream work on the list directly;
 * empty() returns one shared instance with empty collections.
 */
package org.zalvilor.config.iterator;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.zalvilor.config.HawkConfigBase;

/**
 * 配置对象的迭代器, 自身即为迭代状态, 支持break和continue,
 * 可通过toList/toMap获取配置的拷贝, resetIterator后可重新迭代.
 */
public class ConfigIterator<E extends HawkConfigBase> implements Iterator<E>, Iterable<E> {
	private int itIndex = 0;
	private final List<E> cfgList;
	private final Map<Object, E> configMap;
	
	public ConfigIterator() {
		cfgList = Collections.emptyList();
		configMap = Collections.emptyMap();
	}
	
	public ConfigIterator(List<E> cfgList, Map<Object, E> configMap) {
		this.cfgList = cfgList;
		this.configMap = configMap;
	}

	@Override
	public boolean hasNext() {
		if (cfgList == null) {
			return false;
		}
		
		return itIndex < cfgList.size();
	}

	@Override
	public E next() {
		// Returns null rather than throwing when exhausted, so callers using next directly must
		// check for null.
		if (cfgList == null || itIndex >= cfgList.size()) {
			return null;
		}
		
		return cfgList.get(itIndex++);
	}
	
	/**
	 * 不可修改的列表拷贝
	 * @return
	 */
	public List<E> toList() {
		return ImmutableList.copyOf(cfgList);
	}
	
	/**
	 * HashMap拷贝
	 * @return
	 */
	public Map<Object, E> toMap() {
		return new HashMap<>(configMap);
	}
	
	/**
	 * 配置数量
	 * @return
	 */
	public int size() {
		return cfgList.size();
	}
	
	/**
	 * 配置是否为空
	 */
	public boolean isEmpty() {
		return cfgList.isEmpty();
	}
	
	/**
	 * 获取配置流
	 * @return
	 */
	public Stream<E> stream() {
		return cfgList.stream();
	}
	
	@Override
	public Iterator<E> iterator() {
		// Returning this makes every for-each share one cursor: after a full loop a second loop
		// sees nothing until resetIterator, and a loop left by break resumes where it stopped.
		return this;
	}
	
	/**
	 * 重置迭代器下标索引，方便下次重新迭代
	 */
	public void resetIterator() {
		itIndex = 0;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static final ConfigIterator<? extends HawkConfigBase> EMPTY_ITERATOR = new ConfigIterator();
	
	/**
	 * 获取一个空的配置迭代器
	 * @return
	 */
	public static ConfigIterator<? extends HawkConfigBase> empty() {
		return EMPTY_ITERATOR;
	}
}
