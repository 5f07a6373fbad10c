/*
 * Turns extensions on disk into definitions. A package file is unpacked into a temp directory
 * named after it and then handled as a directory. A directory qualifies when it has binary and
 * model folders, a got folder under model, and the config file either at the top or in model.
 * Reading the config fills in the name, version and framework version, falling back to the
 * directory or package name and a default version. A root scan keeps one definition per solution,
 * preferring Package over Source.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class SolutionExtensionResolverImpl implements SolutionExtensionResolver {
	private static Logger log = Logger.getLogger(SolutionExtensionResolverImpl.class);

	public List<SolutionExtensionDefinition> resolveSolutionExtensions(String solutionExtensionsPath) throws IOException {
		log.info(String.format("开始解析方案扩展，方案扩展的根目录为：%s", solutionExtensionsPath));
		Map<String, SolutionExtensionDefinition> solutionExtensions = new LinkedHashMap<>();
		// listFiles returns null when the path is not a readable directory; that case is treated
		// as an empty list.
		File[] files = new File(solutionExtensionsPath).listFiles(file -> isExtensionFile(file) || isExtensionDir(file));
		for (File file : files == null ? new File[0] : files) {
			SolutionExtensionDefinition solutionExtension;
			try {
				solutionExtension = resolveSolutionExtension(file);
			} catch (Exception e) {
				log.warn(String.format("方案扩展解析错误：%s", file.getAbsolutePath()), e);
				continue;
			}
			SolutionExtensionDefinition existedSolutionExtension = solutionExtensions.get(solutionExtension.getSolutionName());
			// Two entries with the same solution and the same mode abort the whole scan with an
			// exception, unlike parse errors, which are skipped.
			if (existedSolutionExtension != null
					&& existedSolutionExtension.getDeploymentMode() == solutionExtension.getDeploymentMode()) {
				throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个部署模式同为%s的%s方案扩展！",
						solutionExtension.getDeploymentMode(), solutionExtension.getSolutionName()));
			}
			// 同一方案的扩展以Package部署模式的优先
			if (existedSolutionExtension == null
					|| solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
				// Example: a Source directory found first is replaced by a later Package of the
				// same name, while a Source found after a Package is dropped.
				solutionExtensions.put(solutionExtension.getSolutionName(), solutionExtension);
			}
		}
		return new ArrayList<>(solutionExtensions.values());
	}

	public SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionFile) throws IOException {
		SolutionExtensionDefinition solutionExtension;
		String fileName = solutionExtensionFile.getName();
		if (isExtensionFile(solutionExtensionFile)) {
			// Strips the package suffix to get the fallback name. Example: a file named Sales
			// followed by the suffix gives Sales.
			String solutionName = fileName.substring(0,
					fileName.length() - SolutionExtensionConstants.SOLUTION_EXTENSION_PACKAGE_SUFFIX.length());
			File tempDir = new File(FileUtils.getTempDirectory(), String.format("unpackextensions/%s", solutionName));
			// Deletes any earlier unpack of the same name, so stale files from an older package do
			// not mix with the new contents.
			if (tempDir.exists()) {
				FileUtils.forceDelete(tempDir);
			}
			tempDir.mkdirs();
			ZipUtil.unZipFiles(solutionExtensionFile.getAbsolutePath(), tempDir.getAbsolutePath());
			solutionExtension = resolveExtensionDir(tempDir, solutionName);
			// The mode is set after resolveExtensionDir returns, and that method builds a fresh
			// definition on every call.
			solutionExtension.setDeploymentMode(SolutionExtensionDeploymentMode.Package);
		} else if (isExtensionDir(solutionExtensionFile)) {
			solutionExtension = resolveExtensionDir(solutionExtensionFile, fileName);
			solutionExtension.setDeploymentMode(SolutionExtensionDeploymentMode.Source);
		} else {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("解析方案扩展错误：%s并不符合方案扩展规范！", solutionExtensionFile.getAbsolutePath()));
		}
		return solutionExtension;
	}

	public boolean isExtensionDir(File file) {
		File modelDir = new File(file, SolutionExtensionConstants.EXTENSION_MODEL_DIR_NAME);
		// All four checks must hold; the config file may be at the top of the directory or inside
		// model.
		return file.isDirectory() && new File(file, SolutionExtensionConstants.EXTENSION_BINARY_DIR_NAME).isDirectory()
				&& new File(modelDir, "got").isDirectory()
				&& (new File(file, SolutionExtensionConstants.SOLUTION_EXTENSION_CONFIG_FILE).isFile()
						|| new File(modelDir, SolutionExtensionConstants.SOLUTION_EXTENSION_CONFIG_FILE).isFile());
	}

	public boolean isExtensionFile(File file) {
		return file.isFile() && file.getName().endsWith(SolutionExtensionConstants.SOLUTION_EXTENSION_PACKAGE_SUFFIX);
	}

	/**
	 * @param defaultSolutionName 扩展定义中未写方案名时使用的方案名（扩展目录名或扩展包名）
	 */
	private SolutionExtensionDefinition resolveExtensionDir(File extensionDir, String defaultSolutionName) throws IOException {
		File modelDir = new File(extensionDir, SolutionExtensionConstants.EXTENSION_MODEL_DIR_NAME);
		File[] gotPackageFiles = modelDir.listFiles(
				file -> file.isFile() && file.getName().endsWith(SolutionExtensionConstants.GOT_PACKAGE_SUFFIX));
		// More than one package in model is an error; with none, model is used as it is.
		if (gotPackageFiles != null && gotPackageFiles.length > 1) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案扩展目录结构错误，模型目录下存在多个%s文件：%s",
					SolutionExtensionConstants.GOT_PACKAGE_SUFFIX, extensionDir.getAbsolutePath()));
		}
		if (gotPackageFiles != null && gotPackageFiles.length == 1) {
			// Each resolution unpacks into a new random directory, and the model directory
			// recorded in the definition points there instead of the extension's own model folder.
			File unpackGOTDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
			unpackGOTDir.mkdirs();
			ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), unpackGOTDir.getAbsolutePath());
			modelDir = unpackGOTDir;
		}
		// A top-level config file takes precedence over the one in model or in the unpacked
		// package.
		File configFile = new File(extensionDir, SolutionExtensionConstants.SOLUTION_EXTENSION_CONFIG_FILE);
		if (!configFile.isFile()) {
			configFile = new File(modelDir, SolutionExtensionConstants.SOLUTION_EXTENSION_CONFIG_FILE);
		}
		Element root = FileUtils.readFileToDocument(configFile).getRootElement();
		String solutionName = root.elementTextTrim("solutionName");
		String version = root.elementTextTrim("version");

		SolutionExtensionDefinition solutionExtension = new SolutionExtensionDefinition();
		// A blank or missing solutionName falls back to the given default; frameworkVersion has no
		// fallback and is null when the element is absent.
		solutionExtension.setSolutionName(StringUtils.isBlank(solutionName) ? defaultSolutionName : solutionName);
		solutionExtension.setExtensionVersion(StringUtils.isBlank(version)
				? SolutionExtensionConstants.SOLUTION_EXTENSION_DEFAULT_VERSION : version);
		solutionExtension.setFrameworkVersion(root.elementTextTrim("frameworkVersion"));
		solutionExtension.setSolutionExtensionDir(extensionDir.getAbsolutePath());
		solutionExtension.setExtensionModelDir(modelDir.getAbsolutePath());
		// The binary directory is always under the extension directory itself, which for a package
		// is the unpacked temp directory.
		solutionExtension.setExtensionBinaryDir(
				new File(extensionDir, SolutionExtensionConstants.EXTENSION_BINARY_DIR_NAME).getAbsolutePath());
		return solutionExtension;
	}
}
