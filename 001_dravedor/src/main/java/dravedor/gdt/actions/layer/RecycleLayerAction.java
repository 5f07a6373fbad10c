/*
 * Shows a modal dialog naming the current layer and, on confirmation, removes that layer from the
 * IDE workspace, the Eclipse user libraries and the development database. run builds the dialog
 * and registers this object as the confirm button's listener. widgetSelected adds the "layer_"
 * prefix to the shown name and calls recycleLayer. recycleLayer edits the .classpath and .project
 * files in the layers source root, removes the user library and source folder, drops each table of
 * the current layer through getDatabase, deletes the layer directory and re-resolves layers. The
 * shell and editor fields carry state from run to the listener.
 */
package dravedor.gdt.actions.layer;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RecycleLayerAction extends WorkbenchWindowActionDelegateAdapter {
	/**
	 * Created in run and used again by the listener to parent message dialogs and to close the
	 * window.
	 */
	private Shell shell;
	/**
	 * Holds the lower-cased current layer name; widgetSelected reads the name back from here
	 * instead of asking the manager again.
	 */
	private StringEditor currentLayerEditor;
	private Button button_Confirm;

	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("销毁层");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(240), SWTUtils.zoom(140));

		Color blue = new Color(display, 0, 0, 255);

		LayerDefination layerDefination = ((LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class)).getCurrentLayer();
		// Lower-casing lets the virtual-layer check below match "APP" as well as "app".
		String layerNameLower = layerDefination.getLayerName().toLowerCase();
		currentLayerEditor = new StringEditor(shell, "当前层");
		currentLayerEditor.setWidth(SWTUtils.zoom(160));
		currentLayerEditor.setEditable(false);
		currentLayerEditor.setEnabled(false);
		currentLayerEditor.setValue(layerNameLower);

		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-20));
		currentLayerEditor.setLayoutData(formData);

		Label solutionMsg = new Label(shell, SWT.SHADOW_NONE | SWT.WRAP);
		formData = new FormData();
		formData.left = new FormAttachment(currentLayerEditor, SWTUtils.zoom(0),
				SWT.LEFT);
		formData.top = new FormAttachment(currentLayerEditor, SWTUtils.zoom(8),
				SWT.BOTTOM);
		solutionMsg.setLayoutData(formData);
		solutionMsg.setFont(new Font(display, "楷体", 8, SWT.NORMAL));
		solutionMsg.setText("提示: 当前层为虚拟层(app、plg、ext)\n时无法销毁");
		solutionMsg.setForeground(blue);

		button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		layerDefination.getDeploymentMode();
		// The three virtual layers cannot be recycled, so confirm stays disabled for them, as the
		// hint label says; cancel still works.
		if (layerNameLower.equals("plg") || layerNameLower.equals("app")
				|| layerNameLower.equals("ext")) {
			button_Confirm.setTouchEnabled(false);
			button_Confirm.setEnabled(false);
		}
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(0, SWTUtils.zoom(25));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		// This object handles the confirm click in widgetSelected; cancel has its own listener.
		button_Confirm.addSelectionListener(this);

		final Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-25));
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		showInScreenCenter(shell);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only confirm is wired to this listener, and the widget check makes sure that nothing
		// else can start a recycle.
		if (this.button_Confirm == e.widget) {
			String layerName = this.currentLayerEditor.getValue();
			try {
				// A shown name "foo" is recycled as "layer_foo". If any step fails, the catch logs
				// the error and leaves the dialog open, and steps already completed are not
				// undone.
				recycleLayer("layer_" + layerName);
				MessageDialog.openInformation(shell, "提示", "销毁层成功");
				shell.close();
			} catch (Throwable ex) {
				log.error(String.format("销毁%s层错误", layerName), ex);
				MessageDialog.openError(shell, "提示", ex.getMessage());
			}
		}
	}

	/**
	 * Expects the name with the "layer_" prefix. The steps run in this order: the workspace
	 * metadata files, a refresh, the user library, the source folder, the tables, the layer
	 * directory, and finally the layer list is rebuilt.
	 */
	private void recycleLayer(String layerName) throws Exception {

		LayerLocator locator = ObjectContainer.getInstance(LayerLocator.class);

		File layersSourceRoot = locator.getLayersSourceRoot();
		// .classpath
		File classpathFile = new File(layersSourceRoot, ".classpath");
		Document classpathDocument = FileUtils
				.readFileToDocument(classpathFile);
		Element rootElement = classpathDocument.getRootElement();
		List<Element> childElements = rootElement.elements();
		String pathValue = "";
		String[] pointValueList = null;
		for (Element childElement : childElements) {
			pathValue = childElement.attribute("path").getStringValue();
			pointValueList = pathValue.split("\\.");
			// Removes an entry whose path is the layer name itself, or whose text after the last
			// dot is USER_LIBRARY/ plus the name. For example,
			// "org.eclipse.jdt.USER_LIBRARY/layer_foo" splits to a last part of
			// "USER_LIBRARY/layer_foo", so that entry is removed.
			if (pathValue.equals(layerName) || pointValueList[pointValueList.length-1].equals(String.format("USER_LIBRARY/%s", layerName))) {
				rootElement.remove(childElement);
			}
		}
		FileUtils.writeDocumentToFile(classpathFile, classpathDocument);

		// .project
		File projectFile = new File(layersSourceRoot, ".project");
		Document projectDocument = FileUtils.readFileToDocument(projectFile);
		// Finds the link named after the layer with a _classes suffix, such as layer_foo_classes,
		// so it can be detached from linkedResources.
		Element linkEl = (Element) projectDocument.selectSingleNode(String
				.format("//link[name='%s_classes']", layerName));
		Element linkedResourcesEl = (Element) projectDocument
				.selectSingleNode("//linkedResources");
		linkedResourcesEl.remove(linkEl);
		FileUtils.writeDocumentToFile(projectFile, projectDocument);

		// syncExec runs the refresh on the UI thread and waits for it to finish, so the edited
		// files are refreshed before the later steps run.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				refreshLayerProject("LayerProject");
			}
		});

		// 删除该层的 USER_LIBRARY
		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		// Removes the Eclipse user library registered under the prefixed layer name.
		manager.removeUserLibrary(layerName);

		// 删除层源码目录
		File javaDir = new File(layersSourceRoot, layerName);
		// The source folder may already be gone, and in that case deletion is skipped.
		if (javaDir.exists()) {
			FileUtils.deleteDirectory(javaDir);
		}

		// 删除数据表
		LayerDefination layerDefination;
		LayerDefinationManager layerDefinationManager = ((LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class));
		// The tables come from the current layer again, which is the layer whose name the dialog
		// showed.
		layerDefination = layerDefinationManager.getCurrentLayer();
		Map<String, File> tableFileMap = layerDefination
				.getEntityFiles(EntityType.Table);
		Database database = getDatabase();
		String tableName = "";
		for (Map.Entry<String, File> entry : tableFileMap.entrySet()) {
			// A table file named Order.xml gives the table name Order; every table of the layer is
			// dropped through the one Database built above.
			tableName = entry.getValue().getName().replace(".xml", "");
			database.dropTable(tableName);
		}

		// 删除Layer
		File layerFile = new File(layerDefination.getLayerDir());
		// Deletes the layer directory, with a workspace refresh before and after. After this, the
		// manager's resolveLayers rebuilds its list of layers.
		this.recycleRefreshDeleteFile(layerFile);

		((LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class)).resolveLayers();
	}

	/**
	 * Builds a Database for the development data area. The dev_data_area property in DataArea.xml
	 * names the area; for example, the value dev selects dataArea/dataArea.dev.xml. The hibernate
	 * session-factory properties in that file supply the JDBC URL, user name and password.
	 */
	private Database getDatabase() {
		DravedorEnvironment environment = ObjectContainer
				.getInstance(DravedorEnvironment.class);
		File containerDir = environment.getContainerDir();

		File file = new File(containerDir, "/WEB-INF/config/DataArea.xml");
		Document document = FileUtils.readFileToDocument(file);
		String devDataArea = document.getRootElement()
				.selectSingleNode(
						"./general-configuration/property[@name='dravedor.framework.data.dev_data_area']")
				.getText();
		file = new File(containerDir, String.format(
				"/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea));
		document = FileUtils.readFileToDocument(file);
		Element dataAreaConfigurationElement = document.getRootElement();

		Element sessionFactoryElement = (Element) dataAreaConfigurationElement
				.selectSingleNode("./hibernate-configuration/session-factory");
		String jdbcUrl = sessionFactoryElement.selectSingleNode(String.format(
				"./property[@name='%s']", "hibernate.connection.url"))
				.getText();
		String jdbcUsername = sessionFactoryElement
				.selectSingleNode(
						String.format("./property[@name='%s']",
								"hibernate.connection.username")).getText();
		String jdbcPassword = sessionFactoryElement
				.selectSingleNode(
						String.format("./property[@name='%s']",
								"hibernate.connection.password")).getText();

		Database database = DatabaseFactory.createDatabase(jdbcUrl,
				jdbcUsername, jdbcPassword, DesignerServer.db_ignoreRegexs);
		return database;
	}

	/**
	 * Refreshes each named workspace project at depth 2 (IResource.DEPTH_INFINITE), so every file
	 * below it is re-read. A failure for one project is ignored, and the remaining projects are
	 * still refreshed.
	 */
	private void refreshLayerProject(String... projectNames) {
		if (projectNames == null) {
			return;
		}
		for (String projectName : projectNames) {
			try {
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IProject project = root.getProject(projectName);
				project.refreshLocal(2, null);
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Does nothing when the directory does not exist. Otherwise it refreshes LayerProject, waits
	 * one second, deletes the directory, waits two more seconds and refreshes DravedorERP. All of
	 * this blocks the UI thread, which runs the confirm handler.
	 */
	private void recycleRefreshDeleteFile(File layerFile) throws Exception {
		ResourcesPlugin.getWorkspace().getRoot();
		if (layerFile.exists()) {
			// 刷新LayerProject工程
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					refreshLayerProject("LayerProject");
				}
			});
			TimeUnit.SECONDS.sleep(1);
			FileUtils.deleteDirectory(layerFile);
			TimeUnit.SECONDS.sleep(2);
			// 刷新GongqiERP工程
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					refreshLayerProject("DravedorERP");
				}
			});
		}
	}
}
