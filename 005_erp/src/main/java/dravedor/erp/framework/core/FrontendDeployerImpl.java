/*
 * Each public method looks up one package directory through its definition manager and passes it,
 * with a target path, to deploy. deploy replaces the published copy as a whole. A package without
 * a frontend directory is skipped with a debug log, and copy failures surface as an ERPException.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 包中的frontend目录发布到&lt;工启根目录&gt;/Project/Client/DravedorERP/layers下（与层包的前端同一位置）：
 * 方案为app/&lt;方案&gt;，方案插件为plg/&lt;方案&gt;/&lt;插件&gt;，方案扩展为ext/&lt;方案&gt;
 */
public class FrontendDeployerImpl implements FrontendDeployer {
	private static Logger log = Logger.getLogger(FrontendDeployerImpl.class);

	@Override
	public void deployerSolution(String solutionName) {
		String solutionDir = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName).getSolutionDir();
		deploy(new File(solutionDir), "app/" + solutionName);
	}

	@Override
	public void deployerSolutionPlugin(String solutionName, String solutionPluginName) {
		String binaryDir = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName)
				.getPluginBinaryDir();
		// A plugin's frontend folder sits beside its binary directory, so the parent of the binary
		// directory is used. For solution sales and plugin inv the target is plg/sales/inv.
		deploy(new File(binaryDir).getParentFile(), String.format("plg/%s/%s", solutionName, solutionPluginName));
	}

	@Override
	public void deployerSolutionExtension(String solutionName) {
		String extensionDir = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName)
				.getSolutionExtensionDir();
		deploy(new File(extensionDir), "ext/" + solutionName);
	}

	private void deploy(File packageDir, String target) {
		File frontendDir = new File(packageDir, "frontend");
		if (!frontendDir.isDirectory()) {
			log.debug(String.format("%s中没有前端资源", packageDir.getAbsolutePath()));
			return;
		}
		File targetDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				"Project/Client/DravedorERP/layers/" + target);
		log.info(String.format("发布前端资源%s到%s", frontendDir.getAbsolutePath(), targetDir.getAbsolutePath()));
		try {
			// The target is deleted before copying, so files removed from the package do not
			// linger in the published copy.
			FileUtils.deleteDirectory(targetDir);
			FileUtils.copyDirectory(frontendDir, targetDir);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("发布前端资源到%s错误", targetDir.getAbsolutePath()), e);
		}
	}
}
