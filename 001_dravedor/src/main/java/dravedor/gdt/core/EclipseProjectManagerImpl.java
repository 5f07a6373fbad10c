/*
 * Keeps an Eclipse workspace in step with layers, solutions, plugins and extensions by editing the
 * .project and .classpath files under the layers source root with dom4j and by replacing JDT user
 * libraries. Each create method first resolves layers. It then registers an empty user library and
 * its classpath reference, links the compiled-classes folder into the project, and makes the
 * source root a src entry that compiles into that link. Each deployment method unpacks a packaged
 * archive into a provided_lib folder and refills the same-named user library with its jars. Each
 * create method ends by refreshing the named projects, and each deployment method does so only
 * when it succeeds.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;

public class EclipseProjectManagerImpl implements IDEProjectManager {

	/**
	 * For layer "base" the library is "layer_base" and the link is "layer_base_classes", pointing
	 * at a location ending in layers/base/binary/classes. The src entry path is only the last name
	 * segment of the layer's source root directory.
	 */
	@Override
	public void createLayer(String layerName) {
		// resolve layers
		((LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class)).resolveLayers();

		// create user library
		String layerUserLibraryName = String.format("layer_%s", layerName);
		// Null file lists give a library with no entries, while true still writes the container
		// reference into .classpath.
		createUserLibraryReference(layerUserLibraryName, null, null, true);

		// add linked resource
		String linkName = String.format("layer_%s_classes", layerName);
		String locationURI = String
				.format("/Project/Server/DravedorERP/WEB-INF/layers/%s/binary/classes",
						layerName);
		// An earlier link with the same name is replaced rather than duplicated.
		addProjectLinkedResource(linkName, locationURI);

		// add source path
		File layerSourceRootDir = ((LayerLocator) ObjectContainer
				.getInstance(LayerLocator.class))
				.getLayerSourceRootDir(layerName);
		String srcPath = layerSourceRootDir.getName();
		// The link name is used as the entry's output folder, so classes compiled from this source
		// root land in the linked classes folder.
		makeSourceEntry(srcPath, linkName);

		// refresh
		refreshLayerProject("LayerProject",
				"DravedorERP");
	}

	/**
	 * For solution "crm" this gives library "app_crm" and link "app_crm_classes" under
	 * layers/app/crm/binary/classes. deploymentSolution later reuses the name "app_crm" and
	 * replaces this empty library.
	 */
	@Override
	public void createSolution(String solutionName) {
		// resolve layers
		((LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class)).resolveLayers();

		// create user library
		String solutionUserLibraryName = String.format("app_%s", solutionName);
		createUserLibraryReference(solutionUserLibraryName, null, null, true);

		// add linked resource
		String linkName = String.format("app_%s_classes", solutionName);
		String locationURI = String
				.format("/Project/Server/DravedorERP/WEB-INF/layers/%s/%s/binary/classes",
						"app", solutionName);
		addProjectLinkedResource(linkName, locationURI);

		// add source path
		File solutionSourceRootDir = ((SolutionLocator) ObjectContainer
				.getInstance(SolutionLocator.class))
				.getSolutionSourceRootDir(solutionName);
		String srcPath = solutionSourceRootDir.getName();
		makeSourceEntry(srcPath, linkName);

		// refresh
		refreshLayerProject("LayerProject",
				"DravedorERP");
	}

	/**
	 * The location nests the plugin under its solution, but the library and link names use only
	 * the plugin name. So plugin "p1" of solution "crm" gets "plg_p1" and "plg_p1_classes".
	 */
	@Override
	public void createSolutionPlugin(String solutionName,
			String solutionPluginName) {
		// resolve layers
		((LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class)).resolveLayers();

		// create user library
		String solutionPluginUserLibraryName = String.format("plg_%s",
				solutionPluginName);
		createUserLibraryReference(solutionPluginUserLibraryName, null, null,
				true);

		// add linked resource
		String linkName = String.format("plg_%s_classes", solutionPluginName);
		String locationURI = String
				.format("/Project/Server/DravedorERP/WEB-INF/layers/%s/%s/%s/binary/classes",
						"plg", solutionName,
						solutionPluginName);
		addProjectLinkedResource(linkName, locationURI);

		// add source path
		File solutionPluginSourceRootDir = ((SolutionPluginLocator) ObjectContainer
				.getInstance(SolutionPluginLocator.class))
				.getSolutionPluginSourceRootDir(solutionName, solutionPluginName);
		String srcPath = solutionPluginSourceRootDir.getName();
		makeSourceEntry(srcPath, linkName);

		// refresh
		refreshLayerProject("LayerProject",
				"DravedorERP");
	}

	/**
	 * Extensions are keyed by solution name with the "ext_" prefix, so "crm" gives library
	 * "ext_crm", distinct from the solution's own "app_crm".
	 */
	@Override
	public void createExtension(String solutionName) {
		// resolve layers
		((LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class)).resolveLayers();

		// create user library
		String solutionUserLibraryName = String.format("ext_%s",
				solutionName);
		createUserLibraryReference(solutionUserLibraryName, null, null, true);

		// add linked resource
		String linkName = String.format("ext_%s_classes", solutionName);
		String locationURI = String
				.format("/Project/Server/DravedorERP/WEB-INF/layers/%s/%s/binary/classes",
						"ext", solutionName);
		addProjectLinkedResource(linkName, locationURI);

		// add source path
		File solutionExtensionSourceRootDir = ((SolutionExtensionLocator) ObjectContainer
				.getInstance(SolutionExtensionLocator.class))
				.getSolutionExtensionSourceRootDir(solutionName);
		String srcPath = solutionExtensionSourceRootDir.getName();
		makeSourceEntry(srcPath, linkName);

		// refresh
		refreshLayerProject("LayerProject",
				"DravedorERP");
	}

	/**
	 * Reads the package layers/app/<name>.app under the framework base dir and unzips it to a temp
	 * dir. It then rebuilds provided_lib/app/<name> from the package's binary folder and points
	 * the user library at the result.
	 */
	@Override
	public void deploymentSolution(String solutionName) {
		File solutionFile = new File(FrameworkEnvironment.getBaseDir(),
				String.format("/layers/%s/%s", "app",
						solutionName + ".app"));

		File tempDir = FileUtils.mkTempDir();
		try {
			ZipUtils.unZipFiles(solutionFile, tempDir);

			File solutionProvidedLib = new File(
					((DravedorEnvironment) ObjectContainer
							.getInstance(DravedorEnvironment.class))
							.getDravedorDir(),
					String.format("Project/Server/LayerProject/provided_lib/%s/%s",
							"app", solutionName));

			// Clearing the old folder first stops jars from an earlier package from staying in
			// lib; a failed delete is ignored and the copy goes over whatever remains.
			if (solutionProvidedLib.exists()) {
				try {
					FileUtils.deleteDirectory(solutionProvidedLib);
				} catch (Exception e) {
				}
			}
			solutionProvidedLib.mkdirs();

			// binary
			FileUtils.copyDirectory(new File(tempDir, "binary"),
					solutionProvidedLib);

			// The main jar <name>.jar is listed first, followed by every .jar found in the lib
			// subfolder.
			List<File> libraryFiles = new ArrayList<File>();
			// 基础jar包和相应的sources.jar
			File solutionJar = new File(solutionProvidedLib,
					solutionName + ".jar");
			libraryFiles.add(solutionJar);
			Collection<File> solutionDependencyJars = FileUtils.listFiles(new File(
					solutionProvidedLib, "lib"), new String[] { "jar" }, false);
			libraryFiles.addAll(solutionDependencyJars);

			// Only the main jar gets a source attachment, keyed by the same File object that
			// createUserLibraryReference looks up; lib jars get none.
			Map<File, File> librarySourceFiles = new HashMap<File, File>();
			File solutionSourceJar = new File(solutionProvidedLib, solutionName
					+ "-source" + ".jar");
			if (solutionSourceJar.exists()) {
				librarySourceFiles.put(solutionJar, solutionSourceJar);
			}

			// This is the same name createSolution uses, so the empty library is replaced by one
			// holding these jars, and the .classpath reference is rewritten, not duplicated.
			createUserLibraryReference(
					String.format("app_%s", solutionName),
					libraryFiles, librarySourceFiles, true);
		} catch (Exception e) {
			// Any failure from unpacking, copying or the library update is wrapped with the
			// solution name, and the refresh below then does not run.
			throw new ERPException(String.format("解析方案文件错误：%s", solutionName),
					e);
		} finally {
			// The temp dir is removed whether or not deployment succeeded; a failed delete is
			// ignored.
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
			}
		}

		// 刷新工程
		refreshLayerProject("LayerProject",
				"DravedorERP");
	}

	/**
	 * Follows the same steps as deploymentSolution for layers/plg/<solution>/<plugin>.plugin. For
	 * plugin "p1" the jar is p1.plugin.jar, with p1-source.plugin.jar attached when present.
	 */
	@Override
	public void deploymentSolutionPlugin(String solutionName,
			String solutionPluginName) {
		File solutionPluginFile = new File(FrameworkEnvironment.getBaseDir(),
				String.format("/layers/%s/%s/%s",
						"plg",
						solutionName, solutionPluginName
								+ ".plugin"));

		File tempDir = FileUtils.mkTempDir();
		try {
			ZipUtils.unZipFiles(solutionPluginFile, tempDir);

			File solutionPluginProvidedLib = new File(
					((DravedorEnvironment) ObjectContainer
							.getInstance(DravedorEnvironment.class))
							.getDravedorDir(),
					String.format("Project/Server/LayerProject/provided_lib/%s/%s/%s",
							"plg",
							solutionName, solutionPluginName));

			if (solutionPluginProvidedLib.exists()) {
				try {
					FileUtils.deleteDirectory(solutionPluginProvidedLib);
				} catch (Exception e) {
				}
			}
			solutionPluginProvidedLib.mkdirs();

			// binary
			FileUtils.copyDirectory(new File(tempDir, "binary"),
					solutionPluginProvidedLib);

			// 基础plugin jar包和相应的sources.jar
			List<File> libraryFiles = new ArrayList<File>();
			File solutionPluginJar = new File(solutionPluginProvidedLib,
					solutionPluginName + ".plugin.jar");
			libraryFiles.add(solutionPluginJar);
			libraryFiles.addAll(FileUtils.listFiles(new File(
					solutionPluginProvidedLib, "lib"), new String[] { "jar" },
					false));

			Map<File, File> librarySourceFiles = new HashMap<File, File>();
			File solutionPluginSourceJar = new File(solutionPluginProvidedLib,
					solutionPluginName + "-source" + ".plugin.jar");
			if (solutionPluginSourceJar.exists()) {
				librarySourceFiles.put(solutionPluginJar, solutionPluginSourceJar);
			}

			// Replaces the library plg_<plugin> that createSolutionPlugin registered.
			createUserLibraryReference(
					String.format("plg_%s", solutionPluginName), libraryFiles,
					librarySourceFiles, true);
		} catch (Exception e) {
			throw new ERPException(String.format("解析方案文件错误：%s", solutionName),
					e);
		} finally {
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
			}
		}

		// 刷新工程
		refreshLayerProject("LayerProject",
				"DravedorERP");
	}

	/**
	 * Refreshes each named workspace project to infinite depth, so files written through java.io
	 * here become visible to the workspace. A null array does nothing, and a Throwable for one
	 * project is ignored so the remaining names are still refreshed.
	 */
	private void refreshLayerProject(String... projectNames) {
		if (projectNames != null) {
			for (String projectName : projectNames) {
				try {
					IWorkspaceRoot root = ResourcesPlugin.getWorkspace()
							.getRoot();
					IProject project = root.getProject(projectName);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Ensures .project has a linkedResources element, drops any link whose name matches, then
	 * appends a fresh link. Its locationURI is a fixed prefix string joined directly to the given
	 * path, and every caller passes a path starting with a slash.
	 */
	private void addProjectLinkedResource(String linkName, String locationURI) {
		File layersSourceRoot = ((LayerLocator) ObjectContainer
				.getInstance(LayerLocator.class)).getLayersSourceRoot();
		File _projectFile = new File(layersSourceRoot, ".project");
		Document document = FileUtils.readFileToDocument(_projectFile);

		Element linkedResources = (Element) document.getRootElement().element(
				"linkedResources");
		if (linkedResources == null) {
			linkedResources = (Element) document.getRootElement().addElement(
					"linkedResources");
		}

		// The XPath selects the name element with matching text and climbs to its parent link, so
		// the file keeps one link per name.
		Element linkElement = (Element) linkedResources.selectSingleNode(String
				.format("./link/name[text()='%s']/..", linkName));
		if (linkElement != null) {
			linkedResources.remove(linkElement);
		}

		linkElement = linkedResources.addElement("link");
		linkElement.addElement("name").setText(linkName);
		linkElement.addElement("type").setText("2");
		linkElement.addElement("locationURI").setText(
				"DravedorDir" + locationURI);

		FileUtils.writeDocumentToFile(_projectFile, document);
	}

	/**
	 * Replaces all src entries whose path equals path with one new src entry whose output is the
	 * given folder.
	 */
	private void makeSourceEntry(String path, String output) {
		File layersSourceRoot = ((LayerLocator) ObjectContainer
				.getInstance(LayerLocator.class)).getLayersSourceRoot();
		File _classpathFile = new File(layersSourceRoot, ".classpath");
		Document document = FileUtils.readFileToDocument(_classpathFile);

		List<?> srcClasspathentrys = document.getRootElement().selectNodes(
				"./classpathentry[@kind='src']");
		// Every match is removed, not just the first, so repeated calls leave a single src entry
		// for the path.
		for (ListIterator<?> iterator = srcClasspathentrys.listIterator(); iterator
				.hasNext();) {
			Element srcClasspathentry = (Element) iterator.next();
			if (path.equals(srcClasspathentry.attributeValue("path"))) {
				// the selected node list is detached from the document
				document.getRootElement().remove(srcClasspathentry);
			}
		}

		Element classpathentry = (Element) DocumentHelper
				.createElement("classpathentry");
		classpathentry.addAttribute("kind", "src");
		classpathentry.addAttribute("path", path);
		classpathentry.addAttribute("output", output);
		// In dom4j, elements() is the live child list, so inserting at index 0 makes this the
		// first classpath entry in the written file.
		document.getRootElement().elements().add(0, classpathentry);

		FileUtils.writeDocumentToFile(_classpathFile, document);
	}

	/**
	 * Rebuilds the JDT user library userLibraryName with one library entry per file, attaching a
	 * source archive when librarySourceFiles maps that file. When addReference is true it also
	 * leaves .classpath with one container entry for the library.
	 */
	private void createUserLibraryReference(String userLibraryName,
			List<File> libraryFiles, Map<File, File> librarySourceFiles,
			boolean addReference) {
		// 更新UserLibrary
		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		// Removing the old definition first means the library holds only the entries built below.
		if (manager.getUserLibrary(userLibraryName) != null) {
			manager.removeUserLibrary(userLibraryName);
		}

		List<IClasspathEntry> classPathEntrys = new ArrayList<IClasspathEntry>();
		if (libraryFiles != null) {
			for (File libraryFile : libraryFiles) {
				IPath libraryPath = Path.fromOSString(libraryFile
						.getAbsolutePath());
				IPath sourceAttachmentPath = null;
				if (librarySourceFiles != null
						&& librarySourceFiles.get(libraryFile) != null) {
					sourceAttachmentPath = Path
							.fromOSString(librarySourceFiles.get(libraryFile)
									.getAbsolutePath());
				}

				IClasspathEntry libraryEntry = JavaCore.newLibraryEntry(
						libraryPath, sourceAttachmentPath, null);

				classPathEntrys.add(libraryEntry);
			}
		}

		// The false argument registers an ordinary user library rather than a system one. When
		// libraryFiles is null, an empty array is passed.
		manager.setUserLibrary(
				userLibraryName,
				classPathEntrys.toArray(new IClasspathEntry[classPathEntrys
						.size()]), false);

		if (addReference) {
			// 修改classpath文件
			File layersSourceRoot = ((LayerLocator) ObjectContainer
					.getInstance(LayerLocator.class)).getLayersSourceRoot();
			File _classpathFile = new File(layersSourceRoot, ".classpath");
			Document document = FileUtils.readFileToDocument(_classpathFile);

			// Matches on both kind and the full USER_LIBRARY/<name> path, so references to other
			// libraries are left alone.
			String path = String
					.format("./classpathentry[@kind='con' and @path='org.eclipse.jdt.USER_LIBRARY/%s']",
							userLibraryName);
			Element layerUserLibraryRef = (Element) document.getRootElement()
					.selectSingleNode(path);
			if (layerUserLibraryRef != null) {
				document.getRootElement().remove(layerUserLibraryRef);
			}
			// The fresh reference is appended at the end of .classpath, after the src entries that
			// makeSourceEntry places first.
			layerUserLibraryRef = document.getRootElement().addElement(
					"classpathentry");
			layerUserLibraryRef.addAttribute("kind", "con");
			layerUserLibraryRef.addAttribute("path",
					"org.eclipse.jdt.USER_LIBRARY/" + userLibraryName);

			FileUtils.writeDocumentToFile(_classpathFile, document);
		}
	}
}
