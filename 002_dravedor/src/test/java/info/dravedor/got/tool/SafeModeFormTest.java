/*
 * The test breaks one reference in the Customer form and adds a table definition whose database
 * copy lacks its Note field, then starts the plugin and loads the sys layer so the error list
 * appears. The callback collects every Ref error as "entity:innerId:propertyName" and the error
 * list of the DB item named after the table, then selects that item and runs doSyncNodes on it.
 * After loading returns, the assertions check both kinds of error and that the sync added Note to
 * the database table. The connection is kept in a field so the @After method can drop the table.
 */
package info.dravedor.got.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.tools.io.FileIOXML;

import info.dravedor.got.GotTestSupport;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;

/**
 * 安全模式。设计器启动时发现断开的引用和与数据库不一致的表，错误列表列出两者；对不一致的表做数据库同步后表与GOT一致
 */
public class SafeModeFormTest {
	/**
	 * One name is used for the test resource XML, the data dictionary file and the database table.
	 */
	private static final String TABLE = "GotSafeModeTable";

	/**
	 * Stays null until the connection is built, which dropTable checks when setup fails earlier.
	 */
	private Database database;

	@Test
	public void listsBrokenRefAndDbDifferenceAndSyncsTable() throws Exception {
		File dravedorDir = GotTestSupport.newDravedorDir("safeMode");
		File got = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/sys/model/got");
		// 表单Customer的数据源字段Name指向不存在的表字段
		File form = new File(got, "forms/Customer.xml");
		Document formDocument = FileIOXML.loadDocument(form.getAbsolutePath());
		((Element) formDocument.selectSingleNode("//FormDataSourceField[@id='3']/Properties/Property")).addAttribute("refinnerid", "99");
		FileIOXML.saveDocument(form.getAbsolutePath(), formDocument);
		// 新表：数据库中的表按缺少Note字段的定义建立
		String tableXml = FileUtils.readFileToString(new File(getClass().getResource(TABLE + ".xml").toURI()), "UTF-8");
		// The full definition, with Note, goes into the layer's datadictionary/tables directory,
		// so the designer's model and the database disagree.
		FileUtils.writeStringToFile(new File(got, "datadictionary/tables/" + TABLE + ".xml"), tableXml, "UTF-8");
		Element dataArea = FileIOXML.loadDocument(new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea.dev.xml")
				.getAbsolutePath()).getRootElement();
		database = DatabaseFactory.createDatabase(property(dataArea, "url"), property(dataArea, "username"), property(dataArea, "password"),
				DesignerServer.db_ignoreRegexs);
		// Removes a table left by an earlier run, so the sync below creates it from the reduced
		// definition.
		dropTable();
		MemoryDatadictionary withoutNote = new MemoryDatadictionary();
		// With (?s) the lazy .*? spans lines and removes the TableField with id 4 up to its own
		// closing tag, leaving only the other fields for the database table.
		withoutNote.addTableDocuments(tableXml.replaceAll("(?s)<TableField id=\"4\".*?</TableField>", ""));
		MergeDatabaseFactory.getInstance().syncDatabaseTable(withoutNote.readerTable(TABLE), database);
		// Three columns confirm the table was built without the removed field.
		assertEquals(3, database.readerTable(TABLE).getTableFields().size());

		List<String> refErrors = new ArrayList<String>();
		List<String> dbErrors = new ArrayList<String>();
		GotTestSupport.startPlugin(dravedorDir);
		GotTestSupport.closeMessages();
		// The lambda cannot assign local variables, so results go into the two lists created
		// above.
		GotTestSupport.handle("错误列表", shell -> {
			// If the callback runs again for the same shell, the flag makes it return at once, so
			// errors are not collected twice and the sync runs once.
			if (shell.getData("checked") != null) {
				return;
			}
			shell.setData("checked", Boolean.TRUE);
			SafeModeForm form1 = SafeModeForm.sofeView;
			Tree tree = GotTestSupport.find(shell, Tree.class).get(0);
			TreeItem dbItem = null;
			for (TreeItem root : tree.getItems()) {
				// all() flattens the subtree, so nested items are checked as well as the roots.
				for (TreeItem item : all(root)) {
					if ("Ref".equals(item.getData("type"))) {
						// Each Ref item holds a list of maps; only their innerId and propertyName
						// values go into the recorded text.
						for (Object error : (List<?>) item.getData("errorList")) {
							refErrors.add(item.getText() + ":" + ((Map<?, ?>) error).get("innerId") + ":" + ((Map<?, ?>) error).get("propertyName"));
						}
					} else if ("DB".equals(item.getData("type")) && TABLE.equals(item.getText())) {
						dbItem = item;
						dbErrors.addAll((List<String>) item.getData("errorList"));
					}
				}
			}
			if (dbItem != null) {
				// In SWT setSelection sends no Selection event, so one is fired by hand to let the
				// form's listeners see the chosen node before doSyncNodes.
				tree.setSelection(dbItem);
				Event event = new Event();
				event.item = dbItem;
				tree.notifyListeners(SWT.Selection, event);
				form1.doSyncNodes();
			}
			// Closing through asyncExec lets the callback return before the shell is disposed.
			shell.getDisplay().asyncExec(shell::close);
		});
		// The assertions below depend on the callback having run while these calls open the view
		// and load the layer.
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");

		assertTrue(refErrors.toString(), refErrors.contains("Customer:3:Field"));
		assertEquals(dbErrors.toString(), 1, dbErrors.size());
		assertTrue(dbErrors.get(0), dbErrors.get(0).contains("Note"));
		assertTrue(GotTestSupport.messages.toString(), GotTestSupport.messages.contains("同步成功"));
		// The table is read back from the database, so this checks the real column rather than the
		// dialog's message.
		assertNotNull(database.readerTable(TABLE).getTableFieldByName("Note"));
	}

	@After
	public void dropTable() {
		// exitTable guards the drop, because this method also runs at the start of the test when
		// the table may be absent.
		if (database != null && database.exitTable(TABLE)) {
			database.dropTable(TABLE);
		}
	}

	private static String property(Element dataArea, String name) {
		// The // XPath searches the whole document for the hibernate.connection property with the
		// given suffix.
		return dataArea.selectSingleNode(String.format("//property[@name='hibernate.connection.%s']", name)).getText();
	}

	/**
	 * Pre-order walk: the item comes first, then each child's subtree in order.
	 */
	private static List<TreeItem> all(TreeItem item) {
		List<TreeItem> items = new ArrayList<TreeItem>();
		items.add(item);
		for (TreeItem child : item.getItems()) {
			items.addAll(all(child));
		}
		return items;
	}
}
