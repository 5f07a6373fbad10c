/*
 * Allows editing a layer only when the chain knows it and it is deployed as source; a null name or
 * an unknown layer is refused.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 基于部署模式的层编辑权限：层链中以源码形式部署的层可编辑
 */
public class SourceBasedLayerAuthorizationManagerImpl implements LayerAuthorizationManager {

	@Override
	public boolean canEdit(String layerName) {
		if (layerName == null) {
			return false;
		}
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		return layer != null && layer.getDeploymentMode() == LayerDeploymentMode.Source;
	}
}
