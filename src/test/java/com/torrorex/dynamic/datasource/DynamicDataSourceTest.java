/*
 * Runs the example application with two in-memory databases. It checks that statements go to the
 * thread's data source or to the primary, that one transaction manager bean exists per data
 * source, and that declarative and hand-driven commits and rollbacks affect only the current
 * database. It also checks that the interceptor resolves its manager anew on each call.
 */
package com.torrorex.dynamic.datasource;

import static com.torrorex.dynamic.datasource.example.ExampleApplication.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrorex.dynamic.datasource.autoconfigure.DynamicDataSourceTransactionManagerRegister;
import com.torrorex.dynamic.datasource.example.ExampleApplication;
import com.torrorex.dynamic.datasource.example.ExampleService;
import com.torrorex.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.torrorex.dynamic.datasource.toolkit.ManualDynamicDsTransactionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttributeSource;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 在示例应用中验证路由、事务管理器注册、声明式事务和手动事务
 *
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
public class DynamicDataSourceTest {

	@Autowired
	private ApplicationContext ctx;

	@Autowired
	private ExampleService service;

	@Autowired
	private DynamicTransactionInterceptor interceptor;

	@Autowired
	private TransactionAttributeSource attributeSource;

	@Before
	public void createTables() {
		// The databases stay open across tests, so rows from earlier tests remain; assertions
		// therefore check only whether a text is present, never row counts.
		on("master", service::createTable);
		on("slave", service::createTable);
	}

	@After
	public void clearLookupKey() {
		// Several tests set the key directly rather than through on, so clearing it here stops a
		// leftover key from steering the next test.
		DynamicDataSourceContextHolder.clearDataSourceLookupKey();
	}

	private List<String> texts(String key) {
		List<String> texts = new ArrayList<>();
		// Reads under the given key; a failure inside is only printed, which leaves the list
		// empty.
		on(key, () -> texts.addAll(service.texts()));
		return texts;
	}

	@Test
	public void routesToCurrentKeyOrPrimary() {
		on("slave", () -> service.save("routed to slave"));
		// No key is set here, so the row lands in the primary, master.
		service.save("routed with no key");
		assertTrue(texts("slave").contains("routed to slave"));
		assertFalse(texts("master").contains("routed to slave"));
		assertTrue(texts("master").contains("routed with no key"));
		assertFalse(texts("slave").contains("routed with no key"));
	}

	@Test
	public void registersOneManagerPerDataSource() {
		assertTrue(ctx.getBean("masterDataSourceTransactionManager") instanceof DynamicDataSourceTransactionManager);
		assertTrue(ctx.getBean("slaveDataSourceTransactionManager") instanceof DynamicDataSourceTransactionManager);
		// No key is set at this point, so the name is built from the primary key.
		assertEquals("masterDataSourceTransactionManager", DynamicDataSourceContextHolder.getDataSourceTransactionLookupKey());
		DynamicDataSourceContextHolder.setDataSourceLookupKey("slave");
		assertEquals("slaveDataSourceTransactionManager", DynamicDataSourceContextHolder.getDataSourceTransactionLookupKey());
	}

	@Test
	public void registerSkipsMissingOrEmptyRoutingDataSource() {
		new DynamicDataSourceTransactionManagerRegister(ctx, null).init();
		// Neither a missing nor an empty routing data source throws, and the primary key still
		// resolves to master afterwards.
		new DynamicDataSourceTransactionManagerRegister(ctx, new DynamicRoutingDataSource("none", new HashMap<>())).init();
		assertEquals("masterDataSourceTransactionManager", DynamicDataSourceContextHolder.getDataSourceTransactionLookupKey());
	}

	@Test
	public void transactionalRollsBackOnCurrentDataSource() {
		// on swallows the thrown exception; the inner save is a self-call, so the row is written
		// in the outer slave transaction, which rolls back.
		on("slave", () -> service.saveThenFail("declarative rolled back"));
		on("slave", () -> service.save("declarative kept"));
		List<String> slave = texts("slave");
		assertFalse(slave.contains("declarative rolled back"));
		assertTrue(slave.contains("declarative kept"));
	}

	@Test
	public void interceptorPicksCurrentManagerOnEveryCall() throws Exception {
		TransactionAttribute attribute = attributeSource.getTransactionAttribute(ExampleService.class.getMethod("save", String.class), ExampleService.class);
		// Getting the same instance back after switching keys shows that the manager is not cached
		// from the first call.
		assertSame(ctx.getBean("masterDataSourceTransactionManager"), interceptor.determineTransactionManager(attribute));
		DynamicDataSourceContextHolder.setDataSourceLookupKey("slave");
		assertSame(ctx.getBean("slaveDataSourceTransactionManager"), interceptor.determineTransactionManager(attribute));
	}

	@Test
	public void manualCommitAndRollback() {
		// The row is committed by hand before the exception, so the later rollback does not remove
		// it.
		on("slave", () -> service.saveCommitThenFail("manual committed"));
		on("slave", () -> service.saveThenRollback("manual rolled back"));
		List<String> slave = texts("slave");
		assertTrue(slave.contains("manual committed"));
		assertFalse(slave.contains("manual rolled back"));
		TransactionTemplate requiresNew = new TransactionTemplate(ctx.getBean("slaveDataSourceTransactionManager", DynamicDataSourceTransactionManager.class));
		requiresNew.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		// Running the call inside a REQUIRES_NEW transaction on the slave manager checks that the
		// hand commit still keeps the row when a transaction is already open.
		on("slave", () -> requiresNew.execute(status -> {
			service.saveCommitThenFail("manual committed in new");
			return null;
		}));
		assertTrue(texts("slave").contains("manual committed in new"));
		// Called with no transaction open, commit and rollback must leave no transaction
		// synchronization active on the thread.
		on("slave", ManualDynamicDsTransactionUtil::commit);
		assertFalse(TransactionSynchronizationManager.isSynchronizationActive());
		on("slave", ManualDynamicDsTransactionUtil::rollback);
		assertFalse(TransactionSynchronizationManager.isSynchronizationActive());
	}
}
