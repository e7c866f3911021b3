/*
 * Drives the MySQL dialect through the whole schema life cycle on a real server: creating
 * databases, tables, columns and indexes, reading them back as Table, TableField and TableIndex,
 * renaming, changing, reordering and dropping them, and the data checks run before a type change.
 * Every test works on got_order, which is dropped before and after each test together with
 * got_order_renamed. Shared builders make plain fields, Component fields with string items and
 * indexes, and orderTable combines them into one table with a field of every GOT type.
 */
package info.dravedor.got.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The MySQL dialect on the local MariaDB, through DatabaseFactory as a user opens it.
 */
class MySQLDatabaseImplTest {

	/**
	 * Every builder below sets this table name, so all fields and indexes they make belong to it.
	 */
	private static final String TABLE = "got_order";

	private Database database;

	@BeforeEach
	void open() {
		// Hides every table whose name doesn't start with got_, so readers see only test tables.
		database = LocalMySQL.open("(?!got_).*");
		// Dropping before as well as after clears a table left by a failed run; dropTable on a
		// missing table is shown harmless at the end of dropColumnsIndexesAndTable.
		database.dropTable(TABLE);
		database.dropTable("got_order_renamed");
	}

	@AfterEach
	void close() {
		database.dropTable(TABLE);
		database.dropTable("got_order_renamed");
		database.close();
	}

	/**
	 * Every built field asks for allowNull true; what the read-back column reports depends on its
	 * type.
	 */
	static TableField field(String name, GOTDataType dataType, int maxLength, int scale, String defaultValue) {
		TableField field = new TableField();
		field.setTableName(TABLE);
		field.setFieldName(name);
		field.setDataType(dataType);
		field.setMax_length(maxLength);
		field.setScale(scale);
		field.setDefaultValue(defaultValue);
		field.setAllowNull(true);
		return field;
	}

	/**
	 * Each item becomes its own column named field_item, as Amount_Net, a string of length 10 with
	 * default "-".
	 */
	static TableField component(String name, String... itemNames) {
		TableField field = field(name, GOTDataType.Component, 0, 0, null);
		for (String itemName : itemNames) {
			TableField.ArrayItem item = field.new ArrayItem();
			item.setItemName(itemName);
			item.setDataType(GOTDataType.String);
			item.setMax_length(10);
			item.setDefaultValue("-");
			field.addArrayItem(item);
		}
		return field;
	}

	/**
	 * primary and unique are set independently; a primary index reads back as RecIdx whatever name
	 * is given here.
	 */
	static TableIndex index(String name, boolean primary, boolean unique, String... fields) {
		TableIndex index = new TableIndex();
		index.setTableName(TABLE);
		index.setIndexName(name);
		index.setPrimarykey(primary);
		index.setUnique(unique);
		index.addIndexFields(List.of(fields));
		return index;
	}

	/**
	 * RecId (auto increment, primary key), a field of each GOT type, and Amount, a Component of two
	 * items; a unique index on Code and a plain one on Qty, Price.
	 */
	static Table orderTable() {
		TableField recId = field("RecId", GOTDataType.Long, 0, 0, null);
		recId.setAutoIncrement(true);
		Table table = new Table();
		table.setTableName(TABLE);
		table.addAllTableField(List.of(recId, field("Code", GOTDataType.String, 20, 0, "abc"), field("Qty", GOTDataType.Long, 0, 0, "0"),
				field("Price", GOTDataType.Decimal, 0, 4, null), field("Day", GOTDataType.Date, 0, 0, null), field("At", GOTDataType.Time, 0, 0, null),
				field("Stamp", GOTDataType.DateTime, 0, 0, null), field("Paid", GOTDataType.Boolean, 0, 0, "0"),
				field("State", GOTDataType.Enum, 0, 0, "1"), field("Photo", GOTDataType.Blob, 0, 0, null), field("Note", GOTDataType.Clob, 0, 0, null),
				component("Amount", "Net", "Tax")));
		table.addAllTableIndex(List.of(index("PK", true, true, "RecId"), index("CodeIdx", false, true, "Code"), index("QtyIdx", false, false, "Qty", "Price")));
		return table;
	}

	/**
	 * Column names of got_order in table order, as read back from the server.
	 */
	private List<String> columnNames() {
		return database.readerTable(TABLE).getTableFields().stream().map(TableField::getFieldName).collect(Collectors.toList());
	}

	@Test
	void createAndFindDatabase() {
		// Dropping first makes the false assertion hold even if an earlier run left the database
		// behind.
		database.execute("DROP DATABASE IF EXISTS got_created");
		assertFalse(database.exitDatabase("got_created"));
		database.createDatabase("got_created");
		assertTrue(database.exitDatabase("got_created"));
		database.execute("DROP DATABASE got_created");
	}

