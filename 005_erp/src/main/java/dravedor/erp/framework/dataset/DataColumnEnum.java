/*
 * Enumeration column holding an ordered list of name, value and label items. The list is built
 * either from a name-to-value map, where each label equals its name, or from a GOT_Enum's items.
 * The column is centered with display length 10, defaults to the first item's value, and maps a
 * value back to its label.
 */
package dravedor.erp.framework.dataset;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DataColumnEnum extends DataColumn {

	public class EnumItem {

		private String name;
		private int value;
		private String label;

		public EnumItem(String name, int value) {
			this(name, value, name);
		}

		public EnumItem(String name, int value, String label) {
			this.name = name;
			this.value = value;
			this.label = label;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		public String getLabel() {
			return label;
		}

	}

	/**
	 * Order matters: getDefaultValue takes the first item and getItemLabel takes the first match.
	 */
	private List<EnumItem> enumItems = new ArrayList<>();

	DataColumnEnum(String name, Map<String, Integer> enumItems) {
		super(name);

		// Rejects a null or empty map and any null value. Items follow the map's iteration order,
		// so the default value depends on it; a LinkedHashMap, for example, keeps the caller's
		// order.
		if (enumItems == null || enumItems.isEmpty())
			throw new ERPException(ERPExceptionType.ERROR, String.format("DataColumn【%s】枚举项不允许为空", name));

		Iterator<Map.Entry<String, Integer>> iterator = enumItems.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> entry = iterator.next();
			if (entry.getValue() == null)
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("枚举项【%s】错误，枚举值不允许为空", entry.getKey()));
			EnumItem enumItem = new EnumItem(entry.getKey(), entry.getValue());
			this.enumItems.add(enumItem);
		}

		setAlignment(Alignment.Center);
		setDisplayLength(10);
	}

	DataColumnEnum(String columnName, GOT_Enum enumEntity) {
		super(columnName);

		// Only a null entity is rejected; an entity with no items yields an empty list, for which
		// getDefaultValue returns 0.
		if (enumEntity == null)
			throw new ERPException(ERPExceptionType.ERROR, "枚举项不允许为空");

		enumEntity.getEnumItems()
				.forEach(item -> this.enumItems
						.add(new EnumItem(item.getName(), item.getValue(), item.getLabel())));

		setAlignment(Alignment.Center);
		setDisplayLength(10);
	}

	public List<EnumItem> getEnumItems() {
		// Callers get a read-only view, so items can be added only by the constructors.
		return Collections.unmodifiableList(enumItems);
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeEnum;
	}

	@Override
	public Object getDefaultValue() {
		if (enumItems.isEmpty())
			return 0;
		
		return enumItems.get(0).getValue();
	}

	/**
	 * 根据枚举值获取枚举项标签
	 * 
	 * @param itemValue
	 *            枚举值
	 * @return 没找到则返回null
	 */
	public String getItemLabel(int itemValue) {
		// Duplicate values resolve to the first item's label. For example, items A=1 and B=1 give
		// A's label for the value 1.
		Optional<EnumItem> enumItemOptional = enumItems.stream().filter(enumItem -> enumItem.getValue() == itemValue)
				.findFirst();

		if (enumItemOptional.isPresent())
			return enumItemOptional.get().getLabel();

		return null;
	}

}
