/*
 * Builds new Form child elements from XML string templates. Each template is given a type and the
 * current editing layer from LayerChainContext, then parsed with Dom4jUtils, so every call returns
 * a new element with its own document. The typed getters differ only in the type string they pass.
 * The id, name and reference attributes stay empty for the caller to fill in.
 */
package dravedor.designer.utils;

import dravedor.designer.core.LayerChainContext;

import org.dom4j.Element;

/**
 * 级联新增的Form节点模板：id、name及引用属性的值由调用方填写，创建层、修改层为当前编辑层
 */
public final class GOTTemplate {
	/**
	 * %2$s reuses the second format argument, so createdLayer and modifiedLayer both receive the
	 * layer while %s takes the type. For example, type Long in layer sys gives type="Long"
	 * createdLayer="sys" modifiedLayer="sys".
	 */
	private static final String FORM_ITEM = "<FormItem id=\"\" name=\"\" type=\"%s\" createdLayer=\"%2$s\" modifiedLayer=\"%2$s\"><Properties>"
			+ "<Property innerid=\"\"><Name>DataSource</Name><Value/></Property>"
			+ "<Property refentityid=\"\" refinnerid=\"\"><Name>Extends</Name><Value/></Property>"
			+ "</Properties></FormItem>";
	/**
	 * Uses the same argument layout as FORM_ITEM, and the Fetch property defaults to true.
	 */
	private static final String FORM_DATASOURCE_FIELD = "<FormDataSourceField id=\"\" name=\"\" type=\"%s\" createdLayer=\"%2$s\" modifiedLayer=\"%2$s\"><Properties>"
			+ "<Property refentityid=\"\" refinnerid=\"\"><Name>Field</Name><Value/></Property>"
			+ "<Property><Name>Fetch</Name><Value>true</Value></Property>"
			+ "</Properties></FormDataSourceField>";
	/**
	 * This template has no type attribute, so its only format argument, the layer, fills both
	 * layer attributes through %1$s.
	 */
	private static final String FORM_DATASOURCE_FIELD_GROUP = "<FormDataSourceFieldGroup id=\"\" name=\"\" createdLayer=\"%1$s\" modifiedLayer=\"%1$s\"><Properties>"
			+ "<Property refentityid=\"\" refinnerid=\"\"><Name>FieldGroup</Name><Value/></Property>"
			+ "</Properties></FormDataSourceFieldGroup>";

	public static Element getStringFormItemTemplate() {
		return getFormItemTemplate("String");
	}

	public static Element getLongFormItemTemplate() {
		return getFormItemTemplate("Long");
	}

	public static Element getDecimalFormItemTemplate() {
		return getFormItemTemplate("Decimal");
	}

	public static Element getDateFormItemTemplate() {
		return getFormItemTemplate("Date");
	}

	public static Element getTimeFormItemTemplate() {
		return getFormItemTemplate("Time");
	}

	public static Element getBooleanFormItemTemplate() {
		return getFormItemTemplate("Boolean");
	}

	public static Element getEnumFormItemTemplate() {
		return getFormItemTemplate("Enum");
	}

	/**
	 * @return 数据源字段模板，type由调用方按表字段类型填写
	 */
	public static Element getFormDataSourceFieldTemplate() {
		// Passing an empty type yields type="" for the caller to set once the field type is known.
		return Dom4jUtils.parserElement(String.format(FORM_DATASOURCE_FIELD, "", LayerChainContext.getCurrentLayer()));
	}

	public static Element getStringFormDataSourceFieldTemplate() {
		return Dom4jUtils.parserElement(String.format(FORM_DATASOURCE_FIELD, "String", LayerChainContext.getCurrentLayer()));
	}

	public static Element getFormDataSourceFieldGroupTemplate() {
		return Dom4jUtils.parserElement(String.format(FORM_DATASOURCE_FIELD_GROUP, LayerChainContext.getCurrentLayer()));
	}

	private static Element getFormItemTemplate(String type) {
		return Dom4jUtils.parserElement(String.format(FORM_ITEM, type, LayerChainContext.getCurrentLayer()));
	}
}