	@Test
	void createTableAndReadItBack() {
		Table orderTable = orderTable();
		database.createTable(orderTable);

		// Reading back expands Amount into Amount_Net and Amount_Tax, each reported as a plain
		// String field rather than a Component.
		Table table = database.readerTable(TABLE);
		assertEquals(List.of("RecId", "Code", "Qty", "Price", "Day", "At", "Stamp", "Paid", "State", "Photo", "Note", "Amount_Net", "Amount_Tax"),
				columnNames());
		assertEquals(List.of(GOTDataType.Long, GOTDataType.String, GOTDataType.Long, GOTDataType.Decimal, GOTDataType.Date, GOTDataType.Time,
				GOTDataType.DateTime, GOTDataType.Boolean, GOTDataType.Enum, GOTDataType.Blob, GOTDataType.Clob, GOTDataType.String, GOTDataType.String),
				table.getTableFields().stream().map(TableField::getDataType).collect(Collectors.toList()));
		TableField recId = table.getTableFields().get(0);
		// The auto-increment key reads back not nullable and with no default.
		assertTrue(recId.isAutoIncrement());
		assertFalse(recId.isAllowNull());
		assertNull(recId.getDefaultValue());
		TableField code = table.getTableFields().get(1);
		assertEquals(20, code.getMax_length());
		assertEquals("abc", code.getDefaultValue());
		// Only date, time and binary/text types honour allowNull.
		assertFalse(code.isAllowNull());
		assertEquals("0", table.getTableFields().get(2).getDefaultValue());
		// Price was built with max length 0, yet reads back precision 26 with its scale 4 kept.
		assertEquals(26, table.getTableFields().get(3).getPrecision());
		assertEquals(4, table.getTableFields().get(3).getScale());
		TableField day = table.getTableFields().get(4);
		assertTrue(day.isAllowNull());
		assertNull(day.getDefaultValue());
		TableField tax = table.getTableFields().get(12);
		assertEquals(10, tax.getMax_length());
		assertEquals("-", tax.getDefaultValue());
		assertTrue(tax.isAllowNull());

		TableIndex primary = table.getPrimaryIndex();
		// The primary index reads back as RecIdx although it was created as PK.
		assertEquals("RecIdx", primary.getIndexName());
		assertEquals(List.of("RecId"), primary.getIndexFields());
		TableIndex qtyIdx = database.readerIndex(TABLE, "QtyIdx");
		assertFalse(qtyIdx.isUnique());
		assertEquals(List.of("Qty", "Price"), qtyIdx.getIndexFields());
		assertTrue(database.readerIndex(TABLE, "CodeIdx").isUnique());
		assertEquals(List.of("RecId"), database.readerIndex(TABLE, "RecIdx").getIndexFields());
		// Missing index, column and table lookups return null rather than throwing.
		assertNull(database.readerIndex(TABLE, "NoIdx"));
		assertEquals(3, table.getTableIndexs().size());

		assertEquals("Stamp", database.readerColumn(TABLE, "Stamp").getFieldName());
		assertNull(database.readerColumn(TABLE, "NoColumn"));
		assertNull(database.readerTable("got_missing"));
		assertTrue(database.readerTables().stream().anyMatch(t -> TABLE.equals(t.getTableName())));

		assertTrue(database.exitTable(TABLE));
		assertFalse(database.exitTable("got_missing"));
		assertTrue(database.exitColumn(TABLE, "Code"));
		// Amount exists only as its item columns, so checking it by name is false while checking
		// the Component object is true; a Component with an item that doesn't exist, Fee, reports
		// false although Amount_Net exists.
		assertFalse(database.exitColumn(TABLE, "Amount"));
		TableField amount = orderTable.getTableFields().get(11);
		assertTrue(database.exitColumn(orderTable.getTableFields().get(1)));
		assertTrue(database.exitColumn(amount));
		assertTrue(database.exitColumn(amount.getArrayItemByName("Tax")));
		assertFalse(database.exitColumn(component("Amount", "Net", "Fee")));
		assertTrue(database.exitIndex(TABLE, "QtyIdx"));
		assertFalse(database.exitIndex(TABLE, "NoIdx"));
	}

