/*
 * Finds the nearest layer below the one that last modified an entity where a file with the same
 * entity name and id exists. findUnderlyingEntity loads the current entity from GOTManager and
 * reads its name and modifiedLayer. It then steps down the lower-layer chain, asking getEntityFile
 * for a candidate file in each layer. Both public methods share this search: one returns the layer
 * name, the other the entity element read from that layer.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * 分层实体管理：从实体的修改层往下逐层查找定义了该实体（同ID的实体文件）的层
 */
public class LayeredEntityManagerImpl implements LayeredEntityManager {

	@Override
	public String getEntityUnderlyingLayer(EntityType entityType, String entityId) {
		Map.Entry<String, Element> underlyingEntity = findUnderlyingEntity(entityType, entityId);
		// NO_MORE_LAYER means no lower definition was found; this covers an unknown id as well as
		// an entity defined only in its modifying layer.
		return underlyingEntity == null ? LayerConstants.NO_MORE_LAYER : underlyingEntity.getKey();
	}

	@Override
	public Element getRevertalbeEntity(EntityType entityType, String entityId) {
		Map.Entry<String, Element> underlyingEntity = findUnderlyingEntity(entityType, entityId);
		return underlyingEntity == null ? null : underlyingEntity.getValue();
	}

	/**
	 * @return 实体修改层之下最近的定义了该实体的层及其中的实体，没有时返回null
	 */
	private Map.Entry<String, Element> findUnderlyingEntity(EntityType entityType, String entityId) {
		Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		if (entityElement == null) {
			return null;
		}
		String entityName = entityElement.attributeValue("name");
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getLayer(entityElement.attributeValue("modifiedLayer"));
		// The modifying layer itself is never checked, because each pass first moves down one
		// layer. The loop ends once the current layer has no lower layer or no modifying layer was
		// found.
		while (layer != null && !LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer())) {
			layer = layerDefinationManager.getLayer(layer.getLowerLayer());
			File entityFile = getEntityFile(layer, entityType, entityName);
			if (entityFile != null && entityFile.isFile()) {
				Element underlyingEntity = FileUtils.readFileToDocument(entityFile).getRootElement();
				// A file that matches by name but carries a different id is ignored, and the
				// search continues further down.
				if (entityId.equals(underlyingEntity.attributeValue("id"))) {
					return new AbstractMap.SimpleEntry<>(layer.getLayerName(), underlyingEntity);
				}
			}
		}
		return null;
	}

	private File getEntityFile(LayerDefination layer, EntityType entityType, String entityName) {
		String layerName = layer.getLayerName();
		// For the solution plugin layer, the file comes from the plugin currently set in
		// LayerChainContext and is looked up by entity name; a missing plugin gives null.
		if (LayerConstants.SOLUTION_PLUGIN_LAYER.equals(layerName) && LayerChainContext.getCurrentSolutionPluginName() != null) {
			SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugin(LayerChainContext.getCurrentSolutionPluginName());
			return solutionPlugin == null ? null : solutionPlugin.getEntityFiles(entityType).get(entityName);
		}
		// Any layer other than the solution, solution extension and solution plugin layers must
		// have a got/<type path> folder in its model directory; otherwise it counts as holding no
		// entity of that type.
		if (!LayerConstants.SOLUTION_LAYER.equals(layerName) && !LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName)
				&& !LayerConstants.SOLUTION_PLUGIN_LAYER.equals(layerName) && !new File(layer.getLayerModelDir(),
						"got/" + GOTDom4jUtils.getEntityTypeRelativePath(entityType)).isDirectory()) {
			return null;
		}
		return layer.getEntityFile(entityType, entityName);
	}
}
