/*
 * Computes file locations for solution plugins. Deployed plugins live under the layers root, in a
 * subdirectory named by LayerConstants.SOLUTION_PLUGIN_LAYER and then one directory per solution.
 * Source projects live under the Dravedor directory's Project tree, split into a server part and a
 * client part. getSolutionPluginFiles lists one solution's plugins, where a package file and a
 * directory may share a name.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class SolutionPluginLocatorImpl implements SolutionPluginLocator {

	public File getSolutionPluginsRoot() {
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), LayerConstants.SOLUTION_PLUGIN_LAYER);
	}

	public Collection<File> getSolutionPluginFiles(String solutionName) {
		File[] files = new File(getSolutionPluginsRoot(), solutionName).listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, and that case
		// gives an empty result.
		if (files == null) {
			return Collections.emptyList();
		}
		SolutionPluginResolver resolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
		// TreeMap orders the result by plugin name.
		Map<String, File> solutionPluginFiles = new TreeMap<>();
		for (File file : files) {
			if (resolver.isSolutionPluginFile(file)) {
				// A package file's key is its name up to the last dot, so "a.b.pkg" gives "a.b".
				solutionPluginFiles.put(file.getName().substring(0, file.getName().lastIndexOf('.')), file);
			} else if (resolver.isSolutionPluginDir(file)) {
				// The file branch uses put and the directory branch uses putIfAbsent, so a package
				// file wins over a same-named directory whatever the listing order.
				solutionPluginFiles.putIfAbsent(file.getName(), file);
			}
		}
		return solutionPluginFiles.values();
	}

	public File getSolutionPluginRootDir(String solutionName, String solutionPluginName) {
		// For solution "s" and plugin "p" this gives <plugins root>/s/p.
		return new File(getSolutionPluginsRoot(), solutionName + "/" + solutionPluginName);
	}

	public File getSolutionPluginGOTDir(String solutionName, String solutionPluginName) {
		return new File(getSolutionPluginRootDir(solutionName, solutionPluginName), "model/got");
	}

	public File getSolutionPluginSourceRootDir(String solutionName, String solutionPluginName) {
		// The source root depends only on the plugin name; solutionName is not used.
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				"Project/Server/LayerProject/plg_" + solutionPluginName);
	}

	public File getSolutionPluginSourceDir(String solutionName, String solutionPluginName) {
		return new File(getSolutionPluginSourceRootDir(solutionName, solutionPluginName), getPackagePath(solutionPluginName));
	}

	public File getSolutionPluginClientSourceRootDir(String solutionName, String solutionPluginName) {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				"Project/Client/LayerProject/src/plg_" + solutionPluginName);
	}

	public File getSolutionPluginClientSourceDir(String solutionName, String solutionPluginName) {
		return new File(getSolutionPluginClientSourceRootDir(solutionName, solutionPluginName), getPackagePath(solutionPluginName));
	}

	private String getPackagePath(String solutionPluginName) {
		// Dots become path separators, so "a.b" gives "a/b/layers/" followed by the plugin layer
		// constant.
		return String.format("%s/layers/%s", solutionPluginName.replace(".", "/"), LayerConstants.SOLUTION_PLUGIN_LAYER);
	}
}
