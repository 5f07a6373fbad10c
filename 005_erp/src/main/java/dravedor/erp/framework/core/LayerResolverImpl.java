/*
 * Builds the layer chain from the entries of one root directory. Each qualifying directory or
 * layer package is parsed into a LayerDefination. A package beats a source directory of the same
 * name, while two entries of the same mode are an error. linkLayers then walks upward from the
 * layer whose lower layer is NO_MORE_LAYER, and the solution layers are stacked on top from fixed
 * directories. Finally the upper links are filled in and the list is reversed, so callers receive
 * it top-down.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 层解析器：层以目录（源码部署）或.lyr层包（打包部署）放在层部署根目录下，
 * 层定义文件Layer.xml位于层目录或其model目录（model目录下的.got包）中；
 * 层部署根目录下存在app、plg、ext目录时，依次在层链顶端加上方案层、方案插件层、方案扩展层
 */
public class LayerResolverImpl implements LayerResolver {
	private static Logger log = Logger.getLogger(LayerResolverImpl.class);

	/**
	 * The order matters: index 0 must be the solution layer, which the plugin and extension layers
	 * depend on. SOLUTION_LAYER_LABELS is indexed in parallel.
	 */
	private static final String[] SOLUTION_LAYERS = { LayerConstants.SOLUTION_LAYER,
			LayerConstants.SOLUTION_PLUGIN_LAYER, LayerConstants.SOLUTION_EXTENSION_LAYER };

	private static final String[] SOLUTION_LAYER_LABELS = { "方案层", "方案插件层", "方案扩展层" };

