/*
 * Discovers solution plugins under a root directory whose subdirectories are solutions. Each
 * solution holds plugin directories (source deployment) or .plugin zip files (package deployment),
 * and each becomes a SolutionPluginDefinition. resolveSolutionPlugins walks the two levels, hands
 * every candidate to resolveSolutionPlugin and keeps one definition per plugin name. Packages are
 * unzipped into the temp directory and then read by resolveSolutionPluginDir exactly like source
 * directories; only the deployment mode set afterwards differs. resolveSolutionPluginDir reads
 * ApplicationPlugin.xml and may swap the model directory for an unpacked GOT package.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class SolutionPluginResolverImpl implements SolutionPluginResolver {
	private static Logger log = Logger.getLogger(SolutionPluginResolverImpl.class);

	/**
	 * Only regular files whose name ends with this suffix count as plugin packages; a directory
	 * with this ending does not.
	 */
	private static final String PLUGIN_PACKAGE_SUFFIX = ".plugin";

	private static final String PLUGIN_CONFIG_FILE = "ApplicationPlugin.xml";

	/**
	 * Keyed by plugin name. LinkedHashMap keeps the position of the first definition seen for a
	 * name, even when a later Package definition replaces it.
	 */
	public List<SolutionPluginDefinition> resolveSolutionPlugins(String solutionPluginsPath) throws IOException {
		log.info(String.format("开始解析方案插件，方案插件的根目录为：%s", solutionPluginsPath));
		Map<String, SolutionPluginDefinition> solutionPlugins = new LinkedHashMap<>();
		// listFiles yields null when the path is missing or is not a directory, so the scan then
		// returns an empty list instead of failing.
		File[] solutionDirs = new File(solutionPluginsPath).listFiles(File::isDirectory);
		for (File solutionDir : solutionDirs == null ? new File[0] : solutionDirs) {
			File[] files = solutionDir.listFiles(file -> isSolutionPluginFile(file) || isSolutionPluginDir(file));
			for (File file : files == null ? new File[0] : files) {
				SolutionPluginDefinition solutionPlugin;
				// A plugin that fails to resolve is logged and skipped, so one bad entry does not
				// stop the scan. The duplicate check below sits outside this try, so its exception
				// aborts the whole call.
				try {
					solutionPlugin = resolveSolutionPlugin(file);
				} catch (Exception e) {
					log.warn(String.format("方案插件解析错误：%s", file.getAbsolutePath()), e);
					continue;
				}
				SolutionPluginDefinition existedSolutionPlugin = solutionPlugins.get(solutionPlugin.getName());
				// For one name: Source then Package keeps the Package, and Package then Source
				// also keeps the Package. Two definitions with the same mode throw, even when they
				// come from different solution directories.
				if (existedSolutionPlugin != null && existedSolutionPlugin.getDeploymentMode() == solutionPlugin.getDeploymentMode()) {
					throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个部署模式同为%s的%s方案插件！",
							solutionPlugin.getDeploymentMode(), solutionPlugin.getName()));
				}
				// 同名插件以Package部署模式的优先
				if (existedSolutionPlugin == null || solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
					solutionPlugins.put(solutionPlugin.getName(), solutionPlugin);
				}
			}
		}
		return new ArrayList<>(solutionPlugins.values());
	}

	public SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginFile) throws IOException {
		SolutionPluginDefinition solutionPlugin;
		if (isSolutionPluginFile(solutionPluginFile)) {
			// A package named crm.plugin unpacks to <temp>/unpackplugins/crm. A leftover directory
			// from an earlier unpack is deleted first so stale files cannot leak in. The binary
			// directory of the resulting definition points into this temp copy.
			File tempDir = new File(FileUtils.getTempDirectory(), String.format("unpackplugins/%s",
					FilenameUtils.getBaseName(solutionPluginFile.getName())));
			if (tempDir.exists()) {
				FileUtils.forceDelete(tempDir);
			}
			tempDir.mkdirs();
			ZipUtil.unZipFiles(solutionPluginFile.getAbsolutePath(), tempDir.getAbsolutePath());
			solutionPlugin = resolveSolutionPluginDir(tempDir);
			solutionPlugin.setDeploymentMode(SolutionPluginDeploymentMode.Package);
		} else if (isSolutionPluginDir(solutionPluginFile)) {
			solutionPlugin = resolveSolutionPluginDir(solutionPluginFile);
			solutionPlugin.setDeploymentMode(SolutionPluginDeploymentMode.Source);
		} else {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("解析方案插件错误：%s并不符合方案插件规范！", solutionPluginFile.getAbsolutePath()));
		}
		return solutionPlugin;
	}

	public boolean isSolutionPluginDir(File file) {
		File modelDir = new File(file, LayerConstants.LAYER_MODEL_DIR_NAME);
		// All four checks must hold: the path is a directory, it has a binary directory, its model
		// directory has a got subdirectory, and the config file sits in either the root or the
		// model directory.
		return file.isDirectory() && new File(file, LayerConstants.LAYER_BINARY_DIR_NAME).isDirectory() && new File(modelDir, "got").isDirectory()
				&& (new File(file, PLUGIN_CONFIG_FILE).isFile() || new File(modelDir, PLUGIN_CONFIG_FILE).isFile());
	}

	public boolean isSolutionPluginFile(File file) {
		return file.isFile() && file.getName().endsWith(PLUGIN_PACKAGE_SUFFIX);
	}

	private SolutionPluginDefinition resolveSolutionPluginDir(File solutionPluginDir) throws IOException {
		File modelDir = new File(solutionPluginDir, LayerConstants.LAYER_MODEL_DIR_NAME);
		File[] gotPackageFiles = modelDir.listFiles(file -> file.isFile() && file.getName().endsWith(LayerConstants.GOT_PACKAGE_SUFFIX));
		// Zero or one GOT package is allowed. With exactly one, its unzipped content replaces the
		// model directory, both for the config-file fallback below and for the definition's model
		// directory.
		if (gotPackageFiles != null && gotPackageFiles.length > 1) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件目录结构错误，模型目录下存在多个%s文件：%s", LayerConstants.GOT_PACKAGE_SUFFIX,
					solutionPluginDir.getAbsolutePath()));
		}
		if (gotPackageFiles != null && gotPackageFiles.length == 1) {
			File unpackGOTDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
			unpackGOTDir.mkdirs();
			ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), unpackGOTDir.getAbsolutePath());
			modelDir = unpackGOTDir;
		}
		File configFile = new File(solutionPluginDir, PLUGIN_CONFIG_FILE);
		if (!configFile.isFile()) {
			configFile = new File(modelDir, PLUGIN_CONFIG_FILE);
		}
		Element root = FileUtils.readFileToDocument(configFile).getRootElement();
		String name = root.elementTextTrim("name");
		String solutionName = root.elementTextTrim("solutionName");
		// name and solutionName are mandatory; a blank version or solutionVersion falls back to
		// LAYER_DEFAULT_VERSION.
		if (StringUtils.isBlank(name) || StringUtils.isBlank(solutionName)) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("方案插件的定义不合法，缺少name或solutionName：%s", configFile.getAbsolutePath()));
		}
		SolutionPluginDefinition solutionPlugin = new SolutionPluginDefinition();
		solutionPlugin.setName(name);
		solutionPlugin.setSolutionName(solutionName);
		solutionPlugin.setVersion(StringUtils.defaultIfBlank(root.elementTextTrim("version"), LayerConstants.LAYER_DEFAULT_VERSION));
		solutionPlugin.setSolutionVersion(StringUtils.defaultIfBlank(root.elementTextTrim("solutionVersion"), LayerConstants.LAYER_DEFAULT_VERSION));
		Element layerDependencies = root.element("layerDependencies");
		if (layerDependencies != null) {
			// Every child element becomes a dependency whatever its tag. A missing namespace
			// becomes an empty string, while a missing layer or version stays null.
			for (Element dependencyElement : (List<Element>) layerDependencies.elements()) {
				SolutionLayerDependency dependency = new SolutionLayerDependency();
				dependency.setLayerName(dependencyElement.elementText("layer"));
				dependency.setNamespace(StringUtils.defaultString(dependencyElement.elementText("namespace")));
				dependency.setLayerVersion(dependencyElement.elementText("version"));
				solutionPlugin.getSolutionPluginLayerDependencies().add(dependency);
			}
		}
		solutionPlugin.setPluginModelDir(modelDir);
		solutionPlugin.setPluginBinaryDir(new File(solutionPluginDir, LayerConstants.LAYER_BINARY_DIR_NAME));
		return solutionPlugin;
	}
}
