/*
 * Checks that checking one table adds its new fields to the form data sources that use it. The
 * test starts the plugin on a copied sample, adds a String field named Phone to Customer and runs
 * checkSingleTable. It then pumps events until form Customer's data source holds Phone. The new
 * field must point at the table's id and the field's inner id, have type String, and leave the
 * form marked unsaved.
 */
package info.dravedor.got.tool;

import static org.junit.Assert.assertEquals;

import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;

import info.dravedor.got.GotTestSupport;
import info.dravedor.got.model.GotXmlDto;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * 按表同步表单数据源：表新增的字段加入使用该表的表单数据源（需要显示器，如Xvfb）
 */
public class MergeCleanAllTableTest {

	/**
	 * 表新增字段后检查该表：使用该表的表单数据源增加对应的字段，表单标记为未保存
	 */
	@Test
	public void newTableFieldIsAddedToTheFormDataSource() throws Exception {
		GotTestSupport.startPlugin(GotTestSupport.newDravedorDir("mergeTable"));
		GotTestSupport.closeMessages();
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");
		Element table = GotXmlDto.getInstance().currentElements("Tables", "name", "Customer").get(0);
		// Adds a new TableField of type String to the Customer table in the loaded model, then
		// renames it to Phone.
		NodeGOT field = NodeFactory.getNode(table.element("TableFields")).doAccpDragNew("TableField", "String");
		field.rename("Phone");

		// The dialog's Shell is created but never opened; only its check routine is called.
		new MergeCleanAllTable(new Shell(Display.getDefault()), SWT.NONE).checkSingleTable(table);

		String xpath = "FormDataSources/FormDataSource[@name='Customer']/FormDataSourceFields/FormDataSourceField[@name='Phone']";
		// The form is looked up again on each check rather than cached, and events are pumped
		// until the field appears or the timeout ends.
		GotTestSupport.waitFor(() -> form().selectSingleNode(xpath) != null);
		Element dataSourceField = (Element) form().selectSingleNode(xpath);
		Element fieldProperty = (Element) dataSourceField.selectSingleNode("Properties/Property[Name='Field']");
		// refentityid must be the table's id and refinnerid the new field's id.
		assertEquals(table.attributeValue("id"), fieldProperty.attributeValue("refentityid"));
		assertEquals(field.xml.attributeValue("id"), fieldProperty.attributeValue("refinnerid"));
		assertEquals("String", dataSourceField.attributeValue("type"));
		// A saved value of 0 marks the form as changed but not saved.
		assertEquals("0", form().attributeValue("saved"));
	}

	private static Element form() {
		return GotXmlDto.getInstance().currentElements("Forms", "name", "Customer").get(0);
	}
}
