/*
 * Creates a solution plugin deployed as source. The name must be in namespace form and at most 25
 * characters, and the authorization manager must allow it; each failure throws a WARN ERPException
 * before anything is written. It then writes the plugin definition into a directory under its
 * solution, creates the model, binary, server source and client source directories, and resolves
 * the plugin. The layer definitions are resolved again only when the plugin layer is not yet
 * known.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.LayerProjectHelper;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 方案插件工厂：插件目录为&lt;方案插件根目录&gt;/&lt;方案名&gt;/&lt;插件名&gt;，
 * 源码在&lt;工启根目录&gt;/Project/Server/LayerProject/plg_&lt;插件名&gt;，实现类为&lt;插件名&gt;.layers.plg.core.ApplicationPlugin
 */
public class SolutionPluginFactoryImpl implements SolutionPluginFactory {
	private static Logger log = Logger.getLogger(SolutionPluginFactoryImpl.class);

	@Override
	public void createSolutionPlugin(String solutionName, String solutionPluginName, String solutionPluginLabel) {
		log.info(String.format("开始创建%s方案的插件：%s", solutionName, solutionPluginName));
		// isBlank runs first, so a null name is rejected before matches is called on it. The
		// pattern needs two or more dot-separated segments, each a letter followed by letters,
		// digits or underscores: "demo.crm" passes, "demo", "demo..crm" and "1a.b" fail.
		if (StringUtils.isBlank(solutionPluginName) || !solutionPluginName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无效的方案插件名称：%s，须为命名空间形式", solutionPluginName));
		}
		// The limit counts the dots too, so a 26-character name such as
		// "abcdefghijkl.mnopqrstuvwxy" is rejected.
		if (solutionPluginName.length() > 25) {
			throw new ERPException(ERPExceptionType.WARN, "插件名称总长度不允许超过25位");
		}
		if (!ObjectContainer.getInstance(SolutionPluginAuthorizationManager.class).canCreate(solutionName, solutionPluginName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无法在%s方案上创建名为%s的方案插件！", solutionName, solutionPluginName));
		}

		SolutionPluginLocator locator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		// The plugin directory is the solution name and the plugin name under the locator's plugin
		// root.
		File pluginDir = new File(locator.getSolutionPluginsRoot(), solutionName + "/" + solutionPluginName);
		ObjectContainer.getInstance(SolutionPluginDefiner.class).defineSolutionPlugin(pluginDir, solutionName, solutionPluginName,
				solutionPluginLabel);
		// The model directory is set up with the plugin layer's name and level.
		LayerProjectHelper.createModelDirs(new File(pluginDir, LayerConstants.LAYER_MODEL_DIR_NAME), LayerConstants.SOLUTION_PLUGIN_LAYER,
				LayerConstants.SOLUTION_PLUGIN_LAYER_LEVEL);
		LayerProjectHelper.createBinaryDirs(new File(pluginDir, LayerConstants.LAYER_BINARY_DIR_NAME));
		// The server source package is "<plugin name>.layers.<plugin layer>", with
		// ApplicationPlugin as the class and SolutionPlugin's class name passed alongside.
		LayerProjectHelper.createSourceDirs(locator.getSolutionPluginSourceDir(solutionName, solutionPluginName),
				solutionPluginName + ".layers." + LayerConstants.SOLUTION_PLUGIN_LAYER, "ApplicationPlugin", SolutionPlugin.class.getName(), false);
		// Dots become slashes in the client path, so "demo.crm" gives "/demo/crm/layers/<plugin
		// layer>" and the prefix "plg/demo.crm".
		LayerProjectHelper.createClientSourceDirs(locator.getSolutionPluginClientSourceRootDir(solutionName, solutionPluginName),
				locator.getSolutionPluginClientSourceDir(solutionName, solutionPluginName), "plg/" + solutionPluginName,
				String.format("/%s/layers/%s", solutionPluginName.replace('.', '/'), LayerConstants.SOLUTION_PLUGIN_LAYER));

		// Resolving runs after all directories exist, so the definition manager sees the finished
		// plugin.
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).resolveSolutionPlugin(pluginDir);
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// The layer definitions are resolved again when the plugin layer is missing, which lets
		// the new plugin's layer become known.
		if (!definationManager.layerExists(LayerConstants.SOLUTION_PLUGIN_LAYER)) {
			definationManager.resolveLayers();
		}
		log.info(String.format("成功创建方案插件：%s", solutionPluginName));
	}
}
