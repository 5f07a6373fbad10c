/*
 * Shows a modal dialog that installs a packaged solution plugin into the plugin layer. Choosing a
 * .plugin archive with the browse button fills the read-only file field. The field's modify
 * listener unzips the archive to a temporary folder, opens the first .got file under model, and
 * reads the solution and plugin names from its ApplicationPlugin.xml into two more read-only
 * fields. The confirm button is handled by this class's own widgetSelected. It checks those
 * fields, copies the archive to layers/plg/<solution>/<plugin>.plugin under the base directory,
 * and asks IDEProjectManager to deploy it.
 */
package dravedor.gdt.actions.layer.plugin;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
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

public class DeploySolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {
	private static Logger log = Logger.getLogger(DeploySolutionPluginAction.class);
	/**
	 * A new dialog window is created on every run. The listeners and widgetSelected all show their
	 * messages over it.
	 */
	private Shell shell;
	/**
	 * Holds the chosen archive path. The field is not editable, so it changes only through the
	 * browse button.
	 */
	private StringEditor solutionPluginFileEditor;
	/**
	 * Filled only from the archive's solutionName element. The deploy handler refuses a blank
	 * value.
	 */
	private StringEditor solutionNameEditor;
	/**
	 * Filled only from the archive's name element. Like the solution name, it must be non-blank
	 * before deployment.
	 */
	private StringEditor solutionPluginNameEditor;

