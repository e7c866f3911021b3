/*
 * Turns GOT's table model into MySQL DDL and reads MySQL schemas back into that model through
 * information_schema. Write methods build CREATE, ALTER and DROP text with backquoted names and
 * pass it to the inherited execute. Existence checks and reads go through the inherited query,
 * each with a small ResultSetExtractor. A Component field never gets a column of its own: it is
 * spread over one column per array item, named field_item, and every create, rename, change and
 * drop expands it that way. Types cross over through getColumnDataType and getGOTDataType, and the
 * primary key is translated between MySQL's PRIMARY and the model's RecIdx.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Package-private, so only code in info.dravedor.got.database can construct it.
 */
class MySQLDatabaseImpl extends AbstractDatabase {

	// The primary key's name in MySQL, and the logical name it is read back under.
	private static final String PRIMARY = "PRIMARY";
	private static final String RECIDX = "RecIdx";

	public MySQLDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		super(jdbcExecuter, databaseConfig);
	}

	public boolean exitDatabase(String databaseName) {
		// COUNT(*) is 1 when the schema exists and 0 when it does not, and CountExtractor turns
		// that into true or false.
		String sql = "SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME=?";
		return query(sql, new Object[] { databaseName }, new CountExtractor());
	}

	public void createDatabase(String databaseName) {
		// There is no IF NOT EXISTS, so MySQL fails when the database already exists; exitDatabase
		// can be asked first.
		execute(String.format("CREATE DATABASE `%s`", databaseName));
	}

	public void createTable(Table table) {
		StringBuilder sqlBuilder = new StringBuilder();
		// The name goes through getDBTableName, so a table with a tableId and the name s.t.E is
		// created as s_t$E.
		sqlBuilder.append(String.format("CREATE TABLE `%s` (", table.getDBTableName()));

		for (TableField tableField : table.getTableFields()) {
			// A Component field is split into one column per array item, named <field>_<item>.
			if (tableField.getDataType() == GOTDataType.Component) {
				for (ArrayItem arrayItem : tableField.getArrayItems()) {
					// Every column clause ends with a comma because the PRIMARY KEY clause always
					// follows it, so no comma is left hanging before the closing parenthesis.
					sqlBuilder.append(String.format("`%s` %s", itemColumnName(arrayItem), getItemDefinition(arrayItem))).append(",");
				}
			} else {
				sqlBuilder.append(String.format("`%s` %s", tableField.getDBFieldName(), getColumnDefinition(tableField))).append(",");
			}
		}

		// 主键
		sqlBuilder.append("PRIMARY KEY ").append(indexColumns(table.getPrimaryIndex()));

		// 索引
		for (TableIndex index : table.getTableIndexs()) {
			// The primary key is written above, so it is skipped here. That clause needs a primary
			// index, because indexColumns reads the fields of whatever getPrimaryIndex returns.
			// Each other index gets a leading comma, for example ,UNIQUE INDEX `ix` (`a`,`b`).
			if (!index.isPrimarykey()) {
				sqlBuilder.append(String.format(",%sINDEX `%s` %s", index.isUnique() ? "UNIQUE " : "", index.getDBIndexName(), indexColumns(index)));
			}
		}

		// Example result: CREATE TABLE `t` (`a` bigint AUTO_INCREMENT NOT NULL,`b` varchar(20) NOT
		// NULL,PRIMARY KEY (`a`),INDEX `ix` (`b`)).
		sqlBuilder.append(")");

		execute(sqlBuilder.toString());
	}

	/**
	 * The new column goes after beforeColumn, after its last item column when that is a Component.
	 * A null beforeColumn adds the column at the end.
	 */
	public void createColumn(TableField tableColumn, TableField beforeColumn) {
		// Worked out once because the position chain of every item starts from it.
		String afterColumn = lastColumnName(beforeColumn);

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));

		if (tableColumn.getDataType() == GOTDataType.Component) {
			List<ArrayItem> arrayItems = tableColumn.getArrayItems();
			for (int j = 0; j < arrayItems.size(); j++) {
				ArrayItem arrayItem = arrayItems.get(j);
				// Each item follows the item before it; the first one follows afterColumn.
				ArrayItem firstArrayItem = tableColumn.getFirstArrayItem(arrayItem);
				// Fields f with items x and y, added after column c, give ADD `f_x` ... AFTER `c`,
				// ADD `f_y` ... AFTER `f_x`, all in one ALTER TABLE.
				String itemAfterColumn = firstArrayItem == null ? afterColumn : itemColumnName(firstArrayItem);
				sqlBuilder.append(String.format("ADD `%s` %s%s", itemColumnName(arrayItem), getItemDefinition(arrayItem), after(itemAfterColumn)));

				// Commas go only between the ADD clauses, never after the last one.
				if (j < arrayItems.size() - 1) {
					sqlBuilder.append(",");
				}
			}
		} else {
			sqlBuilder.append(String.format("ADD `%s` %s%s", tableColumn.getDBFieldName(), getColumnDefinition(tableColumn), after(afterColumn)));
		}

		execute(sqlBuilder.toString());
	}

	public void createColumn(ArrayItem arrayItem, TableField beforeColumn) {
		createItemColumn(arrayItem, lastColumnName(beforeColumn));
	}

	@Override
	public void createColumn(ArrayItem arrayItem, ArrayItem beforeColumn) {
		// A null beforeColumn leaves out the AFTER clause, so MySQL adds the column at the end of
		// the table.
		createItemColumn(arrayItem, beforeColumn == null ? null : itemColumnName(beforeColumn));
	}

	private void createItemColumn(ArrayItem arrayItem, String afterColumn) {
		// The table name is taken from the item's owning field.
		String sql = String.format("ALTER TABLE `%s` ADD `%s` %s%s", arrayItem.getTableField().getDBTableName(), itemColumnName(arrayItem),
				getItemDefinition(arrayItem), after(afterColumn));

		execute(sql);
	}

	/**
	 * The field's column, its last item column when it is a Component, or null for a null field.
	 */
	private String lastColumnName(TableField tableField) {
		if (tableField == null) {
			return null;
		}
		return tableField.getDataType() == GOTDataType.Component ? itemColumnName(tableField.getLastArrayItem()) : tableField.getDBFieldName();
	}

	private String after(String afterColumn) {
		// Gives an empty string for null, which places the column last; a name such as c gives
		// AFTER `c`.
		return afterColumn == null ? "" : String.format(" AFTER `%s`", afterColumn);
	}

	private String itemColumnName(ArrayItem arrayItem) {
		// Item column names are built here and only here: field addr with item city gives
		// addr_city. Item creation, renaming, changing and dropping all depend on this format.
		return String.format("%s_%s", arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName());
	}

	/**
	 * The same rules as SQL Server's: AUTO_INCREMENT or else the default when it is not null, and
	 * only date, time and binary/text types honour allowNull.
	 */
	private String getColumnDefinition(TableField tableField) {
		StringBuilder sqlBuilder = new StringBuilder();
		// A null item is passed because only the Component branch of getColumnDataType reads it.
		sqlBuilder.append(getColumnDataType(tableField, null));

		if (tableField.isAutoIncrement()) {
			sqlBuilder.append(" AUTO_INCREMENT");
		} else {
			sqlBuilder.append(defaultClause(tableField.getDefaultValue()));
		}

		GOTDataType dataType = tableField.getDataType();
		if (dataType == GOTDataType.Date || dataType == GOTDataType.Time || dataType == GOTDataType.DateTime || dataType == GOTDataType.Blob
				|| dataType == GOTDataType.Clob) {
			// 只有日期型和二进制类型允许为空
			sqlBuilder.append(tableField.isAllowNull() ? " NULL" : " NOT NULL");
		} else {
			// So String, Long, Decimal, Boolean and Enum columns are created NOT NULL even when
			// allowNull is true.
			sqlBuilder.append(" NOT NULL");
		}

		return sqlBuilder.toString();
	}

	private String getItemDefinition(ArrayItem arrayItem) {
		TableField tableField = arrayItem.getTableField();
		// An item column always honours allowNull, but reads it from the owning field. All items
		// of one Component therefore share their nullability, while each item keeps its own
		// default.
		return getColumnDataType(tableField, arrayItem) + defaultClause(arrayItem.getDefaultValue()) + (tableField.isAllowNull() ? " NULL" : " NOT NULL");
	}

	private String defaultClause(String defaultValue) {
		// Every default is written as a quoted literal: a default of 0 becomes DEFAULT '0'.
		return defaultValue == null ? "" : String.format(" DEFAULT '%s'", defaultValue);
	}

	private String indexColumns(TableIndex tableIndex) {
		// Quotes each DB index field and joins the list in parentheses: fields a and b give
		// (`a`,`b`).
		return tableIndex.getDBIndexFields().stream().map(indexField -> String.format("`%s`", indexField)).collect(Collectors.joining(",", "(", ")"));
	}

	public void createIndex(TableIndex tableIndex) {
		String sql;
		if (tableIndex.isPrimarykey()) {
			// No index name is given for a primary key; MySQL names it PRIMARY itself.
			sql = String.format("ALTER TABLE `%s` ADD PRIMARY KEY %s", tableIndex.getDBTableName(), indexColumns(tableIndex));
		} else {
			sql = String.format("CREATE %sINDEX `%s` ON `%s` %s", tableIndex.isUnique() ? "UNIQUE " : "", tableIndex.getDBIndexName(), tableIndex.getDBTableName(),
					indexColumns(tableIndex));
		}

		execute(sql);
	}

	public void dropTable(String tableName) {
		// The formatTableName form is used for both the existence check and the DROP, and a table
		// that is not there is skipped without an error.
		tableName = formatTableName(tableName);

		if (exitTable(tableName)) {
			execute(String.format("DROP TABLE `%s`", tableName));
		}
	}

	public void renameTable(String sourceName, String targetName) {
		// When the source table is absent or the target name is already taken, a RuntimeException
		// is thrown instead of running the statement.
		if (exitTable(sourceName) && !exitTable(targetName)) {
			execute(String.format("RENAME TABLE `%s` TO `%s`", sourceName, targetName));
		} else {
			throw new RuntimeException(String.format("重命名失败【%s-->%s】, 源名称表不存在或目标表名重复", sourceName, targetName));
		}
	}

	public void renameColumn(TableField tableColumn, String targetColumnName) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			// Each item column is renamed separately; only the field prefix changes.
			for (ArrayItem arrayItem : tableColumn.getArrayItems()) {
				// targetColumnName becomes the new field prefix: item city of field addr, renamed
				// to home, becomes home_city.
				renameColumn(arrayItem, targetColumnName, arrayItem.getItemName());
			}
		} else {
			// RENAME COLUMN changes only the name and leaves the type, default and nullability as
			// they are.
			execute(String.format("ALTER TABLE `%s` RENAME COLUMN `%s` TO `%s`", tableColumn.getDBTableName(), tableColumn.getDBFieldName(), targetColumnName));
		}
	}

	public void renameColumn(ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
		execute(String.format("ALTER TABLE `%s` RENAME COLUMN `%s` TO `%s_%s`", arrayItem.getTableField().getDBTableName(), itemColumnName(arrayItem),
				targetColumnName, targetArrayItemName));
	}

	/**
	 * MODIFY rewrites the whole definition, so the default is written again to keep it.
	 */
	public void changeColumn(TableField tableColumn) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			for (ArrayItem arrayItem : tableColumn.getArrayItems()) {
				changeColumn(arrayItem);
			}
			// A Component has no column of its own, so nothing is left to modify once its items
			// are done.
			return;
		}

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(String.format("ALTER TABLE `%s` MODIFY `%s` %s", tableColumn.getDBTableName(), tableColumn.getDBFieldName(),
				getColumnDataType(tableColumn, null)));
		// AUTO_INCREMENT and a DEFAULT exclude each other, as in getColumnDefinition.
		sqlBuilder.append(tableColumn.isAutoIncrement() ? " AUTO_INCREMENT" : defaultClause(tableColumn.getDefaultValue()));
		// Here allowNull is applied to every type, not only to the date, time and binary/text
		// types that getColumnDefinition limits it to.
		sqlBuilder.append(tableColumn.isAllowNull() ? " NULL" : " NOT NULL");

		execute(sqlBuilder.toString());
	}

	public void changeColumn(ArrayItem arrayItem) {
		// An item is modified with the same definition it was created with, so its default and its
		// field's nullability are kept.
		execute(String.format("ALTER TABLE `%s` MODIFY `%s` %s", arrayItem.getTableField().getDBTableName(), itemColumnName(arrayItem), getItemDefinition(arrayItem)));
	}

	public void dropColumn(TableField column) {
		if (column.getDataType() == GOTDataType.Component) {
			// Each item is dropped on its own, with its own existence check, so items that are
			// already gone cause no error.
			for (ArrayItem arrayItem : column.getArrayItems()) {
				dropColumn(arrayItem);
			}
		} else {
			dropColumn(column.getDBTableName(), column.getDBFieldName());
		}
	}

	public void dropColumn(String tableName, String columnName) {
		// Dropping a column that does not exist does nothing instead of failing.
		if (exitColumn(tableName, columnName)) {
			execute(String.format("ALTER TABLE `%s` DROP COLUMN `%s`", tableName, columnName));
		}
	}

	public void dropColumn(ArrayItem arrayItem) {
		dropColumn(arrayItem.getTableField().getDBTableName(), itemColumnName(arrayItem));
	}

	public void dropIndex(TableIndex index) {
		// As on SQL Server, the primary key is dropped without an existence check.
		if (index.isPrimarykey()) {
			execute(String.format("ALTER TABLE `%s` DROP PRIMARY KEY", index.getDBTableName()));
		} else if (exitIndex(index)) {
			execute(String.format("DROP INDEX `%s` ON `%s`", index.getDBIndexName(), index.getDBTableName()));
		}
	}

	public void dropIndex(String tableName, String indexName) {
		if (exitIndex(tableName, indexName)) {
			execute(String.format("DROP INDEX `%s` ON `%s`", indexName, tableName));
		}
	}

	public boolean exitTable(String tableName) {
		// TABLE_SCHEMA=DATABASE() limits the lookup to the connection's current schema, so a table
		// with the same name in another schema does not count.
		String sql = "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?";
		return query(sql, new Object[] { formatTableName(tableName) }, new CountExtractor());
	}

	public boolean exitColumn(String tableName, String columnName) {
		String sql = "SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND COLUMN_NAME=?";
		return query(sql, new Object[] { formatTableName(tableName), columnName }, new CountExtractor());
	}

	public boolean exitIndex(TableIndex index) {
		// STATISTICS lists the primary key under the name PRIMARY, so that name is looked up
		// instead of the index's own.
		return exitIndex(index.getDBTableName(), index.isPrimarykey() ? PRIMARY : index.getDBIndexName());
	}

	public boolean exitIndex(String tableName, String indexName) {
		// STATISTICS holds one row per index column, so the index names are counted.
		String sql = "SELECT COUNT(DISTINCT INDEX_NAME) FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND INDEX_NAME=?";
		// The table name is used as given here, while exitTable and exitColumn pass it through
		// formatTableName.
		return query(sql, new Object[] { tableName, indexName }, new CountExtractor());
	}

	/**
	 * Puts the table's columns in the order of getTableFields, a Component's items in item order.
	 * Each column is written again with the definition the table gives it.
	 */
	public void synchronizeColumnOrder(Table table) {
		// Every MODIFY clause goes into one ALTER TABLE, and each clause's position depends on the
		// clause before it, so the list must keep the order of getTableFields.
		List<String> definitions = new ArrayList<>();
		String afterColumn = null;
		for (TableField tableField : table.getTableFields()) {
			if (tableField.getDataType() == GOTDataType.Component) {
				for (ArrayItem arrayItem : tableField.getArrayItems()) {
					definitions.add(String.format("MODIFY `%s` %s%s", itemColumnName(arrayItem), getItemDefinition(arrayItem), position(afterColumn)));
					// afterColumn always names the column placed last. Fields a, Component c with
					// items x and y, then b, give: a FIRST, c_x AFTER a, c_y AFTER c_x, b AFTER
					// c_y.
					afterColumn = itemColumnName(arrayItem);
				}
			} else {
				definitions.add(String.format("MODIFY `%s` %s%s", tableField.getDBFieldName(), getColumnDefinition(tableField), position(afterColumn)));
				afterColumn = tableField.getDBFieldName();
			}
		}

		// A table with no fields sends no statement.
		if (!definitions.isEmpty()) {
			execute(String.format("ALTER TABLE `%s` %s", table.getDBTableName(), String.join(", ", definitions)));
		}
	}

	private String position(String afterColumn) {
		// Only the first column placed gets FIRST; every later column is placed AFTER the one
		// before it.
		return afterColumn == null ? " FIRST" : after(afterColumn);
	}

	@Override
	protected List<String> readTableNames() {
		// TABLE_TYPE 'BASE TABLE' keeps views out of the list.
		String sql = "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_TYPE=?";
		List<String> tableNames = query(sql, new Object[] { "BASE TABLE" }, new ResultSetExtractor<List<String>>() {

			public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
				List<String> tableNames = new ArrayList<>();
				while (rs.next()) {
					tableNames.add(rs.getString(1));
				}
				return tableNames;
			}
		});

		// 忽略表
		return tableNames.stream().filter(tableName -> !getDatabaseConfig().ignoreReader(tableName)).collect(Collectors.toList());
	}

	@Override
	public Table readerTable(final String tableName) {
		log.debug(new StringBuilder("Reader Table :").append(tableName).toString());

		// 忽略表
		if (getDatabaseConfig().ignoreReader(tableName) || !exitTable(tableName)) {
			return null;
		}

		try {
			Table table = new Table();
			table.setTableName(tableName);
			// A null name makes the queries return every column and every index of the table.
			table.addAllTableField(queryColumns(tableName, null));
			table.addAllTableIndex(queryIndexs(tableName, null));
			return table;
		} catch (Exception e) {
			// Any failure while reading is rethrown with the table name in the message, and the
			// cause is kept.
			throw new RuntimeException(String.format("读取%s表错误", tableName), e);
		}
	}

	@Override
	public TableField readerColumn(String tableName, String columnName) {
		log.debug(String.format("Reader Column:%s %s", tableName, columnName));

		// 忽略表
		if (getDatabaseConfig().ignoreReader(tableName)) {
			// Unlike readerTable, no existence check is made: a missing table or column just gives
			// no rows, and so null.
			return null;
		}

		List<TableField> tableFields = queryColumns(tableName, columnName);
		// The name filter leaves at most one row, so the first element is the requested column.
		return tableFields.isEmpty() ? null : tableFields.get(0);
	}

	/**
	 * The primary key is looked up under its logical name RecIdx.
	 */
	@Override
	public TableIndex readerIndex(String tableName, String indexName) {
		log.debug(String.format("Reader Index:%s %s", tableName, indexName));

		// 忽略表
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}

		// RecIdx is translated to PRIMARY for the lookup, and queryIndexs maps the name back, so
		// the result is still called RecIdx.
		List<TableIndex> tableIndexs = queryIndexs(tableName, RECIDX.equals(indexName) ? PRIMARY : indexName);
		return tableIndexs.isEmpty() ? null : tableIndexs.get(0);
	}

	/**
	 * The table's columns in column order, or only the one named when columnName is not null.
	 */
	private List<TableField> queryColumns(final String tableName, String columnName) {
		// MariaDB, unlike MySQL, quotes a literal default ('abc') and reports a missing default of a
		// nullable column as the text NULL, so the server is read with each row.
		String sql = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE, COLUMN_DEFAULT, EXTRA,"
				+ " VERSION() LIKE '%MariaDB%' MARIADB FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?";
		List<Object> params = new ArrayList<>();
		params.add(tableName);
		if (columnName != null) {
			// The placeholder and its parameter are added together, so their order always matches.
			sql += " AND COLUMN_NAME=?";
			params.add(columnName);
		}
		// ORDINAL_POSITION is the table's physical column order.
		sql += " ORDER BY ORDINAL_POSITION";

		return query(sql, params.toArray(), new ResultSetExtractor<List<TableField>>() {

			public List<TableField> extractData(ResultSet rs) throws SQLException, DataAccessException {
				List<TableField> tableFields = new ArrayList<>();

				while (rs.next()) {
					TableField tableField = new TableField();
					tableField.setTableName(tableName);
					tableField.setFieldName(rs.getString("COLUMN_NAME"));
					// getGOTDataType throws for any DATA_TYPE outside the ten it knows, so a table
					// with a float column cannot be read and readerTable wraps that error.
					tableField.setDataType(getGOTDataType(rs.getString("DATA_TYPE")));

					// Only varchar has a length that fits; text and blob lengths run to 4 GB.
					if (tableField.getDataType() == GOTDataType.String) {
						tableField.setMax_length(rs.getInt("CHARACTER_MAXIMUM_LENGTH"));
					}

					// Both values are read for every column; getInt gives 0 where
					// information_schema holds NULL, as it does for non-numeric types.
					tableField.setPrecision(rs.getInt("NUMERIC_PRECISION"));
					tableField.setScale(rs.getInt("NUMERIC_SCALE"));
					tableField.setAllowNull("YES".equals(rs.getString("IS_NULLABLE")));

					String defaultValue = rs.getString("COLUMN_DEFAULT");
					if (defaultValue != null && rs.getBoolean("MARIADB")) {
						if ("NULL".equals(defaultValue)) {
							defaultValue = null;
						} else if (defaultValue.length() >= 2 && defaultValue.startsWith("'") && defaultValue.endsWith("'")) {
							// On MariaDB, 'it''s' becomes it's: the outer quotes are cut and
							// doubled quotes are collapsed. MySQL's value is kept as it is.
							defaultValue = defaultValue.substring(1, defaultValue.length() - 1).replace("''", "'");
						}
					}
					tableField.setDefaultValue(defaultValue);

					// EXTRA can hold more than one flag, so a substring test is used.
					tableField.setAutoIncrement(rs.getString("EXTRA").contains("auto_increment"));

					tableFields.add(tableField);
				}

				return tableFields;
			}
		});
	}

	/**
	 * The table's indexes, or only the one named when indexName is not null. The primary key comes
	 * back under its logical name RecIdx.
	 */
	private List<TableIndex> queryIndexs(final String tableName, String indexName) {
		String sql = "SELECT INDEX_NAME, NON_UNIQUE, COLUMN_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?";
		List<Object> params = new ArrayList<>();
		params.add(tableName);
		if (indexName != null) {
			sql += " AND INDEX_NAME=?";
			params.add(indexName);
		}
		// SEQ_IN_INDEX keeps a composite index's columns in their key order.
		sql += " ORDER BY INDEX_NAME, SEQ_IN_INDEX";

		return query(sql, params.toArray(), new ResultSetExtractor<List<TableIndex>>() {

			public List<TableIndex> extractData(ResultSet rs) throws SQLException, DataAccessException {
				// Rows come one per index column, grouped by the ORDER BY. The map merges them
				// into one TableIndex per name and keeps them in the order they were first seen.
				Map<String, TableIndex> tableIndexs = new LinkedHashMap<>();

				while (rs.next()) {
					String indexName = rs.getString("INDEX_NAME");
					TableIndex tableIndex = tableIndexs.get(indexName);
					if (tableIndex == null) {
						tableIndex = new TableIndex();
						tableIndex.setTableName(tableName);
						tableIndex.setPrimarykey(PRIMARY.equals(indexName));
						// The map key stays MySQL's own name, PRIMARY, while the object carries
						// RecIdx.
						tableIndex.setIndexName(tableIndex.isPrimarykey() ? RECIDX : indexName);
						// NON_UNIQUE is read from the index's first row only; it has the same
						// value on every row of one index.
						tableIndex.setUnique(rs.getInt("NON_UNIQUE") == 0);
						tableIndexs.put(indexName, tableIndex);
					}
					// Columns are added in SEQ_IN_INDEX order, so a composite key keeps its column
					// order.
					tableIndex.addIndexField(rs.getString("COLUMN_NAME"));
				}

				// The list is sorted by MySQL index name, because the map keeps the order of the
				// query.
				return new ArrayList<>(tableIndexs.values());
			}
		});
	}

	public int maximumLength(String tableName, String columnName) {
		// CHAR_LENGTH counts characters, not bytes. MAX over an empty table or an all-NULL column
		// is NULL, which IntExtractor returns as 0.
		String sql = String.format("SELECT MAX(CHAR_LENGTH(`%s`)) FROM `%s`", columnName, formatTableName(tableName));
		return query(sql, new IntExtractor());
	}

	public int maximumScale(String tableName, String columnName) {
		// The digits after the decimal point, trailing zeros left out: 12.345000 gives 3, 12 gives 0.
		String sql = String.format("SELECT MAX(CASE WHEN LOCATE('.', CAST(`%s` AS CHAR))>0 THEN CHAR_LENGTH(TRIM(TRAILING '0' FROM SUBSTRING_INDEX(CAST(`%s` AS CHAR), '.', -1)))"
				+ " ELSE 0 END) FROM `%s`", columnName, columnName, formatTableName(tableName));
		return query(sql, new IntExtractor());
	}

	@Override
	public GOTDataType getGOTDataType(String columnType) {

		// Matched against DATA_TYPE values, which carry no length (varchar, not varchar(50)).
		// Every GOT type except Component maps back from the name that getColumnDataType writes
		// for it, so item columns read back as String.
		if ("varchar".equals(columnType)) {
			return GOTDataType.String;
		} else if ("longtext".equals(columnType)) {
			return GOTDataType.Clob;
		} else if ("bigint".equals(columnType)) {
			return GOTDataType.Long;
		} else if ("decimal".equals(columnType)) {
			return GOTDataType.Decimal;
		} else if ("date".equals(columnType)) {
			return GOTDataType.Date;
		} else if ("time".equals(columnType)) {
			return GOTDataType.Time;
		} else if ("tinyint".equals(columnType)) {
			// Every tinyint reads as Boolean and every int reads as Enum, whatever the column's
			// width.
			return GOTDataType.Boolean;
		} else if ("int".equals(columnType)) {
			return GOTDataType.Enum;
		} else if ("longblob".equals(columnType)) {
			return GOTDataType.Blob;
		} else if ("datetime".equals(columnType)) {
			return GOTDataType.DateTime;
		} else {
			throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
		}
	}

	@Override
	public String getColumnDataType(TableField field, ArrayItem arrayItem) {
		GOTDataType dataType = field.getDataType();

		if (dataType == GOTDataType.String) {
			return String.format("varchar(%s)", field.getMax_length());
		} else if (dataType == GOTDataType.Long) {
			return "bigint";
		} else if (dataType == GOTDataType.Decimal) {
			// The precision is always 26 and only the scale comes from the field: scale 4 gives
			// decimal(26,4).
			return String.format("decimal(26,%s)", field.getScale());
		} else if (dataType == GOTDataType.Date) {
			return "date";
		} else if (dataType == GOTDataType.Time) {
			return "time";
		} else if (dataType == GOTDataType.Boolean) {
			return "tinyint";
		} else if (dataType == GOTDataType.Enum) {
			return "int";
		} else if (dataType == GOTDataType.Component) {
			// Item columns are always varchar, sized by the item's own max length, not the
			// field's.
			if (arrayItem.getDataType() == GOTDataType.String) {
				return String.format("varchar(%s)", arrayItem.getMax_length());
			} else {
				throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
			}
		} else if (dataType == GOTDataType.Blob) {
			return "longblob";
		} else if (dataType == GOTDataType.Clob) {
			return "longtext";
		} else if (dataType == GOTDataType.DateTime) {
			return "datetime";
		} else {
			throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
		}
	}

	/**
	 * True when a COUNT(*) query counted exactly one.
	 */
	private static class CountExtractor implements ResultSetExtractor<Boolean> {
		public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
			return rs.next() && rs.getInt(1) == 1;
		}
	}

	/**
	 * The first column of the first row, 0 when there is no row or the value is NULL.
	 */
	private static class IntExtractor implements ResultSetExtractor<Integer> {
		public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}
}
