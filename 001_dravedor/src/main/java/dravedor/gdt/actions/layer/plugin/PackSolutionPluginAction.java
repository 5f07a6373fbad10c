/*
 * Shows a modal dialog that packs a solution plugin at a chosen version and can upload the result
 * to the app market. The solution combo lists solutions deployed in Package mode. Changing the
 * solution reloads the plugin combo with its Source-mode plugins, and changing the plugin fills in
 * its current version and proposes the next one. The confirm handler buttonOK validates the
 * fields, packs through SolutionPluginSerializer, re-resolves the layers and uploads the file from
 * the BakProject folder. Eclipse's automatic build is switched off for the whole of that work.
 */
package dravedor.gdt.actions.layer.plugin;

import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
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

public class PackSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {
	private Shell shell;
	private ComboEditor solutionNameEditor;
	private ComboEditor pluginNameEditor;
	/**
	 * Proposed next version. It is editable, and buttonOK requires it to be non-blank.
	 */
	private StringEditor packVersionEditor;
	/**
	 * Checked by default. When unchecked, the plugin is packed but not uploaded.
	 */
	private BooleanEditor uploadMarketEditor;
	/**
	 * Free text sent with the upload as the version description; it may be empty.
	 */
	private StringEditor versionDescEditor;

	/**
	 * Widgets are laid out first, then the listeners are wired. The first listed solution is
	 * selected after the dialog is shown.
	 */
	public void run(IAction action) {
		Display current = Display.getCurrent();
		shell = new Shell(current.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("插件打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(500), SWTUtils.zoom(445));

		solutionNameEditor = new ComboEditor(shell, "方案名称");
		solutionNameEditor.setLabelRatio(27);
		solutionNameEditor.setRequired(false);
		FormData fd_solutionNameEditor = new FormData();
		fd_solutionNameEditor.top = new FormAttachment(0, SWTUtils.zoom(10));
		fd_solutionNameEditor.left = new FormAttachment(0, SWTUtils.zoom(10));
		fd_solutionNameEditor.right = new FormAttachment(40);
		solutionNameEditor.setLayoutData(fd_solutionNameEditor);

		pluginNameEditor = new ComboEditor(shell, "插件名称");
		pluginNameEditor.setLabelRatio(27);
		pluginNameEditor.setRequired(false);
		pluginNameEditor.rightLayoutData(solutionNameEditor, 10, 80, 0);

		// Kept as a local variable and read-only. Only the plugin listener below writes to it.
		StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
		currentVersionEditor.setLabelRatio(27);
		currentVersionEditor.setEditable(false);
		currentVersionEditor.setRequired(false);
		currentVersionEditor.belowLayoutData(solutionNameEditor, 10);
		
		packVersionEditor = new StringEditor(shell, "打包版本");
		packVersionEditor.setLabelRatio(27);
		packVersionEditor.belowLayoutData(pluginNameEditor, 10);
		
		uploadMarketEditor = new BooleanEditor(shell, "上传商店");
		uploadMarketEditor.setLabelRatio(65);
		uploadMarketEditor.setRequired(false);
		uploadMarketEditor.setValue(true);
		uploadMarketEditor.rightLayoutData(packVersionEditor, 10, 100, -10);
		
		versionDescEditor = new StringEditor(shell, "版本说明", true);
		versionDescEditor.setLabelRatio(11);
		versionDescEditor.setMessage("描述版本更新内容");
		// The description box runs from below the current-version field to the checkbox's right
		// edge. It stretches down to 55 scaled pixels above the bottom, leaving room for the
		// buttons.
		fd_solutionNameEditor = versionDescEditor.belowLayoutData(currentVersionEditor, 10);
		fd_solutionNameEditor.right = new FormAttachment(uploadMarketEditor, 0, SWT.RIGHT);
		fd_solutionNameEditor.bottom =  new FormAttachment(100, SWTUtils.zoom(-55));

		Button button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		fd_solutionNameEditor = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		fd_solutionNameEditor.top = new FormAttachment(versionDescEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		fd_solutionNameEditor.right = new FormAttachment(45);
		button_Confirm.setLayoutData(fd_solutionNameEditor);
		// Confirm goes through buttonOK. Cancel only closes the shell, without packing.
		button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		fd_solutionNameEditor = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		fd_solutionNameEditor.top = new FormAttachment(button_Confirm, 0, SWT.TOP);
		fd_solutionNameEditor.left = new FormAttachment(55);
		button_Cancel.setLayoutData(fd_solutionNameEditor);
		button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			shell.close();
		}));
		

		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// Only Package-mode solutions are offered, in the order getSolutions returns them.
		String[] solutionNames = solutionDefinitionManager.getSolutions().stream().filter(s -> s.getDeploymentMode() == SolutionDeploymentMode.Package).map(s -> s.getSolutionName()).toArray(String[]::new);
		solutionNameEditor.setItems(solutionNames);
		solutionNameEditor.addModifyListener(e -> {
			String solutionName = solutionNameEditor.getValue();
			SolutionPluginDefinitionManager manager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			List<SolutionPluginDefinition> solutionPlugins = manager.getSolutionPlugins(solutionName);
			// Only Source-mode plugins of the chosen solution are offered. With none, both the
			// list and the value are cleared; otherwise the first plugin is preselected.
			String[] pluginNames = solutionPlugins.stream().filter(s -> s.getDeploymentMode() == SolutionPluginDeploymentMode.Source).map(s -> s.getName()).toArray(String[]::new);
			if(pluginNames == null || pluginNames.length == 0) {
				pluginNameEditor.setItems();
				pluginNameEditor.setValue("");;
				return;
			}
			pluginNameEditor.setItems(pluginNames);
			pluginNameEditor.setValue(pluginNames[0]);
		});
		pluginNameEditor.addModifyListener(e -> {
			String pluginName = pluginNameEditor.getValue();
			SolutionPluginDefinitionManager manager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			// The definition is looked up by plugin name alone. A null result, for example after
			// the plugin value is cleared, blanks both version fields.
			SolutionPluginDefinition solutionPluginDefinition = manager.getSolutionPlugin(pluginName);
			if(solutionPluginDefinition == null) {
				currentVersionEditor.setValue("");;
				packVersionEditor.setValue("");;
				return;
			}
			String currentVersion = solutionPluginDefinition.getVersion();
			currentVersionEditor.setValue(currentVersion);
			
			// Proposes the next version by incrementing the last dot-separated number and keeping
			// its digit width. For example, 1.0.9 becomes 1.0.10. For 1.0.007 the increment gives
			// 8, which is shorter than 007, so StringHelper.long2str is called with width 3. A
			// version with no dot or with a leading 0, such as 2 or 0.1, fails the pattern and is
			// proposed unchanged.
			String packVersion = currentVersion;
			if(currentVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$")) {
				String currentSubversion = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
				String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
				if(packSubversion.length() < currentSubversion.length()) {
					packSubversion = StringHelper.long2str(Long.parseLong(packSubversion), currentSubversion.length());
				}
				packVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + packSubversion;
			}
			packVersionEditor.setValue(packVersion);
		});

		showInScreenCenter(shell);
		
		// The first solution is selected only after both modify listeners are attached, so any
		// modify event it raises reaches them.
		if(solutionNames != null && solutionNames.length > 0) {
			String latestSolution = solutionNames[0];
			solutionNameEditor.setValue(latestSolution);
		}
	}

