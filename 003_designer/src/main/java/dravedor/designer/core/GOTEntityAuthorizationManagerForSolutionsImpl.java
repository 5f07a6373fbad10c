/*
 * Decides whether the current layer may edit or delete a GOT entity. It uses the current layer,
 * solution and plugin names from LayerChainContext and the layer levels from LayerLevelManager,
 * and applies the checks in order, stopping at the first refusal.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 支持方案的GOT实体编辑权限：
 * 上层创建的实体不可编辑；下层创建的实体被下层锁定时不可编辑；
 * 方案层、方案插件层、方案扩展层只能编辑当前方案（插件）的实体，其它层不能编辑方案实体
 */
public class GOTEntityAuthorizationManagerForSolutionsImpl implements GOTEntityAuthorizationManager {

	@Override
	public boolean canEdit(Entity entity) {
		String currentLayer = LayerChainContext.getCurrentLayer();
		if (currentLayer == null) {
			return false;
		}
		String createdLayer = entity.getCreatedLayer();
		LayerLevelManager layerLevelManager = ObjectContainer.getInstance(LayerLevelManager.class);
		// An entity created in a higher layer is refused; for example, a plugin-layer entity
		// (level 5) seen from the solution layer (level 4).
		if (layerLevelManager.getLayerLevel(createdLayer) > layerLevelManager.getLayerLevel(currentLayer)) {
			return false;
		}
		// A final entity stays editable only in the layer that created it.
		if (!currentLayer.equals(createdLayer) && entity.isFinal()) {
			return false;
		}
		switch (currentLayer) {
		case LayerConstants.SOLUTION_LAYER:
			// The solution layer may edit only entities that it created itself for the current
			// solution.
			return entity.isSolutionEntity() && LayerConstants.SOLUTION_LAYER.equals(createdLayer)
					&& entity.getSolutionName().equals(LayerChainContext.getCurrentSolutionName());
		case LayerConstants.SOLUTION_PLUGIN_LAYER:
			if (!entity.isSolutionEntity()) {
				return false;
			}
			// In the plugin layer, entities the plugin layer created are matched by plugin name,
			// and all other solution entities by solution name.
			if (LayerConstants.SOLUTION_PLUGIN_LAYER.equals(createdLayer)) {
				return entity.getSolutionPluginName().equals(LayerChainContext.getCurrentSolutionPluginName());
			}
			return entity.getSolutionName().equals(LayerChainContext.getCurrentSolutionName());
		case LayerConstants.SOLUTION_EXTENSION_LAYER:
			return entity.isSolutionEntity() && entity.getSolutionName().equals(LayerChainContext.getCurrentSolutionName());
		default:
			// Framework layers may edit only non-solution entities.
			return !entity.isSolutionEntity();
		}
	}

	/**
	 * 删除（或回退到下层）的权限与编辑相同
	 */
	@Override
	public boolean canDelete(Entity entity) {
		return canEdit(entity);
	}
}
