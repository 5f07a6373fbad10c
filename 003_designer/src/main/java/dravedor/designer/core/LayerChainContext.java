/*
 * Holds the current editing target as static state: the layer, solution, plugin and user id. The
 * getters return null until a switch has succeeded. switchLayerChainEditNode checks the requested
 * target against the layer, solution, plugin and extension managers, then sets all four fields
 * together. Because of this, a failed check leaves the previous target untouched.
 * GOTLayeredIdGeneratorImpl reads the user id from here when an Ids.xml file is kept per user.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;

import java.util.Objects;

/**
 * 当前所编辑环境层属性
 */
public class LayerChainContext {

	/**
	 * The four fields are static, so one editing target is shared by the whole process; they
	 * change only in switchLayerChainEditNode.
	 */
	private static String currentLayer;
	private static String currentSolutionName;
	private static String currentSolutionPluginName;
	private static String currentUserId;
	
	/**
	 * 获取当前所要编辑的层名称
	 */
	public static String getCurrentLayer() {
		return currentLayer;
	}
	
	/**
	 * 获取当前所要编辑的方案名称
	 */
	public static String getCurrentSolutionName() {
		return currentSolutionName;
	}
	
	/**
	 * 获取当前所要编辑的方案插件名称
	 */
	public static String getCurrentSolutionPluginName() {
		return currentSolutionPluginName;
	}
	
	/**
	 * 获取当前所要编辑的用户Id
	 */
	public static String getCurrentUserId() {
		return currentUserId;
	}

	/**
	 * 切换层链环境编辑节点
	 * @param layerName 编辑层
	 * @param solutionName 编辑方案名称
	 * @param solutionPluginName 编辑方案插件名称
	 * @param userId 编辑用户Id
	 */
	static void switchLayerChainEditNode(String layerName, String solutionName,String solutionPluginName, String userId) {
		// A layer and a user are required for every switch, while the solution and plugin names
		// are required only for some layers.
		Objects.requireNonNull(layerName, "编辑层不允许为空");
		Objects.requireNonNull(userId, "用户编号不允许为空");
		
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// The layer must be part of the chain before any layer-specific check runs.
		if(!definationManager.layerExists(layerName))
			throw new ERPException(String.format("层链中不存在%s层", layerName));
		
		if("app".equals(layerName)){//方案层
			Objects.requireNonNull(solutionName, "编辑方案不允许为空");
			
			SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
			if(!solutionDefinitionManager.solutionExists(solutionName))
				throw new ERPException(String.format("当前环境层链中不存在%s方案", solutionName));
			
			// Only a solution deployed as source can become the editing target.
			if(solutionDefinitionManager.getSolution(solutionName).getDeploymentMode()!=SolutionDeploymentMode.Source)
				throw new ERPException(String.format("%s方案不是源码形式部署，不允许编辑", solutionName));
			
			// A solution that already has an extension cannot be edited in the app layer. This
			// check runs only when the chain actually contains an "ext" layer.
			if(definationManager.layerExists("ext")){
				SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
				if(solutionExtensionDefinitionManager.solutionExtensionExists(solutionName))
					throw new ERPException(String.format("%s方案存在扩展，不允许编辑", solutionName));
			}
			
			LayerChainContext.currentLayer = layerName;
			LayerChainContext.currentSolutionName = solutionName;
			// The plugin name is cleared so that a plugin left over from an earlier "plg" switch
			// is not reported with the new target.
			LayerChainContext.currentSolutionPluginName = null;
			LayerChainContext.currentUserId = userId;
			
		}else if("plg".equals(layerName)){//方案插件层
			Objects.requireNonNull(solutionName, "编辑方案插件不允许为空");
			
			SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			// The plugin is looked up by the plugin name, while the solution name is what gets
			// matched against its owner below.
			if(!solutionPluginDefinitionManager.solutionPluginExists(solutionPluginName))
				throw new ERPException(String.format("当前环境层链中不存在%s方案插件", solutionName));
			SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);
			if(solutionPluginDefinition.getDeploymentMode()!=SolutionPluginDeploymentMode.Source)
				throw new ERPException(String.format("%s方案插件不是源码形式部署，不允许编辑", solutionName));
			
			// The plugin must belong to the requested solution. For example, a plugin owned by
			// solution A, requested together with solution B, is refused.
			if(!solutionPluginDefinition.getSolutionName().equals(solutionName))
				throw new ERPException(String.format("插件名称【%s】与方案名称【%s】不匹配", solutionPluginName, solutionName));
			
			LayerChainContext.currentLayer = layerName;
			LayerChainContext.currentSolutionName = solutionName;
			LayerChainContext.currentSolutionPluginName = solutionPluginName;
			LayerChainContext.currentUserId = userId;
			
		}else if("ext".equals(layerName)){//方案扩展层
			// For the extension layer the solution name identifies the extension, and no plugin
			// name is used.
			Objects.requireNonNull(solutionName, "方案名称不允许为空");
			
			SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
			if(!solutionExtensionDefinitionManager.solutionExtensionExists(solutionName))
				throw new ERPException(String.format("当前环境层链中不存在%s方案扩展", solutionName));
			
			SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager.getSolutionExtension(solutionName);
			// The extension, like solutions and plugins, must be deployed as source to be edited.
			if(solutionExtensionDefinition.getDeploymentMode()!=SolutionExtensionDeploymentMode.Source)
				throw new ERPException(String.format("%s方案不是源码形式部署，不允许编辑", solutionName));
			
			LayerChainContext.currentLayer = layerName;
			LayerChainContext.currentSolutionName = solutionName;
			LayerChainContext.currentSolutionPluginName = null;
			LayerChainContext.currentUserId = userId;
			
		}else{
			// Any other layer is accepted when the layer itself is deployed as source, with no
			// per-solution checks.
			if(definationManager.getLayer(layerName).getDeploymentMode()!=LayerDeploymentMode.Source)
				throw new ERPException(String.format("层链中中%s层不是源码形式部署，不允许设置为编辑层", layerName));
			
			LayerChainContext.currentLayer = layerName;
			// Solution and plugin names are cleared here because such layers are not tied to a
			// solution.
			LayerChainContext.currentSolutionName = null;
			LayerChainContext.currentSolutionPluginName = null;
			LayerChainContext.currentUserId = userId;
		}
		
	}
	
}
