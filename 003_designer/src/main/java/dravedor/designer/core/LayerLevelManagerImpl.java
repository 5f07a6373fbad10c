/*
 * Answers layer levels by asking the framework's LayerDefinationManager, fetched from
 * ObjectContainer on each call, so levels always follow the currently resolved layer chain.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 按层链计算层级：最下层为0，往上逐层加1；方案层、方案插件层、方案扩展层固定为4、5、6
 */
public class LayerLevelManagerImpl implements LayerLevelManager {

	@Override
	public int getLayerLevel(String layerName) {
		return ObjectContainer.getInstance(LayerDefinationManager.class).getLayerLevel(layerName);
	}
}
