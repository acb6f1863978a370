/*
 * Offers static commit and rollback that act on the DynamicDataSourceTransactionManager bean named
 * by the current transaction lookup key. The context comes from initCtx, which the register calls
 * at the end of init. Until then, any call fails with a NullPointerException.
 */
package com.torrorex.dynamic.datasource.toolkit;

import com.torrorex.dynamic.datasource.DynamicDataSourceTransactionManager;

import org.springframework.context.ApplicationContext;

/**
 * 通过此工具类手动控制数据源事务
 *
 */
public class ManualDynamicDsTransactionUtil {

    private static ApplicationContext context;

    public static void initCtx(ApplicationContext context) {
        ManualDynamicDsTransactionUtil.context = context;
    }

    /**
     * 手动提交当前dslkey名下dataSource的事务
     */
    public static void commit() {
        getTxManager().commit();
    }

    /**
     * 手动回滚当前dslkey名下dataSource的事务
     */
    public static void rollback() {
        getTxManager().rollback();
    }

    // 按当前事务lookupKey从容器中取出对应的事务管理器
    private static DynamicDataSourceTransactionManager getTxManager() {
        Object txMaObj = context.getBean(DynamicDataSourceContextHolder.getDataSourceTransactionLookupKey());
        if (txMaObj instanceof DynamicDataSourceTransactionManager) {
            return (DynamicDataSourceTransactionManager) txMaObj;
        }
        // Reached when the bean under that name is some other type. A name with no bean fails
        // earlier, inside getBean.
        throw new RuntimeException();
    }
}
