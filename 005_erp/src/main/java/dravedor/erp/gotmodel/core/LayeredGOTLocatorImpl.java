/*
 * Collects GOT entity definitions across the layer chain, walking up from the root layer through
 * each layer's upper-layer name. Each public method rebuilds that chain and filters it through
 * hasEntities. It then asks each remaining LayerDefination for the requested entity type. The map
 * methods go bottom-up and getEntityFile searches top-down, so in both cases the highest layer
 * wins.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按层链从下至上读取各层的GOT实体；方案层、方案插件层、方案扩展层的实体来自其下的各方案、插件、扩展，
 * 其它层的某类型实体目录不存在时该层没有该类型的实体
 */
public class LayeredGOTLocatorImpl implements GOTLocator {

	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		Map<String, String> entityDocumentMap = new LinkedHashMap<>();
		for (LayerDefination layer : getLayers()) {
			if (hasEntities(layer, entityType)) {
				// putAll in bottom-up order lets a higher layer overwrite a lower layer's entry
				// with the same name, while the LinkedHashMap keeps that name's first position.
				entityDocumentMap.putAll(layer.getEntityDocumentMap(entityType));
			}
		}
		return entityDocumentMap;
	}

	public File getEntityFile(EntityType entityType, String entityName) {
		List<LayerDefination> layers = getLayers();
		// Reversing is harmless to other callers because getLayers builds a fresh list on each
		// call, and here the topmost layer is checked first.
		Collections.reverse(layers);
		for (LayerDefination layer : layers) {
			File entityFile = hasEntities(layer, entityType) ? layer.getEntityFile(entityType, entityName) : null;
			if (entityFile != null) {
				return entityFile;
			}
		}
		return null;
	}

	public Map<String, File> getEntityFiles(EntityType entityType) {
		Map<String, File> entityFiles = new LinkedHashMap<>();
		for (LayerDefination layer : getLayers()) {
			if (hasEntities(layer, entityType)) {
				entityFiles.putAll(layer.getEntityFiles(entityType));
			}
		}
		return entityFiles;
	}

	/**
	 * @return 从下至上的层链
	 */
	private List<LayerDefination> getLayers() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		List<LayerDefination> layers = new ArrayList<>();
		LayerDefination layer = layerDefinationManager.getRootLayer();
		while (layer != null) {
			layers.add(layer);
			// The walk stops when a layer names NO_MORE_LAYER as its upper layer, or when getLayer
			// returns null for the named layer.
			layer = LayerConstants.NO_MORE_LAYER.equals(layer.getUpperLayer()) ? null
					: layerDefinationManager.getLayer(layer.getUpperLayer());
		}
		return layers;
	}

	private boolean hasEntities(LayerDefination layer, EntityType entityType) {
		String layerName = layer.getLayerName();
		// Solution, solution-plugin and solution-extension layers always count; any other layer
		// counts only if <model dir>/got/<entity-type relative path> is an existing directory.
		return LayerConstants.SOLUTION_LAYER.equals(layerName) || LayerConstants.SOLUTION_PLUGIN_LAYER.equals(layerName)
				|| LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName)
				|| new File(new File(layer.getLayerModelDir(), "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType))
						.isDirectory();
	}
}
