/*
 * Shows a modal dialog for viewing and editing an existing solution definition. run fills a combo
 * with every solution name from SolutionDefinitionManager. Choosing a name loads that solution's
 * label, version, object-layer binding and deployment mode into the editors, and only a
 * Source-mode solution unlocks editing and saving. buttonOK_Confirm reads the editors back,
 * rebuilds the layer dependency list by walking the layer chain from the root upward, and passes
 * everything to SolutionDefiner with the chosen solution's stored directory and id. The handler
 * uses the shell and editor fields that run creates, so run must execute first.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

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

/**
 * 查看方案定义
 *
 */
public class DisplaySolutionAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Created by run; the confirm handler uses it as the parent of its message boxes and closes it
	 * after a successful save.
	 */
	private Shell shell;

	/** 方案名称 */
	private ComboEditor solutionNameEditor;
	/** 方案标签 */
	private StringEditor labelEditor;
	/** 版本号 */
	private StringEditor versionEditor;
	/** 绑定对象层 */
	private BooleanEditor bindObjectEditor;
	/** 部署模式 */
	private StringEditor deploymentModeEditor;

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("查看方案");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(300), SWTUtils.zoom(255));

		// 编辑框标签宽度百分比
		int labelRatio = 25;

		solutionNameEditor = new ComboEditor(shell, "应用名称");
		solutionNameEditor.setLabelRatio(labelRatio);
		SolutionDefinitionManager solutionDefinitionManager = (SolutionDefinitionManager) ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		// The combo lists every known solution whatever its deployment mode; whether a solution
		// may be edited is decided per selection.
		String[] solutionNames = solutionDefinitionManager.getSolutions().stream()
				.map(SolutionDefinition::getSolutionName).toArray(String[]::new);
		solutionNameEditor.setItems(solutionNames);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(15));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
		solutionNameEditor.setLayoutData(formData);

		labelEditor = new StringEditor(shell, "应用标签");
		labelEditor.setLabelRatio(labelRatio);
		labelEditor.belowLayoutData(solutionNameEditor, 10);

		versionEditor = new StringEditor(shell, "应用版本");
		versionEditor.setLabelRatio(labelRatio);
		versionEditor.belowLayoutData(labelEditor, 10);

		bindObjectEditor = new BooleanEditor(shell, "绑定对象层");
		bindObjectEditor.setLabelRatio(labelRatio);
		bindObjectEditor.belowLayoutData(versionEditor, 10);

		deploymentModeEditor = new StringEditor(shell, "部署模式");
		// The mode is display-only: it is filled from the loaded definition and never read by the
		// confirm handler.
		deploymentModeEditor.setEditable(false);
		deploymentModeEditor.setLabelRatio(labelRatio);
		deploymentModeEditor.belowLayoutData(bindObjectEditor, 10);

		// 确定按钮
		Button button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		// Starts disabled so nothing can be saved before a Source-mode solution has been selected
		// and loaded.
		button_Confirm.setEnabled(false);
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		// Confirm's right edge sits at 45% of the width and Cancel's left edge at 55%, centring
		// the pair with a gap between them.
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK_Confirm));

		// 取消按钮
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			shell.close();
		}));

		showInScreenCenter(shell);

		// Every selection reloads all fields, so the editors show the chosen solution rather than
		// edits made to an earlier one.
		solutionNameEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			String solutionName = solutionNameEditor.getValue();
			// A blank name clears every field and locks confirm.
			if (StringUtils.isBlank(solutionName)) {
				labelEditor.setValue("");
				versionEditor.setValue("");
				bindObjectEditor.setValue(false);
				deploymentModeEditor.setValue("");
				button_Confirm.setEnabled(false);
				return;
			}

			SolutionDefinitionManager definitionManager = (SolutionDefinitionManager) ObjectContainer
					.getInstance(SolutionDefinitionManager.class);
			SolutionDefinition solutionDefinition = definitionManager.getSolution(solutionName);
			// If the manager no longer knows this name, a warning is shown and confirm is locked,
			// while the other fields keep their previous values.
			if (solutionDefinition == null) {
				MessageDialog.openWarning(shell, "提示", String.format("方案%s无效，方案定义管理器不存在此方案", solutionName));
				button_Confirm.setEnabled(false);
				return;
			}

			labelEditor.setValue(solutionDefinition.getSolutionLabel());
			versionEditor.setValue(solutionDefinition.getSolutionVersion());

			Optional<SolutionLayerDependency> optional = solutionDefinition.getLayerDependencies().stream()
					.filter(dependency -> "obj".equals(dependency.getLayerName()))
					.findFirst();
			// Binding shows as on only when an "obj" dependency exists and has a non-blank
			// namespace; an "obj" entry with an empty namespace shows as unbound.
			bindObjectEditor.setValue(optional.isPresent() ? StringUtils.isNotBlank(optional.get().getNamespace())
					: false);

			SolutionDeploymentMode deploymentMode = solutionDefinition.getDeploymentMode();
			deploymentModeEditor.setValue(deploymentMode == SolutionDeploymentMode.Source ? "源码" : "二进制");

			// Source mode gates both editing and saving; for any other mode the values stay
			// visible but read-only.
			labelEditor.setEditable(deploymentMode == SolutionDeploymentMode.Source);
			versionEditor.setEditable(deploymentMode == SolutionDeploymentMode.Source);
			bindObjectEditor.setEditable(deploymentMode == SolutionDeploymentMode.Source);
			button_Confirm.setEnabled(deploymentMode == SolutionDeploymentMode.Source);
		}));
	}

	/**
	 * Validates name, label and version in that order; each failure shows a notice and returns,
	 * leaving the dialog open for correction.
	 */
	private void buttonOK_Confirm(SelectionEvent e) {
		String solutionName = solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
			return;
		}
		SolutionDefinitionManager solutionDefinitionManager = (SolutionDefinitionManager) ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		// The handler reuses this definition's stored directory and id when saving, and relies on
		// confirm being enabled only after the selection listener's lookup succeeded.
		SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);

		String label = labelEditor.getValue();
		if (StringUtils.isBlank(label)) {
			MessageDialog.openInformation(shell, "提示", "应用标签不允许为空");
			return;
		}

		String version = versionEditor.getValue();
		if (StringUtils.isBlank(version)) {
			MessageDialog.openInformation(shell, "提示", "应用版本不允许为空");
			return;
		}

		boolean bindObject = bindObjectEditor.getValue();
		boolean bindIndustry = false;

		List<SolutionLayerDependency> layerDependencies = new ArrayList<>();
		LayerDefinationManager definationManager = (LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class);
		// Adds one dependency per layer, from the root upward along getUpperLayer. For example, a
		// root whose upper layer is "obj", where "obj" has a blank upper layer, yields [root,
		// obj].
		LayerDefination layerDefination = definationManager.getRootLayer();
		while (layerDefination != null) {
			SolutionLayerDependency layerDependency = new SolutionLayerDependency();
			layerDependency.setLayerName(layerDefination.getLayerName());
			// In this handler only the "obj" layer can take its real namespace, and only when
			// binding is ticked. The other layers get an empty namespace, which is the same form
			// the selection listener reads as unbound.
			if ("obj".equals(layerDefination.getLayerName()) && bindObject) {
				layerDependency.setNamespace(layerDefination.getLayerNamespace());
			} else if ("iny".equals(layerDefination.getLayerName()) && bindIndustry) {
				layerDependency.setNamespace(layerDefination.getLayerNamespace());
			} else {
				layerDependency.setNamespace(StringUtils.EMPTY);
			}
			// Records each layer's current version at save time, not the version stored in the old
			// definition.
			layerDependency.setLayerVersion(layerDefination.getLayerVersion());

			layerDependencies.add(layerDependency);

			String upperLayer = layerDefination.getUpperLayer();
			// A blank upper layer or the named end marker stops the walk after the current layer
			// has already been added.
			if (StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
				break;
			}
			layerDefination = definationManager.getLayer(upperLayer);
		}

		try {
			SolutionDefiner definer = (SolutionDefiner) ObjectContainer.getInstance(SolutionDefiner.class);
			// Directory and id come from the existing definition, so the call targets the same
			// solution. The edited name, label, version and rebuilt dependencies go with them.
			definer.defineSolution(new File(solutionDefinition.getSolutionDir()), solutionDefinition.getSolutionId(),
					solutionName, label, version, StringUtils.EMPTY, layerDependencies, Collections.emptyList());
			MessageDialog.openInformation(shell, "提示", "保存方案定义成功");
			shell.close();
		} catch (Throwable ex) {
			log.error(String.format("保存%s方案定义错误", solutionName), ex);
			MessageDialog.openError(shell, "提示", String.format("保存%s方案定义错误：%s", solutionName, ex.getMessage()));
		}
	}

}