	public List<LayerDefination> resolveLayers(String layersPath) throws IOException {
		log.info(String.format("开始解析层，层的根目录为：%s", layersPath));
		File layersRoot = new File(layersPath);
		// listFiles returns null when the path is not a readable directory, and that case is
		// reported as an invalid root.
		File[] files = layersRoot.listFiles();
		if (files == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("指定的路径并不是一个合法的层定义根目录：%s", layersPath));
		}
		Map<String, LayerDefination> layers = new LinkedHashMap<>();
		for (File file : files) {
			LayerDefination layer;
			// Directories named like a solution layer are skipped here and added later by
			// defineSolutionLayer.
			if (file.isDirectory() && !isSolutionLayer(file.getName()) && isLayerDir(file)) {
				layer = resolveLayerDir(file);
				layer.setLayerDeploymentMode(LayerDeploymentMode.Source);
			} else if (file.isFile() && file.getName().endsWith(LayerConstants.LAYER_PACKAGE_SUFFIX)) {
				layer = resolveLayerPackage(file);
				layer.setLayerDeploymentMode(LayerDeploymentMode.Package);
			} else {
				continue;
			}
			LayerDefination existedLayer = layers.get(layer.getLayerName());
			// Two sources or two packages with the same name fail. With one of each, the package
			// replaces or blocks the source, whatever the listing order.
			if (existedLayer != null && existedLayer.getDeploymentMode() == layer.getDeploymentMode()) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("系统中存在两个部署模式同为%s的%s层！",
						layer.getDeploymentMode(), layer.getLayerName()));
			}
			if (existedLayer == null || layer.getDeploymentMode() == LayerDeploymentMode.Package) {
				layers.put(layer.getLayerName(), layer);
			}
		}

		List<LayerDefination> chain = linkLayers(layers);
		// 方案插件层、方案扩展层只在方案层存在时加入层链
		boolean solutionLayerExists = false;
		for (int i = 0; i < SOLUTION_LAYERS.length; i++) {
			// Example: with app and ext directories but no plg, app is added and ext stacks
			// directly on app. With only plg and ext, neither is added, because app is missing.
			if (new File(layersRoot, SOLUTION_LAYERS[i]).isDirectory() && (i == 0 || solutionLayerExists)) {
				chain.add(defineSolutionLayer(layersRoot, SOLUTION_LAYERS[i], SOLUTION_LAYER_LABELS[i], chain.get(chain.size() - 1)));
				solutionLayerExists = true;
			}
		}
		for (int i = 0; i < chain.size(); i++) {
			// Upper links are set while the list is still bottom-up, and the top layer gets
			// NO_MORE_LAYER.
			chain.get(i).setUpperLayer(i + 1 < chain.size() ? chain.get(i + 1).getLayerName() : LayerConstants.NO_MORE_LAYER);
		}
		Collections.reverse(chain);
		log.info(String.format("解析得到的层链（从上至下）：%s",
				chain.stream().map(LayerDefination::getLayerName).collect(Collectors.joining(" -> "))));
		return chain;
	}

	/**
	 * 从最下层（下层为NO_MORE_LAYER）开始按下层名称把层连成链
	 *
	 * @return 从下至上的层定义
	 */
	private List<LayerDefination> linkLayers(Map<String, LayerDefination> layers) {
		List<LayerDefination> chain = new ArrayList<>();
		String lowerLayer = LayerConstants.NO_MORE_LAYER;
		while (true) {
			// Copied into an effectively final local so the lambda can capture this iteration's
			// value.
			final String currentLowerLayer = lowerLayer;
			List<LayerDefination> upperLayers = layers.values().stream()
					.filter(layer -> currentLowerLayer.equals(layer.getLowerLayer())).collect(Collectors.toList());
			// A fork above any layer is an error, because the chain must be linear.
			if (upperLayers.size() > 1) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("层链错误，%s层之上存在多个层：%s", currentLowerLayer,
						upperLayers.stream().map(LayerDefination::getLayerName).collect(Collectors.joining(","))));
			}
			if (upperLayers.isEmpty()) {
				break;
			}
			chain.add(upperLayers.get(0));
			lowerLayer = upperLayers.get(0).getLayerName();
		}
		if (chain.isEmpty()) {
			throw new ERPException(ERPExceptionType.ERROR, "层链错误，不存在最下层（下层为" + LayerConstants.NO_MORE_LAYER + "的层）");
		}
		// Layers not reachable from the root are dropped with a warning rather than failing the
		// whole resolution.
		layers.values().stream().filter(layer -> !chain.contains(layer)).forEach(layer -> log.warn(
				String.format("%s层的下层%s不在层链中，忽略该层", layer.getLayerName(), layer.getLowerLayer())));
		return chain;
	}

	private boolean isSolutionLayer(String name) {
		for (String solutionLayer : SOLUTION_LAYERS) {
			if (solutionLayer.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private boolean isLayerDir(File dir) {
		File modelDir = new File(dir, LayerConstants.LAYER_MODEL_DIR_NAME);
		// A directory counts as a layer if Layer.xml is at its top or in model, or if model holds
		// exactly one GOT package. A directory with two packages is skipped here, while
		// resolveLayerDir rejects the same case outright for layer packages.
		return new File(dir, LayerConstants.LAYER_CONFIG_FILE).isFile()
				|| new File(modelDir, LayerConstants.LAYER_CONFIG_FILE).isFile() || listGOTPackages(modelDir).length == 1;
	}

	private File[] listGOTPackages(File modelDir) {
		File[] gotPackages = modelDir.listFiles(
				file -> file.isFile() && file.getName().endsWith(LayerConstants.GOT_PACKAGE_SUFFIX));
		// A missing or unreadable model directory yields an empty array, so callers can test the
		// length directly.
		return gotPackages == null ? new File[0] : gotPackages;
	}

	private LayerDefination resolveLayerPackage(File layerPackage) throws IOException {
		// Unpacks into a temp folder named after the package without its extension. The folder is
		// cleared first so files from an earlier unpack do not mix in, and the layer's directories
		// then point into this temp copy.
		File layerTempDir = new File(FileUtils.getTempDirectory(),
				String.format("unpacklayers/%s", FilenameUtils.getBaseName(layerPackage.getName())));
		if (layerTempDir.exists()) {
			FileUtils.forceDelete(layerTempDir);
		}
		layerTempDir.mkdirs();
		ZipUtil.unZipFiles(layerPackage.getAbsolutePath(), layerTempDir.getAbsolutePath());
		return resolveLayerDir(layerTempDir);
	}

	private LayerDefination resolveLayerDir(File layerDir) throws IOException {
		File modelDir = new File(layerDir, LayerConstants.LAYER_MODEL_DIR_NAME);
		File[] gotPackages = listGOTPackages(modelDir);
		if (gotPackages.length > 1) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层目录结构错误，层模型目录下存在多个%s文件：%s",
					LayerConstants.GOT_PACKAGE_SUFFIX, layerDir.getAbsolutePath()));
		}
		if (gotPackages.length == 1) {
			// Each GOT package unpacks into a fresh random temp directory that replaces modelDir,
			// so the model directory recorded for the layer is the unpacked copy.
			File unpackGOTDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
			unpackGOTDir.mkdirs();
			ZipUtil.unZipFiles(gotPackages[0].getAbsolutePath(), unpackGOTDir.getAbsolutePath());
			modelDir = unpackGOTDir;
		}
		File layerConfigFile = new File(layerDir, LayerConstants.LAYER_CONFIG_FILE);
		// Layer.xml at the top of the layer takes precedence over the copy in the model directory.
		if (!layerConfigFile.isFile()) {
			layerConfigFile = new File(modelDir, LayerConstants.LAYER_CONFIG_FILE);
		}
		Element root = FileUtils.readFileToDocument(layerConfigFile).getRootElement();
		String layerName = root.elementTextTrim("name");
		// Solution layer names are reserved for the layers that defineSolutionLayer generates, so
		// a defined layer using one is rejected.
		if (layerName == null || !layerName.matches(LayerConstants.LAYER_NAME_REGEX) || isSolutionLayer(layerName)) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("层的定义不合法，无效的层名称%s：%s", layerName, layerConfigFile.getAbsolutePath()));
		}
		String lowerLayer = root.elementTextTrim("lowerLayer");
		if (StringUtils.isBlank(lowerLayer)) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("层的定义不合法，未指定下层：%s", layerConfigFile.getAbsolutePath()));
		}

		LayerDefination layer = new LayerDefination();
		layer.setLayerName(layerName);
		layer.setLowerLayer(lowerLayer);
		layer.setLowerLayerVersion(root.elementTextTrim("lowerLayerVersion"));
		layer.setFrameworkVersion(root.elementTextTrim("frameworkVersion"));
		// Optional elements are applied only when non-blank, so blank elements leave those
		// properties untouched.
		if (StringUtils.isNotBlank(root.elementTextTrim("namespace"))) {
			layer.setLayerNamespace(root.elementTextTrim("namespace"));
		}
		if (StringUtils.isNotBlank(root.elementTextTrim("label"))) {
			layer.setLayerLabel(root.elementTextTrim("label"));
		}
		if (StringUtils.isNotBlank(root.elementTextTrim("version"))) {
			layer.setLayerVersion(root.elementTextTrim("version"));
		}
		if (StringUtils.isNotBlank(root.elementTextTrim("enableSpec"))) {
			layer.setEnableSpec(Boolean.parseBoolean(root.elementTextTrim("enableSpec")));
		}
		layer.setLayerDir(layerDir.getAbsolutePath());
		layer.setLayerModelDir(modelDir.getAbsolutePath());
		// The binary directory is taken from the layer directory itself, not from an unpacked
		// model copy.
		layer.setLayerBinaryDir(new File(layerDir, LayerConstants.LAYER_BINARY_DIR_NAME).getAbsolutePath());
		return layer;
	}

	/**
	 * 方案层、方案插件层、方案扩展层没有层定义文件，其下为各方案、插件、扩展
	 */
	private LayerDefination defineSolutionLayer(File layersRoot, String layerName, String layerLabel, LayerDefination lowerLayer) {
		File layerDir = new File(layersRoot, layerName);
		LayerDefination layer = new LayerDefination();
		layer.setLayerName(layerName);
		layer.setLayerLabel(layerLabel);
		// Versions are inherited from the layer below, so every generated layer reports the
		// versions of the topmost defined layer.
		layer.setLowerLayer(lowerLayer.getLayerName());
		layer.setLowerLayerVersion(lowerLayer.getLayerVersion());
		layer.setFrameworkVersion(lowerLayer.getFrameworkVersion());
		layer.setLayerDeploymentMode(LayerDeploymentMode.Source);
		layer.setLayerDir(layerDir.getAbsolutePath());
		layer.setLayerModelDir(new File(layerDir, LayerConstants.LAYER_MODEL_DIR_NAME).getAbsolutePath());
		layer.setLayerBinaryDir(new File(layerDir, LayerConstants.LAYER_BINARY_DIR_NAME).getAbsolutePath());
		return layer;
	}
}
