/*
 * Checks the values the property panel shows for Customer fields, read from a copy of the loaded
 * table so the test's edits leave the model unchanged. A Label taken from the field's Extends data
 * type must be shown in 【】 and marked as inherited, and an enum field's Default must show the enum
 * item's label.
 */
package info.dravedor.got.tool;

import static org.junit.Assert.assertEquals;

import info.dravedor.got.GotTestSupport;
import info.dravedor.got.model.GotXmlDto;

import java.util.Map;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 属性面板的取值：字段的属性值继承自其Extends的数据类型，枚举字段的默认值显示为枚举项的标签
 */
public class GetPropertieValueTest {

	private static Element customer;

	@BeforeClass
	public static void loadGot() throws Exception {
		GotTestSupport.startPlugin(GotTestSupport.newDravedorDir("propertyValue"));
		GotTestSupport.closeMessages();
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");
		// createCopy detaches the table from the model before the Label properties are edited.
		customer = GotXmlDto.getInstance().currentElements("Tables", "name", "Customer").get(0).createCopy();
	}

	/**
	 * 字段自身的Label为空时，取其Extends的DataType（CustAccount）的Label，并标记为继承；枚举字段的Default显示枚举项的标签
	 */
	@Test
	public void inheritedLabelAndEnumItemLabelAreShown() {
		Map<String, String> label = GetPropertieValue.getValue(emptyLabel(field("AccountNum")));
		assertEquals("【客户编号】", label.get("flabel"));
		assertEquals("true", label.get("ifExtend"));

		Element defaultProperty = (Element) field("CustType").selectSingleNode("Properties/Property[Name='Default']");
		assertEquals("个人", GetPropertieValue.getValue(defaultProperty).get("flabel"));
	}

	private static Element field(String name) {
		return (Element) customer.selectSingleNode(String.format("TableFields/TableField[@name='%s']", name));
	}

	/**
	 * Returns the field's existing Label property, or adds a Label property with an empty Value
	 * when the field has none.
	 */
	private static Element emptyLabel(Element field) {
		Element label = (Element) field.selectSingleNode("Properties/Property[Name='Label']");
		if (label == null) {
			label = field.element("Properties").addElement("Property");
			label.addElement("Name").setText("Label");
			label.addElement("Value");
		}
		return label;
	}
}