	@Test
	void createColumnsAfterTheGivenOneAndIndexes() {
		TableField recId = field("RecId", GOTDataType.Long, 0, 0, null);
		TableField amount = component("Amount", "Net", "Tax");
		Table table = new Table();
		table.setTableName(TABLE);
		table.addAllTableField(List.of(recId, field("Last", GOTDataType.Long, 0, 0, null)));
		table.addAllTableIndex(List.of(index("PK", true, true, "RecId")));
		database.createTable(table);

		// createColumn places the new column after the given one: Amount's columns go right after
		// RecId, Code after Amount's last column, and null appends at the end.
		database.createColumn(amount, recId);
		database.createColumn(field("Code", GOTDataType.String, 10, 0, null), amount);
		database.createColumn(field("Extra", GOTDataType.Long, 0, 0, null), null);
		// A single item goes after the given item or field: Fee after Amount_Net, Rate after
		// RecId, which pushes Amount_Net right.
		database.createColumn(component("Amount", "Fee").getArrayItems().get(0), amount.getArrayItemByName("Net"));
		database.createColumn(component("Amount", "Rate").getArrayItems().get(0), recId);
		assertEquals(List.of("RecId", "Amount_Rate", "Amount_Net", "Amount_Fee", "Amount_Tax", "Code", "Last", "Extra"), columnNames());

		database.createIndex(index("CodeIdx", false, true, "Code"));
		database.createIndex(index("LastIdx", false, false, "Last", "Extra"));
		assertTrue(database.readerIndex(TABLE, "CodeIdx").isUnique());
		assertEquals(List.of("Last", "Extra"), database.readerIndex(TABLE, "LastIdx").getIndexFields());

		// Once the primary key is dropped no RecIdx is left; recreating it with two fields reads
		// back as RecIdx again with both columns.
		database.dropIndex(index("PK", true, true, "RecId"));
		assertNull(database.readerIndex(TABLE, "RecIdx"));
		database.createIndex(index("PK", true, true, "RecId", "Last"));
		assertEquals(List.of("RecId", "Last"), database.readerIndex(TABLE, "RecIdx").getIndexFields());
	}

	@Test
	void renameChangeAndReorder() {
		Table orderTable = orderTable();
		database.createTable(orderTable);
		database.execute("CREATE TABLE got_order_renamed (RecId BIGINT PRIMARY KEY)");
		// Renaming onto an existing table is refused with the asserted message; after the target
		// is dropped the rename succeeds and is then reversed.
		RuntimeException refused = assertThrows(RuntimeException.class, () -> database.renameTable(TABLE, "got_order_renamed"));
		assertEquals("重命名失败【got_order-->got_order_renamed】, 源名称表不存在或目标表名重复", refused.getMessage());
		database.execute("DROP TABLE got_order_renamed");
		database.renameTable(TABLE, "got_order_renamed");
		assertFalse(database.exitTable(TABLE));
		database.renameTable("got_order_renamed", TABLE);

		// Code's default abc must survive the length change to 50.
		TableField code = orderTable.getTableFields().get(1);
		code.setMax_length(50);
		database.changeColumn(code);
		assertEquals(50, database.readerColumn(TABLE, "Code").getMax_length());
		assertEquals("abc", database.readerColumn(TABLE, "Code").getDefaultValue());
		TableField amount = orderTable.getTableFields().get(11);
		amount.getArrayItemByName("Tax").setMax_length(30);
		// For a Component, changeColumn alters each item column, so Tax reads back length 30.
		database.changeColumn(amount);
		assertEquals(30, database.readerColumn(TABLE, "Amount_Tax").getMax_length());

		// Renaming a Component renames every item column, Amount_Net to Sum_Net; renaming an item
		// takes the field name and the new item name, Sum_Tax to Sum_Vat.
		database.renameColumn(code, "Number");
		database.renameColumn(amount, "Sum");
		assertTrue(database.exitColumn(TABLE, "Sum_Net"));
		database.renameColumn(component("Sum", "Tax").getArrayItems().get(0), "Sum", "Vat");
		assertTrue(database.exitColumn(TABLE, "Sum_Vat"));
		assertTrue(database.exitColumn(TABLE, "Number"));

		Table reordered = new Table();
		reordered.setTableName(TABLE);
		TableField number = field("Number", GOTDataType.String, 50, 0, "abc");
		TableField recId = field("RecId", GOTDataType.Long, 0, 0, null);
		recId.setAutoIncrement(true);
		// The reordered table lists only Number, Sum's items and RecId; synchronizeColumnOrder
		// must put them first in this order.
		reordered.addAllTableField(List.of(number, component("Sum", "Vat", "Net"), recId));
		database.synchronizeColumnOrder(reordered);
		assertEquals(List.of("Number", "Sum_Vat", "Sum_Net", "RecId"), columnNames().subList(0, 4));
		// RecId is passed with autoIncrement set and must still read back auto-increment after the
		// move.
		assertTrue(database.readerColumn(TABLE, "RecId").isAutoIncrement());
	}

