/*
 * Builds the XML text for new GOT table, table field and form entities, which the tests either
 * pass to GOTService.saveEntity or write into a layer's model directory. table and form each
 * assemble one string by concatenation and call field, layers and audit for the repeated
 * fragments, so the caller must keep inner ids and names consistent. Ids, names and layers are
 * inserted into attributes and element text exactly as given, with no escaping.
 */
package dravedor.designer.core;

/**
 * 测试用：新建实体的XML（经GOTService保存）
 */
public final class TestEntities {
	private TestEntities() {
	}

	/**
	 * Returns the six audit properties with empty values, which both the table and the form
	 * property lists share.
	 */
	private static String audit() {
		return "<Property><Name>CreatedDate</Name><Value/></Property><Property><Name>CreatedTime</Name><Value/></Property>"
				+ "<Property><Name>CreatedBy</Name><Value/></Property><Property><Name>ModifiedDate</Name><Value/></Property>"
				+ "<Property><Name>ModifiedTime</Name><Value/></Property><Property><Name>ModifiedBy</Name><Value/></Property>";
	}

	/**
	 * Sets the created and modified layer to the same value, with a leading space so the result
	 * can follow another attribute directly.
	 */
	private static String layers(String layer) {
		return " createdLayer=\"" + layer + "\" modifiedLayer=\"" + layer + "\"";
	}

	/**
	 * @return 表字段
	 */
	public static String field(String id, String name, String type, String layer, String properties) {
		// Every field gets an empty Extends and AllowEdit Yes before the caller's extra
		// properties, which must be complete Property elements or an empty string.
		return "<TableField id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\"" + layers(layer) + "><Properties>"
				+ "<Property><Name>Extends</Name><Value/></Property><Property><Name>AllowEdit</Name><Value>Yes</Value></Property>"
				+ properties + "</Properties></TableField>";
	}

	/**
	 * @return 新表：RecId(1)、RecVersion(2)、Code(3，String 20)、Amount(4，Decimal 2)，唯一索引CodeIdx(5)：Code
	 */
	public static String table(String id, String name, String layer) {
		// nextInnerId is 7 because inner ids 1 to 6 are taken by the four fields, the index and
		// its item; a caller that appends a field as inner id 7 must raise it to 8. The index
		// item's Field property refers to the Code field through innerid 3.
		return "<Table id=\"" + id + "\" name=\"" + name + "\" version=\"0\"" + layers(layer) + " visible=\"true\" locked=\"false\""
				+ " nextInnerId=\"7\"><Properties><Property><Name>Label</Name><Value>设计器测试表</Value></Property>"
				+ "<Property><Name>Temporary</Name><Value>false</Value></Property><Property><Name>TableType</Name><Value>Normal</Value></Property>"
				+ audit() + "</Properties><TableFields>"
				+ field("1", "RecId", "Long", layer, "") + field("2", "RecVersion", "Long", layer, "")
				+ field("3", "Code", "String", layer, "<Property><Name>StringSize</Name><Value>20</Value></Property>")
				+ field("4", "Amount", "Decimal", layer, "<Property><Name>NumOfDecimals</Name><Value>2</Value></Property>")
				+ "</TableFields><TableIndexes><TableIndex id=\"5\" name=\"CodeIdx\"" + layers(layer) + "><Properties>"
				+ "<Property><Name>Unique</Name><Value>true</Value></Property></Properties>"
				+ "<TableIndexItem id=\"6\" name=\"Code\"" + layers(layer) + "><Properties>"
				+ "<Property innerid=\"3\"><Name>Field</Name><Value>Code</Value></Property><Property><Name>SortOrder</Name><Value>ASC</Value></Property>"
				+ "</Properties></TableIndexItem></TableIndex></TableIndexes><TableFieldGroups/></Table>";
	}

	/**
	 * @return sys层的窗体：数据源引用表tableName，数据源字段(2)与表格项(4)引用其字段Code（内部节点3）
	 */
	public static String form(String id, String name, String tableId, String tableName) {
		// The refentityid attribute ties the data-source Table property and both Code references
		// to the table entity id passed in.
		String ref = "refentityid=\"" + tableId + "\"";
		// The form is always in layer sys, whatever the table's layer. nextInnerId 5 follows inner
		// ids 1 to 4, used by the data source, its field, the grid and the grid item. refinnerid 3
		// must equal the Code field's inner id in table, because that is how a renamed field is
		// found in this form.
		return "<Form id=\"" + id + "\" name=\"" + name + "\" version=\"0\"" + layers("sys") + " visible=\"true\" locked=\"false\" nextInnerId=\"5\">"
				+ "<Properties><Property><Name>Title</Name><Value>设计器测试窗体</Value></Property>"
				+ "<Property><Name>FormType</Name><Value>Normal</Value></Property>" + audit() + "</Properties>"
				+ "<FormDataSources><FormDataSource id=\"1\" name=\"" + tableName + "\"" + layers("sys") + "><Properties>"
				+ "<Property " + ref + "><Name>Table</Name><Value>" + tableName + "</Value></Property>"
				+ "<Property innerid=\"\"><Name>JoinSource</Name><Value/></Property>"
				+ "<Property><Name>FormDataSourceType</Name><Value>Normal</Value></Property></Properties>"
				+ "<FormDataSourceFields><FormDataSourceField id=\"2\" name=\"Code\"" + layers("sys") + "><Properties>"
				+ "<Property " + ref + " refinnerid=\"3\"><Name>Field</Name><Value>Code</Value></Property>"
				+ "</Properties></FormDataSourceField></FormDataSourceFields></FormDataSource></FormDataSources>"
				+ "<FormDesign><FormItem id=\"3\" name=\"Grid\" type=\"DataGrid\"" + layers("sys") + "><Properties>"
				+ "<Property innerid=\"1\"><Name>DataSource</Name><Value>" + tableName + "</Value></Property></Properties>"
				+ "<FormItem id=\"4\" name=\"" + tableName + "_Code\" type=\"String\"" + layers("sys") + "><Properties>"
				+ "<Property innerid=\"1\"><Name>DataSource</Name><Value>" + tableName + "</Value></Property>"
				+ "<Property " + ref + " refinnerid=\"3\"><Name>Extends</Name><Value>Code</Value></Property>"
				+ "</Properties></FormItem></FormItem></FormDesign></Form>";
	}
}
