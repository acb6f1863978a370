package com.torrorex.dynamic.datasource;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * 用于切换多数据源的时候切换事务
 *
 */
public class DynamicDataSourceTransactionManager extends DataSourceTransactionManager {

	/**
	 * 用于手动事务时候切换到指定的数据源
	 */
	private final ThreadLocal<TransactionDefinition> currentDefinition = new ThreadLocal<>();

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
		// Recorded per thread, as REQUIRED, so the manual commit() and rollback() join the
		// transaction; it holds only the latest begin on this manager in this thread.
		DefaultTransactionDefinition recorded = new DefaultTransactionDefinition(definition);
		recorded.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		this.currentDefinition.set(recorded);
		super.doBegin(transaction, definition);
	}

	/**
	 * 手动事务提交
	 */
	public void commit() {
		TransactionStatus transaction = this.getTransaction(currentDefinition.get());
		// A transaction begun here, none being active, is committed in full to release its
		// connection. Otherwise any status type but DefaultTransactionStatus is skipped.
		if (transaction.isNewTransaction()) {
			commit(transaction);
		} else if (transaction instanceof DefaultTransactionStatus) {
			doCommit((DefaultTransactionStatus) transaction);
		}
	}

	/**
	 * 手动事务回滚
	 */
	public void rollback() {
		TransactionStatus transaction = this.getTransaction(currentDefinition.get());
		if (transaction.isNewTransaction()) {
			rollback(transaction);
		} else if (transaction instanceof DefaultTransactionStatus) {
			doRollback((DefaultTransactionStatus) transaction);
		}
	}
}
