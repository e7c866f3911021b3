/*
 * Models one table column: its type, default value, length, precision, scale, nullability,
 * auto-increment flag and an ordered list of ArrayItem sub-entries, each with its own type
 * metadata. Table and column names can be stored in dotted form and turned into an
 * underscore-and-dollar form for the database, or the reverse. For field and table names that
 * conversion runs only when fieldId is non-blank. clone gives a deep copy by writing the object to
 * an in-memory serialization stream and reading it back.
 */
package info.dravedor.got;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TableField implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String tableId;
	private String tableName;
	private String fieldId;
	private String fieldName;
	private GOTDataType dataType;
	private String defaultValue;
	private int max_length;
	private int precision;
	private int scale;



	/**
	 * ArrayItem is a non-static inner class, so each item holds a hidden reference to its
	 * enclosing TableField. Serializing an item therefore also serializes that TableField and its
	 * whole item list.
	 */
	public class ArrayItem implements Serializable {
		private String itemId;
		private String itemName;
		private GOTDataType dataType;
		private String defaultValue;
		private int max_length;
		private int precision;
		private int scale;

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public String getItemName() {
			return itemName;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}

		public GOTDataType getDataType() {
			return dataType;
		}

		public void setDataType(GOTDataType dataType) {
			this.dataType = dataType;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public int getMax_length() {
			return max_length;
		}

		public void setMax_length(int max_length) {
			this.max_length = max_length;
		}

		public int getPrecision() {
			return precision;
		}

		public void setPrecision(int precision) {
			this.precision = precision;
		}

		public int getScale() {
			return scale;
		}

		public void setScale(int scale) {
			this.scale = scale;
		}

		/**
		 * After a clone, this returns the enclosing copy produced by deserialization, not the
		 * TableField the original item belonged to.
		 */
		public TableField getTableField(){
			return TableField.this;
		}
		
		@Override
		public ArrayItem clone(){
			try {
				// 将对象写到流里
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(this);
				// 从流里读出来
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				ObjectInputStream ois = new ObjectInputStream(bais);
				
				return (ArrayItem) ois.readObject();
			} catch (Exception e) {
				throw new RuntimeException(String.format("克隆TableField失败：%s", this));
			}
		}
		
		@Override
		public String toString() {
			return "ArrayItem [itemId=" + itemId + ", itemName=" + itemName + ", dataType=" + dataType
					+ ", defaultValue=" + defaultValue + ", max_length=" + max_length + ", precision=" + precision
					+ ", scale=" + scale + "]";
		}
	}
	

	/**
	 * Both flags start false, so a new field is not nullable and not auto-incremented until it is
	 * set otherwise.
	 */
	private boolean allowNull=false;
	private boolean autoIncrement=false;// 是否自增
	/**
	 * Insertion order is kept and duplicates are allowed. getLastArrayItem and getFirstArrayItem
	 * rely on this order.
	 */
	private List<ArrayItem> arrayItems = new ArrayList<>();

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Converts only when fieldId is non-blank and the name has a dot: "a.b.c" gives namespace
	 * "a.b", and the result is "a_b$c". Otherwise the stored name is returned unchanged. With a
	 * non-blank fieldId, fieldName must not be null.
	 */
	public String getDBFieldName(){
		String fieldName = getFieldName();
		if(StringUtils.isNotBlank(fieldId)&&fieldName.contains(".")){
			String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
			fieldName = fieldName.substring(fieldName.lastIndexOf(".")+1);
			return namespace.replace(".", "_")+"$"+fieldName;
		}
		return fieldName;
	}

	/**
	 * Reverse conversion, done whatever fieldId holds: "a_b$c" becomes "a.b.c". It is not an exact
	 * inverse when a dotted segment contains an underscore: "my_app.x" becomes "my_app$x", which
	 * turns into "my.app.x".
	 */
	public String getGOTFieldName() {
		String fieldName = getFieldName();
		if(fieldName.contains("$")){
			String namespace = fieldName.substring(0, fieldName.lastIndexOf("$"));
			return namespace.replace("_", ".")+"."+fieldName.substring(fieldName.lastIndexOf("$")+1);
		}
		return fieldName;
	}
	
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public GOTDataType getDataType() {
		return dataType;
	}

	public void setDataType(GOTDataType dataType) {
		this.dataType = dataType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getMax_length() {
		return max_length;
	}

	public void setMax_length(int max_length) {
		this.max_length = max_length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public void setAllowNull(boolean nullable) {
		this.allowNull = nullable;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public void addArrayItem(ArrayItem item) {
		arrayItems.add(item);
	}

	/**
	 * Linear search that returns the first match in insertion order, or null if none matches.
	 * Every item must have a non-null name, since equals is called on it.
	 */
	public ArrayItem getArrayItemByName(String itemName){
		for(ArrayItem arrayItem:arrayItems){
			if(arrayItem.getItemName().equals(itemName)){
				return arrayItem;
			}
		}
		return null;
	}
	
	/**
	 * Same search by id. Every item needs a non-null id.
	 */
	public ArrayItem getArrayItemById(String itemId) {
		for(ArrayItem arrayItem:arrayItems){
			if(arrayItem.getItemId().equals(itemId)){
				return arrayItem;
			}
		}
		return null;
	}

	/**
	 * Read-only view over the live list, so items added later show up in it.
	 */
	public List<ArrayItem> getArrayItems() {
		return Collections.unmodifiableList(arrayItems);
	}
	
	@Override
	public TableField clone() {
		try {
			// 将对象写到流里
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			// 从流里读出来
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			
			return (TableField) ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(String.format("克隆TableField失败：%s", this));
		}
	}
	
	/**
	 * Returns the item just before the given one, and only for Component fields. With items [A, B,
	 * C], passing C gives B. The result is null if the argument is null, is the first item, or is
	 * not in the list. ArrayItem does not override equals, so indexOf matches by identity.
	 */
	public ArrayItem getFirstArrayItem(ArrayItem arrayItem) {
		if(arrayItem==null||getDataType()!=GOTDataType.Component){
			  return null;
		}else{
			int index = arrayItems.indexOf(arrayItem);
			if(index>0){
				return arrayItems.get(index-1);
			}else{
				return null;
			}
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when the list is empty.
	 */
	public ArrayItem getLastArrayItem() {
		return arrayItems.get(arrayItems.size()-1);
	}
	
	/**
	 * Same conversion as getDBFieldName and also keyed on fieldId: "x.y.Order" becomes
	 * "x_y$Order".
	 */
	public String getDBTableName(){
		String tableName = getTableName();
		if(StringUtils.isNotBlank(fieldId)&&tableName.contains(".")){
			String solutionName = tableName.substring(0, tableName.lastIndexOf("."));
			String simpleEntityName = tableName.substring(tableName.lastIndexOf(".")+1);
			String dbTableName = solutionName.replace(".", "_")+"$"+simpleEntityName;
			return dbTableName;
		}
		return tableName;
	}
	
	@Override
	public String toString() {
		return "TableField [tableName=" + tableName + ", fieldId=" + fieldId + ", fieldName=" + fieldName
				+ ", dataType=" + dataType + ", defaultValue=" + defaultValue + ", max_length=" + max_length
				+ ", precision=" + precision + ", scale=" + scale + ", allowNull=" + allowNull + ", autoIncrement="
				+ autoIncrement + ", arrayItems=" + arrayItems + "]";
	}
}
