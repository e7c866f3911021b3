/*
 * Models one table index: its name, unique and primary-key flags, the ordered column names, and an
 * optional sub-item name per column. Index, table and column names convert between dotted form and
 * underscore-and-dollar database form. clone makes a deep copy through a serialization round trip.
 */
package info.dravedor.got;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class TableIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	private String tableId;
	private String tableName;
	private String indexId;
	private String indexName;
	private boolean unique;
	private boolean primarykey;
	/**
	 * The order here is the column order of the index. Entries may be stored in either naming
	 * form, since both getters below convert.
	 */
	private List<String> indexFields=new ArrayList<>(); //存储字段名称
	/**
	 * Holds one sub-item per column name; setting the same column again replaces the earlier
	 * value.
	 */
	private Map<String,String> arrayItems = new HashMap<>();//索引字段对应的子项字段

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

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String tableIndexId) {
		this.indexId = tableIndexId;
	}

	public String getIndexName() {
		return indexName;
	}

	/**
	 * Converts only when indexId is non-blank and the name has a dot: "a.b.idx" becomes "a_b$idx".
	 */
	public String getDBIndexName() {
		String indexName = getIndexName();
		if(StringUtils.isNotBlank(indexId)&&indexName.contains(".")){
			String namespace = indexName.substring(0, indexName.lastIndexOf("."));
			return namespace.replace(".", "_")+"$"+indexName.substring(indexName.lastIndexOf(".")+1);
		}else{
			return indexName;
		}
	}
	
	/**
	 * Reverse conversion, whatever indexId holds: "a_b$idx" becomes "a.b.idx".
	 */
	public String getGOTIndexName() {
		String indexName = getIndexName();
		if(indexName.contains("$")){
			String namespace = indexName.substring(0, indexName.lastIndexOf("$"));
			return namespace.replace("_", ".")+"."+indexName.substring(indexName.lastIndexOf("$")+1);
		}else{
			return indexName;
		}
	}
	
	public void setIndexName(String tableIndexName) {
		this.indexName = tableIndexName;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isPrimarykey() {
		return primarykey;
	}

	public void setPrimarykey(boolean primarykey) {
		this.primarykey = primarykey;
	}
	
	public void addIndexField(String tableFieldname){
		indexFields.add(tableFieldname);
	}
	
	public void setArrayItem(String indexColumn,String arrayItem){
		arrayItems.put(indexColumn, arrayItem);
	}
	
	public String getArrayItem(String indexColumn){
		return arrayItems.get(indexColumn);
	}
	
	/**
	 * Appends in the collection's iteration order after any fields already added.
	 */
	public void addIndexFields(Collection<String> indexColumns){
		indexFields.addAll(indexColumns);
	}
	
	public List<String> getIndexFields(){
		return Collections.unmodifiableList(indexFields);
	}
	
	/**
	 * Builds a new list on each call, converting each "$" entry: "a_b$col" becomes "a.b.col".
	 */
	public List<String> getGOTIndexFields(){
		return indexFields.stream().map(indexField->{
			if(indexField.contains("$")){
				String namespace = indexField.substring(0, indexField.lastIndexOf("$"));
				return namespace.replace("_", ".")+"."+indexField.substring(indexField.lastIndexOf("$")+1);
			}else{
				return indexField;
			}
		}).collect(Collectors.toList());
	}
	
	/**
	 * Unlike getDBIndexName, this converts every dotted entry even when indexId is blank:
	 * "x.y.col" becomes "x_y$col".
	 */
	public List<String> getDBIndexFields(){
		return indexFields.stream().map(indexField->{
			if(indexField.contains(".")){
				String namespace = indexField.substring(0, indexField.lastIndexOf("."));
				return namespace.replace(".", "_")+"$"+indexField.substring(indexField.lastIndexOf(".")+1);
			}else{
				return indexField;
			}
		}).collect(Collectors.toList());
	}
	
	@Override
	public TableIndex clone(){
		try {
			// 将对象写到流里
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			// 从流里读出来
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			
			return (TableIndex) ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(String.format("克隆TableIndex失败：%s", this));
		}
	}

	/**
	 * Converts only when indexId is non-blank and the table name has a dot.
	 */
	public String getDBTableName() {
		String tableName = getTableName();
		if(StringUtils.isNotBlank(indexId)&&tableName.contains(".")){
			String solutionName = tableName.substring(0, tableName.lastIndexOf("."));
			String simpleEntityName = tableName.substring(tableName.lastIndexOf(".")+1);
			String dbTableName = solutionName.replace(".", "_")+"$"+simpleEntityName;
			return dbTableName;
		}
		return tableName;
	}
	
	@Override
	public String toString() {
		return "TableIndex [tableName=" + tableName + ", tableIndexId=" + indexId + ", tableIndexName=" + indexName
				+ ", unique=" + unique + ", primarykey=" + primarykey + ", tableFieldList=" + indexFields + "]";
	}
}
