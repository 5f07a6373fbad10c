/*
 * Builds XML templates once, when the class loads, by formatting string patterns and parsing each
 * into a dom4j root element. The templates cover the system nodes a new Table gets (fields, group
 * items and the RecId index) and the blank form data source fields. setProperty changes one
 * property of a GOT node. If that property's contract asks for it, it then fills innerid from a
 * same-named node in the owning entity and refentityid from the in-memory model, and can run the
 * node's after-modify handling. deleteNode detaches a node from its parent. The template fields
 * are static initialisers that call createElementByXMLString, so a malformed pattern makes class
 * loading fail with an ERPException.
 */
package dravedor.gdt.designer.core.toolsgot;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;

import info.dravedor.got.model.GotXmlDto;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 设计器自动生成的GOT节点模板及节点XML的读写。
 * 新建Table的系统节点占用内部编号1~25（TableFieldGroup从26开始）：
 * TableField 1 RecId、2 RecVersion、3~8 CreatedDate/CreatedTime/CreatedBy/ModifiedDate/ModifiedTime/ModifiedBy（RecordDTB）、
 * 9~10 CreatedSessionId/ModifiedSessionId（RecordSession）；AutoLookup组的RecId项11；索引RecIdIdx 14及其项15；RecordCM组的6项16~21
 */
public class GOTXMLHelper {

	/**
	 * Has five positional slots, in order: id, name, type, Extends value and Label. Every field
	 * built from it has AllowEdit No and NotNull false. Extends gets an empty refentityid that
	 * setProperty can fill later. For example, field(3, "CreatedDate", "Date", "CreatedDate", ...)
	 * yields TableField id="3" whose Extends value is CreatedDate.
	 */
	private static final String FIELD = "<TableField id=\"%s\" name=\"%s\" type=\"%s\"><Properties>"
			+ "<Property refentityid=\"\"><Name>Extends</Name><Value>%s</Value></Property>"
			+ "<Property><Name>Label</Name><Value>%s</Value></Property>"
			+ "<Property><Name>AllowEdit</Name><Value>No</Value></Property>"
			+ "<Property><Name>NotNull</Name><Value>false</Value></Property>"
			+ "</Properties></TableField>";

	/**
	 * %2$s reuses the second argument, so the Field value always equals the item name. For
	 * example, groupItem(16, "CreatedDate", 3) gives id 16, name CreatedDate, innerid 3 and Value
	 * CreatedDate, which points at the TableField whose id is 3.
	 */
	private static final String GROUP_ITEM = "<TableFieldGroupItem id=\"%s\" name=\"%s\"><Properties>"
			+ "<Property innerid=\"%s\"><Name>Field</Name><Value>%2$s</Value></Property>"
			+ "</Properties></TableFieldGroupItem>";

	/**
	 * The ids 14 and 15 are fixed. The item refers to RecId through innerid 1, which must stay
	 * equal to the id that autoTableFields gives RecId.
	 */
	private static final String REC_ID_INDEX = "<TableIndex id=\"14\" name=\"RecIdIdx\">"
			+ "<Properties><Property><Name>Unique</Name><Value>true</Value></Property></Properties>"
			+ "<TableIndexItem id=\"15\" name=\"RecId\"><Properties>"
			+ "<Property innerid=\"1\"><Name>Field</Name><Value>RecId</Value></Property>"
			+ "<Property><Name>ArrayItem</Name><Value/></Property>"
			+ "<Property><Name>SortOrder</Name><Value>ASC</Value></Property>"
			+ "</Properties></TableIndexItem></TableIndex>";

	/**
	 * Only type is formatted. id, name and both layer attributes stay empty, as do the Field
	 * property's refentityid and refinnerid, for the caller to fill in.
	 */
	private static final String FORM_DATASOURCE_FIELD = "<FormDataSourceField id=\"\" name=\"\" type=\"%s\" createdLayer=\"\" modifiedLayer=\"\"><Properties>"
			+ "<Property refentityid=\"\" refinnerid=\"\"><Name>Field</Name><Value/></Property>"
			+ "<Property><Name>Fetch</Name><Value>true</Value></Property>"
			+ "</Properties></FormDataSourceField>";

	/** 新建Table的系统字段：RecId、RecVersion */
	public static Element autoTableFields = createElementByXMLString("<TableFields>"
			+ field(1, "RecId", "Long", "", "记录ID") + field(2, "RecVersion", "Long", "", "记录版本") + "</TableFields>");

	/** 新建Table的系统索引RecIdIdx */
	public static Element autoRecIdxTableIndex = createElementByXMLString(REC_ID_INDEX);

	/** 新建Table的AutoLookup字段组的系统项 */
	public static Element autoTableFieldGroupItems = createElementByXMLString("<TableFieldGroup>" + groupItem(11, "RecId", 1) + "</TableFieldGroup>");

	/** RecordDTB的字段，Extends为同名的系统DataType */
	public static Element autoCreatedDateTableField = createElementByXMLString(field(3, "CreatedDate", "Date", "CreatedDate", "创建日期"));
	/**
	 * Each id from 3 to 8 here is the innerid that the RecordCM group item of the same name uses
	 * below, so the two sets must change together.
	 */
	public static Element autoCreatedTimeTableField = createElementByXMLString(field(4, "CreatedTime", "Time", "CreatedTime", "创建时间"));
	public static Element autoCreatedByTableField = createElementByXMLString(field(5, "CreatedBy", "String", "CreatedBy", "创建人"));
	public static Element autoModifiedDateTableField = createElementByXMLString(field(6, "ModifiedDate", "Date", "ModifiedDate", "修改日期"));
	public static Element autoModifiedTimeField = createElementByXMLString(field(7, "ModifiedTime", "Time", "ModifiedTime", "修改时间"));
	public static Element autoModifiedByTableField = createElementByXMLString(field(8, "ModifiedBy", "String", "ModifiedBy", "修改人"));

