/*
 * Translates the program's table model into SQL Server DDL and reads SQL Server catalog views back
 * into that model. Create, alter, rename and drop methods each build one statement string, or one
 * per array item for Component fields, and pass it to the inherited execute. Existence checks and
 * readers run parameterised queries against sys.tables, sys.columns, sys.indexes and
 * sys.default_constraints through query with a ResultSetExtractor. getColumnDataType and
 * getGOTDataType are the two directions of the type mapping, and the readers depend on
 * getGOTDataType, so only the type names it lists can be read. Primary keys are named PK_<tableId>
 * and defaults DF_<tableId>_<fieldId>[_<itemId>], and exitIndex and dropIndex rebuild these names
 * to find what the create methods made. A primary key is reported under the logical index name
 * RecIdx, which readerIndex turns back into the real constraint name.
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
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Declares no fields of its own; every statement goes through the executor and configuration
 * handed to AbstractDatabase.
 */
class SQLServerDatabaseImpl extends AbstractDatabase {

	public SQLServerDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		super(jdbcExecuter, databaseConfig);
	}

	/**
	 * Counts sys.databases rows with the given name and returns true only when the count is
	 * exactly 1, so no row or any other count gives false.
	 */
	public boolean exitDatabase(String databaseName) {
		String sql = "SELECT COUNT(*) FROM sys.databases WHERE name=?";
		return query(sql, new Object[] { databaseName }, new ResultSetExtractor<Boolean>() {

			public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next() && rs.getInt(1) == 1) {
					return true;
				}
				return false;
			}
		});
	}

	public void createDatabase(String databaseName) {
		// The name is bracket-quoted and written into the text, because CREATE DATABASE takes no
		// bound parameter for its name.
		String sql = String.format("CREATE DATABASE [%s]", databaseName);

		execute(sql);
	}

	/**
	 * Builds one CREATE TABLE string. Each column definition ends in a comma, so the PRIMARY KEY
	 * constraint can follow without a separator check. CREATE INDEX text for the non-primary
	 * indexes is appended after the closing parenthesis in the same string, and that string is
	 * passed to execute.
	 */
	public void createTable(Table table) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(String.format("CREATE TABLE [%s] (", table.getDBTableName()));

		List<TableField> tableFields = table.getTableFields();
		for (int i = 0; i < tableFields.size(); i++) {
			TableField tableField = tableFields.get(i);
			// A Component field has no column of its own; each array item becomes a column named
			// <field>_<item>, e.g. field addr with items city and zip gives [addr_city] and
			// [addr_zip].
			if (tableField.getDataType() == GOTDataType.Component) {
				for (int j = 0; j < tableField.getArrayItems().size(); j++) {
					TableField.ArrayItem arrayItem = tableField.getArrayItems().get(j);
					sqlBuilder.append(String.format("[%s_%s]", tableField.getDBFieldName(), arrayItem.getItemName()))
							.append(" ").append(getColumnDataType(tableField, arrayItem));

					// IDENTITY and a default constraint exclude each other here; otherwise each
					// item gets a default named DF_<tableId>_<fieldId>_<itemId>, so two items of
					// the same field get distinct constraint names.
					if (tableField.isAutoIncrement()) {
						sqlBuilder.append(" ").append("IDENTITY");
					} else {
						sqlBuilder.append(" ").append(String.format("CONSTRAINT [DF_%s_%s_%s] DEFAULT ('%s')",
								table.getTableId(), tableField.getFieldId(), arrayItem.getItemId(), arrayItem.getDefaultValue()));
					}

					sqlBuilder.append(" ").append(tableField.isAllowNull() ? "NULL" : "NOT NULL");
					sqlBuilder.append(",");
				}
			} else {
				sqlBuilder.append(String.format("[%s]", tableField.getDBFieldName())).append(" ").append(getColumnDefinition(tableField));
				sqlBuilder.append(",");
			}
		}

		// 主键
		TableIndex primaryIndex = table.getPrimaryIndex();
		// The table must have a primary index, since its field list is read right after. The
		// fields are written as given, without brackets, and the name PK_<tableId> is the one
		// exitIndex and dropIndex rebuild.
		sqlBuilder.append(String.format("CONSTRAINT [PK_%s]", table.getTableId())).append(" ").append("PRIMARY KEY ");
		sqlBuilder.append("(");

		List<String> indexFields = primaryIndex.getIndexFields();
		for (int j = 0; j < indexFields.size(); j++) {
			sqlBuilder.append(indexFields.get(j));

			if (j < indexFields.size() - 1) {
				sqlBuilder.append(",");
			}
		}

		sqlBuilder.append(")");

		// Closes the column list opened by CREATE TABLE.
		sqlBuilder.append(")");

		// 索引
		List<TableIndex> tableIndexs = table.getTableIndexs();
		for (int i = 0; i < tableIndexs.size(); i++) {
			TableIndex index = tableIndexs.get(i);
			// The primary index is skipped because the PK constraint above already creates it.
			if (!index.isPrimarykey()) {

				sqlBuilder.append("CREATE ");
				if (index.isUnique()) {
					sqlBuilder.append("UNIQUE ");
				}

				sqlBuilder.append(String.format("INDEX [%s] ON [%s]", index.getIndexName(), table.getDBTableName()));

				sqlBuilder.append("(");

				indexFields = index.getIndexFields();
				for (int j = 0; j < indexFields.size(); j++) {
					sqlBuilder.append(indexFields.get(j));

					if (j < indexFields.size() - 1) {
						sqlBuilder.append(",");
					}
				}

				sqlBuilder.append(")");
			}
		}

		String sql = sqlBuilder.toString();

		execute(sql);
	}

	/**
	 * beforeColumn is not used, because ALTER TABLE ADD places the new column last and column
	 * order cannot be changed afterwards (see synchronizeColumnOrder).
	 */
	public void createColumn(TableField tableColumn, TableField beforeColumn) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));

		// For a Component field all item columns go into one ADD clause, comma-separated, so a
		// single statement adds them all; IDENTITY is not considered here, so each item always
		// gets a default constraint.
		if (tableColumn.getDataType() == GOTDataType.Component) {
			List<ArrayItem> arrayItems = tableColumn.getArrayItems();
			if (arrayItems.size() > 0) {
				sqlBuilder.append("ADD ");
			}

			for (int j = 0; j < arrayItems.size(); j++) {
				TableField.ArrayItem arrayItem = arrayItems.get(j);
				sqlBuilder
						.append(String.format("[%s_%s] %s", tableColumn.getDBFieldName(), arrayItem.getItemName(), getColumnDataType(tableColumn, arrayItem)));
				sqlBuilder.append(String.format(" CONSTRAINT [DF_%s_%s_%s] DEFAULT ('%s')", tableColumn.getTableId(), tableColumn.getFieldId(), arrayItem.getItemId(),
						arrayItem.getDefaultValue()));
				sqlBuilder.append(" ").append(tableColumn.isAllowNull() ? "NULL" : "NOT NULL");

				if (j < arrayItems.size() - 1) {
					sqlBuilder.append(",");
				}
			}
		} else {
			// Non-component columns reuse getColumnDefinition, so the type, IDENTITY or default,
			// and null clause match what createTable emits.
			sqlBuilder.append(String.format("ADD [%s] %s ", tableColumn.getDBFieldName(), getColumnDefinition(tableColumn)));
		}

		String sql = sqlBuilder.toString();

		execute(sql);
	}

	/**
	 * Adds the single <field>_<item> column for one array item, with the same
	 * DF_<tableId>_<fieldId>_<itemId> default naming createTable uses; beforeColumn is not used.
	 */
	public void createColumn(ArrayItem arrayItem, TableField beforeColumn) {

		StringBuilder sqlBuilder = new StringBuilder();
		TableField tableColumn = arrayItem.getTableField();
		sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));

		sqlBuilder.append(String.format("ADD [%s_%s] %s", tableColumn.getDBFieldName(), arrayItem.getItemName(), getColumnDataType(tableColumn, arrayItem)));
		sqlBuilder.append(String.format(" CONSTRAINT [DF_%s_%s_%s] DEFAULT ('%s')", tableColumn.getTableId(), tableColumn.getFieldId(), arrayItem.getItemId(),
				arrayItem.getDefaultValue()));
		sqlBuilder.append(" ").append(tableColumn.isAllowNull() ? "NULL" : "NOT NULL");

		String sql = sqlBuilder.toString();

		execute(sql);
	}

	/**
	 * Returns the SQL type, then either IDENTITY or an optional named default
	 * DF_<tableId>_<fieldId>, then a null clause; a null default value means no DEFAULT constraint
	 * at all.
	 */
	private String getColumnDefinition(TableField tableField) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(getColumnDataType(tableField, null));

		if (tableField.isAutoIncrement()) {
			sqlBuilder.append(" ").append("IDENTITY");
		} else {
			String defaultValue = tableField.getDefaultValue();
			if (defaultValue != null) {
				sqlBuilder.append(" ").append(
						String.format("CONSTRAINT [DF_%s_%s] DEFAULT ('%s')", tableField.getTableId(), tableField.getFieldId(), defaultValue));
			}
		}

		if (tableField.getDataType().equals(GOTDataType.Date) || tableField.getDataType().equals(GOTDataType.Time) || tableField.getDataType().equals(GOTDataType.DateTime)
				|| tableField.getDataType().equals(GOTDataType.Blob) || tableField.getDataType().equals(GOTDataType.Clob)) {
			// 只有日期型和二进制类型允许为空
			if (tableField.isAllowNull()) {
				sqlBuilder.append(" NULL");
			} else {
				sqlBuilder.append(" ").append(tableField.isAllowNull() ? "NULL" : "NOT NULL");
			}
		} else {
			sqlBuilder.append(" ").append(tableField.isAllowNull() ? "NOT NULL" : "NOT NULL");
		}

		return sqlBuilder.toString();
	}

	@Override
	public void createColumn(ArrayItem arrayItem, ArrayItem beforeColumn) {

		// The cast selects the TableField overload, because a bare null would be ambiguous between
		// the two createColumn(ArrayItem, ...) methods; the position of beforeColumn is not used.
		this.createColumn(arrayItem, (TableField) null);
	}

	/**
	 * Primary keys are added as a PK_<tableId> constraint through ALTER TABLE, and other indexes
	 * through CREATE [UNIQUE] INDEX; in both cases the column list follows getDBIndexFields in
	 * order.
	 */
	public void createIndex(TableIndex tableIndex) {

		StringBuilder sqlBuilder = new StringBuilder();
		if (tableIndex.isPrimarykey()) {
			sqlBuilder.append(String.format("ALTER TABLE [%s]", tableIndex.getDBTableName()));
			sqlBuilder.append(String.format(" ADD  CONSTRAINT [PK_%s] PRIMARY KEY", tableIndex.getTableId()));

			sqlBuilder.append("(");

			List<String> indexFields = tableIndex.getDBIndexFields();
			for (int j = 0; j < indexFields.size(); j++) {
				sqlBuilder.append(indexFields.get(j));

				if (j < indexFields.size() - 1) {
					sqlBuilder.append(",");
				}
			}

			sqlBuilder.append(")");
		} else {
			// For a non-unique index the format gets an empty string, leaving a double space after
			// CREATE, which SQL Server accepts.
			sqlBuilder.append(String.format("CREATE %s INDEX [%s] ON [%s]", tableIndex.isUnique() ? "UNIQUE" : "", tableIndex.getDBIndexName(), tableIndex.getDBTableName()));
			sqlBuilder.append("(");

			List<String> indexFields = tableIndex.getDBIndexFields();
			for (int j = 0; j < indexFields.size(); j++) {
				sqlBuilder.append(indexFields.get(j));

				if (j < indexFields.size() - 1) {
					sqlBuilder.append(",");
				}
			}

			sqlBuilder.append(")");
		}

		String sql = sqlBuilder.toString();

		execute(sql);
	}

	public void dropTable(String tableName) {
		// Normalises the name first, so the existence check and the DROP use the same form; an
		// absent table is skipped without error.
		tableName = formatTableName(tableName);

		if (exitTable(tableName)) {
			String sql = String.format("DROP TABLE [%s]", tableName);
			execute(sql);
		}
	}

	public void renameTable(String sourceName, String targetName) {
		// Both checks run before sp_rename, so a missing source or a taken target name ends in a
		// RuntimeException instead of a server error.
		if (exitTable(sourceName) && !exitTable(targetName)) {
			String sql = "EXECUTE sp_rename [%s], [%s]";

			execute(String.format(sql, sourceName, targetName));
		} else {
			throw new RuntimeException(String.format("重命名失败【%s-->%s】, 源名称表不存在或目标表名重复", sourceName, targetName));
		}
	}

	public void renameColumn(TableField tableColumn, String targetColumnName) {

		// Each item column keeps its item suffix and only the field prefix changes, e.g. renaming
		// addr to home turns addr_city into home_city.
		if (tableColumn.getDataType() == GOTDataType.Component) {
			List<ArrayItem> arrayItems = tableColumn.getArrayItems();
			for (int j = 0; j < arrayItems.size(); j++) {
				TableField.ArrayItem arrayItem = arrayItems.get(j);

				String sql = "EXECUTE sp_rename [%s.%s_%s], [%s_%s],'COLUMN'";

				sql = String.format(sql, tableColumn.getDBTableName(), tableColumn.getDBFieldName(), arrayItem.getItemName(), targetColumnName, arrayItem.getItemName());

				execute(sql);
			}
		} else {
			String sql = "EXECUTE sp_rename [%s.%s], [%s],'COLUMN'";

			sql = String.format(sql, tableColumn.getDBTableName(), tableColumn.getDBFieldName(), targetColumnName);

			execute(sql);
		}
	}

	/**
	 * Renames one item column and replaces both parts of its name, so the result is
	 * <targetColumnName>_<targetArrayItemName>.
	 */
	public void renameColumn(ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {

		TableField tableColumn = arrayItem.getTableField();

		String sql = "EXECUTE sp_rename [%s.%s_%s], [%s_%s],'COLUMN'";
		sql = String.format(sql, tableColumn.getDBTableName(), tableColumn.getDBFieldName(), arrayItem.getItemName(), targetColumnName, targetArrayItemName);

		execute(sql);
	}

	/**
	 * Component fields are altered one item column at a time through changeColumn(ArrayItem).
	 * Default constraints are left as they are, since ALTER COLUMN sets only the type and the null
	 * clause.
	 */
	public void changeColumn(TableField tableColumn) {
		StringBuilder sqlBuilder = new StringBuilder();
		if (tableColumn.getDataType() == GOTDataType.Component) {
			for (ArrayItem arrayItem : tableColumn.getArrayItems()) {
				changeColumn(arrayItem);
			}

			return;
		} else {
			sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));

			sqlBuilder.append("ALTER COLUMN ").append(tableColumn.getDBFieldName());
			sqlBuilder.append(" ").append(getColumnDataType(tableColumn, null));

			// SQL Server refuses IDENTITY inside ALTER COLUMN; an identity column keeps its
			// identity through the change.

			sqlBuilder.append(" ").append(tableColumn.isAllowNull() ? "NULL" : "NOT NULL");
		}

		String sql = sqlBuilder.toString();

		execute(sql);
	}

	/**
	 * The column is addressed as <field>_<item>, and its type comes from the item through
	 * getColumnDataType.
	 */
	public void changeColumn(ArrayItem arrayItem) {
		StringBuilder sqlBuilder = new StringBuilder();
		TableField tableColumn = arrayItem.getTableField();

		sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));

		sqlBuilder.append("ALTER COLUMN ").append(String.format("%s_%s ", tableColumn.getDBFieldName(), arrayItem.getItemName()));
		sqlBuilder.append(getColumnDataType(tableColumn, arrayItem));

		sqlBuilder.append(" ").append(tableColumn.isAllowNull() ? " NULL" : " NOT NULL");

		String sql = sqlBuilder.toString();

		execute(sql);
	}

	/**
	 * A Component field is dropped as one column per array item, and each of those goes through
	 * dropColumn(String, String).
	 */
	public void dropColumn(TableField column) {

		if (column.getDataType() == GOTDataType.Component) {
			List<ArrayItem> arrayItems = column.getArrayItems();
			for (int j = 0; j < arrayItems.size(); j++) {
				dropColumn(arrayItems.get(j));
			}

			return;
		} else {
			dropColumn(column.getDBTableName(), column.getDBFieldName());
		}
	}

	public void dropColumn(String tableName, String columnName) {
		// SQL Server will not drop a column that is still bound to a default constraint, so that
		// constraint is looked up and dropped first.
		String defaultConstraint = queryFieldDefaultConstraint(tableName, columnName);
		if (StringUtils.isNotBlank(defaultConstraint)) {
			String sql = String.format("ALTER TABLE [%s] DROP CONSTRAINT  [%s]", tableName, defaultConstraint);

			execute(sql);
		}

		// The drop is guarded by an existence check, so calling this for an absent column runs no
		// DROP.
		if (exitColumn(tableName, columnName)) {
			String sql = String.format("ALTER TABLE [%s] DROP COLUMN [%s]", tableName, columnName);

			execute(sql);
		}
	}

	public void dropColumn(ArrayItem arrayItem) {
		dropColumn(arrayItem.getTableField().getDBTableName(), String.format("%s_%s", arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName()));
	}

	public void dropIndex(TableIndex index) {
		// A primary key is dropped by its rebuilt name PK_<tableId> without an existence check;
		// other indexes are dropped only when exitIndex finds them.
		if (index.isPrimarykey()) {
			String sql = String.format("ALTER TABLE [%s] DROP CONSTRAINT [PK_%s]", index.getDBTableName(), index.getTableId());
			execute(sql);
		} else if (exitIndex(index)) {
			String sql = String.format("DROP INDEX [%s] ON [%s]", index.getIndexName(), index.getDBTableName());
			execute(sql);
		}
	}

	public void dropIndex(String tableName, String indexName) {
		if (exitIndex(tableName, indexName)) {
			String sql = String.format("DROP INDEX [%s] ON [%s]", indexName, tableName);
			execute(sql);
		}
	}

	/**
	 * Looks up the normalised name in sys.tables and returns true only for a count of exactly 1.
	 */
	public boolean exitTable(String tableName) {
		String sql = "SELECT COUNT(*) FROM sys.tables t WHERE t.name=?";

		return query(sql, new Object[] { formatTableName(tableName) }, new ResultSetExtractor<Boolean>() {

			public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next() && rs.getInt(1) == 1) {
					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Joins sys.columns to sys.tables on object_id, so the column is matched only within the named
	 * table; the result is true only for a count of exactly 1.
	 */
	public boolean exitColumn(String tableName, String columnName) {
		String sql = "SELECT COUNT(*) FROM sys.columns c "//
				+ "INNER JOIN sys.tables t ON c.object_id = t.object_id WHERE t.name=? AND c.name=?";

		return query(sql, new Object[] { formatTableName(tableName), columnName }, new ResultSetExtractor<Boolean>() {

			public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next() && rs.getInt(1) == 1) {
					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Primary keys are looked up under the PK_<tableId> name the create methods give them, not
	 * under their logical index name.
	 */
	public boolean exitIndex(TableIndex index) {

		String indexName = index.getIndexName();
		if (index.isPrimarykey()) {
			indexName = "PK_" + index.getTableId();
		}

		return exitIndex(index.getDBTableName(), indexName);
	}

	/**
	 * Returns true only when sys.indexes holds exactly one index of that name on that table.
	 */
	public boolean exitIndex(String tableName, String indexName) {
		String sql = "SELECT COUNT(*) FROM sys.indexes i "//
				+ "INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=? AND i.name=?";

		return query(sql, new Object[] { tableName, indexName }, new ResultSetExtractor<Boolean>() {

			public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next() && rs.getInt(1) == 1) {
					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Only logs a warning, because SQL Server has no statement to reorder columns; columns stay in
	 * the order they were added.
	 */
	public void synchronizeColumnOrder(Table table) {
		log.warn("SQL Server不支持字段顺序调整!");
	}

	@Override
	protected List<String> readTableNames() {
		// type='U' keeps user tables; sysdiagrams is removed by name in the extractor, and then
		// the names the configuration ignores are filtered out.
		String sql = "SELECT name FROM sys.tables WHERE type='U'";

		List<String> tableNames = query(sql, new ResultSetExtractor<List<String>>() {

			public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
				List<String> tableNames = new ArrayList<>();

				while (rs.next()) {
					String tableName = rs.getString("name");

					if ("sysdiagrams".equalsIgnoreCase(tableName)) {
						continue;
					}

					tableNames.add(tableName);
				}

				return tableNames;
			}
		});

		// 忽略表
		tableNames = tableNames.stream().filter((tableName) -> {
			return !getDatabaseConfig().ignoreReader(tableName);
		}).collect(Collectors.toList());

		return tableNames;
	}

	@Override
	public Table readerTable(final String tableName) {
		log.debug("Reader Table :" + tableName);
		Table table = null;

		// 忽略表
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return table;
		}

		if (exitTable(tableName)) {
			try {
				table = new Table();
				table.setTableName(tableName);

				// 查询字段
				String sql = "SELECT c.name name, _type.name type, c.max_length max_length, c.precision percision, c.scale scale, c.is_nullable nulllable"//
						+ ", _default.definition default_value, c.is_identity autoIncrement FROM sys.columns c INNER JOIN sys.tables t ON c.object_id = t.object_id"//
						+ " INNER JOIN sys.types _type ON c.user_type_id = _type.user_type_id LEFT JOIN sys.default_constraints _default ON c.default_object_id = _default.object_id"//
						+ " WHERE t.name=?";

				List<TableField> tableFields = query(sql, new Object[] { tableName }, new ResultSetExtractor<List<TableField>>() {

					public List<TableField> extractData(ResultSet rs) throws SQLException, DataAccessException {
						List<TableField> tableFields = new ArrayList<>();

						while (rs.next()) {
							TableField tableField = new TableField();

							tableField.setTableName(tableName);
							tableField.setFieldName(rs.getString("name"));

							String type = rs.getString("type");
							// sys.columns reports nvarchar(max) as nvarchar with max_length -1, so
							// the pseudo type name nvarchar(max) is passed instead, and
							// getGOTDataType maps it to Clob.
							if ("nvarchar".equals(type) && rs.getInt("max_length") == -1) {
								tableField.setDataType(getGOTDataType("nvarchar(max)"));
							} else {
								tableField.setDataType(getGOTDataType(rs.getString("type")));
							}

							// max_length is counted in bytes and nvarchar uses two bytes per
							// character, so nvarchar(50) reads 100 and is stored as 50; Clob keeps
							// the raw -1.
							if (tableField.getDataType() == GOTDataType.String) {
								tableField.setMax_length(rs.getInt("max_length") / 2);
							} else {
								tableField.setMax_length(rs.getInt("max_length"));
							}

							tableField.setPrecision(rs.getInt("percision"));
							tableField.setScale(rs.getInt("scale"));
							tableField.setAllowNull(rs.getInt("nulllable") == 1);

							String defaultValue = rs.getString("default_value");
							if (defaultValue != null) {
								// Strips the two wrapping characters on each side of the stored
								// definition, e.g. ('abc') becomes abc and ((0)) becomes 0.
								String value = defaultValue.substring(2, defaultValue.length() - 2);
								tableField.setDefaultValue(value);
							}

							// is_identity marks IDENTITY columns, which the create methods emit
							// for auto-increment fields.
							tableField.setAutoIncrement(rs.getInt("autoIncrement") == 1);

							tableFields.add(tableField);
						}

						return tableFields;
					}
				});

				table.addAllTableField(tableFields);

				// 索引信息
				sql = "SELECT i.name name, i.is_unique indexUnique, i.is_primary_key primary_key FROM sys.indexes i "//
						+ "INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=?";

				// Each index triggers a nested query for its columns, ordered by key_ordinal so
				// composite keys keep their declared column order.
				List<TableIndex> tableIndexs = query(sql, new Object[] { tableName }, new ResultSetExtractor<List<TableIndex>>() {

					public List<TableIndex> extractData(ResultSet rs) throws SQLException, DataAccessException {
						List<TableIndex> tableIndexs = new ArrayList<>();

						while (rs.next()) {
							TableIndex tableIndex = new TableIndex();
							String indexName = rs.getString("name");

							tableIndex.setTableName(tableName);
							tableIndex.setIndexName(indexName);
							tableIndex.setUnique(rs.getInt("indexUnique") == 1);
							tableIndex.setPrimarykey(rs.getInt("primary_key") == 1);

							String sql = "SELECT c.name column_name FROM sys.index_columns ic INNER JOIN sys.indexes i ON ic.object_id = i.object_id"
									+ " AND ic.index_id = i.index_id INNER JOIN sys.columns c ON c.object_id = i.object_id"
									+ " AND ic.column_id = c.column_id INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=? AND i.name=? ORDER BY ic.key_ordinal";

							List<String> indexColumns = query(sql, new Object[] { tableName, indexName }, new ResultSetExtractor<List<String>>() {
								public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
									List<String> indexColumns = new ArrayList<>();
									while (rs.next()) {
										indexColumns.add(rs.getString("column_name"));
									}

									return indexColumns;
								}
							});

							tableIndex.addIndexFields(indexColumns);

							// The real name is replaced by the logical name RecIdx only after the
							// column lookup, because that lookup needs the real name.
							if (tableIndex.isPrimarykey()) {
								tableIndex.setIndexName("RecIdx");
							}

							tableIndexs.add(tableIndex);
						}

						return tableIndexs;
					}
				});

				table.addAllTableIndex(tableIndexs);
			} catch (Exception e) {
				throw new RuntimeException(String.format("读取%s表错误", tableName), e);
			}
		}

		return table;
	}

	@Override
	public TableField readerColumn(String tableName, String columnName) {
		log.debug(String.format("Reader Column:%s %s", tableName, columnName));

		// 忽略表
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}

		String sql = "SELECT c.name name, _type.name type, c.max_length max_length, c.precision percision, c.scale scale, c.is_nullable nulllable"//
				+ ", _default.definition default_value, c.is_identity autoIncrement FROM sys.columns c INNER JOIN sys.tables t ON c.object_id = t.object_id"//
				+ " INNER JOIN sys.types _type ON c.user_type_id = _type.user_type_id LEFT JOIN sys.default_constraints _default ON c.default_object_id = _default.object_id"//
				+ " WHERE t.name=? and c.name=?";

		return query(sql, new Object[] { tableName, columnName }, new ResultSetExtractor<TableField>() {

			public TableField extractData(ResultSet rs) throws SQLException, DataAccessException {
				TableField tableField = null;
				if (rs.next()) {
					tableField = new TableField();
					tableField.setTableName(tableName);
					tableField.setFieldName(rs.getString("name"));

					final String type = rs.getString("type");
					if ("nvarchar".equals(type) && rs.getInt("max_length") == -1) {
						tableField.setDataType(getGOTDataType("nvarchar(max)"));
					} else {
						tableField.setDataType(getGOTDataType(rs.getString("type")));
					}

					if (tableField.getDataType() == GOTDataType.String) {
						tableField.setMax_length(rs.getInt("max_length") / 2);
					} else {
						tableField.setMax_length(rs.getInt("max_length"));
					}

					tableField.setPrecision(rs.getInt("percision"));
					tableField.setScale(rs.getInt("scale"));
					tableField.setAllowNull(rs.getInt("nulllable") == 1);

					String defaultValue = rs.getString("default_value");
					if (defaultValue != null) {
						String value = defaultValue.substring(2, defaultValue.length() - 2);
						tableField.setDefaultValue(value);
					}

					tableField.setAutoIncrement(rs.getInt("autoIncrement") == 1);
				}

				return tableField;
			}
		});
	}

	@Override
	public TableIndex readerIndex(String tableName, String indexName) {
		log.debug(String.format("Reader Index:%s %s", tableName, indexName));

		// 忽略表
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}

		// RecIdx is the logical name of the primary key, so the real constraint name is looked up
		// first; if the table has no primary key the name becomes null, and the main query's
		// comparison i.name = NULL matches no row.
		if ("RecIdx".equals(indexName)) {
			String sql = "SELECT i.name indexName FROM sys.indexes i "//
					+ "INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=? AND i.is_primary_key=?";

			indexName = query(sql, new Object[] { tableName, 1 }, new ResultSetExtractor<String>() {
				public String extractData(ResultSet rs) throws SQLException, DataAccessException {
					if (rs.next()) {
						return rs.getString("indexName");
					}
					return null;
				}
			});
		}

		String sql = "SELECT t.name tableName, i.name indexName, i.is_unique indexUnique, i.is_primary_key primary_key FROM sys.indexes i "//
				+ "INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=? AND i.name=?";

		return query(sql, new Object[] { tableName, indexName }, new ResultSetExtractor<TableIndex>() {
			public TableIndex extractData(ResultSet rs) throws SQLException, DataAccessException {
				TableIndex tableIndex = null;
				if (rs.next()) {
					tableIndex = new TableIndex();
					String tableName = rs.getString("tableName");
					tableIndex.setTableName(tableName);

					String indexName = rs.getString("indexName");
					tableIndex.setIndexName(indexName);

					tableIndex.setUnique(rs.getInt("indexUnique") == 1);
					tableIndex.setPrimarykey(rs.getInt("primary_key") == 1);

					String sql = "SELECT c.name column_name FROM sys.index_columns ic INNER JOIN sys.indexes i ON ic.object_id = i.object_id"
							+ " AND ic.index_id = i.index_id INNER JOIN sys.columns c ON c.object_id = i.object_id"
							+ " AND ic.column_id = c.column_id INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=? AND i.name=? ORDER BY ic.key_ordinal";

					List<String> indexColumns = query(sql, new Object[] { tableName, indexName }, new ResultSetExtractor<List<String>>() {
						public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
							List<String> indexColumns = new ArrayList<>();
							while (rs.next()) {
								indexColumns.add(rs.getString("column_name"));
							}

							return indexColumns;
						}
					});

					tableIndex.addIndexFields(indexColumns);

					// As in readerTable, the primary key is returned under RecIdx, so passing that
					// name back here finds it again.
					if (tableIndex.isPrimarykey()) {
						tableIndex.setIndexName("RecIdx");
					}
				}

				return tableIndex;
			}
		});
	}

	/**
	 * Longest value in the column measured by LEN, which ignores trailing spaces; an empty table
	 * or an all-NULL column yields SQL NULL, which getInt reads as 0.
	 */
	public int maximumLength(String tableName, String columnName) {
		String sql = String.format("SELECT MAX(LEN([%s])) FROM [%s]", columnName, formatTableName(tableName));
		int maximumLength = query(sql, new ResultSetExtractor<Integer>() {

			public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			}
		});

		return maximumLength;
	}

	public int maximumScale(String tableName, String columnName) {
		// Counts the decimal digits a value actually uses. For 12.3400 the fraction 0.3400 becomes
		// the text 0.3400, SUBSTRING from position 3 gives 3400, REVERSE gives 0043, converting to
		// int drops the leading zeros to give 43, and LEN gives 2. The maximum is taken over all
		// rows.
		String sql = String.format("SELECT MAX(LEN(CONVERT(int, REVERSE(SUBSTRING(CONVERt(nvarchar, [%s]-FLOOR([%s])),3, LEN([%s]-FLOOR([%s]))))))) FROM [%s]", columnName,
				columnName, columnName, columnName, formatTableName(tableName));
		// MAX over no rows yields SQL NULL, which getInt reads as 0.
		int maximumScale = query(sql, new ResultSetExtractor<Integer>() {

			public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			}
		});

		return maximumScale;
	}

	@Override
	public GOTDataType getGOTDataType(String columnType) {

		if ("nvarchar".equals(columnType)) {
			return GOTDataType.String;
		} else if ("nvarchar(max)".equals(columnType)) {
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
			return GOTDataType.Boolean;
		} else if ("int".equals(columnType)) {
			return GOTDataType.Enum;
		} else if ("varbinary".equals(columnType)) {
			return GOTDataType.Blob;
		} else if ("datetime2".equals(columnType)) {
			return GOTDataType.DateTime;
		} else {
			throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
		}
	}

	@Override
	public String getColumnDataType(TableField field, ArrayItem arrayItem) {
		GOTDataType dataType = field.getDataType();

		if (dataType == GOTDataType.String) {
			return String.format("nvarchar(%s)", field.getMax_length());
		} else if (dataType == GOTDataType.Long) {
			return "bigint";
		} else if (dataType == GOTDataType.Decimal) {
			return String.format("decimal(26,%s)", field.getScale());
		} else if (dataType == GOTDataType.Date) {
			return "date";
		} else if (dataType == GOTDataType.Time) {
			// 时间秒去除毫秒
			return "time(0)";
		} else if (dataType == GOTDataType.Boolean) {
			return "tinyint";
		} else if (dataType == GOTDataType.Enum) {
			return "int";
		} else if (dataType == GOTDataType.Component) {
			if (arrayItem.getDataType() == GOTDataType.String) {
				return String.format("nvarchar(%s)", arrayItem.getMax_length());
			} else {
				throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
			}
		} else if (dataType == GOTDataType.Blob) {
			return "varbinary(max)";
		} else if (dataType == GOTDataType.Clob) {
			return "nvarchar(max)";
		} else if (dataType == GOTDataType.DateTime) {
			return "datetime2(7)";
		} else {
			throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
		}
	}

	/**
	 * Returns the name of the default constraint bound to the column, or null when it has none;
	 * dropColumn uses it to remove the constraint before dropping the column.
	 */
	private String queryFieldDefaultConstraint(String tableName, String fieldName) {
		String sql = "SELECT dc.name name FROM sys.default_constraints dc " + "	INNER JOIN  sys.columns c ON c.default_object_id = dc.object_id "
				+ " 	INNER JOIN sys.tables t ON c.object_id = t.object_id WHERE t.name=? AND c.name=?";
		return query(sql, new Object[] { tableName, fieldName }, new ResultSetExtractor<String>() {
			public String extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next()) {
					return rs.getString(1);
				}

				return null;
			}
		});
	}

}
