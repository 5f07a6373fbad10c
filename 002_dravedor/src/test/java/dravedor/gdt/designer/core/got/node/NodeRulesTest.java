/*
 * Drives the GOT tree the way a user would: it selects items, clicks context menu entries and
 * edits rows in the property table, then checks the XML, the id counter in Ids.xml and the saved
 * files. One plugin instance with the sys layer loaded is shared by all tests, and each test
 * creates its own table through the Tables group menu. Menu items and property editors are
 * triggered by sending SWT events directly.
 */
package dravedor.gdt.designer.core.got.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import info.dravedor.got.GotTestSupport;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.ui.TreeUi;

import java.io.File;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GOT树上按节点规则新建、改名、保存节点：右键菜单新建表、字段和索引项，属性表中改名，保存前先校验
 */
public class NodeRulesTest {

	private static File layerDir;

	private static TreeUi ui;

	@BeforeClass
	public static void loadGot() throws Exception {
		File dravedorDir = GotTestSupport.newDravedorDir("noderules");
		GotTestSupport.startPlugin(dravedorDir);
		GotTestSupport.closeMessages();
		GotTestSupport.handle("错误列表", Shell::close);
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");
		// The directory where the sys layer keeps its model files, including Ids.xml and the saved
		// table XML.
		layerDir = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/sys");
		// The first TreeUi is the main view's tree; the other entries belong to entity windows.
		ui = FormDataSyn.treeUis.get(0);
	}

	/**
	 * 在Tables分组上新建的表带系统字段RecId、RecVersion，系统索引RecIdIdx及AutoLookup组的RecId项，内部编号从系统保留号之后开始；
	 * 树中显示为未保存
	 */
	@Test
	public void newTableGetsSystemFields() throws Exception {
		// Read from Ids.xml before the table is created, so the assertions can check that the
		// table took this id and that the counter moved on by one.
		String nextId = nextTableId();
		Element table = newTable();

		assertEquals(nextId, table.attributeValue("id"));
		assertEquals(Long.parseLong(nextId) + 1, Long.parseLong(nextTableId()));
		assertEquals("sys", table.attributeValue("createdLayer"));
		assertEquals("RecId", field(table, "1").attributeValue("name"));
		assertEquals("RecVersion", field(table, "2").attributeValue("name"));
		assertEquals("sys", field(table, "1").attributeValue("createdLayer"));
		Element index = (Element) table.selectSingleNode("TableIndexes/TableIndex[@name='RecIdIdx']");
		// The index item's Field property points to RecId through innerid 1, the field's inner id.
		assertEquals("1", index.selectSingleNode("TableIndexItem/Properties/Property[Name='Field']/@innerid").getText());
		assertNotNull(table.selectSingleNode("TableFieldGroups/TableFieldGroup[@name='AutoLookup']/TableFieldGroupItem[@name='RecId']"));
		assertEquals("26", table.selectSingleNode("TableFieldGroups/TableFieldGroup[1]/@id").getText());
		// The exact nextInnerId a fresh table has after the template nodes are numbered; the
		// index-item test depends on it.
		assertEquals("29", table.attributeValue("nextInnerId"));
		// A leading "*" in the tree text marks an unsaved entity.
		assertTrue(ui.getTree().getSelection()[0].getText().startsWith("*"));
	}

	/**
	 * 属性表中把索引改名为关键字时被拒绝，提示原因，名称不变；其它名称可以
	 */
	@Test
	public void keywordIndexNameIsRefused() {
		Element index = (Element) newTable().selectSingleNode("TableIndexes/TableIndex");
		select(index);
		edit("@name", "Primary");
		assertEquals("RecIdIdx", index.attributeValue("name"));
		// The rejected rename must leave the name unchanged and report the reason as the last
		// message.
		assertTrue(lastMessage(), lastMessage().contains("关键字"));

		edit("@name", "RecIdPrimaryIdx");
		assertEquals("RecIdPrimaryIdx", index.attributeValue("name"));
	}

	/**
	 * 把字段加入索引时新建的索引项按字段命名，Field属性指向该字段
	 */
	@Test
	public void fieldAddedToIndexNamesTheItem() {
		select((Element) newTable().selectSingleNode("TableIndexes/TableIndex"));
		// Adding a field to the selected index goes through a menu entry that names the field.
		menu("加入TableField：RecVersion");
		Element item = selected();

		assertEquals("TableIndexItem", item.getName());
		assertEquals("RecVersion", item.attributeValue("name"));
		assertEquals("2", item.selectSingleNode("Properties/Property[Name='Field']/@innerid").getText());
		// 29 is the nextInnerId of a fresh table, so the new item takes the next free inner id.
		assertEquals("29", item.attributeValue("id"));
	}

