/*
 * Enum entity with a label, a display length (-1 when the property is blank) and its items in
 * document order. Each item is an inner GOT_EnumItem with id, name, label and integer value.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>描述：枚举</p>
 */
public class GOT_Enum extends GOT_Entity {

	public class GOT_EnumItem {
		String id;
		String name;
		String label;
		int value;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getLabel() {
			return label;
		}

		public int getValue() {
			return value;
		}
	}

	String label;

	int displayLength;

	List<GOT_EnumItem> enumItems = new ArrayList<>();

	@Override
	public EntityType getEntityType() {
		return EntityType.Enum;
	}

	public String getLabel() {
		return label;
	}

	public int getDisplayLength() {
		return displayLength;
	}

	public List<GOT_EnumItem> getEnumItems() {
		return enumItems;
	}

	/**
	 * @param itemId 枚举项编号（客户端选项的编号）
	 */
	public GOT_EnumItem getEnumItem(String itemId) {
		// Matches the item id rather than the integer value, returning the first match or null.
		return enumItems.stream().filter(item -> item.id.equals(itemId)).findFirst().orElse(null);
	}
}
