/*
 * Modal SWT dialog that lists, for each entity type, the largest entity id in the chosen layer or
 * solution and its sequence number. An id counts if, after the namespace prefix, it is exactly
 * eight digits whose third digit equals the level. The dialog blocks in its own event loop until
 * it is closed, and open always returns null.
 */
package info.dravedor.got.tool;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import info.dravedor.got.util.GOTMessageDialog;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 查询层（或方案）中各类型实体已用的最大编号。实体编号为[命名空间.]类型两位+层级一位+序号，与用户的next序号对照
 */
public class UserSerachRange extends Dialog {
	protected Shell shell;
	/** 实体编号的命名空间前缀：层为空串，方案为"方案名." */
	private final String prefix;
	/** 层级 */
	private final String high;

	public UserSerachRange(Shell parent, int style, String prefix, String high) {
		super(parent, style);
		setText("查询最大值");
		this.prefix = prefix;
		this.high = high;
	}

	public Object open() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setLayout(new FillLayout());
		shell.setSize(420, 300);
		Table table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] titles = { "类型", "最大编号", "最大序号" };
		for (String title : titles) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(title);
			column.setWidth(130);
		}
		GOTLocator locator = ObjectContainer.getInstance(GOTLocator.class);
		for (EntityType type : EntityType.values()) {
			String maxId = maxId(locator.getEntityDocumentMap(type));
			new TableItem(table, SWT.NONE).setText(new String[] { type.name(), maxId == null ? "" : maxId,
					maxId == null ? "0" : Integer.toString(Integer.parseInt(maxId.substring(prefix.length() + 3))) });
		}
		GOTMessageDialog.shells.add(shell);
		shell.open();
		Display display = getParent().getDisplay();
		// Dispatches events until the shell is disposed, so the caller waits until the dialog
		// closes.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return null;
	}

	/**
	 * @return 本层（方案）中的最大实体编号，没有时为null
	 */
	private String maxId(Map<String, String> entitys) {
		String max = null;
		for (String id : entitys.keySet()) {
			// Ids without the prefix become "" and fail the digit check.
			String number = id.startsWith(prefix) ? id.substring(prefix.length()) : "";
			// For example, with level "3", "01300042" qualifies and "01200042" does not. All
			// qualifying ids share one prefix and one length, so comparing them as strings orders
			// them by number.
			if (number.matches("\\d{8}") && number.substring(2, 3).equals(high) && (max == null || id.compareTo(max) > 0)) {
				max = id;
			}
		}
		return max;
	}
}