	@Test
	void dropColumnsIndexesAndTable() {
		Table orderTable = orderTable();
		database.createTable(orderTable);

		// Fields are dropped by object: Qty, then the item Amount_Net, then the rest of Amount;
		// Photo and a missing column are dropped by name, the missing one without error.
		database.dropColumn(orderTable.getTableFields().get(2));
		database.dropColumn(orderTable.getTableFields().get(11).getArrayItemByName("Net"));
		assertFalse(database.exitColumn(TABLE, "Amount_Net"));
		database.dropColumn(orderTable.getTableFields().get(11));
		database.dropColumn(TABLE, "Photo");
		database.dropColumn(TABLE, "NoColumn");
		assertEquals(List.of("RecId", "Code", "Price", "Day", "At", "Stamp", "Paid", "State", "Note"), columnNames());

		database.dropIndex(orderTable.getTableIndexs().get(1));
		assertFalse(database.exitIndex(TABLE, "CodeIdx"));
		database.execute("CREATE INDEX NoteIdx ON got_order (Stamp)");
		database.dropIndex(TABLE, "NoteIdx");
		database.dropIndex(TABLE, "NoIdx");
		assertFalse(database.exitIndex(TABLE, "NoteIdx"));
		// RecId is redefined without AUTO_INCREMENT first, since MySQL refuses to drop the only
		// key of an auto-increment column.
		database.execute("ALTER TABLE got_order MODIFY RecId BIGINT NOT NULL");
		database.dropIndex(orderTable.getPrimaryIndex());
		assertNull(database.readerTable(TABLE).getPrimaryIndex());

		// The second drop of a table that is gone must not throw.
		database.dropTable(TABLE);
		assertFalse(database.exitTable(TABLE));
		database.dropTable(TABLE);
	}

	@Test
	void checkDataBeforeATypeChange() {
		database.createTable(orderTable());
		// On an empty table length and row count are 0, and a null column list counts as unique.
		assertEquals(0, database.maximumLength(TABLE, "Code"));
		assertEquals(0, database.getRowCount(TABLE));
		assertTrue(database.isUniqueColumn(TABLE, null));

		database.execute("INSERT INTO got_order (Code, Qty, Price) VALUES (?, ?, ?)", new Object[] { "ab", 1, 12.345 });
		database.execute("INSERT INTO got_order (Code, Qty, Price) VALUES (?, ?, ?)", new Object[] { "abcdé", 1, 7 });
		database.execute("INSERT INTO got_order (Code, Qty, Price) VALUES (?, ?, ?)", new Object[] { "x", 2, -0.5 });
		// Lengths are counted in characters: abcdé gives 5, though é takes two bytes in UTF-8.
		assertEquals(5, database.maximumLength(TABLE, "Code"));
		// The most decimals in the data: 12.345 has 3, against 0 for 7 and 1 for -0.5.
		assertEquals(3, database.maximumScale(TABLE, "Price"));
		assertEquals(3, database.getRowCount(TABLE));
		// Code values all differ while Qty repeats 1; an empty column array counts as not unique,
		// unlike null above.
		assertTrue(database.isUniqueColumn(TABLE, new String[] { "Code" }));
		assertFalse(database.isUniqueColumn(TABLE, new String[] { "Qty" }));
		assertFalse(database.isUniqueColumn(TABLE, new String[0]));
	}

	@Test
	void dataTypesMapBothWays() {
		// Each non-Component type's column type, with any (length) suffix stripped, must map back
		// to the same GOT type; the column type is the failure message.
		for (GOTDataType dataType : GOTDataType.values()) {
			if (dataType != GOTDataType.Component) {
				String columnType = database.getColumnDataType(field("F", dataType, 10, 2, null), null);
				assertEquals(dataType, database.getGOTDataType(columnType.replaceAll("\\(.*", "")), columnType);
			}
		}
		// An item's column type comes from the item, length 10, not from the Component field.
		assertEquals("varchar(10)", database.getColumnDataType(component("Amount", "Net"), component("Amount", "Net").getArrayItems().get(0)));
		TableField.ArrayItem longItem = component("Amount", "Net").getArrayItems().get(0);
		longItem.setDataType(GOTDataType.Long);
		// A Long item makes getColumnDataType throw, and an unknown column type such as geometry
		// throws IllegalArgumentException.
		assertThrows(RuntimeException.class, () -> database.getColumnDataType(longItem.getTableField(), longItem));
		assertThrows(IllegalArgumentException.class, () -> database.getGOTDataType("geometry"));
	}
}
