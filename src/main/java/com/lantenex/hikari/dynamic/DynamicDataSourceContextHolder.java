package com.lantenex.hikari.dynamic;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the name of the data source the current thread runs on, and the names that may be chosen.
 */
public class DynamicDataSourceContextHolder {

	private static final ThreadLocal<String> contextHolder = new ThreadLocal<>();

	/** Names that @TargetDataSource may choose; DataSourceConfigurer fills it with the clusters. */
	public static final Set<Object> dataSourceIds = new HashSet<>();

	public static void setDataSourceName(String dataSourceName) {
		contextHolder.set(dataSourceName);
	}

	public static String getDataSourceName() {
		return contextHolder.get();
	}

	public static void clearDataSourceName() {
		contextHolder.remove();
	}

}
