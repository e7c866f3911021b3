/*
 * Declares the SQL operations the database layer runs: statements with no result, prepared
 * statements handed to a callback, and queries whose ResultSet an extractor turns into a value,
 * each with positional or named parameters.
 */
package info.dravedor.got.jdbc;

import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Raw JDBC on one database: statements with positional (?) or named (:name) parameters.
 */
public interface JDBCExecuter extends JDBCTransaction {

    void execute(String sql);

    void execute(String sql, Object[] params);

    <T> T execute(String sql, Object[] params, PreparedStatementCallback<T> action);

    void execute(String sql, Map<String, Object> params);

    <T> T execute(String sql, Map<String, Object> params, PreparedStatementCallback<T> action);

    <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException;

    <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException;

    <T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) throws DataAccessException;

    /**
     * On MySQL the catalog is the current database name.
     */
    String getCatalog();
}
