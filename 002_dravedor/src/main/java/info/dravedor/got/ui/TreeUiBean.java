/*
 * Opens an entity in its own floating window: a Shell split by a SashForm into a TreeUi tree and
 * property table, with the entity as the only root item. Unless a new window is asked for, an
 * existing window whose root has the same node id is brought forward instead. The window's TreeUi
 * joins FormDataSyn.treeUis after the main tree, and its Shell joins GOTMessageDialog.shells, so
 * it refreshes with the other trees and hides with the other floating windows.
 */
package info.dravedor.got.ui;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.util.ComposeIMG;
import info.dravedor.got.util.GOTMessageDialog;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 实体窗口：在单独的浮动窗口中以一棵树显示一个实体的全部节点
 */
public class TreeUiBean {
	/** 窗口中的树界面 */
	public TreeUi treeUip;

	/**
	 * @param item 实体在主树中的节点
	 * @param newWindow false时若已有显示该实体的窗口则置前该窗口
	 */
	public TreeUiBean(TreeItem item, boolean newWindow) {
		this(item, newWindow, false);
	}

	/**
	 * @param expandAll 是否展开实体的全部节点
	 */
	public TreeUiBean(TreeItem item, boolean newWindow, boolean expandAll) {
		Element entity = GotXmlDto.getInstance().getCurrentElement(item);
		String id = FormDataSyn.getNodeId(entity);
		if (!newWindow) {
			for (TreeUi ui : FormDataSyn.treeUis) {
				TreeItem root = ui.getTree().getItemCount() == 0 ? null : ui.getTree().getItem(0);
				// Index 0, the main tree, is skipped; windows are matched by the id on their first
				// root item.
				if (ui != FormDataSyn.treeUis.get(0) && root != null && id.equals(root.getData("id"))) {
					treeUip = ui;
					show(root, expandAll);
					return;
				}
			}
		}
		Shell shell = new Shell(GOTMessageDialog.getShell(), SWT.SHELL_TRIM);
		shell.setText(String.format("%s %s", entity.getName(), entity.attributeValue("name")));
		shell.setImage(ComposeIMG.drawImgDef(entity.getName()));
		shell.setLayout(new FillLayout());
		SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		Tree tree = new Tree(sash, SWT.BORDER | SWT.MULTI);
		Table table = new Table(sash, SWT.BORDER | SWT.FULL_SELECTION);
		// The tree gets two fifths of the width and the table three fifths.
		sash.setWeights(new int[] { 2, 3 });
		treeUip = new TreeUi(tree, table);
		FormDataSyn.treeUis.add(treeUip);
		// The root item is created after registration and before the shell opens; show then loads
		// its children.
		TreeItem root = treeUip.createItem(entity);
		GOTMessageDialog.shells.add(shell);
		shell.setSize(900, 600);
		shell.open();
		show(root, expandAll);
	}

	private void show(TreeItem root, boolean expandAll) {
		if (expandAll) {
			treeUip.expandAll(root);
		} else {
			treeUip.loadChildren(root);
			root.setExpanded(true);
		}
		// Selection and table are set directly because setSelection sends no Selection event to
		// TreeUi.
		treeUip.getTree().setSelection(root);
		treeUip.loadTableValue(treeUip.getTable(), GotXmlDto.getInstance().getCurrentElement(root), root);
		FormDataSyn.currentTreeUi = treeUip;
		Shell shell = treeUip.getTree().getShell();
		shell.setVisible(true);
		shell.setActive();
	}
}
