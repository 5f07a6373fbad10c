/*
 * Resolves the display text for a property element and returns it under "flabel", adding
 * "ifExtend" = "true" when the text came from an inherited value. The property's own Value is
 * preferred; a ValidateLookup value is dropped when the owning item has a DataSource. An empty
 * value falls back to GOTFinalValueHelper (the report variant for REPORT entities) and is wrapped
 * in 【】. An enum Default is replaced by its entry's label.
 */
package info.dravedor.got.tool;

import com.alibaba.fastjson.JSONObject;

import dravedor.designer.utils.GOTHelper;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.got.node.NodeType;
import dravedor.gdt.designer.utils.cache.GOTFinalValueHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.dom4j.Element;

public class GetPropertieValue {
	public static Map<String, String> getValue(Element property) {
		String datasource;
		Map map = new HashedMap();
		String flabel = "";

		if (property != null) {
			flabel = property.elementText("Value");
			// The property sits under a Properties element, so its grandparent is the owning item.
			Element item = property.getParent().getParent();
			if (property.elementText("Name").equals("ValidateLookup")) {
				datasource = GOTHelper.getPropertyValue(item, "DataSource");
				if (datasource != null && !datasource.equals("")) {
					flabel = "";
				}
			}

			if (flabel == null || flabel.equals("")) {
				Element entity = NodeGOT.getEntity(item);
				// No owning entity means no inherited value can be looked up, so an empty label is
				// returned.
				if (entity == null) {
					map.put("flabel", "");
					return map;
				}
				Boolean isError = false;
				if (entity.getName().equals(NodeType.REPORT)) {
					flabel = GOTFinalValueHelper.getReprotFinalValue(item, property.elementText("Name"));
				} else {
					flabel = GOTFinalValueHelper.getFinalValue(item, property.elementText("Name"));
				}
				if (!isError && !"".equals(flabel) && !"null".equals(flabel) && flabel != null) {
					flabel = new StringBuilder("【").append(flabel).append("】").toString();
					map.put("ifExtend", "true");
				}

			} else if (property.elementText("Name").equals("Default")) {
				if (dravedor.gdt.designer.core.toolsgot.GOTHelper.isEnumDefault(item)) {
					List<String> eitems = dravedor.gdt.designer.core.toolsgot.GOTHelper.getDataSourceByTableField(item);// 获取枚举项的集合

					for (String eitem : eitems) {// 取值显示
						JSONObject jsonObject = JSONObject.parseObject(eitem);
						// Each enum entry is a JSON string; a value equal to the stored Default is
						// replaced by that entry's label.
						if (jsonObject.getString("value").equals(flabel)) {
							flabel = jsonObject.getString("label");
						}
					}
				}
			}
		}
		map.put("flabel", flabel);
		return map;
	}
}
