/*
 * Provides a workbench action that opens a modal dialog for choosing a layer archive (.lyr, or a
 * .lyrs pack holding several of them) and then deploys it into the local framework installation.
 * Picking a file fills in the layer name and ticks read-only checkboxes for the model, class,
 * source and JavaDoc entries found inside the archive. Pressing the confirm button unpacks each
 * layer into the framework's layers directory, copies any frontend resources to the client
 * project, and registers the layer jar and its lib jars as an Eclipse user library. That library
 * is then referenced from the LayerProject .classpath file, and the layer project is refreshed
 * whether or not deployment succeeded.
 */
package dravedor.gdt.actions.layer;

import core.util.Dom4jUtil;
import core.util.ZipUtil;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.JavaElementHelp;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.ClasspathEntry;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog widgets are held in fields because the file listener writes the checkbox states and
 * doDeployLayer later reads the Source and JavaDoc boxes to decide what to attach to the library
 * entry.
 */
public class DeployLayerAction extends WorkbenchWindowActionDelegateAdapter {

	private static Logger log = Logger.getLogger(DeployLayerAction.class);

	private Shell shell;

	private StringEditor layerFileEditor;

	private StringEditor layerNameEditor;

	private Button button_got;

	private Button button_class;

	private Button button_Source;

	private Button button_JavaDoc;

	/**
	 * Set only by the file-editor listener and shown in the name editor; doDeployLayer does not
	 * use it and works out the name again from the .got file inside each archive.
	 */
	private String layerName;

	/**
	 * Both are used only by the file-editor listener to recognise a single-layer file name; a pack
	 * name such as x.lyrs does not end with suffix, so choosing a pack leaves the name and
	 * checkboxes unchanged.
	 */
	private static String prefix = "layer_";
	private static String suffix = ".lyr";

	@Override
	public void run(IAction action) {
		// Builds a new modal shell on every invocation, so each run starts from freshly created
		// widgets with nothing selected.
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("层部署");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(390), SWTUtils.zoom(280));