	/**
	 * 保存：小写开头的字段名被校验拒绝，提示校验的原因，不写文件；改正后保存，修改标签后再次保存，文件为保存后的版本
	 */
	@Test
	public void newTableWithTemplateFieldIsSavedTwice() throws Exception {
		// 各次运行用不同的表名：共用的数据库中可能留有上次未删除的表
		String name = "GotTreeSaved" + System.nanoTime() % 1000000;
		Element table = newTable();
		edit("@name", name);
		select(table.element("TableFields"));
		menu("新建TableField（String）");
		edit("@name", "amount");
		File xml = new File(layerDir, "model/got/datadictionary/tables/" + name + ".xml");
		TreeItem tableItem = ui.findItem(table);

		save(tableItem);
		// A failed validation must stop the save before any file is written.
		assertTrue(lastMessage(), lastMessage().contains("amount-->字段名必须以大写字母开头"));
		assertFalse(xml.exists());

		select((Element) table.selectSingleNode("TableFields/TableField[@name='amount']"));
		edit("@name", "Amount");
		save(tableItem);
		assertTrue(lastMessage(), xml.exists());
		// A successful save removes the "*" from the tree text.
		assertFalse(tableItem.getText().startsWith("*"));

		// Edits after the save use the element that GotXmlDto now holds for the table's id, not
		// the earlier reference.
		Element saved = GotXmlDto.getInstance().currentEntityByTypeAndId("Table", table.attributeValue("id"));
		select((Element) saved.selectSingleNode("TableFields/TableField[@name='Amount']"));
		edit("Label", "金额");
		save(tableItem);
		Element file = new SAXReader().read(xml).getRootElement();
		// Two successful saves leave version 2 in the file; the first, rejected attempt did not
		// count.
		assertEquals("2", file.attributeValue("version"));
		assertEquals("金额", file.selectSingleNode("TableFields/TableField[@name='Amount']/Properties/Property[Name='Label']/Value").getText());
		// Removes the table again, because the database is shared between runs.
		assertEquals("true", LoadXmlCore.gotServices.deleteEntity(LoadXmlCore.gotServices.getEntity(table.attributeValue("id"))));
	}

	/**
	 * 经Tables分组的右键菜单新建表
	 *
	 * @return 新建的表（树中已选中）
	 */
	private static Element newTable() {
		TreeItem tables = ui.getTree().getItem(0).getItem(2);
		// Guards the fixed tree position (first root, third child) used to find the Tables group.
		assertEquals("Tables", tables.getText());
		ui.getTree().setSelection(tables);
		menu("新建Table");
		return selected();
	}

	/**
	 * 在树中选中元素的节点
	 */
	private static void select(Element element) {
		TreeItem item = ui.findItem(element);
		ui.getTree().setSelection(item);
		Event event = new Event();
		event.item = item;
		// setSelection does not send events in SWT, so the Selection event is sent by hand to
		// update the property table.
		ui.getTree().notifyListeners(SWT.Selection, event);
	}

	private static Element selected() {
		return GotXmlDto.getInstance().getCurrentElement(ui.getTree().getSelection()[0]);
	}

	/**
	 * 点所选节点右键菜单中的一项
	 */
	private static void menu(String text) {
		// MenuDetect is fired first so the tree's listener can set up the menu for the current
		// selection before its items are read.
		ui.getTree().notifyListeners(SWT.MenuDetect, new Event());
		for (MenuItem item : ui.getTree().getMenu().getItems()) {
			if (text.equals(item.getText())) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("右键菜单中没有：" + text);
	}

	private static void save(TreeItem entityItem) {
		ui.getTree().setSelection(entityItem);
		menu("保存");
	}

	/**
	 * 在属性表中双击该行，在值的编辑框中输入值并回车
	 */
	private static void edit(String row, String value) {
		for (TableItem item : ui.getTable().getItems()) {
			if (row.equals(item.getText(0))) {
				Event event = new Event();
				event.item = item;
				// DefaultSelection on the row stands in for a double-click, which places the
				// editor controls as children of the table.
				ui.getTable().notifyListeners(SWT.DefaultSelection, event);
				for (Control control : ui.getTable().getChildren()) {
					if (control instanceof Text) {
						((Text) control).setText(value);
					} else if (control instanceof CCombo) {
						((CCombo) control).setText(value);
					}
					// DefaultSelection on each editor stands in for pressing Enter to commit the
					// value.
					control.notifyListeners(SWT.DefaultSelection, new Event());
				}
				return;
			}
		}
		fail("属性表中没有：" + row);
	}

	private static String lastMessage() {
		// Returns "" when there are no messages, so contains checks fail as assertions instead of
		// throwing.
		return GotTestSupport.messages.isEmpty() ? "" : GotTestSupport.messages.get(GotTestSupport.messages.size() - 1);
	}

	private static String nextTableId() throws Exception {
		// The next free Table id, read from the next attribute of the Table entry in the layer's
		// Ids.xml.
		return new SAXReader().read(new File(layerDir, "model/got/Ids.xml")).getRootElement().selectSingleNode("Id[@type='Table']/@next").getText();
	}

	private static Element field(Element table, String id) {
		// Finds a field by its inner id, not by its name.
		return (Element) table.selectSingleNode(String.format("TableFields/TableField[@id='%s']", id));
	}
}
