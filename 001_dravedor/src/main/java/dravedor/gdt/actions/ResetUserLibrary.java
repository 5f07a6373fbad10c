/*
 * Rebuilds the workspace's Eclipse user libraries for a layered project and links each one into
 * the layer project's .classpath. First the run clears every user-library container entry from
 * that .classpath and removes every user library the JDT manager holds. It then walks the layers
 * from the root upward through getUpperLayer. The "app", "plg" and "ext" layers yield one library
 * per solution, plugin or extension, and any other layer yields a single library. Items in Package
 * mode are either handed to IDEProjectManager or unpacked and referenced from their jars. The run
 * ends with "framework" and "tomcat" libraries, and createUserLibraryReference is the step every
 * library goes through.
 */
package dravedor.gdt.actions;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Workbench action with no fields, so each run reads its managers and locators fresh from
 * ObjectContainer and shares state with other code only through the JDT user library manager and
 * the .classpath file on disk.
 */
public class ResetUserLibrary extends WorkbenchWindowActionDelegateAdapter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// This manager handle is used only to empty the library set below;
		// createUserLibraryReference fetches the manager again on each call.
		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		IDEProjectManager eclipseProjectManager = (IDEProjectManager) ObjectContainer.getInstance(IDEProjectManager.class);
		LayerDefinationManager layerDefinationManager = (LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		// Runs before the libraries are removed, so .classpath holds no stale container entries
		// once the rebuild starts adding entries back one by one.
		deleteAllLibraryUser();
		// 删除所有用户库
		String[] listUserLib = manager.getUserLibraryNames();
		// After this loop no user library exists, so a later removal inside
		// createUserLibraryReference only fires for a name already created earlier in this same
		// run.
		for (String userLib : listUserLib) {
			manager.removeUserLibrary(userLib);
		}

		// 从根层开始逐层向上重建用户库
		while (layerDefination != null) {
			// Names combine layer and solution, for example layer "app" with solution "crm" gives
			// "app_crm".
			if ("app".equals(layerDefination.getLayerName())) {
				List<SolutionDefinition> solutions = ((SolutionDefinitionManager) ObjectContainer
						.getInstance(SolutionDefinitionManager.class)).getSolutions();
				for (SolutionDefinition solutionDefinition : solutions) {
					String solutionName = solutionDefinition.getSolutionName();
					String userLibraryName = String.format("%s_%s", layerDefination.getLayerName(), solutionName);

					// Package mode is passed to IDEProjectManager, and this loop creates no
					// library for that solution.
					if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
						eclipseProjectManager.deploymentSolution(solutionName);
					} else {
						// Other modes reference only the jar files found in the solution's binary
						// "lib" folder, with no source attachments.
						File libDir = new File(solutionDefinition.getSolutionBinaryDir(), "lib");
						Collection<File> libJars = FileUtils.listFiles(libDir, new String[] { "jar" }, false);
						List<File> libDirList = new ArrayList<File>();
						libDirList.addAll(libJars);
						createUserLibraryReference(userLibraryName, libDirList, null, true);
					}
				}

			} else if ("plg".equals(layerDefination.getLayerName())) {
				SolutionPluginDefinitionManager solutionPluginDefinitionManager = (SolutionPluginDefinitionManager) ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class);
				List<SolutionPluginDefinition> solutionPluginList = solutionPluginDefinitionManager.getSolutionPlugins();
				// solutionName is only passed along in Package mode; the library name below uses
				// the plugin's own name.
				String solutionName = "";
				String solutionPluginName = "";
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginList) {
					solutionName = solutionPluginDefinition.getSolutionName();

					solutionPluginName = solutionPluginDefinition.getName();
					// Two plugins of one solution get separate libraries, for example "plg_report"
					// and "plg_print".
					String userLibraryName = String.format("%s_%s", layerDefination.getLayerName(), solutionPluginName);

					if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
						eclipseProjectManager.deploymentSolutionPlugin(solutionName, solutionPluginName);
					} else {
						File libDir = new File(solutionPluginDefinition.getPluginBinaryDir(), "lib");
						Collection<File> libJars = FileUtils.listFiles(libDir, new String[] { "jar" }, false);
						List<File> libDirList = new ArrayList<File>();
						libDirList.addAll(libJars);
						createUserLibraryReference(userLibraryName, libDirList, null, true);
					}
				}

			} else if ("ext".equals(layerDefination.getLayerName())) {
				List<SolutionExtensionDefinition> extensions = ((SolutionExtensionDefinitionManager) ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)).getSolutionExtensions();
				for (SolutionExtensionDefinition solutionExtensionDefinition : extensions) {
					String solutionName = solutionExtensionDefinition.getSolutionName();
					String userLibraryName = String.format("%s_%s", layerDefination.getLayerName(), solutionName);

					if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
						// developmentExtension builds the name "ext_<name>" itself, which matches
						// userLibraryName computed above for the same solution.
						developmentExtension(solutionName);
					} else {
						File libDir = new File(solutionExtensionDefinition.getExtensionBinaryDir(), "lib");
						Collection<File> libJars = FileUtils
								.listFiles(libDir, new String[] { "jar" }, false);
						List<File> libDirList = new ArrayList<File>();
						libDirList.addAll(libJars);
						createUserLibraryReference(userLibraryName, libDirList, null, true);
					}
				}
			} else {
				// Any other layer gets one library, for example layer "base" gives "layer_base".
				String userLibraryName = String.format("layer_%s", layerDefination.getLayerName());
				File binaryDir = new File(layerDefination.getLayerBinaryDir());
				if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
					// 层为jar发布模式
					developmentLayer(layerDefination.getLayerName(), binaryDir);
				} else {
					File libDir = new File(layerDefination.getLayerBinaryDir(), "lib");
					Collection<File> libJars = FileUtils.listFiles(libDir, new String[] { "jar" }, false);
					List<File> libDirList = new ArrayList<File>();
					libDirList.addAll(libJars);
					createUserLibraryReference(userLibraryName, libDirList, null, true);
				}
			}
			// The walk stops at the sentinel upper-layer name or at null; if getLayer returns
			// null, the while condition ends the loop instead.
			String upperLayer = layerDefination.getUpperLayer();
			if ("Dravedor_ERP_No_More_Layer".equals(upperLayer) || upperLayer == null) {
				break;
			}
			layerDefination = layerDefinationManager.getLayer(upperLayer);
		}

		// 添加框架库
		File frameworkLibDir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/lib/framework");
		// The library is still created, with no entries, when the folder is absent, so the
		// "framework" container entry is always written to .classpath.
		if (frameworkLibDir.exists() && frameworkLibDir.isDirectory()) {
			Collection<File> jarFiles = FileUtils.listFiles(frameworkLibDir, new String[] { "jar" }, false);
			createUserLibraryReference("framework", new ArrayList<File>(jarFiles), null, true);
		} else {
			createUserLibraryReference("framework", Collections.<File> emptyList(), null, true);
		}

		File tomcatLibDir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/lib/tomcat");
		// Same rule as the framework library: a missing tomcat folder still yields an empty
		// "tomcat" library and its .classpath entry.
		if (tomcatLibDir.exists() && tomcatLibDir.isDirectory()) {
			Collection<File> jarFiles = FileUtils.listFiles(tomcatLibDir, new String[] { "jar" }, false);
			createUserLibraryReference("tomcat", new ArrayList<File>(jarFiles), null, true);
		} else {
			createUserLibraryReference("tomcat", Collections.<File> emptyList(), null, true);
		}

		MessageDialog.openInformation(null, "提示", "重置用户库成功");
	}

	/**
	 * 开发起用扩展
	 * 
	 * @param extensionName
	 *            扩展名称
	 */
	private void developmentExtension(String extensionName) {
		// The package path is <base dir>/layers/ext/<name>.app.ext, for example "crm" gives
		// layers/ext/crm.app.ext.
		File extensionFile = new File(FrameworkEnvironment.getBaseDir(),
				String.format("/layers/%s/%s", "ext", extensionName + ".app.ext"));

		// The temp dir holds the unpacked package only during this method; the finally block
		// removes it on success and on failure.
		File tempDir = FileUtils.mkTempDir();
		try {
			// 解压扩展包
			ZipUtils.unZipFiles(extensionFile, tempDir);
			// 拷贝到方案提供库目录
			File solutionProvidedLib = new File(((DravedorEnvironment) ObjectContainer.getInstance(DravedorEnvironment.class))
					.getDravedorDir(), String.format("Project/Server/LayerProject/provided_lib/%s/%s",
					"ext", extensionName));
			// Errors while deleting the old copy are ignored, so the copy below may land on top of
			// leftover files.
			if (solutionProvidedLib.exists()) {
				try {
					FileUtils.deleteDirectory(solutionProvidedLib);
				} catch (Exception ex) {
				}
			}
			solutionProvidedLib.mkdirs();
			// Only the package's "binary" folder is copied; other content of the unpacked package
			// stays in the temp dir and is deleted.
			FileUtils.copyDirectory(new File(tempDir, "binary"), solutionProvidedLib);
			// 创建扩展用户库
			List<File> libraryFiles = new ArrayList<File>();
			// 扩展包文件
			File solutionJar = new File(solutionProvidedLib, extensionName + ".ext.jar");
			// The main jar is added whether or not it exists after the copy.
			libraryFiles.add(solutionJar);
			// 依赖jar
			Collection<File> solutionDependencyJars = FileUtils.listFiles(new File(solutionProvidedLib, "lib"), new String[] { "jar" }, false);
			libraryFiles.addAll(solutionDependencyJars);

			Map<File, File> librarySourceFiles = new HashMap<File, File>();
			// The "-source" jar is attached only to the main jar, not to the dependency jars.
			File solutionSourceJar = new File(solutionProvidedLib, extensionName + "-source" + ".ext.jar");
			if (solutionSourceJar.exists()) {
				librarySourceFiles.put(solutionJar, solutionSourceJar);
			}

			createUserLibraryReference(String.format("ext_%s", extensionName), libraryFiles, librarySourceFiles, true);
		} catch (Exception ex) {
			// Any failure, including unzip or copy errors, becomes an ERPException and skips the
			// project refresh below.
			throw new ERPException(String.format("解析方案文件错误：%s", extensionName), ex);
		} finally {
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException ex) {
				// 什么也不做，如果出错删除不了
			}
		}
		// Refreshes both projects so Eclipse picks up files written under provided_lib outside its
		// own API.
		refreshLayerProject("LayerProject", "DravedorERP");
	}

	private void developmentLayer(String layerName, File binaryDir) {
		try {
			List<File> libraryFiles = new ArrayList<File>();
			Map<File, File> librarySourceFiles = new HashMap<File, File>();
			// For layer "base" the names are layer_base.jar, layer_base-source.jar and
			// layer_base-javadoc.jar inside binaryDir.
			File layerFile = new File(binaryDir, String.format("layer_%s%s", layerName, ".jar"));
			File layerSourceFile = new File(binaryDir, String.format("layer_%s-source%s", layerName, ".jar"));
			File layerDocFile = new File(binaryDir, String.format("layer_%s-javadoc%s", layerName, ".jar"));

			// A missing main jar throws here, and the catch below rewraps it as an ERPException
			// naming the layer.
			if (!layerFile.exists()) {
				throw new RuntimeException("二进制层下binary中缺少所需jar包");
			}

			libraryFiles.add(layerFile);

			if (layerSourceFile.exists()) {
				// The source and javadoc jars become library entries in their own right, besides
				// serving as the main jar's attachment.
				libraryFiles.add(layerSourceFile);
				librarySourceFiles.put(layerFile, layerSourceFile);
			}

			if (layerDocFile.exists()) {
				libraryFiles.add(layerDocFile);
			}

			Collection<File> solutionDependencyJars = FileUtils.listFiles(new File(binaryDir, "lib"), new String[] { "jar" }, false);
			libraryFiles.addAll(solutionDependencyJars);

			// The name matches the non-package branch in run, so both modes produce the same
			// "layer_<name>" library.
			createUserLibraryReference(String.format("layer_%s", layerName), libraryFiles, librarySourceFiles, true);

		} catch (Exception ex) {
			throw new ERPException(String.format("解析方案文件错误：%s", layerName), ex);
		}
		refreshLayerProject("LayerProject", "DravedorERP");
	}

	/**
	 * 创建用户库并关联到.classpath中
	 * 
	 * @param userLibraryName
	 *            用户库名称
	 * @param libraryFiles
	 *            用户库中的所有文件
	 * @param librarySourceFiles
	 *            用户库中所有文件的源码映射，key是文件，Value是源码文件
	 * @param addReference
	 *            是否关联项目
	 */
	private void createUserLibraryReference(String userLibraryName, List<File> libraryFiles, Map<File, File> librarySourceFiles, boolean addReference) {

		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();

		// 删除原来用户库
		if (manager.getUserLibrary(userLibraryName) != null) {
			manager.removeUserLibrary(userLibraryName);
		}

		// 声明库列表
		List<IClasspathEntry> classPathEntrys = new ArrayList<IClasspathEntry>();
		// 循环将所有文件添加到类库中
		if (libraryFiles != null) {
			for (File libraryFile : libraryFiles) {
				IPath libraryPath = Path.fromOSString(libraryFile.getAbsolutePath());

				// 获取用户库的源码路径
				IPath sourceAttachmentPath = null;
				// Lookup uses File equality, so the map key must name the same path as the list
				// entry to get its source attached.
				if (librarySourceFiles != null && librarySourceFiles.get(libraryFile) != null) {
					sourceAttachmentPath = Path.fromOSString(librarySourceFiles.get(libraryFile).getAbsolutePath());
				}
				// 创建用户库
				IClasspathEntry libraryEntry = JavaCore.newLibraryEntry(libraryPath, sourceAttachmentPath, null);
				classPathEntrys.add(libraryEntry);
			}
		}
		// 将类库添加到用户库
		manager.setUserLibrary(userLibraryName, classPathEntrys.toArray(new IClasspathEntry[classPathEntrys.size()]), false);

		// 如果关联到对应项目
		if (addReference) {
			// 获取.classpath文件的路径
			File layersSourceRoot = ((LayerLocator) ObjectContainer.getInstance(LayerLocator.class)).getLayersSourceRoot();

			File classpathFile = new File(layersSourceRoot, ".classpath");

			Document document = FileUtils.readFileToDocument(classpathFile);

			// Matches only a container entry whose path is exactly this library, for example
			// org.eclipse.jdt.USER_LIBRARY/app_crm.
			String path = String.format("./classpathentry[@kind='con' and @path='org.eclipse.jdt.USER_LIBRARY/%s']", userLibraryName);
			Element layerUserLibraryRef = (Element) document.getRootElement().selectSingleNode(path);

			// Both branches end with one fresh entry appended last; an existing entry is removed
			// first, so there is no duplicate and .classpath order follows the order of creation.
			if (layerUserLibraryRef == null) {
				layerUserLibraryRef = document.getRootElement().addElement("classpathentry");
				layerUserLibraryRef.addAttribute("kind", "con");
				layerUserLibraryRef.addAttribute("path", "org.eclipse.jdt.USER_LIBRARY/" + userLibraryName);
			} else {
				document.getRootElement().remove(layerUserLibraryRef);
				layerUserLibraryRef = document.getRootElement().addElement("classpathentry");
				layerUserLibraryRef.addAttribute("kind", "con");
				layerUserLibraryRef.addAttribute("path", "org.eclipse.jdt.USER_LIBRARY/" + userLibraryName);
			}

			// The file is read and written on every call, so a full run rewrites .classpath once
			// per library.
			FileUtils.writeDocumentToFile(classpathFile, document);
		}
	}

	/**
	 * Each project is refreshed on its own, and any Throwable is swallowed, so one failing project
	 * does not stop the rest; a null array only arrives if a caller passes null explicitly.
	 */
	private void refreshLayerProject(String... projectNames) {

		if (projectNames != null) {
			for (String projectName : projectNames) {
				try {
					IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
					IProject project = root.getProject(projectName);
					project.refreshLocal(IProject.DEPTH_INFINITE, null);
				} catch (Throwable e) {
				}
			}
		} else {
			return;
		}

	}

	/**
	 * 删除项目中所有用户库
	 */
	private void deleteAllLibraryUser() {
		// Reads the same .classpath that createUserLibraryReference later writes, so the two must
		// agree on LayerLocator's source root.
		File layersSourceRoot = ((LayerLocator) ObjectContainer.getInstance(LayerLocator.class)).getLayersSourceRoot();
		File classpathFile = new File(layersSourceRoot, ".classpath");
		Document document = FileUtils.readFileToDocument(classpathFile);

		Element rootElement = document.getRootElement();
		List<Element> classpathEntryList = rootElement.elements();

		for (Element classpathEntry : classpathEntryList) {
			// Every child element is expected to carry both a kind and a path attribute.
			String kindValue = classpathEntry.attribute("kind").getStringValue();
			String pathValue = classpathEntry.attribute("path").getStringValue();
			// Removes only container entries whose path contains USER_LIBRARY, for example
			// org.eclipse.jdt.USER_LIBRARY/app_crm, and leaves source, output and other containers
			// in place.
			if (kindValue.equals("con") && pathValue.indexOf("USER_LIBRARY") != -1) {
				rootElement.remove(classpathEntry);
			}
		}
		FileUtils.writeDocumentToFile(classpathFile, document);
	}
}
