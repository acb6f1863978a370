/*
 * Keeps the routing key for each thread and a single process-wide primary key, and turns either
 * one into the bean name of the matching transaction manager.
 */
package com.torrorex.dynamic.datasource.toolkit;

import com.torrorex.dynamic.datasource.autoconfigure.DynamicDataSourceTransactionManagerRegister;

/**
 * 保存当前线程的数据源lookupKey和主数据源lookupKey
 *
 */
public class DynamicDataSourceContextHolder {

	private static final ThreadLocal<String> LOOKUP_KEY_HOLDER = new ThreadLocal<>();

	/**
	 * Static and shared by all threads, unlike the per-thread key above.
	 */
	private static String primaryLookupKey;

	/**
	 * 切换当前线程的数据源
	 */
	public static void setDataSourceLookupKey(String lookupKey) {
		LOOKUP_KEY_HOLDER.set(lookupKey);
	}

	/**
	 * 获取当前线程的数据源lookupKey
	 */
	public static String getDataSourceLookupKey() {
		return LOOKUP_KEY_HOLDER.get();
	}

	/**
	 * 清除当前线程的数据源lookupKey
	 */
	public static void clearDataSourceLookupKey() {
		LOOKUP_KEY_HOLDER.remove();
	}

	/**
	 * 记录主数据源lookupKey
	 */
	public static void setPrimaryLookupKey(String lookupKey) {
		primaryLookupKey = lookupKey;
	}

	/**
	 * 当前数据源对应的事务管理器bean名称，未设置时使用主数据源
	 */
	public static String getDataSourceTransactionLookupKey() {
		String lookupKey = getDataSourceLookupKey();
		if (lookupKey == null) {
			// With no thread key and primary "master", the name is
			// "masterDataSourceTransactionManager"; if the primary was never set either, the name
			// starts with "null".
			lookupKey = primaryLookupKey;
		}
		return lookupKey + DynamicDataSourceTransactionManagerRegister.DS_MA_BEAN_NAME_SUFFIX;
	}
}
