/*
 * Applies upgrade differences, given as dom4j XML, to the source GOT model so that it takes on the
 * target model's changes to entities and their inner nodes. modify walks each entity element and
 * its Item children and skips Notify items; doModifyItem then sends each Item to an apply method
 * chosen by its modifyType, and subclasses may override those methods and the two after-rename
 * hooks. Several apply methods share one rule: they edit a source entity or node only when its
 * modified layer is deployed as Source, leave it as it is when the target model still defines that
 * layer, and throw ERPException otherwise. Each change to an entity is committed with
 * applyModifier, and entities that reference a renamed or resized one are updated and committed
 * first. The three models are shared state; this class writes to sourceGOT and reads targetGOT and
 * originalTargetGOT.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.GOTXMLUtils;
import dravedor.gdt.designer.utils.LayerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public abstract class BaseModify implements Modify {

	/**
	 * Named after the runtime class, so entries written from a subclass carry that subclass's
	 * name.
	 */
	protected final Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Model being upgraded; the apply methods write their changes into this model's entities.
	 */
	protected GOTModel sourceGOT;
	/**
	 * New version the differences came from. Names, values and node positions are copied from it,
	 * and its layer definitions decide whether a non-Source entity or node can be left unchanged.
	 */
	protected GOTModel targetGOT;
	/**
	 * Read only by applyMergeNodeModify, which moves a node only if this model has it at the same
	 * path as the source does.
	 */
	protected GOTModel originalTargetGOT;
	
	public BaseModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		this.sourceGOT = sourceGOT;
		this.targetGOT = targetGOT;
		this.originalTargetGOT = originalTargetGOT;
	}
	
	/**
	 * Final, so the walk order stays fixed: entity elements in document order, then their Item
	 * children in order. Each element name must be an EntityType constant and each modifyLevel a
	 * ModifyLevel constant. Enum.valueOf throws IllegalArgumentException for any other text, or
	 * NullPointerException when the attribute is missing, and that stops the whole run.
	 */
	@Override
	public final void modify(Element entitysModify, ProgressMonitor monitor) {
		List<Element> elements = entitysModify.elements();
		for (Element entityModify : elements) {
			// The id and the element name are the key each apply method uses to find the entity in
			// both models.
			String entityId = entityModify.attributeValue("id");
			EntityType entityType = EntityType.valueOf(entityModify.getName());
			monitor.worked(0, String.format("正在保存%s【%s】修改", entityType.name(), entityId));
			List<Element> modifyItems = entityModify.elements("Item");
			for (Element modifyItem : modifyItems) {
				// Items at the Notify level are skipped and never change the model.
				if (ModifyLevel.valueOf(modifyItem.attributeValue("modifyLevel")) == ModifyLevel.Notify) {
					continue;
				}
				doModifyItem(entityId, entityType, modifyItem);
			}
		}
	}
	
	/**
	 * Property add and delete types, for entities and for inner nodes, are accepted and do
	 * nothing. Any modifyType not listed ends the run with a RuntimeException. Only VTDException
	 * and IOException are wrapped here, with the entity id and the Item's description; other
	 * exceptions leave unchanged.
	 */
	protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
		ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));

		try {
			// 实体
			if (modifyType == ModifyType.Entity_Add) {
				// 新增实体
				applyEntityAddModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Delete) {
				// 删除实体
				applyEntityDeleteModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Rename) {
				// 实体重命名
				applyEntityRenameModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Property_Value) {
				// 实体属性值
				applyEntityPropertyValueModify(entityId, entityType, modifyItem);
			} else if(modifyType == ModifyType.Entity_Property_Add || modifyType == ModifyType.Entity_Property_Delete) {
				
			} else if (modifyType == ModifyType.InnerNode_Add) {
				// 子节点新增
				applyInnerNodeAddModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Delete) {
				// 子节点删除
				applyInnerNodeDeleteModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Rename) {
				// 子节点重命名
				// 如果有引用更新引用，包括表的同名索引项属性
				applyInnerNodeRenameModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Order) {
				// 子节点顺序调整
				applyInnerNodeOrderModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Property_Value) {
				// 子节点属性值改变
				applyInnerNodePropertyValueModify(entityId, entityType, modifyItem);
			} else if(modifyType == ModifyType.InnerNode_Property_Add || modifyType == ModifyType.InnerNode_Property_Delete) {
				
			} else {
				throw new RuntimeException(String.format("%s类型节点%s进行升级调整【%s】不支持：%s", entityId, entityType.name(), modifyType.name(), modifyItem.attributeValue("description")));
			}
		} catch (VTDException | IOException e) {
			throw new RuntimeException(String.format("%s类型节点%s进行升级调整错误：%s", entityId, entityType.name(), modifyItem.attributeValue("description")), e);
		}
	}
	
	/** 实体新增 */
	protected void applyEntityAddModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException {
	}
	
	/** 实体删除 */
	protected void applyEntityDeleteModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException {
		// Before the entity is removed, every property in the source model that references it is
		// checked. Referrers whose entity is not Source-deployed are not checked.
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		List<GOTProperty> propertys = sourceGOT.getRefEntityPropertys(sourceEntity.getId());
		for (GOTProperty property : propertys) {
			GOTNode node = property.getGOTNode();
			GOTEntity entity = node.getEntity();
			if (isModifiedLayerSource(sourceGOT, entity)) {
				// A reference from a node created in the source model's top layer blocks the
				// delete, because removing the entity would leave that node pointing at nothing.
				if (node.getCreatedLayer().equals(sourceGOT.getTopLayerDefination().getLayerName())) {
					throw new ERPException(String.format("%s【%s】在【%s】层存在实体【%s %s】节点【 %s】引用，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), node.getCreatedLayer(), entity.getId(), entity.getName(), node.getId()));
				}
				// A node created in a layer whose level is above the target's top level also
				// blocks it, if that layer is deployed as Package. For example, with a target top
				// level of 3, a referrer created at level 4 in a Package layer throws. One at
				// level 3, or one in a Source layer, does not.
				if (sourceGOT.getLayerLevel(node.getCreatedLayer()) > targetGOT.getTopLayerLevel() && sourceGOT.getLayerDefination(node.getCreatedLayer()).getDeploymentMode() == LayerDeploymentMode.Package) {
					throw new ERPException(String.format("%s实体%s存在下层创建的节点引用，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), node.getCreatedLayer()));
				}
			}
		}
		// Reached only when no referrer blocked the delete.
		sourceGOT.removeEntity(sourceEntity);
	}
	
	/** 实体重命名 */
	protected void applyEntityRenameModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		// The entity is looked up in the target first and then in the source by the target's type
		// and id, so the id is the shared key and only the name differs.
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);	// 目标版本实体
		GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());	// 待升级实体

		// 常规属性值引用
		List<GOTProperty> refPropertys = sourceGOT.getRefEntityPropertys(sourceEntity.getId());
		
		// A set, so an entity with several referencing properties is committed only once.
		Set<GOTEntity> modifyEntitys = new HashSet<>();
		for (GOTProperty refProperty : refPropertys) {
			GOTNode refNode = refProperty.getGOTNode();
			GOTEntity refEntity = refNode.getEntity();
			// 非子节点属性引用
			if (StringUtils.isBlank(refProperty.getRefInnerId())) {
				// Only references to the entity itself are rewritten; a blank refInnerId marks a
				// property that points at the entity rather than at one of its inner nodes. A
				// Source-deployed referrer gets the new name. A referrer in a layer the target
				// model does not define stops the rename, and one in a layer the target defines is
				// left unchanged.
				if (isModifiedLayerSource(sourceGOT, refEntity)) {
					refProperty.setValue(targetEntity.getName());
					
					modifyEntitys.add(refEntity);
				} else if (!existModifiedLayer(targetGOT, refEntity)) {
					throw new ERPException(String.format("%s【%s】在%s层修改，无法升级", refEntity.getNodeType(), refEntity.getName(), refEntity.getModifiedLayer()));
				}
			}
		}

		// 引用它的其他所有实体统一更新后再执行重命名
		for (GOTEntity entity : modifyEntitys) {
			// Referrers are committed before the entity itself is renamed.
			entity.applyModifier();
		}

		// 修改实体
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			String srcName = sourceEntity.getName();
			String destName = targetEntity.getName();
			
			// The entity is renamed and committed before the hook runs, so an override sees it
			// under its new name.
			sourceEntity.setName(destName);
			sourceEntity.applyModifier();
			
			// Simple names are cut after the last dot only when the old name has one. For example,
			// "sales.Order" renamed to "sales.SalesOrder" passes "Order" and "SalesOrder" to the
			// hook, while a name without a dot is passed whole. If only the new name lacks a dot,
			// lastIndexOf gives -1 and the whole new name is used.
			String srcSimpleName = srcName;
			String destSimpleName = destName;
			if (srcName.contains(".")) {
				srcSimpleName = srcName.substring(srcName.lastIndexOf(".")+1);
				destSimpleName = destName.substring(destName.lastIndexOf(".")+1);
			}
			afterEntityRename(sourceEntity, srcSimpleName, destSimpleName);
		}
	}
	
	/** 实体重命名生成源码处理 */
	protected void afterEntityRename(GOTEntity entity, String srcName, String destName) {
	}

	/** 获取实体源码目录 */
	protected final File getJavaSourceDir(GOTEntity entity) {
		// Returns null when the entity's modified layer is not Source-deployed, so callers must
		// handle a missing directory. Any exception, including StringIndexOutOfBoundsException
		// from an id without a dot, is rethrown as a RuntimeException naming the entity id.
		try {
			if (!isModifiedLayerSource(sourceGOT, entity)) {
				return null;
			}
			
			File javaSourceDir = null;
			// For "app", "plg" and "ext" the namespace is the entity id up to its last dot, so
			// "sales.Order" gives "sales". Each locator comes from ObjectContainer. A plugin's
			// directory also needs the owning solution name, taken from the plugin definition.
			if ("app".equals(entity.getModifiedLayer())) {
				String namespace = entity.getId().substring(0, entity.getId().lastIndexOf("."));
				SolutionLocator solutionLocator = (SolutionLocator) ObjectContainer.getInstance(SolutionLocator.class);
				javaSourceDir = solutionLocator.getSolutionSourceDir(namespace);
			} else if ("plg".equals(entity.getModifiedLayer())) {
				String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
				SolutionPluginDefinition solutionPluginDefinition = sourceGOT.getSolutionPluginDefinition(solutionPluginName);
				// 由解决方案插件定义确定源码目录
				SolutionPluginLocator solutionPluginLocator = (SolutionPluginLocator) ObjectContainer.getInstance(SolutionPluginLocator.class);
				javaSourceDir = solutionPluginLocator.getSolutionPluginSourceDir(solutionPluginDefinition.getSolutionName(), solutionPluginName);
			} else if ("ext".equals(entity.getModifiedLayer())) {
				String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
				SolutionExtensionLocator solutionExtensionLocator = (SolutionExtensionLocator) ObjectContainer.getInstance(SolutionExtensionLocator.class);
				javaSourceDir = solutionExtensionLocator.getSolutionExtensionSourceDir(solutionName);
			} else {
				// Any other layer name is a plain layer, and LayerLocator resolves it from the
				// name alone.
				LayerLocator locator = (LayerLocator) ObjectContainer.getInstance(LayerLocator.class);
				javaSourceDir = locator.getLayerSourceDir(entity.getModifiedLayer());
			}
			return javaSourceDir;
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取实体%s源码目录错误", entity.getId()), e);
		}
	}
	
	/** 获取源码package */
	protected final String getJavaPackage(GOTEntity entity) {
		// Solution, plugin and extension layers get "<namespace>.layers.<layer>": "sales.Order" in
		// "app" gives "sales.layers.app". Every other layer uses the framework package, so layer
		// "base" gives "dravedor.erp.layers.base". Unlike getJavaSourceDir, no deployment check is
		// made here.
		try {
			if ("app".equals(entity.getModifiedLayer()) || "plg".equals(entity.getModifiedLayer()) || "ext".equals(entity.getModifiedLayer())) {
				String namespace = entity.getId().substring(0, entity.getId().lastIndexOf("."));
				return String.format("%s.layers.%s", namespace, entity.getModifiedLayer());
			}
			
			return new StringBuilder("dravedor.erp.layers.").append(entity.getModifiedLayer()).toString();
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取实体%s源码包错误", entity.getId()), e);
		}
	}
	
	/** 实体属性值修改 */
	protected void applyEntityPropertyValueModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		// propertyName names the one property the Item changes. Its value, innerId and both
		// reference ids are then copied from the target together.
		String propertyName = modifyItem.attributeValue("propertyName");
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);	// 目标版本实体
		GOTProperty targetProperty = targetEntity.getProperty(propertyName);

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);	// 待升级实体
		// 字符串长度或精度修改，引用它的其他所有实体统一更新
		if (EntityType.DataType == targetEntity.getEntityType() && ("StringSize".equals(propertyName) || "NumOfDecimals".equals(propertyName))) { 
			Set<GOTEntity> modifyEntitys = applyDataTypeSizeOrDecimalModify(targetEntity);
			for (GOTEntity modifyEntity : modifyEntitys) {
				modifyEntity.applyModifier();
			}
		}
		
		// The mode is read from the layer definition of the entity's modified layer. Any mode
		// other than Source throws, even when the target model defines that layer.
		LayerDeploymentMode layerDeploymentMode = sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode();
		// 属性编辑
		if (layerDeploymentMode == LayerDeploymentMode.Source) {
			GOTProperty sourceProperty = sourceEntity.getProperty(propertyName);
			sourceProperty.setValue(targetProperty.getValue());
			sourceProperty.setInnerId(targetProperty.getInnerId());
			sourceProperty.setRefEntityId(targetProperty.getRefEntityId());
			sourceProperty.setRefInnerId(targetProperty.getRefInnerId());
			sourceEntity.applyModifier();
		} else {
			throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
		}
	}
	
	/**
	 * Widens StringSize and NumOfDecimals on Source-deployed nodes that reference the given
	 * DataType, and returns the entities it changed without committing them; the caller commits.
	 * Values only grow: with a target StringSize of 100, a referrer at 50 becomes 100 and one at
	 * 200 stays 200. Both values go through Integer.parseInt, so a blank or non-numeric value
	 * throws NumberFormatException, which doModifyItem does not wrap.
	 */
	private Set<GOTEntity> applyDataTypeSizeOrDecimalModify(GOTEntity targetEntity) throws VTDException, IOException {
		Set<GOTEntity> modifyEntitys = new HashSet<>();
		if (EntityType.DataType != targetEntity.getEntityType()) {
			return modifyEntitys;
		}

		// An empty set also results when the source model has no such DataType.
		GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());	// 待升级实体
		if (sourceEntity == null) {
			return modifyEntitys;
		}
		List<GOTProperty> refPropertys = sourceGOT.getRefEntityPropertys(targetEntity.getId());
		for (GOTProperty refProperty : refPropertys) {
			GOTNode refNode = refProperty.getGOTNode();
			GOTEntity refEntity = refNode.getEntity();
			// A referrer is skipped unless the model reports it as Source-deployed and both its
			// entity's and its node's modified layers are Source layers.
			if (!sourceGOT.isSourceDeployment(refEntity.getModifiedLayer(), refEntity.getId())) {
				continue;
			}
			if (sourceGOT.getLayerDefination(refEntity.getModifiedLayer()).getDeploymentMode() != LayerDeploymentMode.Source) {
				continue;
			}
			if (sourceGOT.getLayerDefination(refNode.getModifiedLayer()).getDeploymentMode() != LayerDeploymentMode.Source) {
				continue;
			}
			
			GOTProperty targetProperty = targetEntity.getProperty("StringSize");
			if (targetProperty != null) {
				// A TableField whose Extends property references an entity is skipped entirely.
				// The continue also bypasses the decimal check and the recursion for that
				// referrer.
				if ("TableField".equals(refNode.getNodeType())) {
					GOTProperty extendsProperty = refNode.getProperty("Extends");
					if (StringUtils.isNotBlank(extendsProperty.getRefEntityId())) {
						continue;
					}
				}
				GOTProperty sourceProperty = refNode.getProperty(targetProperty.getName());
				if (targetProperty != null && sourceProperty != null
						&& Integer.parseInt(targetProperty.getValue()) > Integer.parseInt(sourceProperty.getValue())) {
					sourceProperty.setValue(targetProperty.getValue());
					modifyEntitys.add(refEntity);
				}
			}
			
			// Decimals are widened the same way: a target of 4 over a referrer's 2 gives 4, and a
			// referrer's 6 stays.
			targetProperty = targetEntity.getProperty("NumOfDecimals");
			if (targetProperty != null) {
				if ("TableField".equals(refNode.getNodeType())) {
					GOTProperty extendsProperty = refNode.getProperty("Extends");
					if (StringUtils.isNotBlank(extendsProperty.getRefEntityId())) {
						continue;
					}
				}
				GOTProperty sourceProperty = refNode.getProperty(targetProperty.getName());
				if (targetProperty != null && sourceProperty != null) {
					String targetValue = targetProperty.getValue();
					String sourceValue = sourceProperty.getValue();
					if (Integer.parseInt(targetValue) > Integer.parseInt(sourceValue)) {
						sourceProperty.setValue(targetValue);
						modifyEntitys.add(refEntity);
					}
				}
			}
			
			// 字段类型，继续向上递归
			if (refEntity.getEntityType() == EntityType.DataType) {
				// When the referrer is itself a DataType, its own referrers are widened from its
				// values, so a change flows through chains of DataTypes. The recursive call treats
				// that source entity as the changed DataType.
				modifyEntitys.addAll(applyDataTypeSizeOrDecimalModify(refEntity));
			}
		}
		
		return modifyEntitys;
	}
	
	/** 子节点新增 */
	protected void applyInnerNodeAddModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		// The new node is found in the target by innerId. When that fails, the nodeType attribute
		// is passed to selectSingleNode instead.
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);	// 目标版本实体
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		if (targetNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);	// 待升级实体
		
		// 修改实体
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			// The copy goes after the nearest earlier target sibling that already exists in the
			// source, matched by id. For example, target order A, B, X with B missing from the
			// source puts X right after A. If X has no earlier sibling, or none of them is in the
			// source, X is inserted at the head of the source parent, found by id or else by the
			// parent's entity path.
			GOTNode prevSiblingNode = targetNode.getPrevSiblingNode();
			if (prevSiblingNode != null) {
				do {
					if (prevSiblingNode == null) break;
					GOTNode sourcePrevSiblingNode = sourceEntity.getChildNode(prevSiblingNode.getId());
					if (sourcePrevSiblingNode != null) {
						sourcePrevSiblingNode.insertAfterElement(targetNode.dumpFragment());
						sourceEntity.applyModifier();
						break;
					} else {
						prevSiblingNode = prevSiblingNode.getPrevSiblingNode();
						if (prevSiblingNode != null) {
							continue;
						} else {
							GOTNode sourceParent = sourceEntity.getChildNode(targetNode.getParent().getId());
							if (sourceParent == null) {
								sourceParent = sourceEntity.selectSingleNode(targetNode.getParent().getEntityXPath());
							}
							sourceParent.insertAfterHead(targetNode.dumpFragment());
							sourceEntity.applyModifier();
							break;
						}
					}
				} while (prevSiblingNode != null);
			} else {
				GOTNode sourceParent = sourceEntity.getChildNode(targetNode.getParent().getId());
				if (sourceParent == null) {
					sourceParent = sourceEntity.selectSingleNode(targetNode.getParent().getEntityXPath());
				}
				sourceParent.insertAfterHead(targetNode.dumpFragment());
				sourceEntity.applyModifier();
			}
		} else if (!existModifiedLayer(targetGOT, sourceEntity)) {
			throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
		}
		
		// Only a new TableField goes on to update the forms below.
		if (!targetNode.getNodeType().equals("TableField")) {
			return;
		}
		// Selects each FormDataSource whose Table property references this table entity.
		String xpathFormat = "./FormDataSources/FormDataSource/Properties/Property[@refentityid='%s']/Name[text()='Table']/../../..";
		// Collects matches only from forms whose modified layer is Source-deployed, and only data
		// sources whose created layer is Source-deployed. Each match is kept as
		// "formId#entityXPath", and the loop looks the form and data source up again in the source
		// model from these strings.
		List<String> dataSourceIdentifiers = sourceGOT.getEntitys(EntityType.Form).values().stream()
				.filter(formEntity -> isModifiedLayerSource(sourceGOT, formEntity))
				.flatMap(formEntity -> formEntity.selectNodes(String.format(xpathFormat, targetEntity.getId())).stream().filter(formDataSource -> isCreatedLayerSource(sourceGOT, formDataSource)))
				.map(dataSource -> new StringBuilder(dataSource.getEntity().getId()).append("#").append(dataSource.getEntityXPath()).toString())
				.collect(Collectors.toList());
		for (String dataSourceIdentifier : dataSourceIdentifiers) {
			// Splits at the first '#': the part before it is the form id, the rest is the data
			// source path.
			String formId = dataSourceIdentifier.substring(0, dataSourceIdentifier.indexOf("#"));
			String dataSourceXPath = dataSourceIdentifier.substring(dataSourceIdentifier.indexOf("#")+1);
			GOTEntity sourceFormEntity = sourceGOT.getEntityById(EntityType.Form, formId);
			GOTNode refNode = sourceFormEntity.selectSingleNode(dataSourceXPath);
			// A data source whose modified layer is not Source-deployed stops the upgrade.
			if (!isModifiedLayerSource(sourceGOT, refNode)) {
				throw new ERPException(String.format("%s【%s】实体内部节点%s【%s】引用节点%s【%s】内部节点%s【%s】在%s层修改，无法升级", targetEntity.getNodeType(), targetEntity.getName(), 
						targetNode.getNodeType(), targetNode.getName(),
						sourceFormEntity.getNodeType(), sourceFormEntity.getName(),
						refNode.getNodeType(), refNode.getName(),
						refNode.getModifiedLayer()));
			}
			
			// nextInnerId hands out one id per new field and is saved back afterwards. For
			// example, a start of 40 with a Component of two array items gives ids 40 and 41 to
			// the item fields and 42 to the field itself, and 43 is stored.
			int nextInnerId = Integer.parseInt(sourceFormEntity.getAttributeValue("nextInnerId"));
			StringBuffer formDataSourceFieldBuf = new StringBuffer();
			// A Component gets one String field per DataTypeArrayItem of the DataType its Extends
			// property references, named "<field>.<item>". These fields all point at the same
			// table node id and are placed ahead of the field for the node itself.
			if (targetNode.getAttributeValue("type").equals("Component")) {
				// 添加Component的子节点
				String exttendEntityId = targetNode.getProperty("Extends").getAttributeValue("refentityid");
				GOTEntity componentDataType = sourceGOT.getEntityById(EntityType.DataType, exttendEntityId);
				List<GOTNode> dataTypeArrayItems = componentDataType.selectNodes("DataTypeArray/DataTypeArrayItem");
					for (GOTNode dataTypeArrayItem : dataTypeArrayItems) {
						// Each field is stamped with whichever created layer has the higher level:
						// the array item's or the data source's.
						String layerName = sourceGOT.getLayerLevel(dataTypeArrayItem.getCreatedLayer()) > sourceGOT.getLayerLevel(refNode.getCreatedLayer())? dataTypeArrayItem.getCreatedLayer():refNode.getCreatedLayer();
					String formDataSourceField = GOTXMLUtils.createFormDataSourceField(new StringBuilder(targetNode.getName()).append(".").append(dataTypeArrayItem.getName()).toString(), 
							String.valueOf(nextInnerId++), 
							layerName, 
							"String", 
							targetEntity.getId(), 
							targetNode.getId(), 
							new StringBuilder(targetNode.getName()).append(".").append(dataTypeArrayItem.getName()).toString());
					// Each fragment is preceded by a line separator, so the buffer holds the new
					// fields one after another.
					formDataSourceFieldBuf.append(System.getProperty("line.separator")).append(formDataSourceField);
				}
			}
			// The node's own field likewise takes the higher-level created layer of the table node
			// and the data source.
			String layerName = sourceGOT.getLayerLevel(targetNode.getCreatedLayer()) > sourceGOT.getLayerLevel(refNode.getCreatedLayer())? targetNode.getCreatedLayer():refNode.getCreatedLayer();
			String formDataSourceField = GOTXMLUtils.createFormDataSourceField(targetNode.getName(), 
					String.valueOf(nextInnerId++), 
					layerName, 
					targetNode.getAttributeValue("type"), 
					targetEntity.getId(), 
					targetNode.getId(), 
					targetNode.getName());
			formDataSourceFieldBuf.append(System.getProperty("line.separator")).append(formDataSourceField);

			// Placement follows the target table. The new fields go after the field of the nearest
			// earlier TableField found in the list, else before the field of the nearest later
			// one, else at the head of FormDataSourceFields.
			GOTNode targetPrevSiblingNode = targetNode.getPrevSiblingNode();
			GOTNode formDataSourceFields = refNode.selectSingleNode("FormDataSourceFields");
			if (targetPrevSiblingNode != null) {
				do {
					if (targetPrevSiblingNode == null) break;
					GOTNode sourceFormDataSourceField = null;
					// A Component's fields all share its refinnerid. The last match is taken here
					// so the insert lands after the whole group, while the search forwards takes
					// the first match so the insert lands before it.
					if ("Component".equals(targetPrevSiblingNode.getAttributeValue("type"))) {
						List<GOTNode> nodes = formDataSourceFields.selectNodes(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", 
								targetPrevSiblingNode.getEntity().getId(), targetPrevSiblingNode.getId()));
						if (!nodes.isEmpty()) {
							sourceFormDataSourceField = nodes.get(nodes.size()-1);
						}
					} else {
						sourceFormDataSourceField = formDataSourceFields.selectSingleNode(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", 
								targetPrevSiblingNode.getEntity().getId(), targetPrevSiblingNode.getId()));
					}
					if (sourceFormDataSourceField != null) {
						sourceFormDataSourceField.insertAfterElement(formDataSourceFieldBuf.toString());
						break;
					} else {
						targetPrevSiblingNode = targetPrevSiblingNode.getPrevSiblingNode();
						if (targetPrevSiblingNode != null) {
							continue;
						} else {
							// Reached when no earlier sibling has a field in the list; later
							// siblings are searched next.
							GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
							if (targetNextSiblingNode == null) {
								formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
							} else {
								do {
									if ("Component".equals(targetNextSiblingNode.getAttributeValue("type"))) {
										List<GOTNode> nodes = formDataSourceFields.selectNodes(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", 
												targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
										if (!nodes.isEmpty()) {
											sourceFormDataSourceField = nodes.get(0);
										}
									} else {
										sourceFormDataSourceField = formDataSourceFields.selectSingleNode(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", 
												targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
									}
									if (sourceFormDataSourceField != null) {
										sourceFormDataSourceField.insertBeforeElement(formDataSourceFieldBuf.toString());
										break;
									}
									targetNextSiblingNode = targetNextSiblingNode.getNextSiblingNode();
								} while (targetNextSiblingNode != null);
								
								// 前后都找不到对应字段时插入到开头
								if (targetNextSiblingNode == null) {
									formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
								}
							}
						}
					}
				} while (targetPrevSiblingNode != null);
			} else {
				// When the target node has no earlier sibling, only later siblings are searched.
				GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
				if (targetNextSiblingNode != null) {
					do {
						GOTNode sourceFormDataSourceField = null;
						if ("Component".equals(targetNextSiblingNode.getAttributeValue("type"))) {
							List<GOTNode> nodes = formDataSourceFields.selectNodes(String.format("FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", 
									targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
							if (!nodes.isEmpty()) {
								sourceFormDataSourceField = nodes.get(0);
							}
						} else {
							sourceFormDataSourceField = formDataSourceFields.selectSingleNode(String.format("FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", 
									targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
						}
						if (sourceFormDataSourceField != null) {
							sourceFormDataSourceField.insertBeforeElement(formDataSourceFieldBuf.toString());
							break;
						} else {
							targetNextSiblingNode = targetNextSiblingNode.getNextSiblingNode();
							if (targetNextSiblingNode != null) {
								continue;
							}
						}
						
					} while (targetNextSiblingNode != null);
					
					// 找不到后续字段时插入到开头
					if (targetNextSiblingNode == null) {
						formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
					}
				} else {
					formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
				}
			}

			// Saved once per form, after all its new fields have their ids, and the form is then
			// committed.
			sourceFormEntity.setAttributeValue("nextInnerId", String.valueOf(nextInnerId));
			sourceFormEntity.applyModifier();
		}
	}
	
	/** 子节点删除 */
	protected void applyInnerNodeDeleteModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		
		// If innerId is not blank but the node is already gone from the source, the Item counts as
		// done and is ignored. A blank innerId means the node is addressed by type, so the
		// nodeType attribute is passed to selectSingleNode.
		String innerId = modifyItem.attributeValue("innerId");
		GOTNode innerNode = sourceEntity.getChildNode(innerId);
		if (innerNode == null) {
			if (StringUtils.isNotBlank(innerId)) {
				// 节点已不存在，忽略删除
				return;
			} else {
				String nodeType = modifyItem.attributeValue("nodeType");
				innerNode = sourceEntity.selectSingleNode(nodeType);
			}
		}
		// 在remove之前取出节点类型
		String innerNodeType = innerNode.getNodeType();
		
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			innerNode.remove();
			sourceEntity.applyModifier();
		} else if (!existModifiedLayer(targetGOT, sourceEntity)) {
			throw new ERPException(String.format("%s【%s】在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
		}
		
		// Only a deleted TableField cleans up forms. The cleanup also runs when the node itself
		// was left in place because its layer is not Source-deployed but exists in the target.
		if (!"TableField".equals(innerNodeType)) {
			return;
		}
		Set<GOTEntity> modifyEntitys = new HashSet<>();
		// From the properties that reference the deleted inner id, only FormDataSourceField nodes
		// are removed, and only in entities whose modified layer is a Source layer. A set gathers
		// the entities, so a form that loses several fields is committed once, after all the
		// removals.
		List<GOTProperty> refPropertys = sourceGOT.getRefInnerPropertys(sourceEntity.getId(), innerId);
		int size = refPropertys.size();
		for (int i=0; i<size; i++) {
			GOTProperty refProperty = refPropertys.get(i);
			GOTNode refNode = refProperty.getGOTNode();
			if (!"FormDataSourceField".equals(refNode.getNodeType())) {
				continue;
			}
			if (sourceGOT.getLayerDefination(refNode.getEntity().getModifiedLayer()).getDeploymentMode() != LayerDeploymentMode.Source) {
				continue;
			}
			
			refNode.remove();

			modifyEntitys.add(refNode.getEntity());
		}
		for (GOTEntity modifyEntity : modifyEntitys) {
			modifyEntity.applyModifier();
		}
	}
	
	/** 子节点重命名 */
	protected void applyInnerNodeRenameModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		// The node is found by innerId only, with no nodeType fallback, and the target node's id
		// is used for the source lookup.
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);	// 目标版本实体
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);	// 待升级实体
		GOTNode sourceNode = sourceEntity.getChildNode(targetNode.getId());

		// Scans references to the whole entity and keeps only those whose refInnerId is this
		// node's id.
		List<GOTProperty> refPropertys = sourceGOT.getRefEntityPropertys(sourceEntity.getId());
		
		Set<GOTEntity> modifyEntitys = new HashSet<>();
		for (GOTProperty refProperty : refPropertys) {
			GOTNode refNode = refProperty.getGOTNode();
			GOTEntity refEntity = refNode.getEntity();
			if (targetNode.getId().equals(refProperty.getRefInnerId())) {
				// A reference is rewritten only when both the referring entity and the referring
				// node are Source-deployed. If either one fails that test and its layer is not
				// defined in the target, the method throws. A FormDataSourceField is renamed
				// together with its property, so the form field carries the new name.
				if (isModifiedLayerSource(sourceGOT, refEntity)) {
					if (isModifiedLayerSource(sourceGOT, refNode)) {
						refProperty.setValue(targetNode.getName());
						
						if ("FormDataSourceField".equals(refNode.getNodeType())) {
							refNode.setName(targetNode.getName());
						}
						
						modifyEntitys.add(refEntity);
					} else if (!existModifiedLayer(targetGOT, refNode)) {
						throw new ERPException(String.format("%s实体%s在%s层存在修改的节点引用，无法升级", sourceEntity.getNodeType(), sourceEntity.getId(), sourceEntity.getModifiedLayer()));
					}
				} else if (!existModifiedLayer(targetGOT, refEntity)) {
					throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", refEntity.getNodeType(), refEntity.getName(), refEntity.getModifiedLayer()));
				}
			}
		}

		// 引用该节点的其他所有实体统一更新后再执行重命名
		for (GOTEntity modifyEntity : modifyEntitys) {
			modifyEntity.applyModifier();
		}

		// 修改实体内引用该节点的属性并重命名节点
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			// Records whether anything changed, so the entity is committed at most once and only
			// when needed.
			boolean modify = false;
			// Selects the owner of each Properties block holding a Property whose innerid is the
			// renamed node's id, that is, nodes in this entity that point at it.
			List<GOTNode> refInnerNodes = sourceEntity.selectNodes(String.format(".//Properties/Property[@innerid='%s']/../..", targetNode.getId()));
			for (GOTNode refInnerNode : refInnerNodes) {
				// The layer check is made on the renamed node, not on the node that refers to it.
				if (isModifiedLayerSource(sourceGOT, sourceNode)) {
					// A TableIndexItem carries the referenced node's name, so the item itself is
					// renamed as well as its property.
					if ("TableIndexItem".equals(refInnerNode.getNodeType())) {
						refInnerNode.setName(targetNode.getName());
						modify = true;
					}

					for (GOTProperty property : refInnerNode.getPropertys()) {
						if (targetNode.getId().equals(property.getInnerId())) {
							property.setValue(targetNode.getName());
							modify = true;
						}
					}
				} else if (!existModifiedLayer(targetGOT, sourceNode)) {
					throw new ERPException(String.format("%s【%s】实体%s【%s】在%s修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), sourceNode.getName(), sourceNode.getModifiedLayer()));
				}
			}
			
			if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
				String srcName = sourceNode.getName();
				String destName = targetNode.getName();
				// The node is renamed before the hook runs, and the hook receives both the old and
				// the new name.
				sourceNode.setName(destName);
				afterInnerNodeRename(sourceEntity, sourceNode, srcName, destName);
				modify = true;
			} else if (!existModifiedLayer(targetGOT, sourceEntity)) {
				throw new ERPException(String.format("%s【%s】实体%s【%s】在%s修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), sourceNode.getName(), sourceNode.getModifiedLayer()));
			}
			
			if (modify) {
				sourceEntity.applyModifier();
			}
		} else if (!existModifiedLayer(targetGOT, sourceEntity)) {
			throw new ERPException(String.format("%s【%s】实体在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
		}
	}
	
	/** 子节点重命名 生成源码处理 */
	protected void afterInnerNodeRename(GOTEntity entity, GOTNode node, String srcName, String destName) {
	}
	
	/** 子节点属性修改 */
	protected void applyInnerNodePropertyValueModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		String propertyName = modifyItem.attributeValue("propertyName");
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);	// 目标版本实体
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		if (targetNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}
		GOTProperty targetProperty = targetNode.getProperty(propertyName);
		
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);	// 待升级实体
		
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			GOTNode sourceNode = sourceEntity.getChildNode(targetNode.getId());
			if (sourceNode == null) {
				String nodeType = modifyItem.attributeValue("nodeType");
				sourceNode = sourceEntity.selectSingleNode(nodeType);
			}
			// A node that is in the target but missing from the source is logged together with the
			// whole Item XML and skipped, so the run does not fail.
			if (sourceNode == null) {
				log.warn(String.format("节点不存在：%s %s, message=%s", entityId, targetNode.getId(), modifyItem.asXML()));
				return; 
			}
			GOTProperty sourceProperty = sourceNode.getProperty(propertyName);
			// The four fields are written one at a time, each followed by applyModifier. Before
			// the next write, the node is selected again by its entity path and the property
			// fetched again by name, so each write goes to the node as the entity holds it after
			// the previous commit.
			sourceProperty.setValue(targetProperty.getValue());
			sourceEntity.applyModifier();
			sourceProperty = sourceEntity.selectSingleNode(sourceNode.getEntityXPath()).getProperty(sourceProperty.getName());
			sourceProperty.setInnerId(targetProperty.getInnerId());
			sourceEntity.applyModifier();
			sourceProperty = sourceEntity.selectSingleNode(sourceNode.getEntityXPath()).getProperty(sourceProperty.getName());
			sourceProperty.setRefEntityId(targetProperty.getRefEntityId());
			sourceEntity.applyModifier();
			sourceProperty = sourceEntity.selectSingleNode(sourceNode.getEntityXPath()).getProperty(sourceProperty.getName());
			sourceProperty.setRefInnerId(targetProperty.getRefInnerId());
			sourceEntity.applyModifier();
		} else if (!existModifiedLayer(targetGOT, sourceEntity)) {
			throw new ERPException(String.format("%s【%s】实体在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
		}
	}
	
	/** 子节点顺序调整 */
	protected void applyInnerNodeOrderModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);	// 目标版本实体
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		if (targetNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);	// 待升级实体
		// The source node is found by the target node's entity path, not by its id.
		GOTNode sourceNode = sourceEntity.selectSingleNode(targetNode.getEntityXPath());

		// The target's previous sibling is read before the source node is taken out.
		GOTNode targetPrevSiblingNode = targetNode.getPrevSiblingNode();
		// No layer check is made here: the node is removed and its own fragment is put back at the
		// new position.
		sourceNode.remove();

		// The node is reinserted after the source copy of the target's previous sibling. If there
		// is no previous sibling, or it is missing from the source, the node goes before the copy
		// of the target's next sibling, and failing that at the head of its former parent. For
		// example, target order C, A, B puts A directly after C.
		if (targetPrevSiblingNode == null) {
			GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
			if (targetNextSiblingNode == null) {
				sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
			} else {
				GOTNode sourceNextSiblingNode = sourceEntity.selectSingleNode(targetNextSiblingNode.getEntityXPath());
				if (sourceNextSiblingNode != null) {
					sourceNextSiblingNode.insertBeforeElement(sourceNode.dumpFragment());
				} else {
					sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
				}
			}
		} else {
			GOTNode sourcePrevSiblingNode = sourceEntity.selectSingleNode(targetPrevSiblingNode.getEntityXPath());
			if (sourcePrevSiblingNode == null) {
				GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
				if (targetNextSiblingNode == null) {
					sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
				} else {
					GOTNode sourceNextSiblingNode = sourceEntity.selectSingleNode(targetNextSiblingNode.getEntityXPath());
					if (sourceNextSiblingNode != null) {
						sourceNextSiblingNode.insertBeforeElement(sourceNode.dumpFragment());
					} else {
						sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
					}
				}				
			} else {
				sourcePrevSiblingNode.insertAfterElement(sourceNode.dumpFragment());
			}
		}
		
		// One commit covers both the removal and the reinsertion.
		sourceEntity.applyModifier();
	}
	
	/** 合并相同节点的修改差异 */
	protected void applyMergeNodeModify(GOTNode sourceNode, GOTNode targetNode) throws VTDException, IOException {
		// Makes the subtree under sourceNode match targetNode in four passes over its descendants.
		// The passes remove nodes missing from the target, add nodes found only in the target,
		// restore removed nodes that LayerUtils accepts for the target's top layer, and move nodes
		// the target reordered. The entity is committed after each single change, and sourceNode
		// is selected again by its entity path before the next one.
		GOTEntity sourceEntity = sourceNode.getEntity();
		// Snapshot taken before any change; the third pass restores nodes from it.
		GOTEntity entityClone = sourceEntity.clone();
		String nodeXPath = sourceNode.getEntityXPath();
		
		// Ids of all descendants are collected first, so the removal loop does not walk a tree it
		// is changing.
		List<String> nodeIds = new ArrayList<>();
		for (GOTNode child : sourceNode.getChildNodeBFS(true)) {
			nodeIds.add(child.getId());
		}
		for (String nodeId : nodeIds) {
			// Matches by id alone, at any depth under targetNode.
			String xpath = String.format(".//*[@id='%s']", nodeId);
			if (targetNode.selectSingleNode(xpath) == null) {
				// 删除子节点
				GOTNode node = sourceEntity.selectSingleNode(nodeXPath).selectSingleNode(xpath);
				if (node != null) {
					node.remove();
					sourceEntity.applyModifier();
				}
			}
		}
		
		// Breadth-first order visits a parent before its children, so a newly added parent is
		// already in the source when its children are placed. This pass matches nodes by type and
		// id.
		for (GOTNode child : targetNode.getChildNodeBFS(true)) {
			String format = ".//%s[@id='%s']";
			sourceNode = sourceEntity.selectSingleNode(nodeXPath);
			if (sourceNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId())) == null) {
				// 添加子节点
				String nodeXML = child.getNodeContent();
				GOTNode targetParent = child.getParent();
				GOTNode sourceParent = sourceEntity.getChildNode(targetParent.getId());
				// When the parent exists in the source, a sibling is used as an anchor only if it
				// sits under the same parent id; otherwise the node goes at the end of that
				// parent. For example, target P: A, X, B, with A found under another parent, puts
				// X before B if B is under P, and at the end of P if not.
				if (sourceParent != null) {
					GOTNode targetPrevSiblingNode = child.getPrevSiblingNode();
					if (targetPrevSiblingNode != null) {
						GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format, targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
						if (sourcePrevSiblingNode != null && targetParent.getId().equals(sourcePrevSiblingNode.getParent().getId())) {
							sourcePrevSiblingNode.insertAfterElement(nodeXML);
						} else {
							GOTNode targetNextSiblingNode = child.getNextSiblingNode();
							if (targetNextSiblingNode != null) {
								GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
								if (sourceNextSiblingNode != null && targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())) {
									sourceNextSiblingNode.insertBeforeElement(nodeXML);
								} else {
									sourceParent.insertBeforeTail(nodeXML);
								}
							} else {
								sourceParent.insertBeforeTail(nodeXML);
							}
						}
					} else {
						GOTNode targetNextSiblingNode = child.getNextSiblingNode();
						if (targetNextSiblingNode != null) {
							GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
							if (sourceNextSiblingNode != null && targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())) {
								sourceNextSiblingNode.insertBeforeElement(nodeXML);
							} else {
								sourceParent.insertBeforeTail(nodeXML);
							}
						} else {
							sourceParent.insertBeforeTail(nodeXML);
						}
					}
				} else {
					GOTNode targetPrevSiblingNode = child.getPrevSiblingNode();
					if (targetPrevSiblingNode != null) {
						GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format, targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
						if (sourcePrevSiblingNode != null) {
							sourcePrevSiblingNode.insertAfterElement(nodeXML);
						} else {
							GOTNode targetNextSiblingNode = child.getNextSiblingNode();
							if (targetNextSiblingNode != null) {
								GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
								if (sourceNextSiblingNode != null) {
									sourceNextSiblingNode.insertBeforeElement(nodeXML);
								} else {
									sourceNode.insertBeforeTail(nodeXML);
								}
							} else {
								sourceNode.insertBeforeTail(nodeXML);
							}
						}
					} else {
						GOTNode targetNextSiblingNode = child.getNextSiblingNode();
						if (targetNextSiblingNode != null) {
							GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
							if (sourceNextSiblingNode != null) {
								sourceNextSiblingNode.insertBeforeElement(nodeXML);
							} else {
								sourceNode.insertBeforeTail(nodeXML);
							}
						} else {
							sourceNode.insertBeforeTail(nodeXML);
						}
					}
				}
				
				sourceEntity.applyModifier();
			}
		}
		
		// Third pass: a node from the snapshot is put back if LayerUtils.isUpperLayer accepts its
		// created layer against the target's top layer and it is no longer in the source.
		GOTNode nodeClone = entityClone.selectSingleNode(nodeXPath);
		String format = ".//*[@id='%s']";
		for (String nodeId : nodeIds) {
			GOTNode node = nodeClone.selectSingleNode(String.format(format, nodeId));
			if (!LayerUtils.isUpperLayer(targetGOT.getTopLayerDefination().getLayerName(), node.getCreatedLayer(), true, false)) {
				continue;
			}
			if (sourceEntity.selectSingleNode(String.format(format, nodeId)) != null) {
				continue;
			}
			
			// 添加子节点
			sourceNode = sourceEntity.selectSingleNode(nodeXPath);
			
			GOTNode prevSiblingNode = node.getPrevSiblingNode();
			GOTNode nextSiblingNode = node.getNextSiblingNode();
			GOTNode parentNode = node.getParent();
			// Anchors are tried in order: after the previous sibling, before the next sibling, at
			// the end of the parent, and otherwise at the end of sourceNode. Each one is looked up
			// by id under sourceNode.
			if (prevSiblingNode != null && sourceNode.selectSingleNode(String.format(format, prevSiblingNode.getId())) != null) {
				GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format, prevSiblingNode.getId()));
				sourcePrevSiblingNode.insertAfterElement(node.getNodeContent());
			} else if (nextSiblingNode != null && sourceNode.selectSingleNode(String.format(format, nextSiblingNode.getId())) != null) {
				GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, nextSiblingNode.getId()));
				sourceNextSiblingNode.insertBeforeElement(node.getNodeContent());
			} else if (parentNode != null && sourceNode.selectSingleNode(String.format(format, parentNode.getId())) != null) {
				GOTNode sourceParentNode = sourceNode.selectSingleNode(String.format(format, parentNode.getId()));
				sourceParentNode.insertBeforeTail(node.getNodeContent());
			} else {
				sourceNode.insertBeforeTail(node.getNodeContent());
			}
			sourceEntity.applyModifier();
		}
		
		// Fourth pass: works on a fresh clone of the whole entity, not just the subtree, and
		// compares each node's entity path with that of its match in targetNode.
		nodeClone = sourceEntity.clone();
		List<GOTNode> childNodes = nodeClone.getChildNodeBFS(true);
		for (GOTNode child : childNodes) {
			format = ".//%s[@id='%s']";
			GOTNode targetChild = targetNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
			// Nodes absent from the target, or already at the target's path, are left where they
			// are.
			if (targetChild == null || child.getEntityXPath().equals(targetChild.getEntityXPath())) {
				continue;
			}
			
			// 移动子节点
			String nodeXML = child.getNodeContent();
			
			// A node is moved only if originalTargetGOT holds it at the same path the source has.
			// A node whose source position differs from that one is left where it is.
			GOTEntity transitionEntity = originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
			GOTNode transitionChild = transitionEntity.getChildNode(child.getId());
			if (transitionChild == null || !child.getEntityXPath().equals(transitionChild.getEntityXPath())) {
				// 仅处理出现在target模型顺序改变的节点
				continue;
			}
			
			// The node is removed from the source and reinserted from the clone's XML, using the
			// same anchor rules as the second pass.
			sourceNode = sourceEntity.selectSingleNode(nodeXPath);
			GOTNode sourceChild = sourceNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
			if (sourceChild != null) {
				sourceChild.remove();
			}
			GOTNode targetParent = targetChild.getParent();
			GOTNode sourceParent = sourceEntity.getChildNode(targetParent.getId());
			GOTNode targetPrevSiblingNode = targetChild.getPrevSiblingNode();
			if (targetPrevSiblingNode != null) {
				GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format, targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
				if (sourcePrevSiblingNode != null && targetParent.getId().equals(sourcePrevSiblingNode.getParent().getId())) {
					sourcePrevSiblingNode.insertAfterElement(nodeXML);
				} else {
					GOTNode targetNextSiblingNode = targetChild.getNextSiblingNode();
					if (targetNextSiblingNode != null) {
						GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
						if (sourceNextSiblingNode != null && targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())) {
							sourceNextSiblingNode.insertBeforeElement(nodeXML);
						} else {
							sourceParent.insertBeforeTail(nodeXML);
						}
					} else {
						sourceParent.insertBeforeTail(nodeXML);
					}
				}
			} else {
				GOTNode targetNextSiblingNode = targetChild.getNextSiblingNode();
				if (targetNextSiblingNode != null) {
					GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
					if (sourceNextSiblingNode != null && targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())) {
						sourceNextSiblingNode.insertBeforeElement(nodeXML);
					} else {
						sourceParent.insertBeforeTail(nodeXML);
					}
				} else {
					sourceParent.insertBeforeTail(nodeXML);
				}
			}
			sourceEntity.applyModifier();
		}
	}
	
	/**
	 * Like isModifiedLayerSource, but keyed on the node's created layer. Returns true only if the
	 * solution, plugin, extension or layer definition named for that layer exists and is deployed
	 * as Source; a missing definition gives false. The namespace is the owning entity's id up to
	 * its last dot.
	 */
	private boolean isCreatedLayerSource(GOTModel got, GOTNode node) {
		String modifiedLayer = node.getCreatedLayer();
		GOTEntity entity = node.getEntity();

		if ("app".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionDefinition solutionDefinition = got.getSolutionDefinition(solutionName);
			if (solutionDefinition != null && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
				return true;
			}
			return false;
		} else if ("plg".equals(modifiedLayer)) {
			String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(solutionPluginName);
			if (solutionPluginDefinition != null && solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				return true;
			}
			return false;
		} else if ("ext".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionExtensionDefinition solutionExtensionDefinition = got.getSolutionExtensionDefinition(solutionName);
			if (solutionExtensionDefinition != null && solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				return true;
			}
			return false;
		} else {
			LayerDefination layerDefination = got.getLayerDefination(modifiedLayer);
			if (layerDefination != null && layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * "app", "plg" and "ext" map to the solution, plugin or extension definition named by the
	 * entity's namespace, and any other name maps to a layer definition. The result is true only
	 * for Source deployment and false when the definition is absent. For example, entity
	 * "sales.Order" modified in "app" is editable only if solution "sales" is deployed as Source.
	 */
	private boolean isModifiedLayerSource(GOTModel got, GOTNode node) {
		String modifiedLayer = node.getModifiedLayer();
		GOTEntity entity = node.getEntity();

		if ("app".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionDefinition solutionDefinition = got.getSolutionDefinition(solutionName);
			if (solutionDefinition != null && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
				return true;
			}
			return false;
		} else if ("plg".equals(modifiedLayer)) {
			String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(solutionPluginName);
			if (solutionPluginDefinition != null && solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				return true;
			}
			return false;
		} else if ("ext".equals(modifiedLayer)) {
			SolutionExtensionDefinition solutionExtensionDefinition = null;
			String namespace = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			// For an "ext" change on a node created in "plg", the namespace names a plugin, so the
			// extension looked up is the one belonging to that plugin's solution.
			if ("plg".equals(node.getCreatedLayer())) {
				SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(namespace);
				solutionExtensionDefinition = got.getSolutionExtensionDefinition(solutionPluginDefinition.getSolutionName());
			} else {
				solutionExtensionDefinition = got.getSolutionExtensionDefinition(namespace);
			}
			
			if (solutionExtensionDefinition != null && solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				return true;
			}
			return false;
		} else {
			LayerDefination layerDefination = got.getLayerDefination(modifiedLayer);
			if (layerDefination != null && layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Checks only that the model has a definition for the node's modified layer, whatever its
	 * deployment mode. When called with targetGOT, a true result means the target still defines
	 * the layer, and the callers then leave a non-Source node unchanged instead of throwing.
	 */
	private boolean existModifiedLayer(GOTModel got, GOTNode node) throws VTDException {
		String modifiedLayer = node.getModifiedLayer();
		GOTEntity entity = node.getEntity();

		if ("app".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionDefinition solutionDefinition = got.getSolutionDefinition(solutionName);
			if (solutionDefinition != null) {
				return true;
			}
			return false;
		} else if ("plg".equals(modifiedLayer)) {
			String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(solutionPluginName);
			if (solutionPluginDefinition != null) {
				return true;
			}
			return false;
		} else if ("ext".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionExtensionDefinition solutionExtensionDefinition = got.getSolutionExtensionDefinition(solutionName);
			if (solutionExtensionDefinition != null) {
				return true;
			}
			return false;
		} else {
			LayerDefination layerDefination = got.getLayerDefination(modifiedLayer);
			if (layerDefination != null) {
				return true;
			}
			return false;
		}
	}
}
