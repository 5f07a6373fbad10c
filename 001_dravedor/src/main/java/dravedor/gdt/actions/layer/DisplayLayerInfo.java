/*
 * Opens a modal dialog that lists the layers reachable from the current layer and shows the chosen
 * layer's namespace, label, version and deployment mode. run builds the form and fills the name
 * combo by walking down the lower-layer chain. Picking a name fires modify_LayerName, which loads
 * that layer's definition from LayerDefinationManager and unlocks the three text fields and the
 * confirm button only for source-deployed layers. buttonOK_Confirm checks the mode again,
 * validates the fields and rewrites the layer through LayerDefiner. The layer's directory, lower
 * layer, lower-layer version and spec setting are passed through unchanged.
 */
package dravedor.gdt.actions.layer;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DisplayLayerInfo extends WorkbenchWindowActionDelegateAdapter {
	private Shell shell;
	private StringEditor namespaceEditor;
	/**
	 * The only editor that is usable from the start. Its modify listener drives every other editor
	 * and the confirm button.
	 */
	private ComboEditor nameEditor;
	private StringEditor labelEditor;
	private StringEditor versionEditor;
	private StringEditor deploymentModeEditor;
	/**
	 * Kept as a field so modify_LayerName can enable it. It starts disabled, so nothing can be
	 * saved before a source layer is chosen.
	 */
	private Button button_Confirm;

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		// Application-modal and parented to the active shell, so the workbench is blocked until
		// this dialog closes.
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("查看层");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(255), SWTUtils.zoom(255));

		// 层名称
		nameEditor = new ComboEditor(shell, "层名称");
		nameEditor.setLabelRatio(25);
		nameEditor.setRequired(false);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(7));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		nameEditor.setLayoutData(formData);
		nameEditor.addModifyListener(e -> modify_LayerName());

		// 层空间
		namespaceEditor = new StringEditor(shell, "层空间");
		namespaceEditor.setLabelRatio(25);
		// Read-only until a source layer is selected. modify_LayerName switches this together with
		// the label and version editors.
		namespaceEditor.setEditable(false);
		formData = new FormData();
		// Each editor below hangs 10 zoomed units under the one above and copies its left and
		// right edges, so the width of nameEditor sets the width of the whole column.
		formData.top = new FormAttachment(nameEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(nameEditor, 0, SWT.LEFT);
		formData.right = new FormAttachment(nameEditor, 0, SWT.RIGHT);
		namespaceEditor.setLayoutData(formData);

		// 层标签
		labelEditor = new StringEditor(shell, "层标签");
		labelEditor.setLabelRatio(25);
		labelEditor.setEditable(false);
		formData = new FormData();
		formData.top = new FormAttachment(namespaceEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(namespaceEditor, 0, SWT.LEFT);
		formData.right = new FormAttachment(namespaceEditor, 0, SWT.RIGHT);
		labelEditor.setLayoutData(formData);

		// 版本号
		versionEditor = new StringEditor(shell, "版本号");
		versionEditor.setLabelRatio(25);
		versionEditor.setEditable(false);
		versionEditor.setRequired(false);
		formData = new FormData();
		formData.top = new FormAttachment(labelEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(labelEditor, 0, SWT.LEFT);
		formData.right = new FormAttachment(labelEditor, 0, SWT.RIGHT);
		versionEditor.setLayoutData(formData);

		// 部署模式
		deploymentModeEditor = new StringEditor(shell, "部署模式");
		deploymentModeEditor.setLabelRatio(25);
		// modify_LayerName never makes this editor editable, because the mode is only displayed.
		deploymentModeEditor.setEditable(false);
		deploymentModeEditor.setRequired(false);
		formData = new FormData();
		formData.top = new FormAttachment(versionEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(versionEditor, 0, SWT.LEFT);
		formData.right = new FormAttachment(versionEditor, 0, SWT.RIGHT);
		deploymentModeEditor.setLayoutData(formData);

		button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		button_Confirm.setEnabled(false);
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK_Confirm));

		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-20));
		// Lines up the cancel button's bottom with the confirm button, so both sit on one row at
		// opposite edges.
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

		// Walks from the current layer down through each lower layer and collects every name
		// except app, plg and ext. The loop ends at the sentinel lower-layer name, or when
		// getLayer returns null. For example, a chain A, then app, then the sentinel yields just
		// [A].
		List<String> layerList = new ArrayList<>();
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
		while (layer != null) {
			if (!"app".equals(layer.getLayerName()) && !"plg".equals(layer.getLayerName())
					&& !"ext".equals(layer.getLayerName())) {
				layerList.add(layer.getLayerName());
			}

			// The sentinel is checked before the lookup, so getLayer is never asked for it.
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
				break;
			}

			layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer.getLowerLayer());
		}

		// Only fills the choices. The detail fields are populated by the modify listener once a
		// name is picked.
		nameEditor.setItems(layerList.toArray(new String[layerList.size()]));

		showInScreenCenter(shell);
	}

	private void modify_LayerName() {
		String layerName = nameEditor.getValue();
		// A blank selection clears only namespace, label and version. The mode editor, the
		// editability of the fields and the confirm button are left as they were.
		if (StringUtils.isBlank(layerName)) {
			namespaceEditor.setValue("");
			labelEditor.setValue("");
			versionEditor.setValue("");
			return;
		}

		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = definationManager.getLayer(layerName);
		namespaceEditor.setValue(layerDefination.getLayerNamespace());
		labelEditor.setValue(layerDefination.getLayerLabel());
		versionEditor.setValue(layerDefination.getLayerVersion());

		// 显示部署模式
		LayerDeploymentMode deploymentMode = layerDefination.getDeploymentMode();
		deploymentModeEditor.setValue(deploymentMode == LayerDeploymentMode.Source ? "源码" : "二进制");
		namespaceEditor.setEditable(deploymentMode == LayerDeploymentMode.Source);
		labelEditor.setEditable(deploymentMode == LayerDeploymentMode.Source);
		versionEditor.setEditable(deploymentMode == LayerDeploymentMode.Source);

		button_Confirm.setEnabled(deploymentMode == LayerDeploymentMode.Source);
	}

	private void buttonOK_Confirm(SelectionEvent e) {
		String name = nameEditor.getValue();
		if (StringUtils.isBlank(name))
			return;

		// 如果是二进制层，不允许修改
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = definationManager.getLayer(name);
		// Reads the mode from the manager again instead of relying on the button state, so this
		// method never rewrites a non-source layer.
		if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source)
			return;

		// Namespace, label and version are checked in that order. The first blank one stops the
		// save with a message naming that field.
		String namespace = namespaceEditor.getValue();
		if (StringUtils.isBlank(namespace)) {
			MessageDialog.openInformation(shell, "提示", "层空间不允许为空");
			return;
		}

		String label = labelEditor.getValue();
		if (StringUtils.isBlank(label)) {
			MessageDialog.openInformation(shell, "提示", "层标签不允许为空");
			return;
		}

		String version = versionEditor.getValue();
		if (StringUtils.isBlank(version)) {
			MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
			return;
		}

		LayerDefiner layerDefiner = ObjectContainer.getInstance(LayerDefiner.class);
		// The selected name is passed back in, so the same layer is redefined in its existing
		// directory. Only namespace, label and version come from the form.
		layerDefiner.defineLayer(layerDefination.getLayerDir(), namespace, name, label, version,
				layerDefination.getLowerLayer(), layerDefination.getLowerLayerVersion(), layerDefination.enableSpec());

		MessageDialog.openInformation(shell, "提示", "修改成功");
		// Reached only after defineLayer returns.
		shell.close();
	}
}
