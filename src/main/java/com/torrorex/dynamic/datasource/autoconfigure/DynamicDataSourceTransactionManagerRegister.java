/*
 * Registers one transaction manager bean per routed data source in the Spring context, so that a
 * transaction can pick its manager by bean name. init walks the current data sources and defines a
 * singleton DynamicDataSourceTransactionManager for each, named by the key plus the suffix. It
 * then fetches each bean to create it and initializes it by hand. Only after that loop does it
 * hand the context to ManualDynamicDsTransactionUtil and record the primary lookup key, so both
 * steps are skipped when there is no routing data source or it holds none.
 */
package com.torrorex.dynamic.datasource.autoconfigure;

import com.torrorex.dynamic.datasource.DynamicDataSourceTransactionManager;
import com.torrorex.dynamic.datasource.DynamicRoutingDataSource;
import com.torrorex.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.torrorex.dynamic.datasource.toolkit.ManualDynamicDsTransactionUtil;

import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 内部注册多数据源事务管理器
 *
 */
public class DynamicDataSourceTransactionManagerRegister {

	private static final Logger log = LoggerFactory.getLogger(DynamicDataSourceTransactionManagerRegister.class);

	/**
	 * 事务管理器命名规定：dsKey+suffix
	 */
	public static final String DS_MA_BEAN_NAME_SUFFIX = "DataSourceTransactionManager";

	/**
	 * 数据源不能为空，使用上面定义的数据源
	 */
	private DynamicRoutingDataSource dataSource;

	/**
	 * 需要使用上下文来注册事务管理器bean
	 */
	private ApplicationContext ctx;

	public DynamicDataSourceTransactionManagerRegister(ApplicationContext ctx, DynamicRoutingDataSource dataSource) {
		this.ctx = ctx;
		this.dataSource = dataSource;
	}

	/**
	 * Must run before ManualDynamicDsTransactionUtil.commit or rollback, because it supplies the
	 * context those methods read. For data sources "a" and "b" it yields beans named
	 * "aDataSourceTransactionManager" and "bDataSourceTransactionManager".
	 */
	public void init() throws BeansException {
		if (dataSource == null) {
			return;
		}
		if (dataSource.getCurrentDataSources() == null || dataSource.getCurrentDataSources().isEmpty()) {
			return;
		}
		//针对每个单独的数据源，都创建一个DataSourceTransactionManager，放入spring容器，bean的name=ds.key+suffix
		for (Map.Entry<String, DataSource> item : dataSource.getCurrentDataSources().entrySet()) {
			// Every manager is given the same routing data source from the field as its
			// constructor argument; only the bean name differs per entry.
			DataSourceTransactionManager txManager = registerSingleton(item.getKey() + DS_MA_BEAN_NAME_SUFFIX, dataSource);
			// 手动调用事务管理器初始化方法，保证创建动态数据源时数据库事务能生效
			txManager.afterPropertiesSet();
		}
		ManualDynamicDsTransactionUtil.initCtx(ctx);
		// 记录事务主要数据源lookupKey
		DynamicDataSourceContextHolder.setPrimaryLookupKey(dataSource.getPrimary());
	}

	private DataSourceTransactionManager registerSingleton(String beanName, DataSource dataSource) {
		AbstractBeanDefinition beanDefinition = getDataSourceTransactionManagerBeanDefinition(dataSource);
		return (DataSourceTransactionManager) addIntoSpringContext(ctx, beanName, beanDefinition);
	}

	private AbstractBeanDefinition getDataSourceTransactionManagerBeanDefinition(DataSource dataSource) {
		BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(DynamicDataSourceTransactionManager.class);
		beanDefinitionBuilder.addConstructorArgValue(dataSource);
		beanDefinitionBuilder.setScope(BeanDefinition.SCOPE_SINGLETON);
		return beanDefinitionBuilder.getBeanDefinition();
	}

	private Object addIntoSpringContext(ApplicationContext ctx, String name, AbstractBeanDefinition beanDefinition) {
		// The cast throws ClassCastException if the context's autowire-capable factory is not a
		// DefaultListableBeanFactory.
		DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) ctx.getAutowireCapableBeanFactory();
		defaultListableBeanFactory.registerBeanDefinition(name, beanDefinition);
		// getBean instantiates and caches the singleton right away and returns the instance that
		// the loop then initializes; later lookups by this name return the same object.
		return ctx.getBean(name);
	}
}
