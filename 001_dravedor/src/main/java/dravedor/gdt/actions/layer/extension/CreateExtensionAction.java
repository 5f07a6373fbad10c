/*
 * Shows a modal dialog for choosing a package-deployed solution and, on confirmation, creates an
 * extension for it. run fills a read-only combo with the names of solutions whose deployment mode
 * is Package and selects the first one. widgetSelected reads the chosen name, asks SolutionService
 * to create the solution extension and then asks IDEProjectManager to create the matching IDE
 * extension, in that order. The shell and combo fields carry state from run to the listener.
 */
package dravedor.gdt.actions.layer.extension;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.List;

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

public class CreateExtensionAction extends WorkbenchWindowActionDelegateAdapter {
	/**
	 * Shared with widgetSelected, which parents its dialogs on this shell and closes it after
	 * success.
	 */
	private Shell shell;
	private Button buttonConfirm;
	/**
	 * Read-only, so the user can only pick one of the listed names.
	 */
	private Combo solutionNameInput;

	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("创建扩展");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(260), SWTUtils.zoom(135));

		Color red = new Color(display, 255, 0, 0);
		Color blue = new Color(display, 0, 0, 255);

		Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
		solutionNameLabel.setText("方案名称");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		formData.left = new FormAttachment(0, SWTUtils.zoom(15));
		solutionNameLabel.setLayoutData(formData);

		solutionNameInput = new Combo(shell, SWT.READ_ONLY);
		List<String> packageSolutions = new ArrayList<String>();
		List<SolutionDefinition> solutions = ((SolutionDefinitionManager) ObjectContainer
				.getInstance(SolutionDefinitionManager.class)).getSolutions();
		for (SolutionDefinition solutionDefinition : solutions) {
			// Solutions in any other deployment mode are skipped, since only packaged solutions,
			// called binary in the hint, can take an extension.
			if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package) {
				continue;
			}
			packageSolutions.add(solutionDefinition.getSolutionName());
		}
		solutionNameInput.setItems(packageSolutions
				.toArray(new String[packageSolutions.size()]));
		// With no package solutions, nothing is selected and the combo text stays empty, so
		// confirm reports that a name is required.
		if (solutionNameInput.getItemCount() > 0) {
			solutionNameInput.select(0);
		}

		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5),
				SWT.TOP);
		formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8),
				SWT.RIGHT);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		solutionNameInput.setLayoutData(formData);

		Label solutionNameStar = new Label(shell, SWT.SHADOW_NONE);
		solutionNameStar.setText("*");
		formData = new FormData();
		formData.right = new FormAttachment(solutionNameLabel, SWTUtils.zoom(7),
				SWT.RIGHT);
		formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(3),
				SWT.TOP);
		solutionNameStar.setLayoutData(formData);
		solutionNameStar.setForeground(red);
		solutionNameStar.setFont(new Font(display, "", 10, SWT.NORMAL));

		Label solutionMsgLabel = new Label(shell, SWT.SHADOW_NONE | SWT.WRAP);
		solutionMsgLabel.setText("提示：只有二进制方案支持创建扩展。");
		formData = new FormData();
		// The hint is placed relative to the combo: its left edge is 57 scaled pixels left of the
		// combo's left edge, and its bottom is 46 below the combo's top, which puts it under the
		// input row.
		formData.left = new FormAttachment(solutionNameInput, SWTUtils.zoom(-57),
				SWT.LEFT);
		formData.bottom = new FormAttachment(solutionNameInput, SWTUtils.zoom(46),
				SWT.TOP);
		solutionMsgLabel.setLayoutData(formData);
		solutionMsgLabel.setFont(new Font(display, "楷体", 9, SWT.NORMAL));
		solutionMsgLabel.setForeground(blue);

		buttonConfirm = new Button(shell, SWT.PUSH);
		buttonConfirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		// Confirm ends at 45% of the width and cancel starts at 55%, which keeps the pair centred
		// with a gap between them.
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonConfirm.setLayoutData(formData);
		// Only confirm registers this object, so widgetSelected needs no widget check.
		buttonConfirm.addSelectionListener(this);

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(buttonConfirm, 0, SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		showInScreenCenter(shell);

	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		String solutionName = this.solutionNameInput.getText();
		// A blank name, as when the combo is empty, shows a notice and keeps the dialog open.
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "方案名称不允许为空");
			return;
		}

		try {
			SolutionService solutionService = ObjectContainer
					.getInstance(SolutionService.class);
			// The solution service step runs before the IDE project step. If either one throws,
			// the catch logs the error, shows its message and leaves the dialog open, and a
			// completed first step is not rolled back.
			solutionService.createSolutionExtension(solutionName);

			IDEProjectManager projectManager = ObjectContainer
					.getInstance(IDEProjectManager.class);
			projectManager.createExtension(solutionName);

			MessageDialog.openInformation(shell, "提示",
					String.format("%s扩展创建成功", solutionName));
			shell.close();
		} catch (Throwable ex) {
			log.error(String.format("创建%s扩展错误", solutionName), ex);
			MessageDialog.openError(shell, "提示", ex.getMessage());
		}
	}
}
