/*
 * Runs the designer's entity operations on XML strings. createEntity maps the root element name to
 * an EntityType and gets an Entity from GOTEntityManager, which the public methods then save,
 * promote, delete or sync. Save and delete compare the current edit layer from LayerChainContext
 * with the layer attributes of the entity already stored in GOTManager, and throw ERPException on
 * a mismatch. Menu order is kept in MainMenu.xml inside a resource directory chosen by the current
 * layer. The sync methods turn exceptions into false results instead of throwing them.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EntityManagerImpl implements EntityManager {
	private static Logger log = Logger.getLogger(EntityManagerImpl.class);
	public EntityManagerImpl() {
	}

	@Override
	public String saveEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Save, xml);
		if (entity == null)
			return ProjectConst.ERROR("not defined");
		String currentLayer = LayerChainContext.getCurrentLayer();
		Element rawElement = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entity.id);
		// An entity with no stored element skips the check. A stored one is editable only from its
		// created or modified layer; for example, current layer app passes when createdLayer is
		// plg and modifiedLayer is app.
		if (rawElement != null) {
			String createdLayer = rawElement.attributeValue("createdLayer");
			String modifyLayer = rawElement.attributeValue("modifiedLayer");
			if (currentLayer.equals(createdLayer) || currentLayer.equals(modifyLayer)) {
				// pass
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("当前编辑层为%s，%s节点为%s层节点，无法编辑",
						currentLayer, entity.getSimpleName(), rawElement.attributeValue("modifiedLayer")));
			}
		}
		
		return entity.save();
	}

	@Override
	public String updateEntityAlone(String xml) {
		Entity entity = createEntity(EntityOperation.Save, xml);
		if (entity == null)
			return ProjectConst.ERROR("not defined");
		// Unlike saveEntity, no layer check is made before updateAlone.
		return entity.updateAlone();
	}
	
	@Override
	public String promoteEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Save, xml);
		if (entity == null)
			return ProjectConst.ERROR("not defined");
		String currentLayer = LayerChainContext.getCurrentLayer();
		// Restrictions apply only in the plg layer: the entity must be created in app, belong to
		// the current solution, and be a Table, Form, MenuItem or Menu. In any other layer it is
		// saved without a layer check.
		if ("plg".equals(currentLayer)) {
			if (! "app".equals(entity.getCreatedLayer())) {
				throw new ERPException(String.format("当前编辑层【%s】仅允许提升【%s】层创建的实体",
						currentLayer, "app"));
			}
			if (! entity.getSolutionName().equals(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException(String.format("当前提升实体%s【%s】与编辑层【%s】所属方案不符",
						entity.entityType.name(), entity.id, currentLayer));
			}
			if (entity.entityType != EntityType.Table && entity.entityType != EntityType.Form 
					&& entity.entityType != EntityType.MenuItem && entity.entityType != EntityType.Menu) {
				throw new ERPException("插件层仅允许提升方案层创建的【Table、Form、MenuItem、Menu实体】");
			}
		}
		
		String result = entity.save();
		return result;
	}

	@Override
	public String deleteEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Delete, xml);
		// A null entity yields FALSE here, rather than the ERROR result the save paths return.
		if (entity == null)
			return ProjectConst.FALSE("not defined");
		String currentLayer = LayerChainContext.getCurrentLayer();
		Element rawElement = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(entity.id);
		// Deleting is stricter than saving: only the stored modifiedLayer must equal the current
		// layer, and createdLayer is not considered.
		if (rawElement != null) {
			String modifyLayer = rawElement.attributeValue("modifiedLayer");
			if (currentLayer.equals(modifyLayer)) {
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("当前编辑层为%s，%s节点为%s层节点，无法删除",
						currentLayer, entity.getSimpleName(), rawElement.attributeValue("modifiedLayer")));
			}
		}
		return entity.delete(false);
	}

	@Override
	public void saveMenuOrder(List<String> menuOrder) {
		// getMenuOrder resolves the resource directory the same way, so both copies must change
		// together. A blank layer throws; for app and ext, so does a blank solution name or a
		// non-source deployment, all before anything is written.
		if (StringUtils.isBlank(LayerChainContext.getCurrentLayer())) {
			throw new ERPException("未设置编辑层，不允许编辑!");
		}
		File resourceDir;
		if ("app".equals(LayerChainContext.getCurrentLayer())) {
			if (StringUtils.isBlank(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}
			SolutionDefinition solution = ((SolutionDefinitionManager)ObjectContainer.getInstance(SolutionDefinitionManager.class)).getSolution(LayerChainContext.getCurrentSolutionName());
			if (solution.getDeploymentMode() != SolutionDeploymentMode.Source) {
				throw new ERPException(String.format("编辑方案%s非源码形式部署，不允许编辑!", solution.getSolutionName()));
			}
			resourceDir = solution.getSolutionResourceDir();
		} else if ("ext".equals(LayerChainContext.getCurrentLayer())) {
			if (StringUtils.isBlank(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}
			SolutionExtensionDefinition extensionDefinition = ((SolutionExtensionDefinitionManager)ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)).getSolutionExtension(LayerChainContext.getCurrentSolutionName());
			if (extensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(String.format("编辑方案扩展%s非源码形式部署，不允许编辑!", extensionDefinition.getSolutionDefinition().getSolutionName()));
			}
			resourceDir = extensionDefinition.getExtensionResourceDir();
		} else {
			// Any other layer name is resolved through LayerDefinationManager.
			LayerDefination layer = ((LayerDefinationManager)ObjectContainer.getInstance(LayerDefinationManager.class)).getLayer(LayerChainContext.getCurrentLayer());
			resourceDir = layer.getLayerResourceDir();
		}
		
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("mainmenu-configuration");
		// The list order is kept. Ids with no stored entity are dropped silently and duplicates
		// are kept; for example, [m1, x, m2] with x unknown writes two entries, m1 then m2.
		for (String menuId : menuOrder) {
			Element menu = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(menuId);
			if (menu != null) {
				Element menuConfigurationElement = root.addElement("menu-configuration");
				menuConfigurationElement.addElement("property").addAttribute("name", "menuId").setText(menuId);
			}
		}
		// The document holds only the given menus, so the written file lists nothing else.
		FileUtils.writeDocumentToFile(new File(resourceDir, "MainMenu.xml"), document);
	}
	
	@Override
	public List<String> getMenuOrder() {
		// Reading passes through the same edit-layer and source-deployment checks as saving, so it
		// throws when editing is not set up.
		if (StringUtils.isBlank(LayerChainContext.getCurrentLayer())) {
			throw new ERPException("未设置编辑层，不允许编辑!");
		}
		File resourceDir;
		if ("app".equals(LayerChainContext.getCurrentLayer())) {
			if (StringUtils.isBlank(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}
			SolutionDefinition solution = ((SolutionDefinitionManager)ObjectContainer.getInstance(SolutionDefinitionManager.class)).getSolution(LayerChainContext.getCurrentSolutionName());
			if (solution.getDeploymentMode() != SolutionDeploymentMode.Source) {
				throw new ERPException(String.format("编辑方案%s非源码形式部署，不允许编辑!", solution.getSolutionName()));
			}
			resourceDir = solution.getSolutionResourceDir();
		} else if ("ext".equals(LayerChainContext.getCurrentLayer())) {
			if (StringUtils.isBlank(LayerChainContext.getCurrentSolutionName())) {
				throw new ERPException("未设置编辑方案，不允许编辑!");
			}
			SolutionExtensionDefinition extensionDefinition = ((SolutionExtensionDefinitionManager)ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)).getSolutionExtension(LayerChainContext.getCurrentSolutionName());
			if (extensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(String.format("编辑方案扩展%s非源码形式部署，不允许编辑!", extensionDefinition.getSolutionDefinition().getSolutionName()));
			}
			resourceDir = extensionDefinition.getExtensionResourceDir();
		} else {
			LayerDefination layer = ((LayerDefinationManager)ObjectContainer.getInstance(LayerDefinationManager.class)).getLayer(LayerChainContext.getCurrentLayer());
			resourceDir = layer.getLayerResourceDir();
		}
		
		List<String> menuOrders = new ArrayList<String>();
		File mainMenuXml = new File(resourceDir, "MainMenu.xml");
		// A missing file yields an empty list.
		if (mainMenuXml.exists()) {
			Document document = FileUtils.readFileToDocument(mainMenuXml);
			@SuppressWarnings("unchecked")
			List<Element> menuConfigurationElements = document.getRootElement().elements("menu-configuration");
			for (Element menuConfigurationElement : menuConfigurationElements) {
				// Entries without a menuId property, or whose id no longer resolves in GOTManager,
				// are skipped. The returned id comes from the stored element's id attribute, not
				// from the file text.
				Element property = (Element)menuConfigurationElement.selectSingleNode("./property[@name='menuId']");
				if (property != null) {
					Element menu = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntity(property.getTextTrim());
					if (menu != null) {
						menuOrders.add(menu.attributeValue("id"));
					}
				}
			}
			return menuOrders;
		}
		return menuOrders;
	}
	
	@Override
	public String syncEntity(String xml) {
		Entity entity = createEntity(EntityOperation.Sync, xml);
		if (entity == null)
			return ProjectConst.FALSE("not defined");
		String reuslt = "";
		// Any exception from entity.sync is logged and returned as FALSE with its message.
		try {
			reuslt = entity.sync();
		} catch (Exception ex) {
			log.warn(String.format("%s【%s】同步错误", entity.entityType.name(), entity.name), ex);
			reuslt = ProjectConst.FALSE(ex.getMessage());
		}
		return reuslt;
	}

	@Override
	public String syncEntitys(EntityType entityType) {
		log.info(String.format("sync %s entitys", entityType.name()));
		StringBuffer msgBuffer = new StringBuffer();
		// Each stored entity of the type is serialized with asXML and rebuilt through
		// createEntity, so each one syncs on its own and a failure does not stop the loop.
		Map<String, Element> entitys = ((GOTManager)ObjectContainer.getInstance(GOTManager.class)).getEntitys(entityType);
		for (Iterator<Element> entityIterator = entitys.values().iterator(); entityIterator.hasNext();) {
			Element entityElement = (Element)entityIterator.next();
			String reuslt = "";
			log.debug(String.format("同步%s【%s】实体", entityType.name(), entityElement.attributeValue("name")));
			Entity entity = createEntity(EntityOperation.Sync, entityElement.asXML());
			if (entity == null) {
				reuslt = ProjectConst.FALSE("not defined");
			} else {
				try {
					reuslt = entity.sync();
				} catch (Exception ex) {
					log.warn(String.format("%s【%s】同步错误", entityType.name(), entityElement.attributeValue("name")), ex);
					reuslt = ProjectConst.FALSE(ex.getMessage());
				}
			}

			// Only an exact result of "true" counts as success. Each entity appends one line; for
			// example, an element Table with id T1 and name Customer gives Table.T1.Customer:sync
			// OK, otherwise :sync False.
			if (reuslt.equals("true"))
				msgBuffer.append(new StringBuilder()
						.append(entityElement.getName()).append(".")
						.append(entityElement.attributeValue("id")).append(".")
						.append(entityElement.attributeValue("name")).append(":sync OK\n")
						.toString());
			else
				msgBuffer.append(new StringBuilder()
						.append(entityElement.getName()).append(".")
						.append(entityElement.attributeValue("id")).append(".")
						.append(entityElement.attributeValue("name")).append(":sync False\n")
						.toString());
		}

		return msgBuffer.toString();
	}

	/**
	 * EntityType.valueOf throws IllegalArgumentException when the root element name is not an
	 * EntityType constant. A null from GOTEntityManager is what callers report as not defined.
	 */
	private Entity createEntity(EntityOperation operation, String xml) {
		Document doc = Dom4jUtils.parserElement(xml).getDocument();
		EntityType entityType = EntityType.valueOf(doc.getRootElement().getName());
		return ((GOTEntityManager)ObjectContainer.getInstance(GOTEntityManager.class)).getEntity(operation, entityType, doc);
	}
}
