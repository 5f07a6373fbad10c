/*
 * Gathers the properties of a form entity for lookup by item. The result maps "<form id>_<item
 * id>" to PropertyHelper.getPropertiesObject of each FormItem element, plus one entry for the
 * form's FormDesign element.
 */
package dravedor.gdt.designer.utils.cache;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class ItemPropertyProxy {

	public static Map<String, Map<String, Object>> getFormItemProperties(
			String formId) {
		GOTManager gotManager = (GOTManager) ObjectContainer
				.getInstance(GOTManager.class);
		Element form = gotManager.getEntity(formId);
		// A missing id attribute gives null here, and String.valueOf turns it into the prefix
		// "null".
		String entityid = form.attributeValue("id");
		String innerid = null;
		// ".//FormItem" matches FormItem elements at any depth below the form, not only its direct
		// children.
		List<?> list = form.selectNodes(".//FormItem");
		Map<String, Map<String, Object>> properties = new HashMap<String, Map<String, Object>>();
		for (Object obj : list) {
			if (obj instanceof Element) {
				Element element = (Element) obj;
				Map<String, Object> propertyObject = PropertyHelper
						.getPropertiesObject(element);
				innerid = element.attributeValue("id");
				// For form "F1" and item "txtName" the key is "F1_txtName". Items with the same id
				// overwrite one another, and the last one visited is kept.
				properties.put(new StringBuilder(String.valueOf(entityid)).append("_")
						.append(innerid).toString(), propertyObject);
			}

		}
		// Only the first direct FormDesign child is used. It is stored under "<form
		// id>_FormDesign", so it replaces any FormItem whose id is "FormDesign".
		Element formDesign = form.element("FormDesign");
		Map<String, Object> propertyObject = PropertyHelper
				.getPropertiesObject(formDesign);
		innerid = "FormDesign";
		properties.put(new StringBuilder(String.valueOf(entityid)).append("_")
				.append(innerid).toString(), propertyObject);
		return properties;
	}

}
