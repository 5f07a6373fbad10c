/*
 * Parses an Enum element into a GOT_Enum. The base parser fills id, name, layers and XML, then
 * Label and DisplayLength are read, and each direct EnumItem child becomes an inner GOT_EnumItem,
 * appended in document order.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.gotnode.GOT_Enum.GOT_EnumItem;

import java.util.List;

import org.dom4j.Element;

public class Dom4jEnumParser extends Dom4jParserBase<GOT_Enum> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Enum".equals(element.getName());
	}

	@Override
	public GOT_Enum parser(Element element) {
		GOT_Enum enumEntity = super.parser(element);
		enumEntity.label = getLabelProperty(element);
		enumEntity.displayLength = getDisplayLengthProperty(element);
		List<Element> enumItemElements = element.elements("EnumItem");
		for (Element enumItemElement : enumItemElements) {
			// Items are created through the enum instance because GOT_EnumItem is an inner class
			// bound to it.
			GOT_EnumItem enumItem = enumEntity.new GOT_EnumItem();
			enumItem.id = getIdAttribute(enumItemElement);
			enumItem.name = getNameAttribute(enumItemElement);
			enumItem.label = getLabelProperty(enumItemElement);
			// A blank Value becomes -1 through getIntProperty, while non-numeric text throws
			// NumberFormatException.
			enumItem.value = getIntProperty(enumItemElement, "Value");
			enumEntity.enumItems.add(enumItem);
		}
		return enumEntity;
	}
}
