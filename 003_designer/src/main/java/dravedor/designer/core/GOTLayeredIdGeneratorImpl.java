/*
 * Hands out the next entity id for a layer of the chain. For "app", "plg" and "ext", getId checks
 * that the named solution, plugin or extension exists and is deployed as source, then hands off to
 * that layer's own id generator. For any other layer it checks edit permission, then reads,
 * increments and saves a counter in the layer's got/Ids.xml. That file holds either one Id element
 * per entity type, or one per user under User elements when its root is typed "multi-user". The
 * method is synchronized so that calls on the same instance cannot interleave their
 * read-increment-save of the file.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * GOT实体分层处理ID生成器<br>
 * 根据当前所处的环境层，选择不同的GOT实体ID的生成方法。
 */
class GOTLayeredIdGeneratorImpl implements GOTIdGenerator {

	/**
	 * Returns an id as a string, or throws an ERPException for a missing name, an unknown or
	 * non-source solution, plugin or extension, a layer the user cannot edit, a bad Ids.xml or a
	 * failed save.
	 */
	@Override
	public synchronized String getId(String layerName, String solutionNme,String solutionPluginName, EntityType type) {
		
		// Layer names are compared as exact strings, so a null or unknown name falls through to
		// the file-based branch.
		if("app".equals(layerName)){//方案层
			if(StringUtils.isBlank(solutionNme))
				throw new ERPException(ERPExceptionType.ERROR, "未设置编辑方案");
			
			if(!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(solutionNme))
				throw new ERPException(ERPExceptionType.ERROR, String.format("系统中不存在%s方案",solutionNme));
			
			//方案定义
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionNme);
			// Ids are only given out for solutions deployed as source; other deployment modes are
			// refused before the generator is reached.
			if(solutionDefinition.getDeploymentMode()!=SolutionDeploymentMode.Source)
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s方案非源码形式部署", solutionDefinition.getSolutionName()));
			
			// The solution-layer generator is looked up from the container on every call rather
			// than held in a field.
			SolutionGOTIdGenerator generator = ObjectContainer.getInstance(SolutionGOTIdGenerator.class);
			return generator.getId(solutionDefinition.getSolutionName(), type);
			
		}else if("plg".equals(layerName)){//方案插件层
			if(StringUtils.isBlank(solutionPluginName))
				throw new ERPException(ERPExceptionType.ERROR, "未设置编辑方案插件");
			
			if(!ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(solutionPluginName))
				throw new ERPException(ERPExceptionType.ERROR, String.format("系统中不存在%s方案插件",solutionNme));
			
			//方案插件定义
			SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
			if(solutionPlugin.getDeploymentMode()!=SolutionPluginDeploymentMode.Source)
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s方案插件非源码形式部署", solutionPlugin.getName()));
			
			SolutionPluginGOTIdGenerator generator = ObjectContainer.getInstance(SolutionPluginGOTIdGenerator.class);
			return generator.getId(solutionPlugin.getName(), type);
			
		}else if("ext".equals(layerName)){//方案扩展层
			if(StringUtils.isBlank(solutionNme))
				throw new ERPException(ERPExceptionType.ERROR, "未设置编辑方案");
			
			// For the extension layer the solution name itself is the key used to find the
			// extension definition.
			if(!ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(solutionNme))
				throw new ERPException(ERPExceptionType.ERROR, String.format("系统中不存在%s方案扩展",solutionNme));
			
			//方案扩展定义
			SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionNme);
			if(solutionExtension.getDeploymentMode()!=SolutionExtensionDeploymentMode.Source)
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s方案扩展非源码形式部署", solutionExtension.getSolutionDefinition().getSolutionName()));
			
			SolutionExtensionGOTIdGenerator generator = ObjectContainer.getInstance(SolutionExtensionGOTIdGenerator.class);
			// The id is requested under the solution name taken from the extension's own solution
			// definition, not under the name that was passed in.
			return generator.getId(solutionExtension.getSolutionDefinition().getSolutionName(), type);
		}
		
		//其他层
		if(!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(layerName))
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！", layerName));
		
		//其他层Id文件存放于层目录/got/Ids.xml文件
		String pathIds = new File(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName).getLayerModelDir(), "got/Ids.xml").getAbsolutePath();
		
		// The document is loaded fresh on each call, so the counter on disk is the only state that
		// carries between calls.
		Document doc = FileIOXML.loadDocument(pathIds);
		String xpath;
		// A root element without a type attribute means a single shared counter for each entity
		// type, found by the path Id[@type=...].
		if(doc.getRootElement().attribute("type")==null)
			xpath=String.format("Id[@type='%s']", type);
		else{
			String idsType = doc.getRootElement().attribute("type").getValue();
			// "multi-user" is the only root type accepted; any other value is reported as a
			// malformed file.
			if("multi-user".equals(idsType)){
				// The user comes from LayerChainContext, so switchLayerChainEditNode must have run
				// beforehand for multi-user files to work.
				String userId = LayerChainContext.getCurrentUserId();
				if(StringUtils.isBlank(userId))
					throw new ERPException(ERPExceptionType.WARN, String.format("获取%s层%s实体节点编号错误，未设置用户", layerName, type));
				xpath=String.format("User[@id='%s']/Id[@type='%s']", userId, type);
			}else{
				throw new ERPException("Ids.xml文件的格式不正确");
			}
		}
		// If no matching element exists for this type (or this user and type), no id can be issued
		// and the call ends in the error below.
		Element idElement = (Element) doc.getRootElement().selectSingleNode(xpath);
		if(idElement!=null){
			String sId = idElement.attribute("next").getValue();
			// The stored value is refused if an entity with that id already exists, which keeps a
			// hand-edited or stale counter from handing out an id twice.
			if(ObjectContainer.getInstance(GOTManager.class).getEntity(sId)!=null)
				throw new ERPException("与之前的entityId存在重复"+sId+"...");
			
			// The next attribute must parse as a long. For example, next="1005" returns "1005" and
			// writes "1006" back to the file.
			Long nextId = Long.valueOf(sId);
			nextId++;
			idElement.attribute("next").setValue(nextId.toString());
			
			// The id is returned only after the incremented counter is saved; if saving fails, the
			// change made in memory is dropped and the error below is thrown.
			if(FileIOXML.saveDocument(pathIds, doc))
				return sId;
		}
		
		throw new ERPException(ERPExceptionType.ERROR, String.format("获取%s类型节点Id错误", type.name()));
	}

}
