package com.torrorex.dynamic.datasource;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * 用于切换多数据源的时候切换事务
 *
 */
public class DynamicDataSourceTransactionManager extends DataSourceTransactionManager {

	/**
	 * 用于手动事务时候切换到指定的数据源
	 */
	private TransactionDefinition currentDefinition;

	/**
	 * Create a new DataSourceTransactionManager instance for the given DataSource.
	 */
	public DynamicDataSourceTransactionManager(DataSource dataSource) {
		super(dataSource);
	}

	/**
	 * 实际开始事务的方法，记录当前事务定义
	 */
	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) {
		// Recorded before delegating so the manual commit() and rollback() can request the
		// transaction again with the same definition; it holds only the latest begin on this
		// manager.
		this.currentDefinition = definition;
		super.doBegin(transaction, definition);
	}

	/**
	 * 手动事务提交
	 */
	public void commit() {
		TransactionStatus transaction = this.getTransaction(currentDefinition);
		// Commits only for a DefaultTransactionStatus; any other status type is skipped without
		// error.
		if (transaction instanceof DefaultTransactionStatus) {
			doCommit((DefaultTransactionStatus) transaction);
		}
	}

	/**
	 * 手动事务回滚
	 */
	public void rollback() {
		TransactionStatus transaction = this.getTransaction(currentDefinition);
		if (transaction instanceof DefaultTransactionStatus) {
			doRollback((DefaultTransactionStatus) transaction);
		}
	}
}
