/*
 * The test starts the plugin in a fresh directory, runs earlyStartup and checks that the base path
 * is that directory. It then closes messages and any error list, opens the main view and loads
 * sys, checking that the designer reached STARTED, sys is the current layer, the Tables node lists
 * Customer first and the label shows layer and user.
 */
package info.dravedor.got.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.plugin.StartupListener;

import info.dravedor.got.GotTestSupport;
import info.dravedor.got.tool.FormDataSyn;

import java.io.File;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/**
 * 插件启动后，主视图的"启动"经LoadXmlCore.init在工启目录上启动设计器，并按所选编辑范围加载GOT树
 */
public class LoadXmlCoreTest {

	@Test
	public void pluginStartStartsDesignerAndLoadsGotTree() throws Exception {
		File dravedorDir = GotTestSupport.newDravedorDir("start");
		GotTestSupport.startPlugin(dravedorDir);
		// earlyStartup is called directly; the assertion below shows it sets the project base path
		// to this directory.
		new StartupListener().earlyStartup();
		assertEquals(dravedorDir, ProjectConstants.getBasePath());

		GotTestSupport.closeMessages();
		// The error list is closed as soon as it opens, so loading the layer is not held up by it.
		GotTestSupport.handle("错误列表", Shell::close);
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");

		assertEquals(DesignerServer.State.STARTED, DesignerServer.getState());
		assertEquals("sys", ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
		// The third child of the first root is the Tables node.
		TreeItem tables = FormDataSyn.treeUis.get(0).getTree().getItem(0).getItem(2);
		assertEquals("Tables", tables.getText());
		assertTrue(tables.getItem(0).getText(), tables.getItem(0).getText().startsWith("Customer【客户】"));
		assertEquals("层：sys 用户：admin", ConfigComposite.configComposite.layer_label.getText());
	}
}
