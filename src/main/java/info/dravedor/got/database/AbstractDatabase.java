/*
 * Gives every Database implementation a shared base: each transaction, execute, query and catalog
 * call is final and goes straight to the JDBCExecuter passed to the constructor, so subclasses
 * cannot change that delegation. On top of the query methods it builds generic checks for
 * duplicates, row counts and column existence. The dialect-specific exitColumn(String, String),
 * readerTable and readTableNames are left to subclasses. readerTables sends the names from
 * readTableNames through readerTable on a parallel stream and keeps the non-null tables.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;

public abstract class AbstractDatabase implements Database {

    /**
     * Logs under the AbstractDatabase category even when the instance is a subclass, so timing
     * messages from every dialect share one logger name.
     */
    protected Logger log = Logger.getLogger(AbstractDatabase.class);
    /**
     * Receives every transaction, execute and query call, including the SQL built by the helper
     * methods below, so those checks run through the same executer as any transaction begun on it.
     */
    private JDBCExecuter jdbcExecuter;
    /**
     * Held only to be returned by getDatabaseConfig; this class does not read it.
     */
    private DatabaseConfig databaseConfig;

    public AbstractDatabase(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        this.jdbcExecuter = jdbcExecuter;
        this.databaseConfig = databaseConfig;
    }

    @Override
    public final void beginTransaction() {
        jdbcExecuter.beginTransaction();
    }

    @Override
    public final void commitTransaction() {
        jdbcExecuter.commitTransaction();
    }

    @Override
    public final void rollbackTransaction() {
        jdbcExecuter.rollbackTransaction();
    }

    @Override
    public final void close() {
        jdbcExecuter.close();
    }

    @Override
    public final void execute(String sql) {
        jdbcExecuter.execute(sql);
    }

    @Override
    public final void execute(String sql, Object[] params) {
        jdbcExecuter.execute(sql, params);
    }

    @Override
    public final <T> T execute(String sql, Object[] params, PreparedStatementCallback<T> action) {
        return jdbcExecuter.execute(sql, params, action);
    }

    @Override
    public final void execute(String sql, Map<String, Object> params) {
        jdbcExecuter.execute(sql, params);
    }

    @Override
    public final <T> T execute(String sql, Map<String, Object> params, PreparedStatementCallback<T> action) {
        return jdbcExecuter.execute(sql, params, action);
    }

    @Override
    public final <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException {
        return jdbcExecuter.query(sql, rse);
    }

    @Override
    public final <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException {
        return jdbcExecuter.query(sql, args, rse);
    }

    @Override
    public final <T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) throws DataAccessException {
        return jdbcExecuter.query(sql, paramMap, rse);
    }

    @Override
    public final String getCatalog() {
        return jdbcExecuter.getCatalog();
    }

    /**
     * The catalog reported by the executer doubles as the database name.
     */
    @Override
    public final String getDatabaseName() {
        return getCatalog();
    }

    @Override
    public DatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    @Override
    public void synchronizeTable(final Table table) {
        if (!exitTable(table.getDBTableName())) {
            throw new ERPException(String.format("数据库%s表不存在", table.getTableName()));
        }
        throw new ERPException("功能暂未实现");
    }

    @Override
    public boolean isUniqueColumn(final String tableName, final String[] columnNames) {
        boolean unique;
        // Start time for the slow-call log at the end.
        long startTimeMillis = System.currentTimeMillis();
        // With columns, duplicates are found by grouping: for {"A","B"} on table T the SQL is
        // SELECT A FROM T GROUP BY A, B HAVING COUNT(*)>1, and the columns are unique together
        // only when that returns no row. Names go into the SQL text as given.
        if (columnNames != null && columnNames.length > 0) {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT ").append(columnNames[0]).append(" FROM ").append(tableName);
            sqlBuilder.append(" GROUP BY ");
            for (int i = 0; i < columnNames.length; i++) {
                sqlBuilder.append(columnNames[i]);
                if (i < columnNames.length - 1) {
                    sqlBuilder.append(", ");
                }
            }
            sqlBuilder.append(" HAVING COUNT(*)>1");
            String sql = sqlBuilder.toString();
            unique = query(sql, new ResultSetExtractor<Boolean>() {
                @Override
                public Boolean extractData(ResultSet rs)
                        throws SQLException, DataAccessException {
                    // Any returned group means some value combination occurs at least twice.
                    return !rs.next();
                }
            });
        } else {
            // With null or empty columnNames the check falls back to the row count: a table of
            // zero or one row counts as unique, two or more rows do not.
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT COUNT(*) FROM ").append(tableName);
            String sql = sqlBuilder.toString();
            unique = query(sql, new ResultSetExtractor<Boolean>() {
                @Override
                public Boolean extractData(ResultSet rs)
                        throws SQLException, DataAccessException {
                    // A missing count row yields false rather than an exception.
                    if (rs.next() && rs.getInt(1) <= 1) {
                        return true;
                    }
                    return false;
                }
            });
        }
        // Only calls slower than 50 ms are logged, at debug level; elapsed time is read again for
        // the message, so the logged value can be slightly above the one tested.
        if (System.currentTimeMillis() - startTimeMillis > 50) {
            log.debug(String.format("isUniqueColumn tableName：%s，columnNames：%s, timeMillis：%s ms",
                    tableName, columnNames == null ? null : Arrays.asList(columnNames),
                    (System.currentTimeMillis() - startTimeMillis)));
        }
        return unique;
    }

    @Override
    public int getRowCount(String tableName) {
        long startTimeMillis = System.currentTimeMillis();
        // COUNT(RecId) counts rows whose RecId is not null, so the table must have a RecId column.
        String sql = String.format("SELECT COUNT(RecId) FROM %s", tableName);
        int rowCount = query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
                // No result row gives 0.
                return rs.next() ? rs.getInt(1) : 0;
            }
        });
        if (System.currentTimeMillis() - startTimeMillis > 50) {
            log.debug(String.format("getRowCount tableName:%s, timeMillis：%s ms",
                    tableName, (System.currentTimeMillis() - startTimeMillis)));
        }
        return rowCount;
    }

    @Override
    public boolean exitColumn(TableField column) {
        // A Component field has no single column of its own; it exists only if every array-item
        // column exists, and an empty item list counts as existing.
        if (column.getDataType() == GOTDataType.Component) {
            final List<TableField.ArrayItem> arrayItems = column.getArrayItems();
            for (final TableField.ArrayItem arrayItem : arrayItems) {
                if (!exitColumn(arrayItem)) {
                    return false;
                }
            }
            return true;
        }
        // The field's table name is mapped to its stored form before the dialect-specific lookup.
        final String tableName = this.formatTableName(column.getDBTableName());
        final String columnName = column.getDBFieldName();
        return this.exitColumn(tableName, columnName);
    }

    @Override
    public boolean exitColumn(final TableField.ArrayItem arrayItem) {
        final TableField column = arrayItem.getTableField();
        final String tableName = this.formatTableName(column.getDBTableName());
        // Array-item columns are named field, underscore, item: field Price with item Max checks
        // column Price_Max.
        final String columnName = column.getDBFieldName() + "_" + arrayItem.getItemName();
        return this.exitColumn(tableName, columnName);
    }

    /**
     * Maps a dotted name to a stored table name: the part before the last dot has its dots turned
     * into underscores and is joined to the last part with a dollar sign, so a.b.Order becomes
     * a_b$Order; a name without a dot is returned unchanged.
     */
    protected String formatTableName(final String tableName) {
        if (tableName.contains(".")) {
            final String solutionName = tableName.substring(0, tableName.lastIndexOf("."));
            final String simpleEntityName = tableName.substring(tableName.lastIndexOf(".") + 1);
            final String dbTableName = solutionName.replace(".", "_") + "$" + simpleEntityName;
            return dbTableName;
        }
        return tableName;
    }

    @Override
    public Collection<Table> readerTables() {
        final boolean parallel = true;
        final long startTimeMillis = System.currentTimeMillis();
        List<Table> tables;
        if (parallel) {
            // readerTable is called from several threads at once, so implementations must tolerate
            // concurrent calls; tables returned as null are dropped, and the list keeps the order
            // of readTableNames.
            tables = this.readTableNames().parallelStream().map(tableName -> readerTable(tableName))
                    .filter(table -> table != null).collect(Collectors.toList());
        } else {
            tables = this.readTableNames().stream().map(tableName -> readerTable(tableName)).collect(Collectors.toList());
        }
        // Total time is logged at debug on every call, unlike the 50 ms threshold used by the
        // other methods.
        log.debug(String.format("reader database tables %s ms", (System.currentTimeMillis() - startTimeMillis)));
        return tables;
    }

    /**
     * Names of the tables to load; readerTables passes each entry to readerTable.
     */
    protected abstract List<String> readTableNames();

}
