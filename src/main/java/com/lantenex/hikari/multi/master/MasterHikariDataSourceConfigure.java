/*
 * Builds the primary Hikari connection pool from scm.datasource.master.hikari settings and wires
 * MyBatis, a JDBC transaction manager and a name-based transaction interceptor onto that one pool.
 * The masterDataSource qualifier feeds the same pool to both the session factory and the
 * transaction manager, so mapper statements run on the connections the transactions manage.
 * Transaction rules are bound from configuration into a properties bean and handed to the
 * interceptor with the manager. The auto-proxy creator then applies that interceptor to every bean
 * whose name ends in Service. The class is skipped when Hikari is not on the classpath.
 */
package com.lantenex.hikari.multi.master;

import com.lantenex.hikari.dynamic.TransactionProperties;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * Master Hikari data source configuration
 */
@Configuration
@ConditionalOnClass(HikariDataSource.class)
public class MasterHikariDataSourceConfigure {

	/**
	 * This is a pattern resolved when the session factory is built, and startup fails if the
	 * placeholder cannot be resolved.
	 */
	@Value("${scm.datasource.master.hikari.masterMapperLocations}")
	private String masterMapperLocations;
	
	@Bean(name = "masterDataSource")
	@Primary
	public DataSource dataSource(Environment env) {
		// The builder gets no settings, so each field starts unset and the checks below fill it
		// from the environment; a key missing there leaves that field null.
		HikariDataSource dataSource = DataSourceBuilder.create().type(HikariDataSource.class).build();
		if (dataSource.getUsername() == null) {
			dataSource.setUsername(env.getProperty("scm.datasource.master.hikari.username"));
		}
		if (dataSource.getPassword() == null) {
			dataSource.setPassword(env.getProperty("scm.datasource.master.hikari.password"));
		}
		if (dataSource.getJdbcUrl() == null) {
			dataSource.setJdbcUrl(env.getProperty("scm.datasource.master.hikari.jdbcUrl"));
		}
		if (dataSource.getDriverClassName() == null) {
			dataSource.setDriverClassName(env.getProperty("scm.datasource.master.hikari.driver-class-name"));
		}
		return dataSource;
	}


	@Bean(name = "masterSqlSessionFactory")
	@Primary
	public SqlSessionFactory masterSqlSessionFactory(@Qualifier("masterDataSource") DataSource dataSource)
			throws Exception {
		SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
		sqlSessionFactoryBean.setDataSource(dataSource);
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		sqlSessionFactoryBean.setMapperLocations(resolver.getResources(masterMapperLocations));
		// getObject builds the factory and parses every matched mapper file, so a malformed mapper
		// stops this bean from being created.
		return sqlSessionFactoryBean.getObject();
	}


	@Bean(name = "masterTransactionManager")
	@Primary
	public DataSourceTransactionManager masterTransactionManager(@Qualifier("masterDataSource") DataSource dataSource) {
		DataSourceTransactionManager dataSourceTransactionManager = new DataSourceTransactionManager();
		dataSourceTransactionManager.setDataSource(dataSource);
		return dataSourceTransactionManager;
	}

	/**
	 * Keys under scm.datasource.master.hikari are bound onto the returned object, and returning
	 * the master subclass puts its parseTransactionAttributes in place of the base version.
	 */
	@Bean(name = "masterTransactionProperties")
	@ConfigurationProperties("scm.datasource.master.hikari")
	public TransactionProperties transactionProperties() {
		return new MasterTransactionProperties();
	}

	@Bean(name = "masterTransactionInterceptor")
	public TransactionInterceptor transactionInterceptor(
			@Qualifier("masterTransactionProperties") TransactionProperties masterAttributes,
			@Qualifier("masterTransactionManager") DataSourceTransactionManager dataSourceTransactionManager) {
		TransactionInterceptor transactionInterceptor = new TransactionInterceptor();
		transactionInterceptor.setTransactionManager(dataSourceTransactionManager);
		// The interceptor matches the called method's name against these patterns and applies the
		// rule string for that match.
		transactionInterceptor.setTransactionAttributes(masterAttributes.getAttributes());
		return transactionInterceptor;
	}

	@Bean(name = "masterTransactionAutoProxy")
	public BeanNameAutoProxyCreator transactionAutoProxy() {
		BeanNameAutoProxyCreator transactionAutoProxy = new BeanNameAutoProxyCreator();
		// Class-based proxies let service beans without interfaces be wrapped, and those beans
		// stay injectable by their concrete class.
		transactionAutoProxy.setProxyTargetClass(true);
		transactionAutoProxy.setBeanNames("*Service");
		// The interceptor is looked up by bean name, so this string must match the name given on
		// transactionInterceptor above.
		transactionAutoProxy.setInterceptorNames("masterTransactionInterceptor");
		return transactionAutoProxy;
	}
}
