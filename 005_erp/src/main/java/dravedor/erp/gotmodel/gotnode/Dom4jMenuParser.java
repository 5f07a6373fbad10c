/*
 * Parses a Menu element into a GOT_Menu with one extra flag, Visible. It is true when blank, and
 * any text other than "true", ignoring case, gives false.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class Dom4jMenuParser extends Dom4jParserBase<GOT_Menu> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Menu".equals(element.getName());
	}

	@Override
	public GOT_Menu parser(Element element) {
		GOT_Menu menu = super.parser(element);
		menu.visible = getBooleanProperty(element, "Visible", true);
		return menu;
	}
}
