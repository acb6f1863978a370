/*
 * Boots a demo application whose only data source is a router over two in-memory H2 databases,
 * with master as the primary. It offers a helper that runs work under a chosen key. The main
 * method creates the table in both databases, writes rows with and without a key, triggers
 * declarative and manual commits and rollbacks, and prints what each database holds.
 */
package com.torrorex.dynamic.datasource.example;

import com.torrorex.dynamic.datasource.DynamicRoutingDataSource;
import com.torrorex.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 示例应用：两个内存H2数据源master（主）和slave
 *
 */
@SpringBootApplication
public class ExampleApplication {

	/**
	 * 动态路由数据源
	 */
	@Bean
	public DynamicRoutingDataSource dataSource() {
		Map<String, DataSource> dataSources = new HashMap<>();
		// DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes;
		// DriverManagerDataSource opens a fresh connection per request, so without it the table
		// would vanish between calls.
		dataSources.put("master", new DriverManagerDataSource("jdbc:h2:mem:master;DB_CLOSE_DELAY=-1"));
		dataSources.put("slave", new DriverManagerDataSource("jdbc:h2:mem:slave;DB_CLOSE_DELAY=-1"));
		return new DynamicRoutingDataSource("master", dataSources);
	}

	/**
	 * 在指定数据源下执行，抛出的异常只打印
	 */
	public static void on(String key, Runnable work) {
		DynamicDataSourceContextHolder.setDataSourceLookupKey(key);
		try {
			work.run();
		} catch (RuntimeException e) {
			System.out.println(key + ": " + e.getMessage());
		} finally {
			// Clearing the key in finally stops it from leaking into later work on the same
			// thread, even when the work throws.
			DynamicDataSourceContextHolder.clearDataSourceLookupKey();
		}
	}

	/**
	 * 演示路由、声明式事务和手动事务，最后打印每个库的数据
	 */
	public static void main(String[] args) {
		ConfigurableApplicationContext ctx = SpringApplication.run(ExampleApplication.class, args);
		ExampleService service = ctx.getBean(ExampleService.class);
		on("master", service::createTable);
		on("slave", service::createTable);
		service.save("master row, no key set");
		on("slave", () -> service.save("slave row"));
		on("slave", () -> service.saveThenFail("slave row rolled back"));
		on("master", () -> service.saveCommitThenFail("master row committed by hand"));
		on("slave", () -> service.saveThenRollback("slave row rolled back by hand"));
		on("master", () -> System.out.println("master holds " + service.texts()));
		on("slave", () -> System.out.println("slave holds " + service.texts()));
		ctx.close();
	}
}
