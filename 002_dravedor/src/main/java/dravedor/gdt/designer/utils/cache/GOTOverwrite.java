/*
 * Fetches, through the GotXmlDto singleton, the dom4j element of the current entity of type
 * "DataType", "Enum" or "Table" with the given id.
 */
package dravedor.gdt.designer.utils.cache;

import info.dravedor.got.model.GotXmlDto;

import org.dom4j.Element;

public class GOTOverwrite {

	public static Element getDataType(String nodeId) {
		Element element = GotXmlDto.getInstance().currentEntityByTypeAndId("DataType", nodeId);
		return element;
	}
	
	public static Element getEnum(String nodeId) {
		Element element = GotXmlDto.getInstance().currentEntityByTypeAndId("Enum", nodeId);
		return element;
	}
	
	public static Element getTable(String nodeId) {
		Element element = GotXmlDto.getInstance().currentEntityByTypeAndId("Table", nodeId);
		return element;
	}
	
}
