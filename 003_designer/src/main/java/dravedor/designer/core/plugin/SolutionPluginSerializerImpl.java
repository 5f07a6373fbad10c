/*
 * Packs a source-deployed plugin into BakProject/<plugin>.plugin under the environment root.
 * packSolutionPlugin first checks the version, that the plugin belongs to the named solution, and
 * that it is source-deployed. It then writes the version into ApplicationPlugin.xml, builds and
 * signs the archive, and writes the source jar beside it. Finally it resolves the plugin folder
 * again. Signing runs after the archive is complete and before the source jar is written.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.LayerProjectHelper;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 方案插件序列化：.plugin插件包内为model/&lt;插件名&gt;.got（含打包版本version的ApplicationPlugin.xml、got、resource）、
 * binary（classes、lib、类包&lt;插件名&gt;.plugin.jar）
 * 与签名文件，源码包plg_&lt;插件名&gt;-source.jar放在插件包旁
 */
public class SolutionPluginSerializerImpl implements SolutionPluginSerializer {
	private static Logger log = Logger.getLogger(SolutionPluginSerializerImpl.class);

	@Override
	public void packSolutionPlugin(String solutionName, String solutionPluginName, String version) {
		log.info(String.format("开始打包%s方案的插件：%s", solutionName, solutionPluginName));
		// isBlank rejects null, empty and whitespace-only versions before any lookup.
		if (StringUtils.isBlank(version)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案插件的打包版本不允许为空", solutionPluginName));
		}
		SolutionPluginDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		SolutionPluginDefinition solutionPlugin = definitionManager.getSolutionPlugin(solutionPluginName);
		// A plugin registered under another solution is reported as absent from the named one.
		if (solutionPlugin == null || !solutionPlugin.getSolutionName().equals(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案上不存在%s方案插件", solutionName, solutionPluginName));
		}
		if (solutionPlugin.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案插件不是源码形式部署，不允许打包", solutionPluginName));
		}

		// The plugin root folder is taken to be the parent of its binary folder.
		File pluginDir = new File(solutionPlugin.getPluginBinaryDir()).getParentFile();
		// Returns the config file that now carries the version, and that file is what goes into
		// the model part of the archive.
		File configFile = LayerProjectHelper.writePackVersion(pluginDir, solutionPlugin.getPluginModelDir(), "ApplicationPlugin.xml",
				version, String.format("修改%s方案插件的版本错误", solutionPluginName));

		File targetDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject");
		File packageFile = new File(targetDir, solutionPluginName + ".plugin");
		// The class jar in the binary part is named <plugin>.plugin.jar.
		LayerProjectHelper.packApplication(packageFile, configFile, new File(solutionPlugin.getPluginModelDir()),
				new File(solutionPlugin.getPluginBinaryDir()), solutionPluginName, ".plugin.jar");
		ObjectContainer.getInstance(SolutionPluginSignature.class).sign(packageFile);
		ObjectContainer.getInstance(SolutionPluginSourcePacker.class).packSolutionPluginSource(solutionName, solutionPluginName, targetDir);

		// Resolves the plugin again from its root folder only after packing, signing and the
		// source jar have finished.
		definitionManager.resolveSolutionPlugin(pluginDir);
		log.info(String.format("成功打包方案插件：%s", packageFile.getAbsolutePath()));
	}
}
