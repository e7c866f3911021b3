/*
 * Runs the interface's statements through a JdbcTemplate and a NamedParameterJdbcTemplate that
 * share one DataSource, so positional and named calls draw on the same connections. Transactions
 * are tracked per thread: beginTransaction stores a TransactionStatus in a ThreadLocal, and a
 * commit or rollback on that same thread must follow, which clears it. Statements run in between
 * join the bound connection, because JdbcTemplate gets its connections through Spring's
 * DataSourceUtils.
 */
package info.dravedor.got.jdbc;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * JDBCExecuter over Spring's JdbcTemplate. Transactions go through DataSourceTransactionManager,
 * which binds one connection to the calling thread until commit or rollback.
 */
public class JDBCExecuterImpl implements JDBCExecuter {

    private final DataSource dataSource;
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final DataSourceTransactionManager transactionManager;
    /**
     * There is one status per thread, so concurrent threads each hold their own transaction; a
     * second begin on a thread overwrites the stored status.
     */
    private final ThreadLocal<TransactionStatus> transactionStatus = new ThreadLocal<>();

    public JDBCExecuterImpl(DataSource dataSource) {
        this.dataSource = dataSource;
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        // Wraps the same JdbcTemplate, so both templates share its DataSource and settings.
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
        // Manages the same DataSource as the templates, which lets their statements join a
        // transaction that has been begun.
        this.transactionManager = new DataSourceTransactionManager(dataSource);
    }

    @Override
    public void beginTransaction() {
        transactionStatus.set(transactionManager.getTransaction(new DefaultTransactionDefinition()));
    }

    @Override
    public void commitTransaction() {
        // Must run on the thread that called beginTransaction, because on any other thread get()
        // finds no status.
        transactionManager.commit(transactionStatus.get());
        // Cleared after the commit so the thread keeps no stale status and a later begin starts
        // fresh.
        transactionStatus.remove();
    }

    @Override
    public void rollbackTransaction() {
        transactionManager.rollback(transactionStatus.get());
        transactionStatus.remove();
    }

    /**
     * Closes the pool that DatabaseFactory made. A caller's Connection, wrapped in a
     * SingleConnectionDataSource, stays open.
     */
    @Override
    public void close() {
        if (dataSource instanceof DruidDataSource) {
            ((DruidDataSource) dataSource).close();
        }
    }

    @Override
    public void execute(String sql) {
        jdbcTemplate.execute(sql);
    }

    @Override
    public void execute(String sql, Object[] params) {
        // update binds params positionally in a PreparedStatement; the count of affected rows is
        // thrown away.
        jdbcTemplate.update(sql, params);
    }

    @Override
    public <T> T execute(String sql, Object[] params, PreparedStatementCallback<T> action) {
        return jdbcTemplate.execute(sql, (PreparedStatementCallback<T>) ps -> {
            // Parameters are bound before the caller's callback runs, so the callback receives a
            // statement that is ready to execute.
            new ArgumentPreparedStatementSetter(params).setValues(ps);
            return action.doInPreparedStatement(ps);
        });
    }

    @Override
    public void execute(String sql, Map<String, Object> params) {
        // Each :name placeholder is turned into ? and filled from the map by key.
        namedParameterJdbcTemplate.update(sql, params);
    }

    @Override
    public <T> T execute(String sql, Map<String, Object> params, PreparedStatementCallback<T> action) {
        return namedParameterJdbcTemplate.execute(sql, params, action);
    }

    @Override
    public <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException {
        return jdbcTemplate.query(sql, rse);
    }

    @Override
    public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException {
        // JdbcTemplate takes the arguments after the extractor, hence the different order.
        return jdbcTemplate.query(sql, rse, args);
    }

    @Override
    public <T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) throws DataAccessException {
        return namedParameterJdbcTemplate.query(sql, paramMap, rse);
    }

    @Override
    public String getCatalog() {
        // Borrows a pooled connection only to read its catalog, then gives it back.
        return jdbcTemplate.execute((ConnectionCallback<String>) Connection::getCatalog);
    }
}
