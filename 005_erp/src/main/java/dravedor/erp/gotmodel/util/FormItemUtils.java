/*
 * Builds the data for a Radio plugin's SET_DATA refresh from an enum, one map per item in enum
 * order.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Enum.GOT_EnumItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * FormItem的辅助方法
 */
public final class FormItemUtils {
	/** Radio插件“全部”选项的编号 */
	public static final String RADIO_ALL_ITEM_ID = "00000";

	private FormItemUtils() {
	}

	/**
	 * 由枚举生成Radio插件的选项（编号、名称、标题、值）
	 *
	 * @param includeAll 是否在首位加入“全部”选项
	 */
	public static RadioRefreshArg buildRadioRefreshArg(GOT_Enum enumEntity, boolean includeAll) {
		List<Map<String, Object>> items = new ArrayList<>();
		if (includeAll) {
			// The All item has the fixed id 00000 and a null value, and it comes before every enum
			// item.
			items.add(radioItem(RADIO_ALL_ITEM_ID, "All", "全部", null));
		}
		for (GOT_EnumItem enumItem : enumEntity.getEnumItems()) {
			items.add(radioItem(enumItem.getId(), enumItem.getName(), enumItem.getLabel(), enumItem.getValue()));
		}
		RadioRefreshArg arg = new RadioRefreshArg();
		arg.opr = RadioRefreshArg.SET_DATA;
		arg.arg = items;
		return arg;
	}

	private static Map<String, Object> radioItem(String id, String name, String label, Integer value) {
		// LinkedHashMap keeps the keys in id, name, label, value order; a null value is still
		// stored under its key.
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("id", id);
		item.put("name", name);
		item.put("label", label);
		item.put("value", value);
		return item;
	}
}
