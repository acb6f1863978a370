/*
 * Wires per-data-source transaction handling into Spring's transaction management. A register
 * bean, built with the routing data source if one exists, runs init once after construction to
 * create the managers. A custom interceptor, built on the shared transaction attribute source,
 * chooses among those managers on each transactional call.
 */
package com.torrorex.dynamic.datasource.autoconfigure;

import com.torrorex.dynamic.datasource.DynamicRoutingDataSource;
import com.torrorex.dynamic.datasource.DynamicTransactionInterceptor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.interceptor.TransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * 多数据源事务自动配置：注册各数据源的事务管理器，并以DynamicTransactionInterceptor作为事务拦截器
 *
 */
@Configuration
@EnableTransactionManagement
public class DynamicDataSourceAutoConfiguration {

	/**
	 * 创建时为每个数据源注册事务管理器
	 */
	@Bean(initMethod = "init")
	public DynamicDataSourceTransactionManagerRegister dynamicDataSourceTransactionManagerRegister(ApplicationContext ctx,
			ObjectProvider<DynamicRoutingDataSource> dataSource) {
		// getIfAvailable yields null when no routing data source bean exists, and the register's
		// init tolerates that, as the test with a null source shows.
		return new DynamicDataSourceTransactionManagerRegister(ctx, dataSource.getIfAvailable());
	}

	/**
	 * 替换Spring的transactionInterceptor，按当前数据源选择事务管理器
	 */
	@Bean
	@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
	public TransactionInterceptor transactionInterceptor(TransactionAttributeSource transactionAttributeSource) {
		return new DynamicTransactionInterceptor(transactionAttributeSource);
	}
}
