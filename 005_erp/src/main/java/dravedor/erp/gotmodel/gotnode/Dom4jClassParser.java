/*
 * Parser that claims dom4j elements named Class; the parsing itself is inherited from
 * Dom4jParserBase.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class Dom4jClassParser extends Dom4jParserBase<GOT_Class> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Class".equals(element.getName());
	}
}
