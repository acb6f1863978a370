package com.torrorex.dynamic.datasource;

import com.torrorex.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

import java.lang.reflect.Method;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.util.StringUtils;

/*
 * 自定义DynamicTransactionInterceptor事务拦截器
 *
 */
public class DynamicTransactionInterceptor extends TransactionInterceptor {

    public DynamicTransactionInterceptor(TransactionAttributeSource transactionAttributeSource) {
        setTransactionAttributeSource(transactionAttributeSource);
    }
    
    /**
     * 直接交由父类执行事务处理
     */
    @Override
    protected Object invokeWithinTransaction(Method method, Class<?> targetClass, final TransactionAspectSupport.InvocationCallback invocation) throws Throwable {
        return super.invokeWithinTransaction(method, targetClass, invocation);
    }
    
    /**
     * 事务未指定qualifier时，使用当前数据源对应的事务管理器key作为qualifier，
     * 保证事务管理器和数据源的key是对应得上的
     */
    @Override
    protected PlatformTransactionManager determineTransactionManager(TransactionAttribute txAttribute) {
        // Check for the Transactional qualifier.得到事务上面标记的值
        String qualifier = txAttribute.getQualifier();
        // Only a RuleBasedTransactionAttribute can receive a qualifier here. Other attribute types
        // with no qualifier pass through unchanged. The qualifier goes on a copy: the attribute
        // source caches the attribute, and the next call may run under another data source.
        if (StringUtils.isEmpty(qualifier) && txAttribute instanceof RuleBasedTransactionAttribute) {
            txAttribute = new RuleBasedTransactionAttribute((RuleBasedTransactionAttribute) txAttribute);
            ((RuleBasedTransactionAttribute) txAttribute).setQualifier(DynamicDataSourceContextHolder.getDataSourceTransactionLookupKey());
        }
        // The parent resolves the manager bean by qualifier, so the key set above must name a
        // registered transaction manager bean.
        return super.determineTransactionManager(txAttribute);
    }
}
