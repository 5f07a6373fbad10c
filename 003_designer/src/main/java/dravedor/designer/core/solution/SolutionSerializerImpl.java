/*
 * Packs a source-deployed solution into a .app package and writes its source jar beside it. The
 * steps run in a fixed order: validate the arguments and deployment mode, write the pack version
 * into Application.xml, build the package from that config file plus the model and binary
 * directories, pack the sources, then re-resolve the solution.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.LayerProjectHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 方案序列化：.app方案包内为model/&lt;方案名&gt;.got（Application.xml、got、resource）与binary（classes、lib、类包&lt;方案名&gt;.jar），
 * 源码包app_&lt;方案名&gt;-source.jar放在方案包旁
 */
public class SolutionSerializerImpl implements SolutionSerializer {
	private static Logger log = Logger.getLogger(SolutionSerializerImpl.class);

	@Override
	public void packSolution(String solutionName, String version, File targetDir) {
		log.info(String.format("开始打包方案：%s", solutionName));
		// Each validation throws a WARN ERPException before any file is touched, so a blank
		// version, an unknown solution or a non-Source solution leaves the solution directory
		// unchanged.
		if (StringUtils.isBlank(version)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案的打包版本不允许为空", solutionName));
		}
		SolutionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		SolutionDefinition solution = definitionManager.getSolution(solutionName);
		if (solution == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在%s方案", solutionName));
		}
		if (solution.getDeploymentMode() != SolutionDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案不是源码形式部署，不允许打包", solutionName));
		}

		File solutionDir = new File(solution.getSolutionDir());
		// The version is written before packing so that the package carries it; the returned file
		// is the config passed to packApplication.
		File configFile = LayerProjectHelper.writePackVersion(solutionDir, solution.getSolutionModelDir(), "Application.xml", version,
				String.format("修改%s方案的版本错误", solutionName));

		// For solution dravedor.demo this gives dravedor.demo.app inside targetDir.
		File packageFile = new File(targetDir, solutionName + ".app");
		LayerProjectHelper.packApplication(packageFile, configFile, new File(solution.getSolutionModelDir()),
				new File(solution.getSolutionBinaryDir()), solutionName, ".jar");
		ObjectContainer.getInstance(SolutionSourcePacker.class).packSolutionSource(solutionName, targetDir);

		// Re-resolves the solution from its directory after its Application.xml was rewritten with
		// the new version.
		definitionManager.resolveSolution(solutionDir);
		log.info(String.format("成功打包方案：%s", packageFile.getAbsolutePath()));
	}
}
