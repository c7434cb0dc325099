/*
 * Builds one routing data source from Environment properties: a master Hikari pool plus one pool
 * per name listed in scm.datasource.clusters, all held in a shared name-to-pool map. The map's
 * keys, minus master, are also copied into DynamicDataSourceContextHolder.dataSourceIds. MyBatis
 * and a transaction manager are built on that routing bean. A name-based auto-proxy wraps every
 * bean whose name ends in Service with a transaction interceptor whose rules come from the
 * scm.datasource.hikari properties.
 */
package com.lantenex.hikari.dynamic;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.interceptor.TransactionInterceptor;

@Configuration
@Import(DynamicDataSourceAspect.class)
public class DataSourceConfigurer {

	/**
	 * Set by initDefaultDataSource and used as the routing default; null until the
	 * dynamicDataSource bean method has run.
	 */
	private DataSource masterDataSource;

	/**
	 * Keys are data source names, "master" plus each cluster name, and values are Hikari pools;
	 * filled only while dynamicDataSource runs.
	 */
	private Map<Object, Object> dataSourceMap = new HashMap<>();

	private void initDefaultDataSource(Environment env) {
		HikariDataSource dataSource =
			DataSourceBuilder.create().type(HikariDataSource.class).build();
		dataSource.setUsername(env.getProperty("scm.datasource.master.hikari.username"));
		dataSource.setPassword(env.getProperty("scm.datasource.master.hikari.password"));
		dataSource.setJdbcUrl(env.getProperty("scm.datasource.master.hikari.jdbcUrl"));
		dataSource.setDriverClassName(
			env.getProperty("scm.datasource.master.hikari.driver-class-name"));
		masterDataSource = dataSource;
		dataSourceMap.put("master", masterDataSource);
	}

	private void initSlaveDataSources(Environment env) {
		// A comma-separated list of names, e.g. "a,b" yields two pools read from
		// scm.datasource.a.hikari.* and scm.datasource.b.hikari.*; names are not trimmed, and if
		// the property is absent getProperty returns null and split throws NullPointerException.
		String dsPrefixs = env.getProperty("scm.datasource.clusters");
		for (String dsPrefix : dsPrefixs.split(",")) {// 多个数据源
			HikariDataSource dataSource =
				DataSourceBuilder.create().type(HikariDataSource.class).build();
			dataSource.setUsername(
				env.getProperty("scm.datasource." + dsPrefix + ".hikari.username"));
			dataSource.setPassword(
				env.getProperty("scm.datasource." + dsPrefix + ".hikari.password"));
			dataSource.setJdbcUrl(
				env.getProperty("scm.datasource." + dsPrefix + ".hikari.jdbcUrl"));
			dataSource.setDriverClassName(
				env.getProperty("scm.datasource." + dsPrefix + ".hikari.driver-class-name"));
			// Because this loop runs after the master is added, a cluster named master would
			// replace that entry.
			dataSourceMap.put(dsPrefix, dataSource);
		}
	}

	@Bean("dynamicDataSource")
	public DataSource dynamicDataSource(Environment env) {
		// Master must be built first: it becomes the default target below, and the cluster loop
		// adds to the same map.
		initDefaultDataSource(env);
		initSlaveDataSources(env);

		DynamicRoutingDataSource dynamicRoutingDataSource = new DynamicRoutingDataSource();
		dynamicRoutingDataSource.setDefaultTargetDataSource(masterDataSource);
		dynamicRoutingDataSource.setTargetDataSources(dataSourceMap);

		// Only cluster names are published: every map key is added, then master is removed, so
		// with clusters a,b the set gains a and b.
		DynamicDataSourceContextHolder.dataSourceIds.addAll(dataSourceMap.keySet());
		DynamicDataSourceContextHolder.dataSourceIds.remove("master");

		return dynamicRoutingDataSource;
	}

	/**
	 * Spring Boot binds mybatis.* properties onto the returned factory bean through its setters,
	 * and the container exposes the SqlSessionFactory it produces, backed by the routing data
	 * source.
	 */
	@Bean
	@ConfigurationProperties(prefix = "mybatis")
	public SqlSessionFactoryBean sqlSessionFactoryBean(
		@Qualifier("dynamicDataSource") final DataSource dataSource) {
		SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
		sqlSessionFactoryBean.setDataSource(dataSource);
		return sqlSessionFactoryBean;
	}

	@Bean(name = "dynamicTransactionManager")
	public DataSourceTransactionManager transactionManager(
		@Qualifier("dynamicDataSource") DataSource dataSource) {
		return new DataSourceTransactionManager(dataSource);
	}

	/**
	 * The prefix binds scm.datasource.hikari.transaction-attributes through
	 * setTransactionAttributes; the string is parsed only when the interceptor bean calls
	 * getAttributes.
	 */
	@Bean(name = "dynamicTransactionProperties")
	@ConfigurationProperties("scm.datasource.hikari")
	public TransactionProperties transactionProperties() {
		return new DynamicTransactionProperties();
	}

	@Bean(name = "dynamicTransactionInterceptor")
	public TransactionInterceptor transactionInterceptor(
		@Qualifier("dynamicTransactionProperties") TransactionProperties dynamicAttributes,
		@Qualifier("dynamicTransactionManager") DataSourceTransactionManager dataSourceTransactionManager) {
		TransactionInterceptor transactionInterceptor = new TransactionInterceptor();
		transactionInterceptor.setTransactionManager(dataSourceTransactionManager);
		// Keys are method-name patterns and values are rules, e.g. select* maps to
		// PROPAGATION_REQUIRED,-Exception,readOnly: join or start a transaction, roll back on any
		// Exception, and mark it read-only.
		transactionInterceptor.setTransactionAttributes(dynamicAttributes.getAttributes());
		return transactionInterceptor;
	}

	@Bean
	public BeanNameAutoProxyCreator transactionAutoProxy() {
		BeanNameAutoProxyCreator transactionAutoProxy = new BeanNameAutoProxyCreator();
		transactionAutoProxy.setProxyTargetClass(true);
		// Innermost proxy, so @TargetDataSource picks the data source before the transaction begins.
		transactionAutoProxy.setOrder(Ordered.HIGHEST_PRECEDENCE);
		// Bean names are matched by pattern, so orderService is proxied, and
		// setProxyTargetClass(true) makes the proxies class-based.
		transactionAutoProxy.setBeanNames(new String[] {"*Service"});
		transactionAutoProxy.setInterceptorNames(new String[] {"dynamicTransactionInterceptor"});
		return transactionAutoProxy;
	}

}
