package org.zalvilor.module;

/**
 * 对象模块管理器
 * 
 *
 */
public class HawkModuleManager {
}
