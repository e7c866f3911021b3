/*
 * Builds a table definition in memory, creates it through a Database from DatabaseFactory, reads
 * the definition back, prints its columns and indexes, then drops it. The table has a long
 * auto-increment key, a string code with a unique index, a datetime column, and a component column
 * of two string items. Connection settings come from system properties with local defaults. The
 * finally block closes the database even if a step throws.
 */
package info.dravedor.got.example;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.util.List;

/**
 * A short example, not part of the library: opens the local MySQL (MariaDB here), creates a table,
 * reads it back, prints what it read and drops it. The system properties got.url, got.user and
 * got.password point it at another database.
 */
public class GotExample {

	public static void main(String[] args) {
		Database database = DatabaseFactory.createDatabase(System.getProperty("got.url", "jdbc:mysql://127.0.0.1:3306/test"),
				System.getProperty("got.user", "got"), System.getProperty("got.password", "got"), List.of());
		try {
			Table table = new Table();
			table.setTableName("got_example");
			TableField amount = field("Amount", GOTDataType.Component);
			for (String itemName : List.of("Net", "Tax")) {
				// ArrayItem is an inner class of TableField, so each item is created through the
				// amount field it belongs to.
				TableField.ArrayItem item = amount.new ArrayItem();
				item.setItemName(itemName);
				item.setDataType(GOTDataType.String);
				item.setMax_length(12);
				amount.addArrayItem(item);
			}
			TableField recId = field("RecId", GOTDataType.Long);
			recId.setAutoIncrement(true);
			TableField code = field("Code", GOTDataType.String);
			code.setMax_length(20);
			table.addAllTableField(List.of(recId, code, field("Created", GOTDataType.DateTime), amount));

			TableIndex primary = new TableIndex();
			primary.setPrimarykey(true);
			primary.addIndexField("RecId");
			TableIndex codeIndex = new TableIndex();
			codeIndex.setIndexName("CodeIdx");
			codeIndex.setUnique(true);
			codeIndex.addIndexField("Code");
			table.addAllTableIndex(List.of(primary, codeIndex));

			// Drops any table of this name left by an earlier run before creating it again.
			database.dropTable("got_example");
			database.createTable(table);
			Table read = database.readerTable("got_example");
			System.out.println("Table " + read.getTableName() + " in database " + database.getDatabaseName());
			// Prints the definition that readerTable returned, not the table built above.
			for (TableField field : read.getTableFields()) {
				System.out.println(String.format("  column %-12s %-9s length %-3s null %s", field.getFieldName(), field.getDataType(),
						field.getMax_length(), field.isAllowNull()));
			}
			for (TableIndex index : read.getTableIndexs()) {
				System.out.println(String.format("  index  %-12s unique %-5s %s", index.getIndexName(), index.isUnique(), index.getIndexFields()));
			}
			// Dropped again so the example leaves no table behind.
			database.dropTable("got_example");
		} finally {
			database.close();
		}
	}

	/**
	 * Every column built here carries the example table's name and allows null; callers set
	 * type-specific options such as length afterwards.
	 */
	private static TableField field(String name, GOTDataType dataType) {
		TableField field = new TableField();
		field.setTableName("got_example");
		field.setFieldName(name);
		field.setDataType(dataType);
		field.setAllowNull(true);
		return field;
	}
}
