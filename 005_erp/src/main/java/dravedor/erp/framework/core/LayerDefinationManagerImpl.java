/*
 * The chain is held top-down: index 0 is the current layer and the last index is the root. Reads
 * go through the synchronized getLayers, which resolves on first use, while resolveLayers replaces
 * the whole list on each call.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;
import java.util.List;

/**
 * 层级定义的管理：首次使用时解析{@link LayerLocator#getLayersRoot()}下的层链
 */
public class LayerDefinationManagerImpl implements LayerDefinationManager {
	/** 从上至下的层链 */
	private List<LayerDefination> layers;

	public synchronized void resolveLayers() {
		try {
			layers = ObjectContainer.getInstance(LayerResolver.class)
					.resolveLayers(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsolutePath());
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析层链时出现错误", e);
		}
	}

	private synchronized List<LayerDefination> getLayers() {
		if (layers == null) {
			resolveLayers();
		}
		return layers;
	}

	public LayerDefination getCurrentLayer() {
		return getLayers().get(0);
	}

	public LayerDefination getRootLayer() {
		List<LayerDefination> layers = getLayers();
		return layers.get(layers.size() - 1);
	}

	public LayerDefination getLayer(String layerName) {
		return getLayers().stream().filter(layer -> layer.getLayerName().equals(layerName)).findFirst().orElse(null);
	}

	public boolean layerExists(String layerName) {
		return getLayer(layerName) != null;
	}

	public int getLayerLevel(String layerName) {
		// String.valueOf turns a null name into the text null so the switch does not throw; the
		// chain lookup then fails with an ERPException.
		switch (String.valueOf(layerName)) {
		case LayerConstants.SOLUTION_LAYER:
			return LayerConstants.SOLUTION_LAYER_LEVEL;
		case LayerConstants.SOLUTION_PLUGIN_LAYER:
			return LayerConstants.SOLUTION_PLUGIN_LAYER_LEVEL;
		case LayerConstants.SOLUTION_EXTENSION_LAYER:
			return LayerConstants.SOLUTION_EXTENSION_LAYER_LEVEL;
		default:
			LayerDefination layer = getLayer(layerName);
			if (layer == null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("层链中不存在%s层", layerName));
			}
			List<LayerDefination> layers = getLayers();
			// Levels count from the bottom. In a chain of five layers, the root at index 4 gets 5
			// - 1 - 4 = 0 and the top at index 0 gets 4.
			return layers.size() - 1 - layers.indexOf(layer);
		}
	}
}
