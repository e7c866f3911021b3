/*
 * Checks the model classes TableField, TableIndex and Table: how their dotted names become stored
 * names and back, and that clone copies nested fields, items and indexes. Each object is built
 * through setters only, so every assertion shows what a getter derives from the state set just
 * before it.
 */
package info.dravedor.got;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModelTest {

	@Test
	void dottedNamesMapToStoredNamesOnlyWithAnId() {
		// The DB name getters return the dotted name unchanged until an id is set; the test checks
		// both states on the same object.
		TableField field = new TableField();
		field.setTableName("sales.order.Order");
		field.setFieldName("sales.base.Amount");
		assertEquals("sales.order.Order", field.getDBTableName());
		assertEquals("sales.base.Amount", field.getDBFieldName());
		// Once the field id is set, the expected stored form joins all but the last dotted segment
		// with underscores and puts a dollar sign before the last: sales.order.Order becomes
		// sales_order$Order.
		field.setFieldId("F1");
		assertEquals("sales_order$Order", field.getDBTableName());
		assertEquals("sales_base$Amount", field.getDBFieldName());
		// getGOTFieldName is asserted to reverse the mapping, turning sales_base$Amount back into
		// sales.base.Amount.
		field.setFieldName("sales_base$Amount");
		assertEquals("sales.base.Amount", field.getGOTFieldName());

		TableIndex index = new TableIndex();
		index.setTableName("sales.order.Order");
		index.setIndexName("sales.idx");
		// The index field is added before the id is set, yet getDBIndexFields below yields the
		// mapped name.
		index.addIndexField("sales.base.Amount");
		assertEquals("sales.idx", index.getDBIndexName());
		index.setIndexId("I1");
		assertEquals("sales_order$Order", index.getDBTableName());
		// A two-segment name has no underscore part: sales.idx becomes sales$idx.
		assertEquals("sales$idx", index.getDBIndexName());
		assertEquals(List.of("sales_base$Amount"), index.getDBIndexFields());
		index.setIndexName("sales$idx");
		assertEquals("sales.idx", index.getGOTIndexName());

		Table table = new Table();
		table.setTableName("sales.order.Order");
		assertEquals("sales.order.Order", table.getDBTableName());
		table.setTableId("T1");
		assertEquals("sales_order$Order", table.getDBTableName());
	}

	@Test
	void clonesAreDeep() {
		TableField field = new TableField();
		field.setFieldName("Amount");
		field.setDataType(GOTDataType.Component);
		// The item is created through field.new, tying it to its owning TableField.
		TableField.ArrayItem item = field.new ArrayItem();
		item.setItemName("Tax");
		field.addArrayItem(item);
		TableIndex index = new TableIndex();
		index.setPrimarykey(true);
		index.addIndexField("RecId");
		Table table = new Table();
		table.setTableName("T");
		table.addAllTableField(List.of(field));
		table.addAllTableIndex(List.of(index));

		Table copy = table.clone();
		TableField fieldCopy = copy.getTableFields().get(0);
		assertNotSame(field, fieldCopy);
		// Renaming the copy's item must leave the original item named Tax, so items are copied
		// rather than shared.
		fieldCopy.getArrayItemByName("Tax").setItemName("Fee");
		assertEquals("Tax", item.getItemName());
		// The copied item's back-reference must point at the copied field, not the original.
		assertSame(fieldCopy, fieldCopy.getArrayItems().get(0).getTableField());
		assertEquals(List.of("RecId"), copy.getPrimaryIndex().getIndexFields());
		assertNotSame(index, copy.getPrimaryIndex());

		// Cloning an item alone gives it a different owning field while keeping its name.
		TableField.ArrayItem itemCopy = item.clone();
		assertNotSame(field, itemCopy.getTableField());
		assertEquals("Tax", itemCopy.getItemName());
		TableIndex indexCopy = index.clone();
		// Adding to the cloned index's field list must not change the original's list.
		indexCopy.addIndexField("Other");
		assertEquals(List.of("RecId"), index.getIndexFields());
	}
}
