/*
 * Parses a MenuItem element into a GOT_MenuItem. On top of the base fields it reads the Label, a
 * SourceType that stays null when blank, and the refentityid of the Source property.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class Dom4jMenuItemParser extends Dom4jParserBase<GOT_MenuItem> {

	@Override
	public boolean supports(Element element) {
		return element != null && "MenuItem".equals(element.getName());
	}

	@Override
	public GOT_MenuItem parser(Element element) {
		GOT_MenuItem menuItem = super.parser(element);
		menuItem.label = getLabelProperty(element);
		menuItem.sourceType = getEnumProperty(element, "SourceType", GOT_Property_MenuItemSource.class, null);
		menuItem.source_refid = getPropertyRefEntityId(element, "Source");
		return menuItem;
	}
}
