/*
 * Shows a modal dialog where the user picks a solution package file, reads the solution name out
 * of that package, and on confirmation copies the package into the solutions root and deploys it.
 * run builds the shell and its widgets. Choosing a file through the browse button fills the file
 * editor, and the file editor's modify listener unzips the package to a temporary folder and fills
 * the name editor. The OK button is handled by this class's own widgetSelected, which validates
 * the input, copies and resolves the package, and creates tables only for a solution that did not
 * exist before, all before deploying. The shell and both editors are fields set by run and read by
 * the listeners, so run must come before any button event.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;
import dravedor.gdt.util.ZipUtils;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class DeploySolutionAction extends WorkbenchWindowActionDelegateAdapter {

	private static Logger log = Logger.getLogger(DeploySolutionAction.class);
	
	/**
	 * Replaced on every run, so the listeners and widgetSelected always act on the most recently
	 * opened dialog.
	 */
	private Shell shell;
	
	/**
	 * Both editors are read-only: the path comes only from the browse button and the name only
	 * from the package contents.
	 */
	private StringEditor solutionFileEditor;
	private StringEditor solutionNameEditor;
	
	@Override
	public void run(IAction action) {
		// Display.getCurrent is null off the UI thread, so run has to be called on the SWT UI
		// thread.
		Display display = Display.getCurrent();

		this.shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		this.shell.setText("方案部署");
		this.shell.setLayout(new FormLayout());
		this.shell.setSize(SWTUtils.zoom(370), SWTUtils.zoom(160));

		this.solutionFileEditor = new StringEditor(this.shell, "方案文件");
		this.solutionFileEditor.setWidth(SWTUtils.zoom(200));
		this.solutionFileEditor.setEditable(false);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		this.solutionFileEditor.setLayoutData(formData);
		this.solutionFileEditor.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Nothing is unpacked for a blank path, and the name shown stays as it was.
				if (StringUtils.isBlank(solutionFileEditor.getValue()))
					return;
				File solutionFile = new File(solutionFileEditor.getValue());
				// The temporary folder is removed in the finally block whether reading succeeds or
				// fails.
				File tempDir = FileUtils.mkTempDir();
				try {
					// The solution name is read from Application.xml inside the .got package of the model folder
					ZipUtils.unZipFiles(solutionFile, tempDir);
					// Takes the first .got file in the model folder, and the File API gives no
					// ordering among several. A missing model folder (null array) or an empty
					// match (index 0 out of range) both end in the catch below.
					File solutionGOTPackageFile = new File(tempDir, "/model").listFiles(new FileFilter() {
						@Override
						public boolean accept(File f) {
							return f.getName().endsWith(".got");
						}
					})[0];

					try (ZipFile gotZIPFile = new ZipFile(solutionGOTPackageFile)) {
						// An absent Application.xml gives a null entry, which makes getInputStream
						// fail and also lands in the catch.
						ZipEntry zipEntry = gotZIPFile.getEntry("Application.xml");
						try (InputStream input = gotZIPFile.getInputStream(zipEntry)) {
							Document appXMLDoc = DocumentHelper.parseText(IOUtils.toString(input));
							String solutionName = appXMLDoc.getRootElement().elementText("name");
							solutionNameEditor.setValue(solutionName);
						}
					}
				} catch (Exception ex) {
					DeploySolutionAction.log.warn("方案文件格式错误", ex);
					solutionNameEditor.setValue("");
					MessageDialog.openInformation(shell, "提示", "方案文件格式错误");
				}finally {
					try {
						FileUtils.deleteDirectory(tempDir);
					} catch (IOException ignore) {
					}
				}
			}
		});

		Button solutionFileBrowseBtn = new Button(this.shell, SWT.PUSH);
		solutionFileBrowseBtn.setText("浏览...");
		solutionFileBrowseBtn.setFocus();
		solutionFileBrowseBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(DeploySolutionAction.this.shell);
				// Only *.app files are offered, which matches the ".app" suffix used for the copy
				// target in widgetSelected.
				dlg.setFilterExtensions(new String[] { "*.app" });
				dlg.setText("方案文件");

				String path = dlg.open();
				if (StringUtils.isNotBlank(path)) {
					File solutionFile = new File(path);
					// Only an existing regular file is accepted, so a directory or vanished path
					// never reaches the file editor.
					if (solutionFile.exists() && solutionFile.isFile()) {
						DeploySolutionAction.this.solutionFileEditor.setValue(path);
						DeploySolutionAction.this.solutionFileEditor.setToolTipText(DeploySolutionAction.this.solutionFileEditor.getValue());
					} else {
						MessageDialog.openInformation(shell, "提示", "无效的方案文件");
					}
				}
			}
		});

		formData = new FormData();
		formData.width = SWTUtils.zoom(60);
		// Aligns the button's top with the file editor's top, shifted up slightly so the two line
		// up visually.
		formData.top = new FormAttachment(this.solutionFileEditor, SWTUtils.zoom(-3), SWT.TOP);
		formData.left = new FormAttachment(this.solutionFileEditor, SWTUtils.zoom(10));
		solutionFileBrowseBtn.setLayoutData(formData);

		this.solutionNameEditor = new StringEditor(this.shell, "方案名称");
		this.solutionNameEditor.setEditable(false);
		this.solutionNameEditor.setWidth(SWTUtils.zoom(200));
		formData = new FormData();
		formData.top = new FormAttachment(this.solutionFileEditor, SWTUtils.zoom(15));
		formData.left = new FormAttachment(this.solutionFileEditor, 0, SWT.LEFT);
		this.solutionNameEditor.setLayoutData(formData);

		Button okButton = new Button(this.shell, SWT.PUSH);
		okButton.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		// This bottom margin is a raw -15 and is not passed through zoom, unlike the other
		// offsets.
		formData.bottom = new FormAttachment(100, -15);
		formData.left = new FormAttachment(0, SWTUtils.zoom(80));
		okButton.setLayoutData(formData);
		// The class itself is the listener, so OK clicks go to widgetSelected below.
		okButton.addSelectionListener(this);

		Button cancelButton = new Button(this.shell, SWT.PUSH);
		cancelButton.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		formData.top = new FormAttachment(okButton, 0, SWT.TOP);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-80));
		cancelButton.setLayoutData(formData);
		cancelButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DeploySolutionAction.this.shell.close();
			}
		});

		showInScreenCenter(this.shell);
	}

	/**
	 * Checks run in order (path set, file still present, name set, name plain) and each one stops
	 * with its own error dialog.
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		if(StringUtils.isBlank(this.solutionFileEditor.getValue())){
			MessageDialog.openError(this.shell, "提示", "未选择方案文件");
			return;
		}
		File solutionFile = new File(this.solutionFileEditor.getValue());
		// Checked again because the file may have been removed after it was chosen.
		if(!solutionFile.exists()){
			MessageDialog.openError(this.shell, "提示", "方案文件不存在");
			return;
		}
		String solutionName = this.solutionNameEditor.getValue();
		if(StringUtils.isBlank(solutionName)){
			MessageDialog.openError(this.shell, "提示", "方案名称为空");
			return;
		}

		// For example, name "sales" targets <solutionsRoot>/sales.app.
		File targetSolutionFile = new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot(), solutionName + ".app");
		// Rejects names that would place the copy outside the solutions root.
		if(!isPlainFileName(solutionName, targetSolutionFile)){
			MessageDialog.openError(this.shell, "提示", "方案名称无效");
			return;
		}
		// Read before the copy and resolve, so it reflects whether the solution existed before
		// this deployment; only new solutions get tables.
		boolean solutionEmpty = !ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(solutionName);
		try {
			FileUtils.copyFile(solutionFile, targetSolutionFile, true);
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(targetSolutionFile);
			
			// Holds a database error without stopping deployment; it is only reported in the final
			// message.
			Exception error = null;
			if(solutionEmpty) {
				try {
					LocalDatadictionary dataddictionary = new LocalDatadictionary();
					
					// Collect enums and data types of the layers below "app", then add the solution's own data dictionary
					LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
					// Walks from the root layer upward, collecting Enum and DataType entity files
					// of each layer until it reaches "app", whose dictionary comes from the
					// solution's own model folder. If the chain ends first (blank upper layer or
					// the sentinel name), the solution's dictionary is never added.
					LayerDefination layerDefination = layerDefinationManager.getRootLayer();
					String upperLayer;
					while(layerDefination != null) {
						if("app".equals(layerDefination.getLayerName())) {
							File datadictionaryPath = new File(solutionDefinition.getSolutionModelDir(), "/got/datadictionary");
							dataddictionary.addDatadictionary(datadictionaryPath);
							break;
						}
						dataddictionary.addEntityFiles(EntityType.Enum, layerDefination.getEntityFiles(EntityType.Enum));
						dataddictionary.addEntityFiles(EntityType.DataType, layerDefination.getEntityFiles(EntityType.DataType));
						
						upperLayer =layerDefination.getUpperLayer();
						if(StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer))
							break;
						layerDefination = layerDefinationManager.getLayer(upperLayer);
					}
					Database database = null;
					try {
						database = DatabaseFactory.createDatabaseByDevDataArea(Collections.emptyList());
						database.beginTransaction();
						// Only tables whose id prefix before the last dot equals the solution name
						// are created. For example, with name "sales", "sales.Order" qualifies,
						// while "crm.sales.Order" (prefix "crm.sales") and ids without a dot are
						// skipped.
						for(Table table:dataddictionary.readerTables()){
							String tableId = table.getTableId();
							if(tableId.contains(".") && solutionName.equals(tableId.substring(0, tableId.lastIndexOf(".")))) {
								// Existing tables are left untouched and only logged, so a
								// redeploy never alters their structure.
								if(!database.exitTable(table.getDBTableName()))
									database.createTable(table);
								else
									DeploySolutionAction.log.warn(String.format("方案表%s在数据库已存在，无法创建", table.getGOTTableName()));
							}
						}
						database.commitTransaction();
					}catch (Exception ex) {
						// If creating the database itself failed, database is null and this
						// rollback's exception is swallowed here.
						try {
							database.rollbackTransaction();
						} catch (Exception ignore) {
						}
						error = ex;
						DeploySolutionAction.log.error(String.format("方案%s数据库创建错误", solutionName), ex);
					}finally {
						if(database != null) {
							try {
								database.close();
							} catch (Exception ignore) {
							}
						}
					}
				}catch (Exception ex) {
					error = ex;
					DeploySolutionAction.log.error(String.format("方案%s数据库创建错误", solutionName), ex);
				}
			}

			// Deployment happens even when table creation failed; the message then appends the
			// database error text.
			ObjectContainer.getInstance(IDEProjectManager.class).deploymentSolution(solutionName);
			if(error == null)
				MessageDialog.openInformation(this.shell, "提示", "方案部署完成");
			else
				MessageDialog.openInformation(this.shell, "提示", "方案部署完成，数据库拟合错误：" + error.getMessage());
			// The dialog closes only on success; after a failure it stays open so the user can
			// retry.
			this.shell.close();
		}catch (Throwable ex) {
			DeploySolutionAction.log.error("方案部署错误", ex);
			MessageDialog.openError(this.shell, "提示", "方案部署错误：" + ex.getMessage());
		}
	}

	/**
	 * Requires that the name contain no '/' or '\\' and that the target's final path component be
	 * exactly name + ".app". For example, "sales" yields "sales.app" and passes, while "a/b" fails
	 * the slash check.
	 */
	private static boolean isPlainFileName(String solutionName, File targetSolutionFile) {
		return solutionName.indexOf('/') < 0 && solutionName.indexOf('\\') < 0
				&& (solutionName + ".app").equals(targetSolutionFile.getName());
	}
}
