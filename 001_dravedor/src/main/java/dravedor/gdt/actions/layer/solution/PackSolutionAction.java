/*
 * Shows a modal dialog that packs one Source-mode solution under a chosen version. run lays out
 * the form, lists only Source-mode solutions, and preselects the first one with its stored
 * version. The class registers itself as the confirm button's listener, so widgetSelected performs
 * the pack. That handler validates the inputs, then turns off the workspace's automatic build
 * while SolutionService packs the solution and LayerDefinationManager re-resolves layers.
 * Afterwards it turns automatic build back on only if it had been on.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.SWTUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 打包方案
 *
 */
public class PackSolutionAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Shared between run and widgetSelected: the shell parents the message boxes, and the inputs
	 * are read when confirm is pressed.
	 */
	private Shell shell;
	private Button button_Confirm;

	private Combo solutionNameInput;// 方案名称
	private Text versionInput;// 版本号

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("打包方案");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(165));

		// Red marks the required-field asterisks and blue marks the hint text.
		Color red = new Color(display, 255, 0, 0);
		Color blue = new Color(display, 0, 0, 255);

		// 方案名称标签
		Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
		solutionNameLabel.setText("方案名称");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(15));
		solutionNameLabel.setLayoutData(formData);

		// 方案名称输入框
		solutionNameInput = new Combo(shell, SWT.READ_ONLY);
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		// The negative top offset lifts the combo slightly so it lines up with the label beside
		// it.
		formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
		formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		solutionNameInput.setLayoutData(formData);

		// 方案名称星花标签
		Label solutionNameStar = new Label(shell, SWT.SHADOW_NONE);
		solutionNameStar.setText("*");
		formData = new FormData();
		// Pins the asterisk just right of the label's right edge, nudged down to sit level with
		// the label text.
		formData.right = new FormAttachment(solutionNameLabel, SWTUtils.zoom(7), SWT.RIGHT);
		formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(3), SWT.TOP);
		solutionNameStar.setLayoutData(formData);
		solutionNameStar.setForeground(red);
		solutionNameStar.setFont(new Font(display, "", 10, SWT.NORMAL));

		// 版本号标签
		Label versionLabel = new Label(shell, SWT.SHADOW_NONE);
		versionLabel.setText("版本号");
		formData = new FormData();
		formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
		// Right-aligning with the name label makes both labels end at the same x, so the two
		// inputs start in one column.
		formData.right = new FormAttachment(solutionNameLabel, 0, SWT.RIGHT);
		versionLabel.setLayoutData(formData);

		// 版本号输入框
		versionInput = new Text(shell, SWT.BORDER | SWT.SINGLE);
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		formData.top = new FormAttachment(versionLabel, SWTUtils.zoom(-3), SWT.TOP);
		// Copying the combo's left and right edges gives both inputs the same width.
		formData.left = new FormAttachment(solutionNameInput, 0, SWT.LEFT);
		formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
		versionInput.setLayoutData(formData);

		// 版本号星花标签
		Label versionStar = new Label(shell, SWT.SHADOW_NONE);
		versionStar.setText("*");
		formData = new FormData();
		formData.right = new FormAttachment(versionLabel, SWTUtils.zoom(7), SWT.RIGHT);
		formData.top = new FormAttachment(versionLabel, SWTUtils.zoom(3), SWT.TOP);
		versionStar.setLayoutData(formData);
		versionStar.setForeground(red);
		versionStar.setFont(new Font(display, "", 10, SWT.NORMAL));

		Label solutionMsgLabel = new Label(shell, SWT.SHADOW_NONE | SWT.WRAP);
		solutionMsgLabel.setText("提示:目标存放在当前平台目录的BakProject。");
		formData = new FormData();
		formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(0), SWT.LEFT);
		// Bottom is attached 40 scaled units below the version label's top, which places the hint
		// under the version row.
		formData.bottom = new FormAttachment(versionLabel, SWTUtils.zoom(40), SWT.TOP);
		solutionMsgLabel.setLayoutData(formData);
		solutionMsgLabel.setFont(new Font(display, "楷体", 9, SWT.NORMAL));
		solutionMsgLabel.setForeground(blue);

		// 确定按钮
		button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		// Confirm ends at 45% of the width and Cancel starts at 55%, centring the pair; Cancel's
		// bottom is tied to Confirm's so both share one baseline.
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		// Registers this action itself as the listener, so a press reaches widgetSelected below.
		button_Confirm.addSelectionListener(this);

		// 取消按钮
		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PackSolutionAction.this.shell.close();
			}
		});

		SolutionDefinitionManager solutionDefinitionManager = (SolutionDefinitionManager) ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		// Only Source-mode solutions can be packed, so other modes are filtered out before the
		// read-only combo is filled.
		List<String> sourceSolutions = solutionDefinitionManager.getSolutions().stream()
				.filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Source)
				.map(solution -> solution.getSolutionName()).collect(Collectors.toList());
		solutionNameInput.setItems(sourceSolutions.toArray(new String[sourceSolutions.size()]));

		// With no Source solutions the combo stays empty and the version box blank, and pressing
		// confirm shows the select-a-solution notice.
		if (solutionNameInput.getItemCount() > 0) {
			solutionNameInput.select(0);
			SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(sourceSolutions.get(0));
			versionInput.setText(solutionDefinition.getSolutionVersion());
		}

		showInScreenCenter(shell);
	}

	/**
	 * Packs the selected solution under the typed version. Each validation failure shows a notice
	 * and returns with the dialog still open.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// An index of -1 means no entry is selected, for example when the list is empty.
		if (solutionNameInput.getSelectionIndex() == -1) {
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
			return;
		}

		String solutionName = solutionNameInput.getItem(solutionNameInput.getSelectionIndex());
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
			return;
		}

		String version = versionInput.getText();
		if (StringUtils.isBlank(version)) {
			MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
			return;
		}

		// The flag is captured before automatic build is disabled, so the finally block re-enables
		// it only when it was on beforehand. A setting that was already off stays off.
		boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
		if (automaticallyBuild) {
			EclipsePluginUtils.disableAutomaticallyBuild();
		}
		try {
			SolutionService solutionService = (SolutionService) ObjectContainer.getInstance(SolutionService.class);
			solutionService.packSolution(solutionName, version);

			LayerDefinationManager definationManager = (LayerDefinationManager) ObjectContainer
					.getInstance(LayerDefinationManager.class);
			// Layers are re-resolved only after packSolution returns normally; if packing throws,
			// this step is skipped.
			definationManager.resolveLayers();

			MessageDialog.openInformation(shell, "提示",
					String.format("打包%s方案成功\n存放路径：BakProject/%s.app", solutionName, solutionName));
			shell.close();
		} catch (Throwable ex) {
			log.error(String.format("打包%s方案错误", solutionName), ex);
			MessageDialog.openError(shell, "提示", ex.getMessage());
		} finally {
			if (automaticallyBuild) {
				EclipsePluginUtils.enableAutomaticallyBuild();
			}
		}
	}

}
