/*
 * Shows a modal dialog that packs solution extensions deployed as Source, either one extension at
 * a time or several selected ones bundled into a single archive. run builds every widget, fills
 * the check table from SolutionExtensionDefinitionManager and wires a listener on the pack-type
 * combo that shows one set of controls, hides the other and resizes the shell. buttonOK reads the
 * widgets that run stored in fields, so it only works after run has built them. In both modes
 * automatic workspace building is switched off while SolutionService packs and switched back on in
 * a finally block.
 */
package dravedor.gdt.actions.layer.extension;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.SWTUtils;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PackExtensionAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * These labels are the combo items, and they are also the values that the modify listener and
	 * buttonOK compare against, so renaming one changes all three uses.
	 */
	private static final String SinglePack = "单扩展打包";
	private static final String MultiPack = "多扩展打包";
	
	/**
	 * Created anew on each run and shared with buttonOK, which uses it as the parent for its
	 * message dialogs and closes it on success.
	 */
	private Shell shell;
	
	private ComboEditor packTypeEditor;
	private ComboEditor solutionNameEditor;
	private StringEditor packVersionEditor;

	private StringEditor packNameEditor;
	private Table extensionTable;
	
	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();

		// Application-modal with only a close button; the initial 450x360 size suits the
		// multi-pack layout and is shrunk to 150 high in single mode.
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("扩展打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(450), SWTUtils.zoom(360));

		packTypeEditor = new ComboEditor(shell, "打包类型", SinglePack, MultiPack);
		packTypeEditor.setLabelRatio(25);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(50);
		packTypeEditor.setLayoutData(formData);
		
		solutionNameEditor = new ComboEditor(shell, "方案名称");
		solutionNameEditor.setLabelRatio(30);
		solutionNameEditor.rightLayoutData(packTypeEditor, 10, 100, -10);
		
		StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
		currentVersionEditor.setLabelRatio(25);
		currentVersionEditor.setEditable(false);
		currentVersionEditor.setRequired(false);
		currentVersionEditor.belowLayoutData(packTypeEditor, 10);
		
		packVersionEditor = new StringEditor(shell, "打包版本");
		packVersionEditor.setLabelRatio(30);
		packVersionEditor.belowLayoutData(solutionNameEditor, 10);

		packNameEditor = new StringEditor(shell, "文件名称");
		packNameEditor.setLabelRatio(30);
		// Placed in the same spot as solutionNameEditor, to the right of packTypeEditor; the two
		// never show together because the pack-type listener makes only one of them visible.
		packNameEditor.rightLayoutData(packTypeEditor, 10, 100, -10);
		
		// SWT.CHECK puts the row checkbox in column 0, so that column's text stays empty and
		// buttonOK selects rows by TableItem.getChecked.
		extensionTable = new Table(shell, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		extensionTable.setHeaderVisible(true);
		extensionTable.setLinesVisible(true);
		formData = new FormData();
		formData.top = new FormAttachment(packTypeEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(packTypeEditor, 0, SWT.LEFT);
		formData.right = new FormAttachment(packNameEditor, 0, SWT.RIGHT);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-50));
		extensionTable.setLayoutData(formData);
		TableColumn selectColumn = new TableColumn(extensionTable, SWT.CENTER);
		selectColumn.setWidth(SWTUtils.zoom(30));
		selectColumn.setText("口");
		// Clicking the header toggles the check state of all rows
		selectColumn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// The header text records the last bulk action: "口" means check every row and switch
			// to "☑", anything else means uncheck every row and switch back; single checks made by
			// hand do not update it.
			boolean checked = "口".equals(selectColumn.getText());
			Arrays.stream(extensionTable.getItems()).forEach(item -> item.setChecked(checked));
			selectColumn.setText(checked ? "☑" : "口");
		}));
		TableColumn solutionColumn = new TableColumn(extensionTable, SWT.NONE);
		solutionColumn.setWidth(SWTUtils.zoom(200));
		solutionColumn.setText("扩展名称");
		TableColumn currentVersionColumn = new TableColumn(extensionTable, SWT.NONE);
		currentVersionColumn.setWidth(SWTUtils.zoom(90));
		currentVersionColumn.setText("当前版本");
		TableColumn packVersionColumn = new TableColumn(extensionTable, SWT.NONE);
		packVersionColumn.setWidth(SWTUtils.zoom(90));
		packVersionColumn.setText("打包版本");
				
		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().stream()
			.filter(extension -> extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
			.forEach(extension -> {
				TableItem item = new TableItem(extensionTable, SWT.NONE);
				item.setText(0, "");
				item.setText(1, extension.getSolutionName());
				// Every row starts from the same version, so currentVersionEditor ends up with
				// this value whichever row comes last.
				final String currentVersion = "1.0";
				currentVersionEditor.setValue(currentVersion);
				item.setText(2, currentVersion);
				String packVersion = currentVersion;
				// Only versions that start with a nonzero digit and have at least one dotted
				// numeric part are bumped; others are copied unchanged. For "1.0" the last part
				// "0" becomes "1", giving a pack version of "1.1".
				if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$")) {
					String currentSubversion = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
					String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
					// A bump that comes out shorter than the old part, such as "009" becoming
					// "10", is passed through StringHelper.long2str with the old width of 3 before
					// being put back after the last dot.
					if (packSubversion.length() < currentSubversion.length()) {
						packSubversion = StringHelper.long2str(Long.parseLong(packSubversion), currentSubversion.length());
					}
					packVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + packSubversion;
				}
				item.setText(3, packVersion);
			});
		
		// Column 3 holds the pack version that buttonOK reads back for each checked row.
		SWTUtils.editorTableCell(extensionTable, 3);
		
		Button buttonConfirm = new Button(shell, SWT.PUSH);
		buttonConfirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonConfirm.setLayoutData(formData);
		buttonConfirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));
		
		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.top = new FormAttachment(buttonConfirm, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

		packTypeEditor.addModifyListener(e -> {
			String packType = packTypeEditor.getValue();
			if (SinglePack.equals(packType)) {
				solutionNameEditor.setVisible(true);
				currentVersionEditor.setVisible(true);
				packVersionEditor.setVisible(true);

				packNameEditor.setVisible(false);
				extensionTable.setVisible(false);
				
				// Built from the same Source-mode filter as the table, so both modes offer the
				// same extensions; with none, no value is set and the blank check in buttonOK
				// stops packing.
				String[] solutionNames = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
						.getSolutionExtensions().stream()
						.filter(extension -> extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
						.map(extension -> extension.getSolutionName())
						.toArray(String[]::new);
				solutionNameEditor.setItems(solutionNames);
				if (solutionNames != null && solutionNames.length > 0) {					
					solutionNameEditor.setValue(solutionNames[0]);
				}
				shell.setSize(SWTUtils.zoom(450), SWTUtils.zoom(150));
			} else {
				packNameEditor.setVisible(true);
				extensionTable.setVisible(true);

				solutionNameEditor.setVisible(false);
				currentVersionEditor.setVisible(false);
				packVersionEditor.setVisible(false);				
				shell.setSize(SWTUtils.zoom(450), SWTUtils.zoom(360));
			}
		});
		
		showInScreenCenter(shell);
		
		// Set last, after the listener is attached and the shell is shown, so any modify event
		// this raises reaches the listener that lays out single mode.
		packTypeEditor.setValue(SinglePack);
	}
	
	private void buttonOK(SelectionEvent e) {
		String packType = packTypeEditor.getValue();
		if (SinglePack.equals(packType)) {
			String solutionName = solutionNameEditor.getValue();
			if (StringUtils.isBlank(solutionName)) {
				MessageDialog.openInformation(shell, "提示", "未选择需要打包的扩展，无法打包");
				return;
			}
			String packVersion = packVersionEditor.getValue();
			if (StringUtils.isBlank(packVersion)) {
				MessageDialog.openInformation(shell, "提示", "打包版本未填写，无法打包");
				return;
			}
			// The current setting is saved so that the finally block turns automatic building back
			// on only if it was on before, even when packing throws.
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			try {
				if (automaticallyBuild) {
					EclipsePluginUtils.disableAutomaticallyBuild();
				}
				ObjectContainer.getInstance(SolutionService.class).packSolutionExtension(solutionName, packVersion);
				// Runs only after packSolutionExtension returns; on any throwable the dialog stays
				// open with an error message so the user can retry.
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
				log.info(String.format("打包%s扩展成功", solutionName));
				MessageDialog.openInformation(shell, "提示", String.format("扩展%s打包完成", solutionName));
				shell.close();
			} catch (Throwable ex) {
				log.error(String.format("打包扩展错误", solutionName), ex);
				MessageDialog.openError(shell, "提示", String.format("扩展%s打包失败：%s", solutionName, ex.getMessage()));
			} finally {
				if (automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
			}
		} else {
			TableItem[] selectionItems = Arrays.stream(extensionTable.getItems())
					.filter(TableItem::getChecked)
					.toArray(TableItem[]::new);
			// The stream result is never null; only the empty case, where no row is checked, can
			// occur here.
			if (selectionItems == null || selectionItems.length == 0) {
				MessageDialog.openInformation(shell, "提示", "未选择需要打包的扩展，无法打包");
				return;
			}
			// Every checked row is checked for a blank version before anything is packed, so one
			// blank version stops the whole batch before any extension is packed.
			for (TableItem tableItem : selectionItems) {
				String solutionName = tableItem.getText(1);
				String packVersion = tableItem.getText(3);
				if (StringUtils.isBlank(packVersion)) {
					MessageDialog.openInformation(shell, "提示", String.format("扩展%s打包版本未填写，无法打包", solutionName));
					return;
				}
			}
			String packName = packNameEditor.getValue();
			if (StringUtils.isBlank(packName)) {
				MessageDialog.openInformation(shell, "提示", "打包名称未填写，无法打包");
				return;
			}
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			try {
				if (automaticallyBuild) {
					EclipsePluginUtils.disableAutomaticallyBuild();
				}
				// Extensions are packed one by one in row order. Each is expected to leave
				// <name>.app.ext under BakProject in the Dravedor directory. A missing file
				// throws, which stops the stream, skips the zip and leaves the extensions already
				// packed as they are.
				List<File> extensionPackFiles = Arrays.stream(selectionItems).map(item -> {
					String solutionName = item.getText(1);
					String packVersion = item.getText(3);
					ObjectContainer.getInstance(SolutionService.class).packSolutionExtension(solutionName, packVersion);
					log.info(String.format("打包%s扩展成功", solutionName));
					File extensionPackFile = new File(FrameworkEnvironment.getDravedorDir(), String.format("/BakProject/%s%s", solutionName, ".app.ext"));
					if (!extensionPackFile.exists()) {
						throw new RuntimeException(String.format("扩展%s打包错误， 包文件不存在", solutionName));
					}
					return extensionPackFile;
				}).collect(Collectors.toList());
				// The collected files are zipped into <packName>.exts in the same BakProject
				// directory, so the archive name comes only from packNameEditor.
				ZipUtils.zipFiles(new File(FrameworkEnvironment.getDravedorDir(), String.format("/BakProject/%s.exts", packName)), extensionPackFiles);
				MessageDialog.openInformation(shell, "提示", "扩展打包完成");
				shell.close();
			} catch (Throwable ex) {
				log.error("打包扩展错误", ex);
				MessageDialog.openError(shell, "提示", String.format("扩展打包失败：%s", ex.getMessage()));
			} finally {
				if (automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
			}
		}
	}

}
