/*
 * Runs on the UI thread to load the GOT and fill the main tree. It first makes sure an edit layer
 * is set, then loads, builds or reuses the TreeUi at slot 0 of FormDataSyn.treeUis, and finally
 * runs the safe-mode check. A cancelled layer choice or any RuntimeException resets the config
 * composite and re-enables its restart button.
 */
package info.dravedor.got.ui;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;

import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.SwitchCurrentLayerDialog;
import info.dravedor.got.util.GOTMessageDialog;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

/**
 * 在UI线程中加载GOT树：未设置编辑范围时先选择，再读取当前编辑范围的GOT，建立主树，最后检查安全模式
 */
public class LoadXmlCoreClosure implements Runnable {
	private static Logger log = Logger.getLogger(LoadXmlCoreClosure.class);

	private final Tree tree;
	private final Table table;

	public LoadXmlCoreClosure(Tree tree, Table table) {
		this.tree = tree;
		this.table = table;
	}

	@Override
	public void run() {
		try {
			LayerService layerService = ObjectContainer.getInstance(LayerService.class);
			// The layer dialog only opens when no current layer is set; if its open() returns
			// false, loading stops here.
			if (StringUtils.isBlank(layerService.getCurrentLayer()) && !new SwitchCurrentLayerDialog(tree.getShell(), SWT.DIALOG_TRIM).open()) {
				ConfigComposite.progressBar.setShellText("未设置编辑范围");
				ConfigComposite.configComposite.init();
				ConfigComposite.configComposite.button_restart.setEnabled(true);
				return;
			}
			LoadXmlCore.load();
			TreeUi ui;
			// Slot 0 of treeUis is the main tree; reusing it for the same Tree widget avoids
			// registering a second TreeUi and adding its listeners twice.
			if (!FormDataSyn.treeUis.isEmpty() && FormDataSyn.treeUis.get(0).getTree() == tree) {
				ui = FormDataSyn.treeUis.get(0);
				ui.clear();
			} else {
				ui = new TreeUi(tree, table);
				FormDataSyn.treeUis.add(0, ui);
			}
			ui.loadEntitys();
			ConfigComposite.progressBar.setShellText("正在检查GOT");
			ConfigComposite.progressBar.setProgressBar(80);
			LoadXmlCore.softModel();
		} catch (RuntimeException e) {
			// The error path leaves the UI in the same reset state as a cancelled layer choice,
			// and also logs and alerts.
			log.error("加载GOT错误", e);
			ConfigComposite.progressBar.setShellText("加载GOT错误");
			ConfigComposite.configComposite.init();
			ConfigComposite.configComposite.button_restart.setEnabled(true);
			GOTMessageDialog.alert(e);
		}
	}
}