	/**
	 * Checks solution, plugin and version in that order, stopping at the first blank one. No
	 * packing happens until all three are set.
	 */
	private void buttonOK(SelectionEvent e) {
		String solutionName = solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
			return;
		}
		String solutionPluginName = pluginNameEditor.getValue();
		if (StringUtils.isBlank(solutionPluginName)) {
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的插件");
			return;
		}

		String version = packVersionEditor.getValue();
		if (StringUtils.isBlank(version)) {
			MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
			return;
		}
		// The workspace auto-build flag is recorded and turned off while packing. The finally
		// block turns it back on only if it was on, so a workspace that had it off stays that way.
		boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
		if (automaticallyBuild) {
			EclipsePluginUtils.disableAutomaticallyBuild();
		}
		String versionDes = versionDescEditor.getValue();
		try {
			SolutionPluginSerializer solutionPluginSerializer = ObjectContainer.getInstance(SolutionPluginSerializer.class);
			// Packing comes first, then the layers are resolved again. The file uploaded
			// afterwards is the one expected at BakProject/<plugin>.plugin under the Dravedor
			// directory.
			solutionPluginSerializer.packSolutionPlugin(solutionName, solutionPluginName, version);
			LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			layerDefinationManager.resolveLayers();
			
			File solutionPluginFile = new File(FrameworkEnvironment.getDravedorDir(), String.format("BakProject/%s%s", solutionPluginName, ".plugin"));
			// Without upload the method returns here, and the finally block still restores
			// auto-build.
			if(!uploadMarketEditor.getValue()) {
				/* 不上传应用商店 */
				MessageDialog.openInformation(shell, "提示", "插件打包成功");
				return;
			}
			// Upload failures are caught separately, so the message can report that packing
			// succeeded and only the upload failed.
			try {
				AppMarketServiceImpl service = new AppMarketServiceImpl();
				service.uploadSolutionPlugin(solutionPluginFile, versionDes, false);
				MessageDialog.openInformation(shell, "提示", "插件打包并上传商店成功");
				// Re-assigns the current plugin name. The plugin listener in run is the only code
				// here that refreshes the version fields from the definition.
				pluginNameEditor.setValue(pluginNameEditor.getValue());
			}catch(Exception ex) {
				MessageDialog.openError(shell, "提示", "插件打包完成，上传应用市场错误：" + ex.getMessage());
				return;
			}
			
		} catch (Throwable ex) {
			// Any other failure, including one from packing or layer resolution, is logged with
			// the solution name and shown to the user. The dialog stays open.
			log.error(String.format("插件【%s】打包错误", solutionName), ex);
			MessageDialog.openError(shell, "提示", String.format("插件打包错误：%s", ex.getMessage()));
			return;
		} finally {
			if (automaticallyBuild) {
				EclipsePluginUtils.enableAutomaticallyBuild();
			}
		}
	}

}
