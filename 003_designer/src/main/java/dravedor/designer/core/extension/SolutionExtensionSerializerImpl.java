/*
 * Packs a solution extension deployed as source into BakProject under the root directory. The
 * version, the extension's existence and its Source deployment mode are checked in that order,
 * each failure throwing a WARN ERPException before any file is written. The definition is then
 * rewritten with the trimmed version, the package is built from the config file and the model and
 * binary directories, the source jar is written beside it, and the extension is resolved again.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.LayerProjectHelper;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionConstants;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 方案扩展序列化：.app.ext扩展包内为model/&lt;方案名&gt;.got（Extension.xml、got、resource）与binary（classes、lib、类包&lt;方案名&gt;.ext.jar），
 * 源码包ext_&lt;方案名&gt;-source.jar放在扩展包旁
 */
public class SolutionExtensionSerializerImpl implements SolutionExtensionSerializer {
	private static Logger log = Logger.getLogger(SolutionExtensionSerializerImpl.class);

	@Override
	public void packSolutionExtension(String solutionName, String version) {
		log.info(String.format("开始打包方案扩展：%s", solutionName));
		// StringUtils.isBlank rejects null, empty and whitespace-only versions alike.
		if (StringUtils.isBlank(version)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案扩展的打包版本不允许为空", solutionName));
		}
		SolutionExtensionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		SolutionExtensionDefinition extension = definitionManager.getSolutionExtension(solutionName);
		if (extension == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在%s方案扩展", solutionName));
		}
		// Any mode other than Source ends here, so an extension deployed as a package cannot be
		// packed again.
		if (extension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案扩展不是源码形式部署，不允许打包", solutionName));
		}

		File extensionDir = new File(extension.getSolutionExtensionDir());
		// The definition is rewritten before packing, so the packed config file carries the new
		// version; trim turns " 1.0 " into "1.0".
		ObjectContainer.getInstance(SolutionExtensionDefiner.class).defineSolutionExtension(extensionDir, solutionName, version.trim());
		File targetDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject");
		// The package name is the solution name plus the package suffix, placed in the BakProject
		// directory.
		File packageFile = new File(targetDir, solutionName + SolutionExtensionConstants.SOLUTION_EXTENSION_PACKAGE_SUFFIX);
		// The config file, model directory and binary directory go into one package, with the
		// class jar named by the extension jar suffix.
		LayerProjectHelper.packApplication(packageFile, new File(extensionDir, SolutionExtensionConstants.SOLUTION_EXTENSION_CONFIG_FILE),
				new File(extension.getExtensionModelDir()), new File(extension.getExtensionBinaryDir()), solutionName, SolutionExtensionConstants.SOLUTION_EXTENSION_JAR_PACKAGE_SUFFIX);
		// The source jar uses the same target directory, so it lands beside the package.
		ObjectContainer.getInstance(SolutionExtensionSourcePacker.class).packSolutionExtensionSource(solutionName, targetDir);

		// The definition object read above predates the rewrite, so the directory is resolved
		// again to load the new version.
		definitionManager.resolveSolutionExtension(extensionDir);
		log.info(String.format("成功打包方案扩展：%s", packageFile.getAbsolutePath()));
	}
}
