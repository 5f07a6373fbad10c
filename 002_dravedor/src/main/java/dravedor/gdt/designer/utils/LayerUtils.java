/*
 * Decides whether one layer lies above or below another by comparing the numeric levels that
 * LayerDefinationManager reports. If either layer is null, both checks return false. The same
 * happens when solution layers are excluded and either layer is one of them. Each check looks the
 * levels up again on every call.
 */
package dravedor.gdt.designer.utils;

import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.Arrays;
import java.util.List;

/**
 * 按层链中的层级比较两个层的上下关系：最下层为0，方案层、方案插件层、方案扩展层为4、5、6
 */
public final class LayerUtils {

	/**
	 * These are the layers that comparable rejects when includeSolutionLayers is false.
	 */
	private static final List<String> SOLUTION_LAYERS = Arrays.asList(LayerConstants.SOLUTION_LAYER,
			LayerConstants.SOLUTION_PLUGIN_LAYER, LayerConstants.SOLUTION_EXTENSION_LAYER);

	private LayerUtils() {
	}

	/**
	 * @param baseLayer 基准层
	 * @param layer 比较的层
	 * @param includeSolutionLayers 是否比较方案层、方案插件层、方案扩展层，否时两者之一为方案类层即返回false
	 * @param includeEqual 同一层级是否算作下层
	 * @return layer是否为baseLayer的下层
	 */
	public static boolean isLowerLayer(String baseLayer, String layer, boolean includeSolutionLayers, boolean includeEqual) {
		if (!comparable(baseLayer, layer, includeSolutionLayers)) {
			return false;
		}
		// A smaller level means a lower layer. For example, a base level of 3 and a layer level of
		// 1 give 2, so the result is true; equal levels give 0 and count only with includeEqual.
		int difference = getLayerLevel(baseLayer) - getLayerLevel(layer);
		return difference > 0 || (includeEqual && difference == 0);
	}

	/**
	 * @param baseLayer 基准层
	 * @param layer 比较的层
	 * @param includeSolutionLayers 是否比较方案层、方案插件层、方案扩展层，否时两者之一为方案类层即返回false
	 * @param includeEqual 同一层级是否算作上层
	 * @return layer是否为baseLayer的上层
	 */
	public static boolean isUpperLayer(String baseLayer, String layer, boolean includeSolutionLayers, boolean includeEqual) {
		if (!comparable(baseLayer, layer, includeSolutionLayers)) {
			return false;
		}
		// This is the mirror of isLowerLayer. For example, a base level of 1 and a layer level of
		// 3 give 2, so the layer is upper.
		int difference = getLayerLevel(layer) - getLayerLevel(baseLayer);
		return difference > 0 || (includeEqual && difference == 0);
	}

	private static boolean comparable(String baseLayer, String layer, boolean includeSolutionLayers) {
		if (baseLayer == null || layer == null) {
			return false;
		}
		// For example, with includeSolutionLayers false and baseLayer equal to the solution layer,
		// the result is false whatever the levels are.
		return includeSolutionLayers || !(SOLUTION_LAYERS.contains(baseLayer) || SOLUTION_LAYERS.contains(layer));
	}

	private static int getLayerLevel(String layerName) {
		return ObjectContainer.getInstance(LayerDefinationManager.class).getLayerLevel(layerName);
	}
}
