/*
 * Loads one plugin's binaries. It looks up the definition and adds its binary directory as an app
 * class loader, keyed by the plugin name, inside the class loader of the SOLUTION_PLUGIN_LAYER
 * layer.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

public class SolutionPluginLibraryLoaderImpl implements SolutionPluginLibraryLoader {
	private static Logger log = Logger.getLogger(SolutionPluginLibraryLoaderImpl.class);

	public void loadSolutionPluginJARs(String solutionPluginName) {
		SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin(solutionPluginName);
		// An unknown name fails with ERPException before anything is logged or added to a class
		// loader.
		if (solutionPlugin == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的方案插件名称：%s", solutionPluginName));
		}
		log.info(String.format("加载方案插件%s的类库：%s", solutionPluginName, solutionPlugin.getPluginBinaryDir()));
		// The plugin name goes along with the directory as its key. The directory string is the
		// absolute path stored in the definition.
		ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(LayerConstants.SOLUTION_PLUGIN_LAYER)
				.addAppClassLoader(solutionPluginName, new File(solutionPlugin.getPluginBinaryDir()));
	}
}
