/*
 * Runs every statement through one JdbcTemplate, so each call reaches whichever database the
 * caller's current key selects. The transactional methods pair a write with a thrown exception or
 * a hand commit or rollback, to show which outcome each produces.
 */
package com.torrorex.dynamic.datasource.example;

import com.torrorex.dynamic.datasource.toolkit.ManualDynamicDsTransactionUtil;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 示例服务：在当前数据源中写入和读取
 *
 */
@Service
public class ExampleService {

	private final JdbcTemplate jdbcTemplate;

	public ExampleService(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 在当前数据源中建表
	 */
	public void createTable() {
		// IF NOT EXISTS lets this run before every test without failing on a table that already
		// exists.
		jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS note (text VARCHAR(64))");
	}

	/**
	 * 写入一行
	 */
	@Transactional
	public void save(String text) {
		jdbcTemplate.update("INSERT INTO note (text) VALUES (?)", text);
	}

	/**
	 * 写入后抛出异常，事务回滚
	 */
	@Transactional
	public void saveThenFail(String text) {
		// A self-call bypasses the proxy, so this write shares the enclosing transaction.
		save(text);
		throw new IllegalStateException("failed after writing '" + text + "'");
	}

	/**
	 * 写入后手动提交，再抛出异常
	 */
	@Transactional
	public void saveCommitThenFail(String text) {
		save(text);
		ManualDynamicDsTransactionUtil.commit();
		throw new IllegalStateException("failed after committing '" + text + "'");
	}

	/**
	 * 写入后手动回滚，再正常返回
	 */
	@Transactional
	public void saveThenRollback(String text) {
		save(text);
		ManualDynamicDsTransactionUtil.rollback();
	}

	/**
	 * 当前数据源中的全部行
	 */
	public List<String> texts() {
		return jdbcTemplate.queryForList("SELECT text FROM note ORDER BY text", String.class);
	}
}
