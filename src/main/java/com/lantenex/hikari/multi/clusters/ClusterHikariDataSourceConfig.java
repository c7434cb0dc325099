/*
 * Configures one separate Hikari pool under the scm.datasource.cluster.hikari prefix. The pool
 * gets its own MyBatis SqlSessionFactory, which loads mapper XML from a configured location
 * pattern, and its own transaction manager. A transaction interceptor takes its method rules from
 * ClusterTransactionProperties, and a name-based auto-proxy applies it to every bean whose name
 * ends in Service. Beans reach one another by their cluster-prefixed names through @Qualifier. The
 * class is loaded only when HikariDataSource is on the classpath.
 */
package com.lantenex.hikari.multi.clusters;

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
import org.springframework.core.env.Environment;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.interceptor.TransactionInterceptor;

@Configuration
@ConditionalOnClass(HikariDataSource.class)
public class ClusterHikariDataSourceConfig {

    @Value("${scm.datasource.cluster.hikari.clusterMapperLocations}")
    private String clusterMapperLocations;

	@ConfigurationProperties(prefix = "scm.datasource.cluster.hikari")
	@Bean(name = "clusterDataSource")
	public DataSource dataSource(Environment env) {
		HikariDataSource dataSource =
			DataSourceBuilder.create().type(HikariDataSource.class).build();
		// A newly built pool has these four fields unset, so the Environment values fill them;
		// Spring Boot then binds the same prefix onto the returned bean, which can set them again
		// along with other Hikari settings.
		if (dataSource.getUsername() == null) {
			dataSource.setUsername(env.getProperty("scm.datasource.cluster.hikari.username"));
		}
		if (dataSource.getPassword() == null) {
			dataSource.setPassword(env.getProperty("scm.datasource.cluster.hikari.password"));
		}
		if (dataSource.getJdbcUrl() == null) {
			dataSource.setJdbcUrl(env.getProperty("scm.datasource.cluster.hikari.jdbcUrl"));
		}
		if (dataSource.getDriverClassName() == null) {
			dataSource.setDriverClassName(
				env.getProperty("scm.datasource.cluster.hikari.driver-class-name"));
		}
		return dataSource;
	}

	@Bean(name = "clusterSqlSessionFactory")
	public SqlSessionFactory clusterSqlSessionFactory(
		@Qualifier("clusterDataSource") DataSource dataSource) throws Exception {
		SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
		sqlSessionFactoryBean.setDataSource(dataSource);
        // 配置Mapper.xml路径
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        // getResources expands the pattern into every matching resource, and each one becomes a
        // MyBatis mapper file for this factory only.
        sqlSessionFactoryBean.setMapperLocations(resolver.getResources(clusterMapperLocations));
        // getObject builds the factory on its first call from the settings above, so the bean
        // registered here is the SqlSessionFactory itself rather than the factory bean.
        return sqlSessionFactoryBean.getObject();
	}

	@Bean(name = "clusterTransactionManager")
	public DataSourceTransactionManager clusterTransactionManager(
		@Qualifier("clusterDataSource") DataSource dataSource) {
		DataSourceTransactionManager dataSourceTransactionManager = new DataSourceTransactionManager();
		dataSourceTransactionManager.setDataSource(dataSource);
		return dataSourceTransactionManager;
	}

	/**
	 * Binds scm.datasource.cluster.hikari.transaction-attributes into the object; the same prefix
	 * also configures the pool, so both beans read one property group.
	 */
	@Bean(name = "clusterTransactionProperties")
	@ConfigurationProperties("scm.datasource.cluster.hikari")
	public TransactionProperties transactionProperties() {
		return new ClusterTransactionProperties();
	}

	@Bean(name = "clusterTransactionInterceptor")
	public TransactionInterceptor transactionInterceptor(
		@Qualifier("clusterTransactionProperties") TransactionProperties clusterAttributes,
		@Qualifier("clusterTransactionManager") DataSourceTransactionManager dataSourceTransactionManager) {
		// getAttributes parses the bound string here, once, at bean creation; if the property is
		// unset, parsing throws NullPointerException and the context fails to start.
		TransactionInterceptor transactionInterceptor = new TransactionInterceptor();
		transactionInterceptor.setTransactionManager(dataSourceTransactionManager);
		// 事务管理规则，声明具备事务管理的方法名
		transactionInterceptor.setTransactionAttributes(clusterAttributes.getAttributes());
		return transactionInterceptor;
	}

	/**
	 * Bean的名称自动代理
	 */
	@Bean(name = "clusterTransactionAutoProxy")
	public BeanNameAutoProxyCreator transactionAutoProxy() {
		BeanNameAutoProxyCreator transactionAutoProxy = new BeanNameAutoProxyCreator();
		// 代理类的创建：false自动判断是使用jdk还是cglib，true使用 cglib
		transactionAutoProxy.setProxyTargetClass(true);
		// Bean names are matched by pattern; for example orderService matches and orderDao does
		// not.
		transactionAutoProxy.setBeanNames(new String[] {"*Service"});
		transactionAutoProxy.setInterceptorNames(new String[] {"clusterTransactionInterceptor"});
		return transactionAutoProxy;
	}

}
