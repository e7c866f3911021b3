/*
 * Checks the SQL Server dialect without a server: statements the Database sends are compared as
 * exact strings, and its lookups are answered by result sets matched on part of their SQL and on
 * their parameters. Fields and indexes carry table id T1 and field ids, from which the expected
 * SQL names default constraints DF_T1_<field id> and the primary key PK_T1. Each test builds a
 * fresh connection whose metadata URL makes the factory pick SQLServerDatabaseImpl.
 */
package info.dravedor.got.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mockrunner.jdbc.PreparedStatementResultSetHandler;
import com.mockrunner.mock.jdbc.MockConnection;
import com.mockrunner.mock.jdbc.MockDatabaseMetaData;
import com.mockrunner.mock.jdbc.MockResultSet;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SQL Server dialect on a stand-in: mockrunner's MockConnection records the statements it is
 * sent and answers queries with no rows, or with the rows a test sets.
 */
class SQLServerDatabaseImplTest {

	private MockConnection connection;
	/**
	 * Holds the answers for prepared statements; the existence checks and readers go through it.
	 */
	private PreparedStatementResultSetHandler queries;
	private Database database;

	@BeforeEach
	void open() throws Exception {
		connection = new MockConnection();
		MockDatabaseMetaData metaData = new MockDatabaseMetaData();
		metaData.setURL("jdbc:sqlserver://localhost:1433;databaseName=got");
		connection.setMetaData(metaData);
		queries = connection.getPreparedStatementResultSetHandler();
		database = DatabaseFactory.createDatabase(connection, null);
	}

	/**
	 * Lookups run as prepared statements and never appear here, so the expected lists hold only
	 * DDL and data-check SQL.
	 */
	private List<String> sent() {
		return connection.getStatementResultSetHandler().getExecutedStatements();
	}

	/**
	 * Answers the query containing sqlPart, with these parameters, with one row per value array.
	 */
	private void answer(String sqlPart, Object[] params, String[] columns, Object[]... rows) {
		// The answer applies only to a query containing sqlPart with exactly these parameters; the
		// same query with other parameters gets no rows.
		MockResultSet resultSet = queries.createResultSet();
		for (String column : columns) {
			resultSet.addColumn(column);
		}
		for (Object[] row : rows) {
			resultSet.addRow(row);
		}
		queries.prepareResultSet(sqlPart, resultSet, params);
	}

	private void answerCount(String sqlPart, Object[] params) {
		// One row holding 1 is what makes the existence checks treat the object as present.
		answer(sqlPart, params, new String[] { "count" }, new Object[] { 1 });
	}

	private static TableField field(String fieldId, String name, GOTDataType dataType, String defaultValue) {
		// Reuses the MySQL builder with length 20 and scale 2, then adds the table name, table id
		// T1 and the field id that names its default constraint.
		TableField field = MySQLDatabaseImplTest.field(name, dataType, 20, 2, defaultValue);
		field.setTableName("Orders");
		field.setTableId("T1");
		field.setFieldId(fieldId);
		return field;
	}

	private static TableField amount() {
		// Items get ids I0 and I1, so their default constraints are DF_T1_F9_I0 and DF_T1_F9_I1.
		TableField amount = field("F9", "Amount", GOTDataType.Component, null);
		String[] itemNames = { "Net", "Tax" };
		for (int i = 0; i < itemNames.length; i++) {
			TableField.ArrayItem item = amount.new ArrayItem();
			item.setItemId("I" + i);
			item.setItemName(itemNames[i]);
			item.setDataType(GOTDataType.String);
			item.setMax_length(10);
			item.setDefaultValue("-");
			amount.addArrayItem(item);
		}
		return amount;
	}

	private static TableIndex index(String name, boolean primary, boolean unique, String... fields) {
		TableIndex index = MySQLDatabaseImplTest.index(name, primary, unique, fields);
		index.setTableName("Orders");
		index.setTableId("T1");
		return index;
	}

	@Test
	void factoryPicksTheSqlServerDialect() {
		assertInstanceOf(SQLServerDatabaseImpl.class, database);
	}