	/**
	 * Builds, lays out and centers the dialog. Nothing is copied or deployed until the confirm
	 * click reaches widgetSelected.
	 */
	public void run(IAction action) {
		Display current = Display.getCurrent();
		shell = new Shell(current.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("插件部署");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(370), SWTUtils.zoom(180));

		solutionPluginFileEditor = new StringEditor(shell, "插件文件");
		solutionPluginFileEditor.setWidth(SWTUtils.zoom(200));
		solutionPluginFileEditor.setEditable(false);
		FormData fd_solutionPluginFileEditor = new FormData();
		fd_solutionPluginFileEditor.top = new FormAttachment(0, SWTUtils.zoom(15));
		fd_solutionPluginFileEditor.left = new FormAttachment(0, SWTUtils.zoom(15));
		solutionPluginFileEditor.setLayoutData(fd_solutionPluginFileEditor);
		solutionPluginFileEditor.addModifyListener(new ModifyListener() {
			@Override
			@SneakyThrows
			public void modifyText(ModifyEvent e) {
				// A blank path leaves the name fields as they are and skips all archive work.
				if (StringUtils.isBlank(solutionPluginFileEditor.getValue())) {
					return;
				}
				File solutionFile = new File(solutionPluginFileEditor.getValue());
				// Each change unpacks into a fresh temporary directory, which the finally block
				// removes whatever the outcome.
				File tempDir = FileUtils.mkTempDir();
				try {
					ZipUtils.unZipFiles(solutionFile, tempDir);
					// Only the first .got file in the listing is used. A missing model folder, an
					// empty listing or a missing ApplicationPlugin.xml entry throws here or below,
					// and all of these land in the catch block.
					File solutionGotFile = new File(tempDir, "/model").listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().endsWith(".got");
						}
					})[0];
					try (ZipFile gotZipFile = new ZipFile(solutionGotFile)) {
						ZipEntry solutionPluginFile = gotZipFile.getEntry("ApplicationPlugin.xml");
						try (InputStream solutionInputStream = gotZipFile.getInputStream(solutionPluginFile)) {
							// the plugin file may come from elsewhere, so external entities are not resolved
							SAXReader reader = new SAXReader();
							reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
							reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							// The entry is read fully into a string before parsing. The enclosing
							// try-with-resources closes both the stream and the zip file.
							Document solutionPluginDom = reader
									.read(new StringReader(IOUtils.toString(solutionInputStream)));
							// Both names are read from direct children of the root element:
							// solutionName and name.
							String solutionName = solutionPluginDom.getRootElement().elementText("solutionName");
							solutionNameEditor.setValue(solutionName);

							String solutionPluginName = solutionPluginDom.getRootElement().elementText("name");
							solutionPluginNameEditor.setValue(solutionPluginName);
						}
					}
				} catch (Exception e2) {
					// Any failure clears both names, so names from an earlier archive cannot stay
					// behind for the deploy step to accept.
					log.warn("插件文件格式错误", e2);
					solutionNameEditor.setValue("");
					solutionPluginNameEditor.setValue("");
					MessageDialog.openInformation(shell, "提示", "插件文件格式错误");
					return;
				} finally {
					// Cleanup errors are swallowed so they cannot replace the result or message
					// already produced.
					try {
						FileUtils.deleteDirectory(tempDir);
					} catch (IOException pathEx) {
					}
				}
			}
		});

		Button button_file_browse = new Button(shell, SWT.PUSH);
		button_file_browse.setText("浏览...");
		button_file_browse.setFocus();
		button_file_browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog solutionPluginFileDialog = new FileDialog(shell);
				// The dialog offers only *.plugin files.
				solutionPluginFileDialog.setFilterExtensions(new String[] { "*.plugin" });
				solutionPluginFileDialog.setText("插件文件");
				String solutionPluginFilePath = solutionPluginFileDialog.open();
				if (StringUtils.isNotBlank(solutionPluginFilePath)) {
					File solutionPluginFile = new File(solutionPluginFilePath);
					// A path that is missing or is a directory is rejected with a message, and the
					// previous selection is kept.
					if (solutionPluginFile.exists() && solutionPluginFile.isFile()) {
						solutionPluginFileEditor.setValue(solutionPluginFilePath);
						solutionPluginFileEditor.setToolTipText(solutionPluginFileEditor.getValue());
					} else {
						MessageDialog.openInformation(shell, "提示", "无效的插件文件");
					}
				}
			}
		});
		fd_solutionPluginFileEditor = new FormData();
		fd_solutionPluginFileEditor.width = SWTUtils.zoom(60);
		// The browse button sits 10 scaled pixels to the right of the file field, raised 3 to line
		// up with it.
		fd_solutionPluginFileEditor.top = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(-3), SWT.TOP);
		fd_solutionPluginFileEditor.left = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(10));
		button_file_browse.setLayoutData(fd_solutionPluginFileEditor);

		solutionNameEditor = new StringEditor(shell, "方案名称");
		solutionNameEditor.setEditable(false);
		solutionNameEditor.setWidth(SWTUtils.zoom(200));
		// The name fields stack below the file field and below each other, sharing its left edge.
		fd_solutionPluginFileEditor = new FormData();
		fd_solutionPluginFileEditor.top = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(15));
		fd_solutionPluginFileEditor.left = new FormAttachment(solutionPluginFileEditor, 0, SWT.LEFT);
		solutionNameEditor.setLayoutData(fd_solutionPluginFileEditor);
		
		solutionPluginNameEditor = new StringEditor(shell, "插件名称");
		solutionPluginNameEditor.setEditable(false);
		solutionPluginNameEditor.setWidth(SWTUtils.zoom(200));
		fd_solutionPluginFileEditor = new FormData();
		fd_solutionPluginFileEditor.top = new FormAttachment(solutionNameEditor, SWTUtils.zoom(15));
		fd_solutionPluginFileEditor.left = new FormAttachment(solutionNameEditor, 0, SWT.LEFT);
		solutionPluginNameEditor.setLayoutData(fd_solutionPluginFileEditor);

		Button button_deploy = new Button(shell, SWT.PUSH);
		button_deploy.setText("确定");
		fd_solutionPluginFileEditor = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		// Confirm is anchored 10 pixels above the bottom edge. Cancel is aligned to its top and
		// placed 40 scaled pixels to its right.
		fd_solutionPluginFileEditor.bottom = new FormAttachment(100, -10);
		fd_solutionPluginFileEditor.left = new FormAttachment(SWTUtils.zoom(20));
		button_deploy.setLayoutData(fd_solutionPluginFileEditor);
		// The class itself listens for the confirm click, so widgetSelected below runs the
		// deployment.
		button_deploy.addSelectionListener(this);

		Button button_cancel = new Button(shell, SWT.PUSH);
		button_cancel.setText("取消");
		fd_solutionPluginFileEditor = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		fd_solutionPluginFileEditor.top = new FormAttachment(button_deploy, 0, SWT.TOP);
		fd_solutionPluginFileEditor.left = new FormAttachment(button_deploy, SWTUtils.zoom(40));
		button_cancel.setLayoutData(fd_solutionPluginFileEditor);
		button_cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		showInScreenCenter(shell);
	}

	/**
	 * Validates the file path, file existence, solution name and plugin name, in that order. It
	 * stops at the first problem with an error dialog, and only then builds the target path and
	 * deploys.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (StringUtils.isBlank(solutionPluginFileEditor.getValue())) {
			MessageDialog.openError(shell, "提示", "未选择插件文件");
			return;
		}
		File solutionPluginFile = new File(solutionPluginFileEditor.getValue());
		if (!solutionPluginFile.exists()) {
			MessageDialog.openError(shell, "提示", "插件文件不存在");
			return;
		}
		String solutionName = solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openError(shell, "提示", "方案名称为空");
			return;
		}
		String solutionPluginName = solutionPluginNameEditor.getValue();
		if (StringUtils.isBlank(solutionPluginName)) {
			MessageDialog.openError(shell, "提示", "插件名称为空");
			return;
		}
		
		// The target is <base>/layers/plg/<solution>/<plugin>.plugin. Both names come from inside
		// the archive, which is why the containment checks below exist.
		File targetSolutionPluginFile = new File(FrameworkEnvironment.getBaseDir(),
				String.format("/layers/%s/%s/%s", "plg", solutionName, solutionPluginName + ".plugin"));
		File pluginLayerDir = new File(FrameworkEnvironment.getBaseDir(), String.format("/layers/%s", "plg"));
		File targetSolutionDir = new File(pluginLayerDir, solutionName);
		try {
			// Rejects names that escape their parent once canonicalized. A solution name of ..
			// resolves outside plg. A name of . resolves to plg itself, which fails because the
			// checked prefix ends with a separator.
			if (!isInsideDir(pluginLayerDir, targetSolutionDir)
					|| !isInsideDir(targetSolutionDir, targetSolutionPluginFile)) {
				MessageDialog.openError(shell, "提示", "无效的方案名称或插件名称");
				return;
			}
			// The archive is copied into the layer first. deploymentSolutionPlugin then receives
			// only the two names, not the file.
			FileUtils.copyFile(solutionPluginFile, targetSolutionPluginFile);
			IDEProjectManager solutionManager = (IDEProjectManager) ObjectContainer
					.getInstance(IDEProjectManager.class);
			solutionManager.deploymentSolutionPlugin(solutionName, solutionPluginName);
			MessageDialog.openInformation(shell, "提示", "插件部署完成");
			// The dialog closes only on success. On an IOException it stays open and shows the
			// message.
			shell.close();
		} catch (IOException ex) {
			log.error("插件部署错误", ex);
			MessageDialog.openError(shell, "提示", "插件部署错误：" + ex.getMessage());
		} 
	}

	/**
	 * Tests whether a file lies strictly under a directory by comparing canonical paths, which
	 * resolve .. segments. The separator is appended so that a sibling sharing the prefix fails:
	 * with dir /b/layers/plg, the path /b/layers/plgX/a does not start with /b/layers/plg/. An
	 * IOException from canonicalization reaches the caller, which reports it as a deployment
	 * error.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
}
