/*
 * Describes one table field and, for a Component field, its ordered items, each of which has its
 * own column. Names convert through Table's static rules, and an item's column name builds on its
 * field's database name. clone copies the field with fresh items that point at the copy.
 * ArrayItem.clone goes through it and returns the matching item of the copied field.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 表字段；Component字段的每个维度项对应一个数据库列：&lt;字段&gt;_&lt;维度项&gt;
 */
public class TableField implements Cloneable {
	private final Table table;
	private final String fieldId;
	private String fieldName;
	private final GOTDataType dataType;
	private final int max_length;
	private final int scale;
	private final boolean allowNull;
	private final boolean autoIncrement;
	/**
	 * Not final so that clone can give the copy its own list; otherwise the copy and the original
	 * would share items.
	 */
	private List<ArrayItem> arrayItems = new ArrayList<>();

	public TableField(Table table, String fieldId, String fieldName, GOTDataType dataType, int max_length, int scale,
			boolean allowNull, boolean autoIncrement) {
		this.table = table;
		this.fieldId = fieldId;
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.max_length = max_length;
		this.scale = scale;
		this.allowNull = allowNull;
		this.autoIncrement = autoIncrement;
	}

	public Table getTable() {
		return table;
	}

	public String getFieldId() {
		return fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getGOTFieldName() {
		return Table.toGOTName(fieldName);
	}

	public String getDBFieldName() {
		return Table.toDBName(fieldName);
	}

	public GOTDataType getDataType() {
		return dataType;
	}

	public int getMax_length() {
		return max_length;
	}

	public int getScale() {
		return scale;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public List<ArrayItem> getArrayItems() {
		return arrayItems;
	}

	public ArrayItem addArrayItem(String itemId, String itemName, GOTDataType dataType, int max_length, int scale) {
		ArrayItem arrayItem = new ArrayItem(this, itemId, itemName, dataType, max_length, scale);
		arrayItems.add(arrayItem);
		return arrayItem;
	}

	public ArrayItem getArrayItemByName(String itemName) {
		// Matches the stored name exactly, without the GOT or database name conversion that
		// Table's lookups apply.
		return arrayItems.stream().filter(item -> item.getItemName().equals(itemName)).findFirst().orElse(null);
	}

	public ArrayItem getArrayItemById(String itemId) {
		return arrayItems.stream().filter(item -> itemId != null && itemId.equals(item.getItemId())).findFirst().orElse(null);
	}

	/**
	 * @return 指定维度项的前一个维度项，没有时返回null
	 */
	public ArrayItem getFirstArrayItem(ArrayItem arrayItem) {
		// The first item and an item not in the list both give null.
		int index = arrayItems.indexOf(arrayItem);
		return index > 0 ? arrayItems.get(index - 1) : null;
	}

	/**
	 * 复制字段及其维度项，所属表不变
	 */
	@Override
	public TableField clone() {
		try {
			TableField tableField = (TableField) super.clone();
			// super.clone copies only the list reference, so the list is replaced before the items
			// are re-added. Each re-added item gets the copy as its owner.
			tableField.arrayItems = new ArrayList<>();
			arrayItems.forEach(item -> tableField.addArrayItem(item.itemId, item.itemName, item.dataType, item.max_length, item.scale));
			return tableField;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Component字段的维度项
	 */
	public static class ArrayItem {
		private final TableField tableField;
		private final String itemId;
		private String itemName;
		private final GOTDataType dataType;
		private final int max_length;
		private final int scale;

		ArrayItem(TableField tableField, String itemId, String itemName, GOTDataType dataType, int max_length, int scale) {
			this.tableField = tableField;
			this.itemId = itemId;
			this.itemName = itemName;
			this.dataType = dataType;
			this.max_length = max_length;
			this.scale = scale;
		}

		public TableField getTableField() {
			return tableField;
		}

		public String getItemId() {
			return itemId;
		}

		public String getItemName() {
			return itemName;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}

		/**
		 * @return 数据库列名：&lt;字段数据库名称&gt;_&lt;维度项&gt;
		 */
		public String getDBFieldName() {
			// e.g. field a.b.Amount with item Cur gives a_b$Amount_Cur.
			return tableField.getDBFieldName() + "_" + itemName;
		}

		public GOTDataType getDataType() {
			return dataType;
		}

		public int getMax_length() {
			return max_length;
		}

		public int getScale() {
			return scale;
		}

		/**
		 * 连同所属字段一起复制，修改副本的字段名不影响原字段
		 */
		@Override
		public ArrayItem clone() {
			// Finds this item's position in the original field and returns the item at that
			// position in a fresh copy of the field. The result therefore belongs to a new
			// TableField whose other items are copies too.
			return tableField.clone().getArrayItems().get(tableField.getArrayItems().indexOf(this));
		}
	}
}