	@Test
	void createSendsTheTablesSql() {
		TableField recId = field("F1", "RecId", GOTDataType.Long, null);
		recId.setAutoIncrement(true);
		Table table = new Table();
		table.setTableName("Orders");
		table.setTableId("T1");
		table.addAllTableField(List.of(recId, field("F2", "Code", GOTDataType.String, "abc"), field("F3", "Day", GOTDataType.Date, null), amount()));
		table.addAllTableIndex(List.of(index("PK", true, true, "RecId"), index("CodeIdx", false, true, "Code"), index("DayIdx", false, false, "Day", "Code")));
		// createTable sends one statement batch: the columns, the primary key as constraint PK_T1,
		// then each other index as its own CREATE INDEX; every default becomes a named constraint,
		// and RecId gets IDENTITY with no default.
		database.createTable(table);

		// The column to add after leaves no trace in the SQL: ALTER TABLE ADD appends, so Tax is
		// added with no position.
		database.createColumn(field("F4", "Price", GOTDataType.Decimal, "0"), null);
		database.createColumn(amount(), null);
		database.createColumn(amount().getArrayItemByName("Tax"), amount().getArrayItemByName("Net"));
		// A primary index is added as constraint PK_T1; the others use CREATE INDEX.
		database.createIndex(index("PK", true, true, "RecId"));
		database.createIndex(index("CodeIdx", false, true, "Code"));

		assertEquals(List.of("CREATE TABLE [Orders] ([RecId] bigint IDENTITY NOT NULL,[Code] nvarchar(20) CONSTRAINT [DF_T1_F2] DEFAULT ('abc') NOT NULL,"
				+ "[Day] date NULL,[Amount_Net] nvarchar(10) CONSTRAINT [DF_T1_F9_I0] DEFAULT ('-') NULL,"
				+ "[Amount_Tax] nvarchar(10) CONSTRAINT [DF_T1_F9_I1] DEFAULT ('-') NULL,CONSTRAINT [PK_T1] PRIMARY KEY (RecId))"
				+ "CREATE UNIQUE INDEX [CodeIdx] ON [Orders](Code)CREATE INDEX [DayIdx] ON [Orders](Day,Code)",
				"ALTER TABLE [Orders] ADD [Price] decimal(26,2) CONSTRAINT [DF_T1_F4] DEFAULT ('0') NOT NULL ",
				"ALTER TABLE [Orders] ADD [Amount_Net] nvarchar(10) CONSTRAINT [DF_T1_F9_I0] DEFAULT ('-') NULL,"
						+ "[Amount_Tax] nvarchar(10) CONSTRAINT [DF_T1_F9_I1] DEFAULT ('-') NULL",
				"ALTER TABLE [Orders] ADD [Amount_Tax] nvarchar(10) CONSTRAINT [DF_T1_F9_I1] DEFAULT ('-') NULL",
				"ALTER TABLE [Orders] ADD  CONSTRAINT [PK_T1] PRIMARY KEY(RecId)",
				"CREATE UNIQUE INDEX [CodeIdx] ON [Orders](Code)"), sent());
	}

	@Test
	void alterSendsRenamesAndChanges() {
		// With no answer the existence check finds no Orders table and the rename is refused; once
		// Orders is answered as present the rename goes through sp_rename.
		RuntimeException refused = assertThrows(RuntimeException.class, () -> database.renameTable("Orders", "Bills"));
		assertEquals("重命名失败【Orders-->Bills】, 源名称表不存在或目标表名重复", refused.getMessage());
		answerCount("FROM sys.tables t WHERE t.name=?", new Object[] { "Orders" });
		database.renameTable("Orders", "Bills");

		TableField code = field("F2", "Code", GOTDataType.String, "abc");
		code.setAllowNull(false);
		// Column renames use sp_rename with COLUMN; a Component sends one per item, and an item
		// rename takes the field name and the new item name.
		database.renameColumn(code, "Number");
		database.renameColumn(amount(), "Sum");
		database.renameColumn(amount().getArrayItemByName("Tax"), "Amount", "Vat");
		// ALTER COLUMN carries only type and nullability, no default; Code is NOT NULL because
		// allowNull was set false, and RecId's statement has no IDENTITY.
		database.changeColumn(code);
		database.changeColumn(amount());
		TableField recId = field("F1", "RecId", GOTDataType.Long, null);
		recId.setAutoIncrement(true);
		recId.setAllowNull(false);
		database.changeColumn(recId);

		assertEquals(List.of("EXECUTE sp_rename [Orders], [Bills]", "EXECUTE sp_rename [Orders.Code], [Number],'COLUMN'",
				"EXECUTE sp_rename [Orders.Amount_Net], [Sum_Net],'COLUMN'", "EXECUTE sp_rename [Orders.Amount_Tax], [Sum_Tax],'COLUMN'",
				"EXECUTE sp_rename [Orders.Amount_Tax], [Amount_Vat],'COLUMN'", "ALTER TABLE [Orders] ALTER COLUMN Code nvarchar(20) NOT NULL",
				"ALTER TABLE [Orders] ALTER COLUMN Amount_Net nvarchar(10)  NULL", "ALTER TABLE [Orders] ALTER COLUMN Amount_Tax nvarchar(10)  NULL",
				"ALTER TABLE [Orders] ALTER COLUMN RecId bigint NOT NULL"), sent());
	}