	/** RecordSession的字段 */
	public static Element autoCreatedSessionIdTableField = createElementByXMLString(field(9, "CreatedSessionId", "String", "CreatedSessionId", "创建会话"));
	public static Element autoModifiedSessionIdTableField = createElementByXMLString(field(10, "ModifiedSessionId", "String", "ModifiedSessionId", "修改会话"));

	/** RecordCM字段组中RecordDTB字段的项 */
	public static Element autoCreatedDateTableFieldGroupItem = createElementByXMLString(groupItem(16, "CreatedDate", 3));
	/**
	 * Group item ids 16 to 21 map in order to field ids 3 to 8.
	 */
	public static Element autoCreatedTimeTableFieldGroupItem = createElementByXMLString(groupItem(17, "CreatedTime", 4));
	public static Element autoCreatedByTableFieldGroupItem = createElementByXMLString(groupItem(18, "CreatedBy", 5));
	public static Element autoModifiedDateTableFieldGroupItem = createElementByXMLString(groupItem(19, "ModifiedDate", 6));
	public static Element autoModifiedTimeTableFieldGroupItem = createElementByXMLString(groupItem(20, "ModifiedTime", 7));
	public static Element autoModifiedByTableFieldGroupItem = createElementByXMLString(groupItem(21, "ModifiedBy", 8));

	/** 系统索引RecIdIdx（内部编号14），校验Table时带上当前层的信息 */
	public static Element recIdTableIndex = createElementByXMLString(REC_ID_INDEX);
	/**
	 * Each parse creates a new document, so these two elements and autoRecIdxTableIndex are
	 * distinct objects, and editing or attaching one leaves the others unchanged.
	 */
	public static Element recIdTableIndexHelper = createElementByXMLString(REC_ID_INDEX);

	/** 数据源字段：String类型及其他类型 */
	public static Element formDataSourceField_String_Template = createElementByXMLString(String.format(FORM_DATASOURCE_FIELD, "String"));
	/**
	 * The empty format argument gives type="" for fields that are not of String type.
	 */
	public static Element formDataSourceFieldTemplate = createElementByXMLString(String.format(FORM_DATASOURCE_FIELD, ""));

	/**
	 * Formats FIELD with the arguments in their slot order.
	 */
	private static String field(int id, String name, String type, String extendsValue, String label) {
		return String.format(FIELD, id, name, type, extendsValue, label);
	}

	/**
	 * fieldId goes into the innerid slot, and fieldName fills both the name and the Field value.
	 */
	private static String groupItem(int id, String fieldName, int fieldId) {
		return String.format(GROUP_ITEM, id, fieldName, fieldId);
	}

	/**
	 * @return XML文本的根元素
	 */
	public static Element createElementByXMLString(String xml) {
		try {
			// Each call parses into a new document and returns its root, so callers receive an
			// element that no other caller shares.
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			// The full text is placed in the message so that the bad pattern can be seen.
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的XML：%s", xml), e);
		}
	}

	/**
	 * 设置节点属性的值；属性带innerid时，按合同的InnerRef在实体中找同名节点填写innerid；
	 * 属性带refentityid且合同的Items为Entity:实体类型时，填写该类型同名实体的id
	 *
	 * @param fireTrigger 是否执行节点的属性修改后处理（联动修改名称等）
	 */
	public static void setProperty(Element node, String propertyName, String value, boolean fireTrigger) {
		// An unknown property name is an error here, not a silent no-op.
		Element property = GOTDom4jUtils.getProperty(node, propertyName);
		if (property == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s节点没有属性%s", node.getName(), propertyName));
		}
		// The old value is read before the update so that the trigger at the end can compare it
		// with the new value.
		String oldValue = property.elementText("Value");
		GOTDom4jUtils.setPropertyValue(node, propertyName, value);
		// InnerRef comes from the resolver's contract for this property and gives the child path
		// to search in the owning entity.
		String innerRef = ResolverNodeFactory.getRNodeByItem(node).getPropertyValue(propertyName, "InnerRef");
		Element entity = NodeGOT.getEntity(node);
		if (property.attribute("innerid") != null && StringUtils.isNotBlank(innerRef) && entity != null) {
			// The value is matched against the name attribute under the InnerRef path. If nothing
			// matches, innerid is set to an empty string rather than left at its old value.
			Element target = (Element) entity.selectSingleNode(String.format("%s[@name='%s']", innerRef, value));
			property.addAttribute("innerid", target == null ? "" : target.attributeValue("id"));
		}
		String items = ResolverNodeFactory.getRNodeByItem(node).getPropertyValue(propertyName, "Items");
		// "Entity:" has seven characters, so substring(7) leaves the group name, for example
		// "Entity:Tables" gives "Tables". GotXmlDto resolves that group, and the id of the first
		// entity with this name is used; if there is none, the result is an empty string.
		if (property.attribute("refentityid") != null && items.startsWith("Entity:")) {
			List<Element> refs = GotXmlDto.getInstance().currentElements(items.substring(7), "name", value);
			property.addAttribute("refentityid", refs.isEmpty() ? "" : refs.get(0).attributeValue("id"));
		}
		// The trigger runs last, after the value, innerid and refentityid are all updated.
		if (fireTrigger) {
			NodeFactory.getNode(node).doAfterPropertyModified(property, oldValue);
		}
	}

	/**
	 * 从所属节点中删除节点
	 */
	public static void deleteNode(Element node) {
		// A node with no parent is left as it is.
		if (node.getParent() != null) {
			node.getParent().remove(node);
		}
	}
}
