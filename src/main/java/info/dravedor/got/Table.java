package info.dravedor.got;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Serializable so that clone can deep-copy it. TableField and TableIndex must be serializable too,
 * or clone throws.
 */
public class Table implements Serializable {
	private static final long serialVersionUID = 1L;

	private String tableId;
	private String tableName;
	/**
	 * Insertion order is the column order that createTable and synchronizeColumnOrder write.
	 */
	private List<TableField> tableFields = new ArrayList<>();
	private List<TableIndex> tableIndexs = new ArrayList<>();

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

	/**
	 * Same mapping as TableField and TableIndex, gated on tableId: "s.t.E" becomes "s_t$E".
	 */
	public String getDBTableName() {
		String tableName = getTableName();
		// tableName must not be null once tableId is set, or contains throws. Only the last dot
		// splits off the entity name.
		if(StringUtils.isNotBlank(tableId)&&tableName.contains(".")){
			String solutionName = tableName.substring(0, tableName.lastIndexOf("."));
			String simpleEntityName = tableName.substring(tableName.lastIndexOf(".")+1);
			return solutionName.replace(".", "_")+"$"+simpleEntityName;
		}
		return tableName;
	}

	/**
	 * Appends as given. Duplicates are not checked.
	 */
	public void addAllTableField(Collection<TableField> tableFields) {
		this.tableFields.addAll(tableFields);
	}

	/**
	 * Read-only view, in column order; additions must go through addAllTableField.
	 */
	public List<TableField> getTableFields() {
		return Collections.unmodifiableList(tableFields);
	}

	public void addAllTableIndex(Collection<TableIndex> tableIndexs) {
		this.tableIndexs.addAll(tableIndexs);
	}

	/**
	 * Read-only view, the primary key included; additions must go through addAllTableIndex.
	 */
	public List<TableIndex> getTableIndexs() {
		return Collections.unmodifiableList(tableIndexs);
	}

	/**
	 * The first index marked as primary key, or null when there is none.
	 */
	public TableIndex getPrimaryIndex() {
		// List order decides when more than one index is marked primary.
		for(TableIndex tableIndex:tableIndexs){
			if(tableIndex.isPrimarykey()){
				return tableIndex;
			}
		}
		return null;
	}

	/**
	 * Deep copy by serialization, so the copy's fields and indexes are new objects.
	 */
	@Override
	public Table clone() {
		try {
			// 将对象写到流里
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			// 从流里读出来
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);

			// The cast holds because the stream carries exactly the Table written above.
			return (Table) ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(String.format("克隆Table失败：%s", this));
		}
	}

	@Override
	public String toString() {
		return "Table [tableId=" + tableId + ", tableName=" + tableName + ", tableFields=" + tableFields
				+ ", tableIndexs=" + tableIndexs + "]";
	}
}
