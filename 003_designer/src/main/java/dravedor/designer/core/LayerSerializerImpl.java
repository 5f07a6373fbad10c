/*
 * Packs a source-deployed layer into a .lyr archive under the BakProject folder of the environment
 * root; when multiLayer is set, the source-deployed layers beneath it are packed as well.
 * packLayer validates the layer and the version, then collects layers by walking down the
 * lower-layer chain. It writes the version into the requested layer's config, calls pack once per
 * collected layer and finally resolves the layer definitions again. pack stages each archive in
 * its own temporary folder. There the source packer fills the binary folder and the model is
 * zipped into a .got file, and both go into the archive before the folder is deleted.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 层序列化：在&lt;工启根目录&gt;/BakProject下生成layer_&lt;层名&gt;.lyr层包：model/layer_&lt;层名&gt;.got模型包（Layer.xml与模型），
 * binary下的层类包layer_&lt;层名&gt;.jar、源码包、JavaDoc包与lib下的依赖库
 */
public class LayerSerializerImpl implements LayerSerializer {
	private static Logger log = Logger.getLogger(LayerSerializerImpl.class);

	/**
	 * Validation comes before anything is written: an unknown layer, a solution-type layer, a
	 * non-source layer or a blank version each stops the call with a WARN exception.
	 */
	@Override
	public void packLayer(String layerName, String version, boolean multiLayer) {
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = getSourceLayer(layerName);
		if (version == null || version.trim().isEmpty()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层的打包版本不允许为空", layerName));
		}
		List<LayerDefination> layers = new ArrayList<>();
		layers.add(layer);
		// Walks down while multiLayer is true until a layer reports NO_MORE_LAYER. Non-source
		// layers are skipped, but the walk continues past them, so a chain of A, B (packaged) and
		// C (source) yields A and C.
		for (LayerDefination lowerLayer = layer; multiLayer && !LayerConstants.NO_MORE_LAYER.equals(lowerLayer.getLowerLayer());) {
			lowerLayer = definationManager.getLayer(lowerLayer.getLowerLayer());
			if (lowerLayer.getDeploymentMode() == LayerDeploymentMode.Source) {
				layers.add(lowerLayer);
			}
		}

		// Only the requested layer's config gets the trimmed version; the configs of lower layers
		// are not modified here.
		setLayerVersion(layer, version.trim());
		File targetDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject");
		for (LayerDefination packLayer : layers) {
			pack(packLayer, targetDir);
		}
		// Resolves the layer definitions again only after every archive has been written.
		definationManager.resolveLayers();
	}

	private LayerDefination getSourceLayer(String layerName) {
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		if (layer == null || LayerConstants.SOLUTION_LAYER.equals(layerName) || LayerConstants.SOLUTION_PLUGIN_LAYER.equals(layerName)
				|| LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层链中不存在可打包的%s层", layerName));
		}
		if (layer.getDeploymentMode() != LayerDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层不是源码形式部署，不允许打包", layerName));
		}
		return layer;
	}

	/**
	 * Uses the config file in the layer directory when it is a regular file, otherwise the one in
	 * the model directory, without checking that the fallback exists.
	 */
	private File getLayerConfigFile(LayerDefination layer) {
		File configFile = new File(layer.getLayerDir(), LayerConstants.LAYER_CONFIG_FILE);
		return configFile.isFile() ? configFile : new File(layer.getLayerModelDir(), LayerConstants.LAYER_CONFIG_FILE);
	}

	private void setLayerVersion(LayerDefination layer, String version) {
		File configFile = getLayerConfigFile(layer);
		Document document = FileIOXML.loadDocument(configFile.getAbsolutePath());
		Element versionElement = document.getRootElement().element("version");
		// When the root has no version element, one is appended, so the call also works on configs
		// that lack it.
		if (versionElement == null) {
			versionElement = document.getRootElement().addElement("version");
		}
		versionElement.setText(version);
		// A failed save stops packing with an ERROR before any archive is built.
		if (!FileIOXML.saveDocument(configFile.getAbsolutePath(), document)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("修改%s层的版本错误", layer.getLayerName()));
		}
	}

	private void pack(LayerDefination layer, File targetDir) {
		String layerName = layer.getLayerName();
		log.info(String.format("开始打包%s层", layerName));
		// Each pack gets its own UUID-named staging folder, so repeated packs never share files;
		// the finally block removes it even when packing fails.
		File workDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		File binaryDir = new File(workDir, LayerConstants.LAYER_BINARY_DIR_NAME);
		try {
			// The binary folder must be filled before it is added to the archive entries below.
			ObjectContainer.getInstance(LayerSourcePacker.class).packLayerSource(layerName, binaryDir);

			String gotName = String.format("layer_%s%s", layerName, LayerConstants.GOT_PACKAGE_SUFFIX);
			// Insertion order is kept, so the model .got entry is added to the archive before the
			// binary folder.
			Map<String, File> entries = new LinkedHashMap<>();
			entries.put(LayerConstants.LAYER_MODEL_DIR_NAME + "/" + gotName,
					LayerProjectHelper.zipModel(getLayerConfigFile(layer), new File(layer.getLayerModelDir()), new File(workDir, gotName)));
			entries.put(LayerConstants.LAYER_BINARY_DIR_NAME, binaryDir);
			File packageFile = new File(targetDir, String.format("layer_%s%s", layerName, LayerConstants.LAYER_PACKAGE_SUFFIX));
			LayerProjectHelper.zip(packageFile, entries);
			log.info(String.format("成功打包%s层：%s", layerName, packageFile.getAbsolutePath()));
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}
}
