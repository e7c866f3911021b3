/*
 * Declares the full contract a dialect implementation offers: the inherited reading, JDBC
 * execution and transaction operations, plus existence checks and create, drop, rename and change
 * operations for databases, tables, columns and indexes. Overloads accept model objects
 * (TableField, its ArrayItem, TableIndex) or raw table and column names.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Reader;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;
import info.dravedor.got.jdbc.JDBCTransaction;

public interface Database extends Reader, JDBCExecuter, JDBCTransaction {

    boolean exitDatabase(String databaseName);

    /**
     * Lowest-level column check; the TableField and ArrayItem overloads in AbstractDatabase
     * resolve to it with the stored table and column names.
     */
    boolean exitColumn(String tableName, String columnName);

    boolean exitIndex(String tableName, String indexName);

    /**
     * AbstractDatabase answers this with the connection catalog.
     */
    String getDatabaseName();

    void createDatabase(String databaseName);

    void createTable(Table table);

    void createColumn(TableField tableField, TableField beforeColumn);

    void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn);

    void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn);

    void createIndex(TableIndex tableIndex);

    void dropTable(String tableName);

    void dropColumn(TableField tableField);

    void dropColumn(TableField.ArrayItem arrayItem);

    void dropColumn(String tableName, String columnName);

    void dropIndex(TableIndex tableIndex);

    void dropIndex(String tableName, String indexName);

    void renameTable(String oldTableName, String newTableName);

    void renameColumn(TableField tableField, String columnName);

    void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName);

    void changeColumn(TableField tableField);

    void changeColumn(TableField.ArrayItem arrayItem);

    void synchronizeTable(Table table);

    void synchronizeColumnOrder(Table table);

    int maximumLength(String tableName, String columnName);

    int maximumScale(String tableName, String columnName);

    /**
     * Null or empty columnNames asks whether the table holds at most one row, as AbstractDatabase
     * implements it.
     */
    boolean isUniqueColumn(String tableName, String[] columnNames);

    int getRowCount(String tableName);

    GOTDataType getGOTDataType(String typeName);

    String getColumnDataType(TableField column, TableField.ArrayItem arrayItem);

    @Override
    void close();

    DatabaseConfig getDatabaseConfig();
}
