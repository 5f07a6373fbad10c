/*
 * Parses Report elements into a GOT_Report holding only the base id, name, layers and XML.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class Dom4jReportParser extends Dom4jParserBase<GOT_Report> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Report".equals(element.getName());
	}
}
