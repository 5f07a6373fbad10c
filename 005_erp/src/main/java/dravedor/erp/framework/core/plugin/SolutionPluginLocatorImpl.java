package dravedor.erp.framework.core.plugin;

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
		if (files == null) {
			return Collections.emptyList();
		}
		SolutionPluginResolver resolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
		Map<String, File> solutionPluginFiles = new TreeMap<>();
		for (File file : files) {
			if (resolver.isSolutionPluginFile(file)) {
				solutionPluginFiles.put(file.getName().substring(0, file.getName().lastIndexOf('.')), file);
			} else if (resolver.isSolutionPluginDir(file)) {
				solutionPluginFiles.putIfAbsent(file.getName(), file);
			}
		}
		return solutionPluginFiles.values();
	}
}
