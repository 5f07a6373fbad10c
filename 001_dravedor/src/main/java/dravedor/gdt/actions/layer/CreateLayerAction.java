/*
 * Shows a modal dialog for creating the next layer after the current one, then creates that layer
 * and syncs the IDE when OK is pressed. The run method builds every widget, stores the shell and
 * editors in fields, and proposes the new layer name from the current layer. If it cannot propose
 * a name, it disables OK and shows a red notice instead. The OK handler reads those same fields,
 * so it only works after run has built the dialog.
 */
package dravedor.gdt.actions.layer;

import core.util.StringUtil;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 创建层 的操作
 * 
 */
public class CreateLayerAction extends WorkbenchWindowActionDelegateAdapter {

	/***************************************************************************
	 * UI Components
	 * 
	 **************************************************************************/

	private Shell shell;

	/**
	 * Read-only; it only shows the current layer's name so the user sees which layer the new one
	 * follows.
	 */
	private StringEditor currentLayerEditor;

	private StringEditor namespaceEditor;

	/**
	 * Set to non-editable below, so its value comes only from the name-selection chain near the
	 * end of run.
	 */
	private StringEditor nameEditor;

	private StringEditor labelEditor;

	/**
	 * 创建层 操作入口
	 */
	public void run(IAction action) {
		// Display.getCurrent returns the display only when called on the SWT UI thread, so run
		// must be invoked there.
		Display display = Display.getCurrent();
		shell = new org.eclipse.swt.widgets.Shell(display.getActiveShell(),
				SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("创建层");
		shell.setLayout(new FormLayout());
		
		// 当前层
		LayerDefination currentLayer = ObjectContainer.getInstance(
				LayerDefinationManager.class).getCurrentLayer();
		{
			currentLayerEditor = new StringEditor(shell, "当前层");
			currentLayerEditor.setEditable(false);
			currentLayerEditor.setValue(currentLayer.getLayerName());
			FormData formData = new FormData();
			formData.top = new FormAttachment(0, SWTUtils.zoom(12));
			formData.left = new FormAttachment(0, SWTUtils.zoom(10));
			formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
			currentLayerEditor.setLayoutData(formData);
		}

		// 层空间
		{
			namespaceEditor = new StringEditor(shell, "层空间");
			namespaceEditor.setMaxLength(50);
			namespaceEditor.forceFocus();
			namespaceEditor.setToolTipText("支持大小写字母、数字、点号");
			namespaceEditor.belowLayoutData(currentLayerEditor, 10);

			/**
			 * 层空间输入合法性检查
			 */
			namespaceEditor.addModifyListener(new ModifyListener() {
				// Holds the last value that passed the pattern, so an invalid keystroke is
				// reverted. Example: "ab.c" is accepted; typing "-" gives "ab.c-", which fails, so
				// the value goes back to "ab.c". Blank input resets it to "".
				private String lastText = "";

				public void modifyText(ModifyEvent e) {
					String namespace = namespaceEditor.getValue();
					if (StringUtils.isBlank(namespace)) {
						lastText = "";
					} else {
						// Must start with a letter or digit. Empty segments are allowed, so "a."
						// and "a..b" pass here. Trailing dots are removed later when focus is
						// lost.
						if (namespace.matches("^[a-zA-Z0-9]+(\\.[a-zA-Z0-9]*)*$")) {
							lastText = namespace;
						} else {
							namespaceEditor.setValue(lastText);
						}
					}
				}
			});
			/**
			 * 失去焦点后，如果以点号结尾，自动去掉末尾点号
			 */
			namespaceEditor.addFocusListener(FocusListener
					.focusLostAdapter(e -> {
						// Only trailing dots are removed, one at a time. For example, "com.x.."
						// becomes "com.x", while the inner dots in "a..b" stay.
						String namespace = namespaceEditor.getValue();
						while (StringUtils.isNotBlank(namespace)
								&& namespace.endsWith(".")) {
							namespace = namespace.substring(0, namespace
									.length() - 1);
						}
						namespaceEditor.setValue(namespace);
					}));
		}
		// 层名称
		{
			nameEditor = new StringEditor(shell, "层名称");
			nameEditor.setEditable(false);
			nameEditor.belowLayoutData(namespaceEditor, 10);
		}
		// 层标签
		{
			labelEditor = new StringEditor(shell, "层标签");
			labelEditor.setMaxLength(20);
			labelEditor.belowLayoutData(nameEditor, 10);
		}

		// 消息提示
		Label notifyMessage;
		{
			// Text stays empty unless a blocking condition below sets it. Its emptiness decides
			// the dialog height.
			notifyMessage = new Label(shell, SWT.WRAP | SWT.SHADOW_NONE);
			notifyMessage.setFont(new Font(display, "楷体", 8, SWT.NORMAL));
			notifyMessage.setForeground(new Color(display, 255, 0, 0));
			FormData formData = new FormData();
			formData.left = new FormAttachment(labelEditor, SWTUtils.zoom(0),
					SWT.LEFT);
			formData.top = new FormAttachment(labelEditor, SWTUtils.zoom(8),
					SWT.BOTTOM);
			notifyMessage.setLayoutData(formData);
		}
		// OK按钮
		Button button_Confirm;
		{
			button_Confirm = new Button(shell, SWT.PUSH);
			button_Confirm.setText("确定");
			FormData formData = new FormData(SWTUtils.zoom(70),
					SWTUtils.zoom(28));
			formData.left = new FormAttachment(0, SWTUtils.zoom(25));
			formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
			button_Confirm.setLayoutData(formData);
			// The method reference sends OK clicks to buttonOK_Confirm, which keeps the dialog
			// open on any validation or creation failure.
			button_Confirm.addSelectionListener(SelectionListener
					.widgetSelectedAdapter(this::buttonOK_Confirm));
		}
		// Cancel 按钮
		Button button_Cancel;
		{
			button_Cancel = new Button(shell, SWT.PUSH);
			button_Cancel.setText("取消");
			FormData formData = new FormData(SWTUtils.zoom(70),
					SWTUtils.zoom(28));
			formData.right = new FormAttachment(100, SWTUtils.zoom(-25));
			// Aligns Cancel's bottom edge with OK's, so both buttons sit on the same baseline.
			formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
			button_Cancel.setLayoutData(formData);
			button_Cancel.addSelectionListener(SelectionListener
					.widgetSelectedAdapter(e -> shell.close()));
		}

		// Only Package deployment mode can create a layer. The next name follows the chain
		// sys→obj→iny→ent. An "ent" layer or any unlisted name gets a notice and OK is disabled.
		if (currentLayer.getDeploymentMode() == LayerDeploymentMode.Package) {
			if (currentLayer.getLayerName().equals("sys")) {
				nameEditor.setValue("obj");

			} else if (currentLayer.getLayerName().equals("obj")) {
				nameEditor.setValue("iny");
			} else if (currentLayer.getLayerName().equals("iny")) {
				nameEditor.setValue("ent");
			} else if (currentLayer.getLayerName().equals("ent")) {
				notifyMessage.setText(String.format(
						"提示：%s、%s、%s层属于虚拟层，不允许创建",
						"app", "plg", "ext"));
				button_Confirm.setEnabled(false);
			} else {
				notifyMessage.setText(String.format("提示：当前环境不允许创建层"));
				button_Confirm.setEnabled(false);
			}
		} else {
			notifyMessage.setText(String.format("提示：当前%s层为源码，无法创建新层",
					currentLayer.getLayerName()));
			button_Confirm.setEnabled(false);
		}

		// The dialog is 15 zoomed pixels taller when a notice is shown, so the wrapped red text
		// fits (215 vs 230).
		if (StringUtil.isBlank(notifyMessage.getText())) {
			shell.setSize(SWTUtils.zoom(255), SWTUtils.zoom(215));
		} else {
			shell.setSize(SWTUtils.zoom(255), SWTUtils.zoom(230));
		}

		showInScreenCenter(shell);
	}

	/**
	 * OK按钮 被选择
	 * 
	 * @param e
	 */
	private void buttonOK_Confirm(SelectionEvent e) {
		// 检查层空间
		String namespace = namespaceEditor.getValue();
		// Checks run in this order, and the first failure shows a message and returns with the
		// dialog still open.
		if (StringUtils.isBlank(namespace)) {
			MessageDialog.openInformation(shell, "提示", "层空间不允许为空");
			return;
		}
		String layerName = nameEditor.getValue();
		if (StringUtils.isBlank(layerName)) {
			MessageDialog.openInformation(shell, "提示", "层名称不允许为空");
			return;
		}
		// The name must be exactly three lowercase letters. "obj" passes, but "Obj" or "objs" does
		// not.
		if (!layerName.matches("^[a-z]{3}$")) {
			MessageDialog.openInformation(shell, "提示",
					"层名称不符合规范：^[a-z]{3}$");
			return;
		}
		String label = labelEditor.getValue();
		if (StringUtils.isBlank(label)) {
			MessageDialog.openInformation(shell, "提示", "层标签不允许为空");
			return;
		}
		// The layer service runs before the IDE sync. If the sync throws, the layer already
		// exists. In either case the error is logged and shown, and the dialog stays open.
		try {
			//创建层
			ObjectContainer.getInstance(LayerService.class).createLayer(
					namespace, layerName, label, true);
			//同步IDE
			ObjectContainer.getInstance(IDEProjectManager.class).createLayer(layerName);
			
			MessageDialog.openInformation(shell, "提示",
					String.format("%s层创建成功", layerName));
			// The dialog closes only after both creation steps succeed.
			shell.close();
		} catch (Throwable ex) {
			log.error(String.format("创建%s层错误", layerName), ex);
			MessageDialog.openError(shell, "提示", ex.getMessage());
		}
	}
}
