package info.dravedor.got;

import java.util.Collection;

/**
 * Reads the schema of one database: tables, columns and indexes.
 */
public interface Reader {

	boolean exitTable(String tableName);

	boolean exitColumn(TableField tableField);

	boolean exitColumn(TableField.ArrayItem arrayItem);

	Collection<Table> readerTables();

	/**
	 * Null when the table is missing or ignored.
	 */
	Table readerTable(String tableName);

	/**
	 * The MySQL reader returns null from both of these when the table is ignored or nothing
	 * matches.
	 */
	TableField readerColumn(String tableName, String columnName);

	TableIndex readerIndex(String tableName, String indexName);
}