		// 层部署信息
		Group group_layerInfo = new Group(shell, SWT.NONE);
		group_layerInfo.setText("层部署信息");
		group_layerInfo.setLayout(new FormLayout());
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		formData.bottom = new FormAttachment(65, SWTUtils.zoom(10));
		group_layerInfo.setLayoutData(formData);
		// 层文件
		layerFileEditor = new StringEditor(group_layerInfo, "层文件");
		layerFileEditor.setWidth(SWTUtils.zoom(200));
		layerFileEditor.setEditable(false);
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		layerFileEditor.setLayoutData(formData);
		// Runs whenever the read-only path text changes, which in this dialog happens only through
		// the browse button calling setValue.
		layerFileEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				try {
					File layerFile = new File(layerFileEditor.getValue());
					String layerFileName = layerFile.getName();
					// The name must start with layer_ and end with .lyr, and the path must be an
					// existing file; anything else is silently ignored.
					if (layerFile.isFile() && layerFileName.startsWith(prefix) && layerFileName.endsWith(suffix)) {
						// The name is the text between the first underscore and either the second
						// underscore or the 4-character .lyr extension: layer_sales_2.lyr gives 5
						// and 11, hence sales; layer_sales.lyr has no second underscore and gives
						// substring(6, 11), also sales.
						int beginIndex = layerFileName.indexOf('_');
						if (beginIndex != -1) {
							int endIndex = layerFileName.indexOf('_', beginIndex + 1);
							if (endIndex != -1) {
								layerName = layerFileName.substring(beginIndex + 1, endIndex);
							} else {
								layerName = layerFileName.substring(beginIndex + 1, layerFileName.length() - 4);
							}
							layerNameEditor.setValue(layerName);
							// The archive is probed by entry name only; a box is ticked when its
							// entry exists, and a missing entry leaves the box as it was.
							try (ZipFile zipFile = new ZipFile(layerFile)) {
								ZipEntry entry = zipFile.getEntry(String.format("model/layer_%s.got", layerName));
								if (entry != null) {
									button_got.setSelection(true);
								}
								entry = zipFile.getEntry(String.format("binary/layer_%s.jar", layerName));
								if (entry != null) {
									button_class.setSelection(true);
								}
								entry = zipFile.getEntry(String.format("binary/layer_%s-source.jar", layerName));
								if (entry != null) {
									button_Source.setSelection(true);
								}
								entry = zipFile.getEntry(String.format("binary/layer_%s-javadoc.jar", layerName));
								if (entry != null) {
									button_JavaDoc.setSelection(true);
								}
							}
						}
					}
				} catch (Exception e) {
					// Any failure while reading the file name or opening the zip is logged and
					// reported in a dialog instead of propagating out of the SWT listener.
					log.error("层文件异常", e);
					MessageDialog.openError(shell, "提示", "层文件异常");
				}
			}
		});
		// 浏览
		Button browse = new Button(group_layerInfo, SWT.PUSH);
		browse.setText("浏览...");
		browse.setFocus();
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(shell);
				// A single filter string with both patterns lets the dialog list single and packed
				// layer files together.
				dlg.setFilterExtensions(new String[] { "*.lyr; *.lyrs" });
				dlg.setText("层文件");
				String name = dlg.open();
				if (StringUtils.isNotBlank(name)) {
					File layerFile = new File(name);
					// A valid choice is pushed into the editor, which in turn triggers the modify
					// listener above.
					if (layerFile.exists() && layerFile.isFile()) {
						layerFileEditor.setValue(name);
					} else {
						MessageDialog.openInformation(shell, "提示", "无效的层文件");
					}
				}
			}
		});
		formData = new FormData();
		formData.width = SWTUtils.zoom(70);
		formData.top = new FormAttachment(layerFileEditor, SWTUtils.zoom(-3), SWT.TOP);
		formData.left = new FormAttachment(layerFileEditor, SWTUtils.zoom(10));
		browse.setLayoutData(formData);

		// 层名称
		layerNameEditor = new StringEditor(group_layerInfo, "层名称");
		layerNameEditor.setEditable(false);
		formData = new FormData();
		formData.left = new FormAttachment(layerFileEditor, 0, SWT.LEFT);
		formData.top = new FormAttachment(layerFileEditor, SWTUtils.zoom(15));
		layerNameEditor.setLayoutData(formData);

		// GOT
		Label laber_got = new Label(group_layerInfo, SWT.CENTER);
		laber_got.setText("GOT");
		formData = new FormData();
		formData.left = new FormAttachment(layerNameEditor, SWTUtils.zoom(30), SWT.LEFT);
		formData.top = new FormAttachment(layerNameEditor, SWTUtils.zoom(15));
		laber_got.setLayoutData(formData);

		button_got = new Button(group_layerInfo, SWT.CHECK);
		button_got.setEnabled(false);
		formData = new FormData();
		formData.top = new FormAttachment(laber_got, 0, SWT.TOP);
		formData.left = new FormAttachment(laber_got, SWTUtils.zoom(10));
		button_got.setLayoutData(formData);

		// Class
		Label laber_Class = new Label(group_layerInfo, SWT.CENTER);
		laber_Class.setText("Class");
		formData = new FormData();
		formData.left = new FormAttachment(laber_got, SWTUtils.zoom(-8), SWT.LEFT);
		formData.top = new FormAttachment(laber_got, SWTUtils.zoom(10));
		laber_Class.setLayoutData(formData);

		button_class = new Button(group_layerInfo, SWT.CHECK);
		button_class.setEnabled(false);
		formData = new FormData();
		formData.top = new FormAttachment(laber_Class, 0, SWT.TOP);
		formData.left = new FormAttachment(laber_Class, SWTUtils.zoom(15));
		button_class.setLayoutData(formData);

		// Source
		button_Source = new Button(group_layerInfo, SWT.CHECK);
		button_Source.setEnabled(false);
		formData = new FormData();
		formData.top = new FormAttachment(laber_got, 0, SWT.TOP);
		formData.right = new FormAttachment(80, SWTUtils.zoom(11));
		button_Source.setLayoutData(formData);

		Label laber_Source = new Label(group_layerInfo, SWT.CENTER);
		laber_Source.setText("Source");
		formData = new FormData();
		formData.right = new FormAttachment(button_Source, SWTUtils.zoom(-15));
		formData.top = new FormAttachment(button_Source, 0, SWT.TOP);
		laber_Source.setLayoutData(formData);

		// JavaDoc
		button_JavaDoc = new Button(group_layerInfo, SWT.CHECK);
		button_JavaDoc.setEnabled(false);
		formData = new FormData();
		formData.top = new FormAttachment(laber_Class, 0, SWT.TOP);
		formData.right = new FormAttachment(button_Source, 0, SWT.RIGHT);
		button_JavaDoc.setLayoutData(formData);

		Label laber_JavaDoc = new Label(group_layerInfo, SWT.CENTER);
		laber_JavaDoc.setText("JavaDoc");
		formData = new FormData();
		formData.right = new FormAttachment(button_JavaDoc, SWTUtils.zoom(-15));
		formData.top = new FormAttachment(button_JavaDoc, 0, SWT.TOP);
		laber_JavaDoc.setLayoutData(formData);

		// 确定
		Button button_deploy = new Button(shell, SWT.PUSH);
		button_deploy.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(35));
		formData.top = new FormAttachment(group_layerInfo, SWTUtils.zoom(25));
		formData.left = new FormAttachment(0, SWTUtils.zoom(80));
		button_deploy.setLayoutData(formData);
		// The action itself is the deploy button's listener, so its widgetSelected method below
		// performs the deployment.
		button_deploy.addSelectionListener(this);
		// 取消
		Button button_cancel = new Button(shell, SWT.PUSH);
		button_cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(35));
		formData.top = new FormAttachment(button_deploy, 0, SWT.TOP);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-80));
		button_cancel.setLayoutData(formData);
		button_cancel.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// 在屏幕中央显示
		showInScreenCenter(shell);
	}

	/**
	 * Chooses by extension, ignoring case: .lyr is deployed directly, while .lyrs is unpacked into
	 * a random temp directory and every extracted file is deployed in turn. Success closes the
	 * dialog; the finally block refreshes the layer project on every path, including the early
	 * return for an unknown extension, so files written to disk become visible in the workspace.
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		try {
			if (StringUtils.isNotBlank(layerFileEditor.getValue())) {
				File layerFile = new File(layerFileEditor.getValue());
				// 常规层文件
				if (FilenameUtils.getExtension(layerFile.getName()).equalsIgnoreCase("lyr")) {
					doDeployLayer(layerFile);
				} else if (FilenameUtils.getExtension(layerFile.getName()).equalsIgnoreCase("lyrs")) {
					// Pack层文件
					File zipDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
					ZipUtil.extractAllFiles(layerFile, zipDir);
					for (File file : zipDir.listFiles()) {
						doDeployLayer(file);
					}

					// Deletion is reached only when every layer deploys; an exception skips it and
					// jumps to the error dialog.
					FileUtils.deleteDirectory(zipDir);
				} else {
					MessageDialog.openInformation(shell, "提示", "无效的层部署文件");
					return;
				}
				MessageDialog.openInformation(shell, "提示", "层部署成功");
				shell.close();
			} else {
				MessageDialog.openInformation(shell, "提示", "未选择层文件");
			}
		} catch (Exception e) {
			log.error("部署层异常", e);
			MessageDialog.openError(shell, "提示", "部署层异常：" + e.getMessage());
		} finally {
			try {
				IJavaProject serverProject = JavaElementHelp.getLayerProject();
				// DEPTH_INFINITE with no progress monitor refreshes the whole project tree
				// synchronously.
				serverProject.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				log.error("刷新项目异常", e);
			}
		}
	}

	// 执行真正的使命
	private void doDeployLayer(File layerFile) throws Exception {
		// A non-existent file is skipped without error, which lets the pack loop pass over entries
		// that are not there.
		if (!layerFile.exists()) {
			return;
		}

		// Each layer is unpacked into its own UUID directory under the framework's temp directory,
		// which is removed once the model, binary and frontend content has been copied out.
		File zipDir = new File(dravedor.erp.framework.util.FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		ZipUtil.extractAllFiles(layerFile, zipDir);
		// 层名称
		File modelDir = new File(zipDir, "model");
		// The layer name comes from the first .got file in the model folder, not from the archive
		// name, so a renamed archive still deploys under its internal name.
		File[] files = modelDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				String extension = FilenameUtils.getExtension(name);
				return "got".equals(extension);
			}
		});
		File gotFile = files[0];
		// Drops the 6-character layer_ prefix and the 4-character .got extension: layer_sales.got
		// becomes sales.
		String layerName = gotFile.getName().substring(6, gotFile.getName().length() - 4);
		// Model and binary content go to layers/<name> under the framework base dir, overwriting
		// files of the same name from an earlier deploy.
		File layerDir = new File(FrameworkEnvironment.getBaseDir(), "/layers/" + layerName);
		FileUtils.copyFile(new File(zipDir, "/model/layer_" + layerName + ".got"), new File(layerDir, "/model/layer_" + layerName + ".got"));
		File layerLibraryPath = new File(layerDir, "/binary");
		FileUtils.copyDirectory(new File(zipDir, "binary"), layerLibraryPath);
		File frontendDir = new File(zipDir, "frontend");
		// Frontend content is optional; when present the old client folder for this layer is
		// removed first, with a failed delete ignored, so files dropped from the new version do
		// not linger.
		if (frontendDir.exists()) {
			File layerFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s", layerName));
			try {
				FileUtils.deleteDirectory(layerFrontendDir);
			} catch (IOException e) {
			}
			layerFrontendDir.mkdirs();
			FileUtils.copyDirectory(frontendDir, layerFrontendDir);
		}
		FileUtils.deleteDirectory(zipDir);

		// 部署层class
		String layerUserLibraryName = "layer_" + layerName;
		List<IClasspathEntry> classPathEntrys = new ArrayList<IClasspathEntry>();
		
		IPath sourcePath = null;
		// Source and JavaDoc attachments follow the dialog checkboxes, which reflect the archive
		// chosen in the file editor, and both point at jars copied into the binary folder above.
		if (button_Source.getSelection()) {	
			sourcePath = Path.fromOSString(new File(layerLibraryPath, String.format("layer_%s-source.jar", layerName)).getAbsolutePath());
		}
		File javadocPath = null;
		if (button_JavaDoc.getSelection()) {
			javadocPath = new File(layerLibraryPath, String.format("layer_%s-javadoc.jar", layerName));
		}
		// The main layer jar is added by absolute path with no access rules and is not exported;
		// the JavaDoc jar, when selected, is attached as a jar: URL built from its file URI.
		IClasspathEntry layerEntry = JavaCore.newLibraryEntry(Path.fromOSString(new File(layerLibraryPath, "layer_" + layerName + ".jar").getAbsolutePath()),
				sourcePath, null, ClasspathEntry.NO_ACCESS_RULES,
				javadocPath == null ? null : new IClasspathAttribute[] { JavaCore.newClasspathAttribute(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, "jar:" + javadocPath.toURI().toString()) },
				false);
		classPathEntrys.add(layerEntry);

		// 部署层lib
		File[] jars = new File(layerLibraryPath, "lib").listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		if (jars != null) {
			for (File jar : jars) {
				// Lib jars are referenced by a workspace-relative path under
				// /DravedorERP/WEB-INF/layers rather than by their absolute location in the
				// framework directory.
				IClasspathEntry libraryEntry = JavaCore.newLibraryEntry(Path.fromOSString(String.format("/DravedorERP/WEB-INF/layers/%s/binary/lib/%s", layerName, jar.getName())), null, null);	
				classPathEntrys.add(libraryEntry);
			}
		}

		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		// Setting the library under an existing name replaces its entries, so a redeploy of the
		// same layer updates the library in place.
		manager.setUserLibrary(layerUserLibraryName, classPathEntrys.toArray(new IClasspathEntry[classPathEntrys.size()]), false);
		
		File classPath = new File(FrameworkEnvironment.getDravedorDir(), "Project\\Server\\LayerProject\\.classpath");
		if (classPath.exists()) { // 刷新.classpath
			Document document = Dom4jUtil.loadDocument(classPath);
			Element root = document.getRootElement();
			// An XPath lookup for a con entry with this library's container path makes the edit
			// idempotent: the entry is appended only when absent, so repeated deploys never
			// duplicate it.
			Element classpathentry = (Element) root.selectSingleNode("classpathentry[@kind='con' and @path='org.eclipse.jdt.USER_LIBRARY/" + layerUserLibraryName + "']");
			if (classpathentry == null) {
				classpathentry = root.addElement("classpathentry");
				classpathentry.addAttribute("kind", "con");
				classpathentry.addAttribute("path", "org.eclipse.jdt.USER_LIBRARY/" + layerUserLibraryName);
			}
			// The document is written back even when nothing was added, leaving an already-current
			// file with the same entries.
			Dom4jUtil.saveDocument(classPath.getAbsolutePath(), document);
		}
	}
}
