/*
 * Drives context-menu commands of the main GOT tree on a copied sample. Setup turns FormItem 9 of
 * form Customer into a StringEditor with its name kept, and FormItem 10 into a StringEditor named
 * NameBox. It then loads sys and keeps the first tree UI. menu() selects an element's tree node,
 * raises the menu and fires the item with the given text. Each test registers its dialog handler
 * first, because the dialog opens and blocks inside menu().
 */
package info.dravedor.got.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.tools.io.FileIOXML;

import info.dravedor.got.GotTestSupport;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.TreeUi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GOT树的右键菜单。"查看引用"列出引用示例表的节点；"重置关联节点名称"把数据源的FormItem改为&lt;数据源&gt;_&lt;字段&gt;并可保存
 */
public class EnterNodeRefTest {
	/**
	 * Kept so the test can read back what saving wrote to disk.
	 */
	private static File formFile;
	private static TreeUi main;

	@BeforeClass
	public static void loadGot() throws Exception {
		File dravedorDir = GotTestSupport.newDravedorDir("nodeRef");
		// 表单Customer的两个编辑框：AccountNum已按数据源字段命名，Name不是
		formFile = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/forms/Customer.xml");
		Document form = FileIOXML.loadDocument(formFile.getAbsolutePath());
		((Element) form.selectSingleNode("//FormItem[@id='9']")).addAttribute("type", "StringEditor");
		((Element) form.selectSingleNode("//FormItem[@id='10']")).addAttribute("type", "StringEditor").addAttribute("name", "NameBox");
		FileIOXML.saveDocument(formFile.getAbsolutePath(), form);

		GotTestSupport.startPlugin(dravedorDir);
		GotTestSupport.closeMessages();
		// The close is deferred with asyncExec so the window closes on a later turn of the event
		// loop, not inside the poller's callback.
		GotTestSupport.handle("错误列表", shell -> shell.getDisplay().asyncExec(shell::close));
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");
		main = FormDataSyn.treeUis.get(0);
	}

	@Test
	public void listsReferrersOfTable() {
		List<String> refs = new ArrayList<String>();
		// 引用对话框的标题随所选节点变为其entityId、innerId
		GotTestSupport.handle("entityId:*", shell -> {
			// The poller calls this on each tick while the dialog is open, so the guard makes the
			// dialog's tree read only once.
			if (refs.isEmpty()) {
				// The first node of the first tree is the table itself, and its children are the
				// nodes that refer to it.
				TreeItem root = GotTestSupport.find(shell, Tree.class).get(0).getItem(0);
				refs.add(root.getText());
				for (TreeItem item : root.getItems()) {
					refs.add(item.getText());
				}
				// Closing ends the dialog's loop, so the menu call returns and the assertions run.
				shell.getDisplay().asyncExec(shell::close);
			}
		});
		// Id 30000001 is the Customer table.
		menu(GotXmlDto.getInstance().getEntity("30000001"), "查看引用");

		assertEquals(refs.toString(), "[Table]   Customer", refs.get(0));
		assertTrue(refs.toString(), refs.contains("[FormDataSource]   Customer.Customer --> [Table]"));
		assertTrue(refs.toString(), refs.contains("[DataTypeRelation]   CustAccount.Customer.AccountNum --> [Table]"));
	}

	@Test
	public void renamesFormItemsAfterDataSource() throws Exception {
		// Registered again so the success prompt's text is recorded in messages.
		GotTestSupport.closeMessages();
		List<String> rows = new ArrayList<String>();
		GotTestSupport.handle("重置关联节点名称", shell -> {
			if (rows.isEmpty()) {
				for (TreeItem item : GotTestSupport.find(shell, Tree.class).get(0).getItems()) {
					// Each row is recorded as column 0, column 2 and the check state, joined by |.
					rows.add(item.getText(0) + "|" + item.getText(2) + "|" + item.getChecked());
				}
				// Confirming applies the rename to the checked rows.
				GotTestSupport.click(shell, "确定");
			}
		});
		Element form = GotXmlDto.getInstance().getEntity("40000001");
		menu((Element) form.selectSingleNode("FormDataSources/FormDataSource[@id='1']"), "重置关联节点名称");

		// Only NameBox is inconsistent and checked, so exactly one rename is expected: FormItem 10
		// becomes Customer_Name.
		assertTrue(rows.toString(), rows.contains("[StringEditor]NameBox|不一致|true"));
		assertTrue(rows.toString(), rows.contains("[StringEditor]Customer_AccountNum|一致|false"));
		assertTrue(GotTestSupport.messages.toString(), GotTestSupport.messages.contains("修改成功1条"));
		assertEquals("Customer_Name", ((Element) form.selectSingleNode("//FormItem[@id='10']")).attributeValue("name"));
		// The leading * on the form's tree label marks unsaved changes; after saving it must be
		// gone.
		assertTrue(FormDataSyn.getTreeItrmByElement(form, main).getText().startsWith("*Customer"));

		menu(form, "保存");
		Document saved = FileIOXML.loadDocument(formFile.getAbsolutePath());
		assertEquals("Customer_Name", ((Element) saved.selectSingleNode("//FormItem[@id='10']")).attributeValue("name"));
		// The saved attribute must not be written into the file.
		assertEquals(null, saved.getRootElement().attribute("saved"));
		assertTrue(FormDataSyn.getTreeItrmByElement(form, main).getText().startsWith("Customer"));
	}

	/**
	 * 在主树中选中元素的节点，点右键菜单项
	 */
	private static void menu(Element element, String text) {
		TreeItem item = FormDataSyn.getTreeItrmByElement(element, main);
		Tree tree = main.getTree();
		tree.setSelection(item);
		Event select = new Event();
		// The Selection event carries the item as well as setting the selection, and MenuDetect is
		// sent so the menu reflects that node before its items are searched.
		select.item = item;
		tree.notifyListeners(SWT.Selection, select);
		tree.notifyListeners(SWT.MenuDetect, new Event());
		for (MenuItem menuItem : tree.getMenu().getItems()) {
			if (text.equals(menuItem.getText())) {
				menuItem.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("没有菜单项：" + text);
	}
}