	@Test
	void dropSendsTheDefaultConstraintFirst() {
		// dropColumn looks up the column's default constraint by table and column name and drops
		// it before the column; Missing has no answers, so nothing is sent for it.
		answer("FROM sys.default_constraints dc", new Object[] { "Orders", "Code" }, new String[] { "name" }, new Object[] { "DF_T1_F2" });
		answerCount("FROM sys.columns c INNER JOIN sys.tables t ON c.object_id = t.object_id WHERE t.name=? AND c.name=?", new Object[] { "Orders", "Code" });
		// Only CodeIdx is answered as present, so Missing sends nothing, while the primary index
		// is dropped as constraint PK_T1 with no answer set for it.
		answerCount("FROM sys.indexes i INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=? AND i.name=?", new Object[] { "Orders", "CodeIdx" });
		database.dropColumn(field("F2", "Code", GOTDataType.String, "abc"));
		database.dropColumn("Orders", "Missing");
		database.dropIndex(index("PK", true, true, "RecId"));
		database.dropIndex(index("CodeIdx", false, true, "Code"));
		database.dropIndex("Orders", "Missing");

		assertEquals(List.of("ALTER TABLE [Orders] DROP CONSTRAINT  [DF_T1_F2]", "ALTER TABLE [Orders] DROP COLUMN [Code]",
				"ALTER TABLE [Orders] DROP CONSTRAINT [PK_T1]", "DROP INDEX [CodeIdx] ON [Orders]"), sent());
	}

	@Test
	void readerTableTurnsRowsIntoFieldsAndIndexes() {
		answerCount("FROM sys.tables t WHERE t.name=?", new Object[] { "Orders" });
		// Column labels must match the ones the dialect reads. Code's max_length 40 reads as 20,
		// two bytes per nvarchar character; Note's -1 reads as Clob; the wrapped defaults ('abc')
		// and ((0)) read as abc and 0.
		answer("_default.definition default_value", new Object[] { "Orders" },
				new String[] { "name", "type", "max_length", "percision", "scale", "nulllable", "default_value", "autoIncrement" },
				new Object[] { "RecId", "bigint", 8, 19, 0, 0, null, 1 }, new Object[] { "Code", "nvarchar", 40, 0, 0, 0, "('abc')", 0 },
				new Object[] { "Note", "nvarchar", -1, 0, 0, 1, null, 0 }, new Object[] { "Qty", "decimal", 17, 26, 4, 0, "((0))", 0 });
		// PK_T1 has primary_key 1 and reads back as RecIdx; each index's columns are answered by
		// its name, so CodeIdx gets Code and Qty.
		answer("SELECT i.name name, i.is_unique indexUnique", new Object[] { "Orders" }, new String[] { "name", "indexUnique", "primary_key" },
				new Object[] { "PK_T1", 1, 1 }, new Object[] { "CodeIdx", 1, 0 });
		String indexColumns = "FROM sys.index_columns ic";
		answer(indexColumns, new Object[] { "Orders", "PK_T1" }, new String[] { "column_name" }, new Object[] { "RecId" });
		answer(indexColumns, new Object[] { "Orders", "CodeIdx" }, new String[] { "column_name" }, new Object[] { "Code" }, new Object[] { "Qty" });

		Table table = database.readerTable("Orders");
		TableField recId = table.getTableFields().get(0);
		assertEquals(GOTDataType.Long, recId.getDataType());
		assertTrue(recId.isAutoIncrement());
		assertNull(recId.getDefaultValue());
		TableField code = table.getTableFields().get(1);
		assertEquals(GOTDataType.String, code.getDataType());
		assertEquals(20, code.getMax_length());
		assertEquals("abc", code.getDefaultValue());
		assertFalse(code.isAllowNull());
		assertEquals(GOTDataType.Clob, table.getTableFields().get(2).getDataType());
		assertTrue(table.getTableFields().get(2).isAllowNull());
		TableField qty = table.getTableFields().get(3);
		assertEquals(GOTDataType.Decimal, qty.getDataType());
		assertEquals(4, qty.getScale());
		assertEquals("0", qty.getDefaultValue());

		assertEquals("RecIdx", table.getPrimaryIndex().getIndexName());
		assertEquals(List.of("RecId"), table.getPrimaryIndex().getIndexFields());
		TableIndex codeIdx = table.getTableIndexs().get(1);
		assertEquals("CodeIdx", codeIdx.getIndexName());
		assertTrue(codeIdx.isUnique());
		assertEquals(List.of("Code", "Qty"), codeIdx.getIndexFields());

		// Missing has no count answer, so readerTable returns null.
		assertNull(database.readerTable("Missing"));
	}

	@Test
	void dataChecksSendTheirSql() {
		// The dotted table name is mapped to its stored form, s.t.Orders to [s_t$Orders], without
		// any table id.
		database.maximumLength("s.t.Orders", "Code");
		database.maximumScale("Orders", "Qty");
		// maximumScale takes the fractional part as text, drops the leading "0." with SUBSTRING
		// from position 3, reverses it and converts to int, so trailing zeros go: 0.1200 gives
		// 1200, reversed 0021, int 21, length 2.
		assertEquals(List.of("SELECT MAX(LEN([Code])) FROM [s_t$Orders]",
				"SELECT MAX(LEN(CONVERT(int, REVERSE(SUBSTRING(CONVERt(nvarchar, [Qty]-FLOOR([Qty])),3, LEN([Qty]-FLOOR([Qty]))))))) FROM [Orders]"), sent());
	}
}
