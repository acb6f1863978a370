/*
 * Routes every connection request to one of a fixed set of named data sources, using the key
 * stored for the calling thread and falling back to the primary when none is set. The constructor
 * hands the map to Spring's routing base class, and the getters expose the primary key and the map
 * to other components.
 */
package com.torrorex.dynamic.datasource;

import com.torrorex.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态路由数据源：按当前线程的lookupKey选择数据源，未设置时使用主数据源
 *
 */
public class DynamicRoutingDataSource extends AbstractRoutingDataSource {

	/**
	 * 主数据源的lookupKey
	 */
	private final String primary;

	/**
	 * 全部数据源，key为lookupKey
	 */
	private final Map<String, DataSource> currentDataSources;

	/**
	 * 以主数据源key和全部数据源创建路由数据源
	 */
	public DynamicRoutingDataSource(String primary, Map<String, DataSource> dataSources) {
		this.primary = primary;
		this.currentDataSources = dataSources;
		// The router gets its own copy, so entries added to the map later show up in
		// getCurrentDataSources but are not routed to.
		setTargetDataSources(new HashMap<Object, Object>(dataSources));
		setDefaultTargetDataSource(dataSources.get(primary));
	}

	/**
	 * 当前线程的数据源lookupKey
	 */
	@Override
	protected Object determineCurrentLookupKey() {
		// A null key, or one not in the map, makes the base class use the default target, so a
		// thread with no key reaches the primary.
		return DynamicDataSourceContextHolder.getDataSourceLookupKey();
	}

	/**
	 * 获取全部数据源
	 */
	public Map<String, DataSource> getCurrentDataSources() {
		return currentDataSources;
	}

	/**
	 * 获取主数据源的lookupKey
	 */
	public String getPrimary() {
		return primary;
	}
}
