/*
 * Opens a modal dialog that packs one source-deployed layer under a new version. run builds the
 * form and fills the layer combo from getSourceLayers. Picking a layer makes modify_LayerName show
 * its current version and suggest a pack version whose last numeric segment is incremented.
 * buttonOK_Confirm validates the name and version and turns Eclipse automatic building off while
 * LayerService packs the layer with the multi-pack flag. It then calls resolveLayers on
 * LayerDefinationManager. Any failure is logged and shown in an error dialog, and the dialog stays
 * open.
 */
package dravedor.gdt.actions.layer;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;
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

public class PackLayerAction extends WorkbenchWindowActionDelegateAdapter {
	private Shell shell;
	private ComboEditor nameEditor;
	private StringEditor currentVerionEditor;
	private StringEditor packVersionEditor;
	private BooleanEditor multiPackEditor;

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("层打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(255), SWTUtils.zoom(215));

		// 层名称
		nameEditor = new ComboEditor(shell, "打包层", getSourceLayers());
		nameEditor.setLabelRatio(25);
		nameEditor.setRequired(false);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(7));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		nameEditor.setLayoutData(formData);
		nameEditor.addModifyListener(e -> modify_LayerName());

		// 当前版本
		currentVerionEditor = new StringEditor(shell, "当前版本");
		currentVerionEditor.setLabelRatio(25);
		currentVerionEditor.setEditable(false);
		currentVerionEditor.setRequired(false);
		currentVerionEditor.belowLayoutData(nameEditor, 10);

		// 打包版本
		packVersionEditor = new StringEditor(shell, "打包版本");
		packVersionEditor.setLabelRatio(25);
		// Not made read-only, so the user can replace the suggested version before packing.
		packVersionEditor.belowLayoutData(currentVerionEditor, 10);

		// 多层打包
		multiPackEditor = new BooleanEditor(shell, "多层打包");
		multiPackEditor.setLabelRatio(25);
		multiPackEditor.belowLayoutData(packVersionEditor, 10);

		Button button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK_Confirm));

		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-20));
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

		showInScreenCenter(shell);
	}

	private void buttonOK_Confirm(SelectionEvent e) {
		String name = nameEditor.getValue();
		if (StringUtils.isBlank(name)) {
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的层");
			return;
		}

		String version = packVersionEditor.getValue();
		if (StringUtils.isBlank(version)) {
			MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
			return;
		}

		boolean multiLayer = multiPackEditor.getValue();

		// Remembers whether automatic building was on, so the finally block turns it back on only
		// in that case.
		boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
		if (automaticallyBuild)
			EclipsePluginUtils.disableAutomaticallyBuild();
		try {
			LayerService layerService = ObjectContainer.getInstance(LayerService.class);
			layerService.packLayer(name, version, multiLayer);

			LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			// Runs only when packLayer returned without throwing.
			definationManager.resolveLayers();

			MessageDialog.openInformation(shell, "提示", String.format("%s层打包成功", name));
			shell.close();
		} catch (Throwable ex) {
			log.error(String.format("%s层打包错误", name), ex);
			MessageDialog.openError(shell, "提示", ex.getMessage());
		} finally {
			// Runs on both success and failure.
			if (automaticallyBuild)
				EclipsePluginUtils.enableAutomaticallyBuild();
		}
	}

	private void modify_LayerName() {
		String layerName = nameEditor.getValue();
		if (StringUtils.isBlank(layerName)) {
			currentVerionEditor.setValue("");
			packVersionEditor.setValue("");
			return;
		}

		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = definationManager.getLayer(layerName);
		// The current version is shown read-only and is also the starting point for the
		// suggestion.
		String currentVersion = layerDefination.getLayerVersion();
		currentVerionEditor.setValue(currentVersion);

		String packVersion = currentVersion;
		// Only versions made of dot-separated digits, with a non-zero first digit and at least one
		// dot, get a bumped suggestion. Anything else, such as "v1.2" or "7", is offered
		// unchanged.
		if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$")) {
			String currentSubversion = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
			// For example, with "1.0.09" the last segment "09" parses to 9, and adding one gives
			// "10". That has the same width, so the suggestion is "1.0.10".
			String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
			// When the increment loses leading zeros, as "007" becomes "8", the result is passed
			// to StringHelper.long2str with the old width of 3.
			if (packSubversion.length() < currentSubversion.length())
				packSubversion = StringHelper.long2str(Long.parseLong(packSubversion), currentSubversion.length());

			// Keeps everything up to and including the last dot, then appends the new last
			// segment.
			packVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + packSubversion;
		}

		packVersionEditor.setValue(packVersion);
	}

	/**
	 * Uses the same walk down the lower-layer chain as the layer viewer, but also keeps only
	 * layers whose mode is Source. app, plg and ext are still excluded. The walk stops at the
	 * sentinel name or when a lookup returns null.
	 */
	private String[] getSourceLayers() {
		List<String> sourceLayers = new ArrayList<>();
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
		while (layer != null) {
			if (layer.getDeploymentMode() == LayerDeploymentMode.Source && !"app".equals(layer.getLayerName())
					&& !"plg".equals(layer.getLayerName()) && !"ext".equals(layer.getLayerName())) {
				sourceLayers.add(layer.getLayerName());
			}

			if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
				break;
			}

			layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer.getLowerLayer());
		}

		// Returns an empty array when no layer qualifies, so the combo simply has no choices.
		if (sourceLayers.isEmpty())
			return new String[0];

		return sourceLayers.toArray(new String[sourceLayers.size()]);
	}
}
