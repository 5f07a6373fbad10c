/*
 * Declares the layer operations and the edit scope, which switchEditScope sets by layer, solution,
 * solution plugin and user.
 */
package dravedor.designer.services;

import java.util.List;

/**
 * 层服务：编辑范围（层、方案、方案插件、用户）以及层的创建、回收与打包
 */
public interface LayerService {
	String getCurrentLayer();

	String getCurrentSolutionName();

	String getCurrentSolutionPluginName();

	String getCuurentUserId();

	List<String> getLayers();

	void createLayer(String namespace, String layer, String label, boolean enableSpec);

	Object recycleLayer(String layer);

	void packLayer(String layer, String version, boolean multiLayer);

	List<String> getCanEditLayerList();

	List<String> getCanEditSolutionList();

	List<String> getSolutionListForSourcePlugin();

	/**
	 * Takes a solution name, so the plugin choices depend on the solution picked first.
	 */
	List<String> getCanEditSolutionPluginList(String solutionName);

	List<String> getCanEditExtensionList();

	void switchEditScope(String layerName, String solutionName, String solutionPluginName, String userId);
}
