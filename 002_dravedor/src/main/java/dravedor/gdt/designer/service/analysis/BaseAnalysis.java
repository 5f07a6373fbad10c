/*
 * Compares three versions of a metadata model and builds a list of upgrade change items for each
 * entity, each item a dom4j "Item" element graded Must, Cannot or Notify. analysis runs a forward
 * pass over every target entity of the subclass's entity type, then a backward pass over every
 * source entity. Each pass builds the items for one entity, lets subclass hooks add more, wraps a
 * non-empty list under an element named after the entity type, and hands it to the
 * ProgressMonitor. The original target model is the shared baseline in three-way property
 * comparisons. Layer levels and deployment modes decide each item's grade.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Subclasses name one entity type through getSupportEntityType and may override the two inner
 * hooks. The shared passes call analysisProperty only for entity nodes. Inner nodes are examined
 * only where subclass code calls analysisInnerNode or analysisReverseInnerNode.
 */
public abstract class BaseAnalysis implements Analysis {
    /**
     * Created per instance with getClass(), so warnings are logged under the concrete subclass's
     * category rather than under BaseAnalysis.
     */
    protected Logger log = Logger.getLogger(getClass());

    /**
     * Bookkeeping properties skipped when target properties are compared in analysisProperty; the
     * list is fixed-size and shared by all instances. The skip applies only to the loop over
     * target properties, so a bookkeeping property present in source but absent from target still
     * yields a delete item.
     */
    private static List<String> ignoreAnalysisPropertys =
    	Arrays.asList("CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate", "ModifiedTime", "ModifiedBy");

    /**
     * Model whose entities are checked against the target; name clashes, layer levels, deployment
     * checks and reference lookups are resolved in it.
     */
    protected GOTModel sourceGOT;
    /**
     * Model whose entities drive the forward pass; its top layer level is the threshold that most
     * grading decisions compare layer levels against.
     */
    protected GOTModel targetGOT;
    /**
     * Baseline model: a source value or attribute that still equals the value here counts as
     * unchanged on the source side, so only the target changed it. Without a baseline entry for an
     * entity or node, its properties are not compared.
     */
    protected GOTModel originalTargetGOT;

    /**
     * Stores the three models as given; none is checked for null, and each is dereferenced by the
     * passes.
     */
    public BaseAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        this.sourceGOT = sourceGOT;
        this.targetGOT = targetGOT;
        this.originalTargetGOT = originalTargetGOT;
    }

    /**
     * Final, so every subclass runs the same order: forward first, then backward. Both passes
     * report straight to the monitor, one entity at a time, so a forward result for an entity may
     * be followed by a separate backward result for the same entity id.
     */
    public final void analysis(ProgressMonitor monitor) {
        // The same type selects the entity maps of both models, so the two passes cover one kind
        // of entity.
        EntityType entityType = getSupportEntityType();

        forwardAnalysis(targetGOT.getEntitys(entityType).values(), monitor);
        backwardAnalysis(sourceGOT.getEntitys(entityType).values(), monitor);
    }

    /**
     * Forward pass: for each target entity, the add, rename and property items from
     * analysisEntityNode are joined by the subclass's inner-modify items when the entity also
     * exists in source by id. Only VTDException is caught, and per entity, so a parse failure
     * skips that entity and the loop goes on; any other exception ends the pass.
     */
    private void forwardAnalysis(Collection<GOTEntity> entitys, ProgressMonitor monitor) {
        for (GOTEntity targetEntity : entitys) {
            // One progress unit per target entity, reported before analysis, so the step count
            // equals the size of the target map even when an entity fails.
            monitor.worked(1, String.format("正在分析%s【%s】...", targetEntity.getEntityType().name(), targetEntity.getName()));

            try {
                // Returns a new ArrayList, so the hook's results can be appended to it.
                List<Element> modifyItems = analysisEntityNode(targetEntity);
                // The hook runs only for entities present in both models by id; an entity that
                // exists only in target gets just the single Entity_Add item from
                // analysisEntityNode.
                GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
                if (sourceEntity != null) {
                    modifyItems.addAll(analysisEntityInnerModify(sourceEntity, targetEntity));
                }
                // Entities with no differences produce no result element, so the monitor only sees
                // changed entities.
                if (modifyItems.size() > 0) {
                    Element entityResult = aggregationEntityResult(targetEntity, modifyItems);
                    monitor.reportResult(entityResult);
                }
            } catch (VTDException e) {
                // The warning names the entity type and id; nothing reaches the monitor for that
                // entity, not even items gathered before the failure.
                log.warn(String.format("分析%s实体%s错误", targetEntity.getEntityType().name(), targetEntity.getId()), e);
			}
        }
    }

    /**
     * Backward pass over source entities. An entity is skipped, with no progress step, when it was
     * created in the "ent" layer, when target defines no layer of that name, or when its app, plg
     * or ext owner is missing from target. Remaining entities get analysisReverseEntityNode and,
     * if target still holds the id, the subclass delete hook.
     */
    private void backwardAnalysis(Collection<GOTEntity> entitys, ProgressMonitor monitor) {
        for (GOTEntity sourceEntity : entitys) {
            try {
	            // Entities created in the "ent" layer are never examined in this pass.
	            if ("ent".equals(sourceEntity.getCreatedLayer())) {
	                continue;
	            }

	            // If target defines no layer with the entity's created-layer name, the entity's
	            // absence from target is not reported.
	            if (targetGOT.getLayerDefination(sourceEntity.getCreatedLayer()) == null) {
	                continue;
	            }

	            if ("app".equals(sourceEntity.getCreatedLayer())) {
	                // The owning solution name is the id up to its last dot; for example, id
	                // "Sales.Order" gives "Sales". The entity is examined only if target defines
	                // that solution.
	                String solutionName = sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
	                if (targetGOT.getSolutionDefinition(solutionName) == null) {
	                    continue;
	                }
	            } else if ("plg".equals(sourceEntity.getCreatedLayer())) {
	                // Same prefix rule as for app, but the prefix must name a solution plugin
	                // defined in target.
	                String solutionPluginName = sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
	                if (targetGOT.getSolutionPluginDefinition(solutionPluginName) == null)
	                {
	                    continue;
	                }
	            } else if ("ext".equals(sourceEntity.getCreatedLayer())) {
	                // Same prefix rule, checked against target's solution extension definitions.
	                String solutionName = sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
	                if (targetGOT.getSolutionExtensionDefinition(solutionName) == null)
	                {
	                    continue;
	                }
	            }

	            // Progress is counted only for entities that passed the filters above, so this
	            // pass may report fewer steps than there are source entities.
	            monitor.worked(1, String.format("正在反向分析%s【%s】...", sourceEntity.getEntityType().name(), sourceEntity.getName()));
	            // Returns an immutable empty list when the entity's created layer level exceeds
	            // target's top level, and a mutable list otherwise.
	            List<Element> modifyItems = analysisReverseEntityNode(sourceEntity);

                // The delete hook runs only when the entity still exists in target by id; an
                // entity missing from target is handled entirely by analysisReverseEntityNode.
                GOTEntity targetEntity = targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
                if (targetEntity != null) {
	                modifyItems.addAll(analysisEntityInnerDelete(sourceEntity, targetEntity));
                }

                if (modifyItems.size() > 0) {
	                Element entityResult = aggregationEntityResult(sourceEntity, modifyItems);
	                monitor.reportResult(entityResult);
                }
			} catch (VTDException e) {
                // Same per-entity handling as the forward pass: log a warning and move on to the
                // next source entity.
                log.warn(String.format("分析%s实体%s错误", sourceEntity.getEntityType().name(), sourceEntity.getId()), e);
			}
        }
    }

    /**
     * 子类可以根据实体的类型进行细化的内部属性对比
     * @return 差异列表
     */
    protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
        // Default: no inner differences. Returns the shared immutable empty list, which the
        // forward pass only copies from with addAll.
        return Collections.emptyList();
    }
    
    /**
     * 子类可以根据实体的类型进行细化的内部属性对比
     * @return 差异列表
     */
    protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
    	// Default: no inner deletions. Called only when the entity exists in both models; whatever
    	// an override returns is appended to the backward result for that entity.
    	return Collections.emptyList();
    }

    /**
     * The one entity type both passes iterate. Results are grouped by it too, since
     * aggregationEntityResult names each result element after the entity's type.
     */
    protected abstract EntityType getSupportEntityType();

    /**
     * Entity-level forward analysis for one target entity, returning a new mutable list. If source
     * has the same id, it reports a rename when the names differ, then three-way property items if
     * the baseline also has the id. If source lacks the id, it produces exactly one Entity_Add
     * item: Cannot when a same-named source entity blocks it, otherwise Must.
     */
    private List<Element> analysisEntityNode(GOTEntity targetEntity) throws VTDException {
        List<Element> modifyItems = new ArrayList<Element>();
        GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
        if (sourceEntity != null) {
            // The same id with a different name counts as a rename; its grade depends on whether
            // another source entity already uses the new name.
            if (!targetEntity.getName().equals(sourceEntity.getName())) {
            	GOTEntity entity = sourceGOT.getEntityByName(targetEntity.getEntityType(), targetEntity.getName());
                // Cannot when a different source entity already has target's new name and that
                // entity's created layer is source-deployed. For example, renaming A to "Customer"
                // is blocked while a source-deployed entity B is named "Customer". A same-named
                // entity from a layer that is not source-deployed does not block the rename.
                if (entity != null && !entity.getId().equals(targetEntity.getId())
                		&& sourceGOT.isSourceDeployment(entity.getCreatedLayer(), entity.getId())) {
                    Element modifyItem = createModifyItem(ModifyType.Entity_Rename,
                            ModifyLevel.Cannot,
                            sourceEntity.getEntityType().name(),
                            sourceEntity.getId(),
                            null,
                            String.format("实体名称修改【%s-->%s】,与【%s】层创建实体重名，无法升级", sourceEntity.getName(), targetEntity.getName(), targetEntity.getCreatedLayer()),
                            entity.getId(),
                            null);
                    modifyItems.add(modifyItem);
                } else {
                    // No blocking clash. If the source entity's modified layer is source-deployed,
                    // that layer's deployment mode decides: Must for Source, Cannot for any other
                    // mode; otherwise the rename is Must. The layer definition is dereferenced
                    // directly, so the modified layer must be defined in source.
                    if (sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity.getId())) {
                    	if (sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source) {
	                        Element modifyItem = createModifyItem(ModifyType.Entity_Rename,
	                                ModifyLevel.Must,
	                                sourceEntity.getEntityType().name(),
	                                sourceEntity.getId(),
	                                null,
	                                String.format("实体名称修改【%s-->%s】", sourceEntity.getName(), targetEntity.getName()),
	                                null,
	                                null);
	                        modifyItems.add(modifyItem);
                    	} else {
	                        Element modifyItem = createModifyItem(ModifyType.Entity_Rename,
	                                ModifyLevel.Cannot,
	                                sourceEntity.getEntityType().name(),
	                                sourceEntity.getId(),
	                                null,
	                                String.format("实体名称修改【%s-->%s】,与【%s】层实体重名，无法升级", sourceEntity.getName(), targetEntity.getName(), targetEntity.getCreatedLayer()),
	                                null,
	                                null);
	                        modifyItems.add(modifyItem);
                    	}
                    } else {
                        Element modifyItem = createModifyItem(ModifyType.Entity_Rename,
                                ModifyLevel.Must,
                                sourceEntity.getEntityType().name(),
                                sourceEntity.getId(),
                                null,
                                String.format("实体名称修改【%s-->%s】", sourceEntity.getName(), targetEntity.getName()),
                                null,
                                null);
                        modifyItems.add(modifyItem);
                    }
                }
            }

            // Property comparison needs the baseline version of the entity; without it, only the
            // rename item, if any, is returned.
            GOTEntity transitionEntity = originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
            if (transitionEntity != null) {
                modifyItems.addAll(analysisProperty(targetEntity, sourceEntity, transitionEntity));
            }
        } else {
            // The id is new in target: check whether source already has an entity of the same name
            // under another id.
            sourceEntity = sourceGOT.getEntityByName(targetEntity.getEntityType(), targetEntity.getName());
            if (sourceEntity != null) {
                LayerDefination layerDefination = targetGOT.getLayerDefination(sourceEntity.getCreatedLayer());
                GOTEntity entity = targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
                // && binds tighter than ||, so this is Cannot in two cases. First: target defines
                // the name-match's created layer, target still has the name-match's id, and its
                // modified layer is source-deployed. Second: target does not define that layer and
                // the modified layer is source-deployed. For example, if target defines the layer
                // but no longer has the name-match's id, the add is Must.
                if (layerDefination != null && entity != null
                		&& sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity.getId())
                		|| (layerDefination == null && sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity.getId()))) {
                    // The description quotes target's modified and created layers and the id of
                    // the clashing source entity.
                    Element modifyItem = createModifyItem(ModifyType.Entity_Add,
                            ModifyLevel.Cannot,
                            targetEntity.getEntityType().name(),
                            targetEntity.getId(),
                            null,
                            String.format("【%s】层新增%s【 %s】实体节点，与【%s】层实体节点【%s】重名，无法升级", targetEntity.getModifiedLayer(), targetEntity.getEntityType().name(), targetEntity.getName(), targetEntity.getCreatedLayer(), sourceEntity.getId()),
                            null,
                            null);
                    modifyItems.add(modifyItem);
                } else {
                    // The name match does not block the add, so it is graded like a plain
                    // addition.
                    Element modifyItem = createModifyItem(ModifyType.Entity_Add,
                            ModifyLevel.Must,
                            targetEntity.getEntityType().name(),
                            targetEntity.getId(),
                            null,
                            String.format("【%s】层新增%s【 %s】实体节点", targetEntity.getModifiedLayer(), targetEntity.getEntityType().name(), targetEntity.getName()),
                            null,
                            null);
                    modifyItems.add(modifyItem);
                }
            } else {
                // No source entity has this id or this name: a plain addition, always Must.
                Element modifyItem = createModifyItem(ModifyType.Entity_Add,
                        ModifyLevel.Must,
                        targetEntity.getEntityType().name(),
                        targetEntity.getId(),
                        null,
                        String.format("【%s】层新增%s【 %s】实体节点", targetEntity.getModifiedLayer(), targetEntity.getEntityType().name(), targetEntity.getName()),
                        null,
                        null);
                modifyItems.add(modifyItem);
            }
        }

        return modifyItems;
    }

    /**
     * Forward analysis of one inner node of a target entity, for use by subclass hooks. It finds
     * the matching source node by path, with an id fallback for FormItem, and checks EnumItem
     * value clashes. A matched node gets a rename check and a baseline property comparison; an
     * unmatched node is graded as an addition.
     */
    protected List<Element> analysisInnerNode(GOTNode targetNode) throws VTDException {
        List<Element> modifyItems = new ArrayList<Element>();
        GOTEntity targetEntity = targetNode.getEntity();
        // The owning entity must exist in source by id, because this lookup result is dereferenced
        // without a check.
        GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());

        // The node's path within its entity is reused on the source entity to find the
        // counterpart.
        GOTNode sourceNode = sourceEntity.selectSingleNode(targetNode.getEntityXPath());
        // A FormItem not found at the same path is searched for by id anywhere under the entity,
        // so a FormItem moved to a different container still matches.
        if (sourceNode == null && "FormItem".equals(targetNode.getNodeType())) {
            sourceNode = sourceEntity.selectSingleNode(String.format(".//FormItem[@id='%s']", targetNode.getId()));
        }

        // Runs whether or not the node matched. Each direct EnumItem child of the source entity
        // yields a Cannot item if it has this node's Value, a different id and a source-deployed
        // modified layer. Example: target EnumItem "E2" with Value "3" clashes with source
        // EnumItem "E7" with Value "3"; source "E2" itself is excluded by the id check. Both nodes
        // must carry a Value property.
        if ("EnumItem".equals(targetNode.getNodeType())) {
            List<GOTNode> nodes = sourceEntity.selectNodes("./EnumItem");
            for (GOTNode node : nodes) {
                if (targetNode.getProperty("Value").getValue().equals(node.getProperty("Value").getValue())
                        && !targetNode.getId().equals(node.getId())
                        && sourceGOT.isSourceDeployment(node.getModifiedLayer(), sourceEntity.getId())) {
                    Element modifyItem;
                    
                    // The reported node and the wording differ by case: the source node when this
                    // node matched, the target node when it is new. Both descriptions quote the
                    // clashing item's name.
                    if (sourceNode != null) {
	                    modifyItem = createModifyItem(ModifyType.InnerNode_Property_Value,
	                            ModifyLevel.Cannot,
	                            sourceNode.getNodeType(),
	                            sourceNode.getId(),
	                            null,
	                            String.format("Enum【%s】实体EnumItem【%s %s】内部节点Value值冲突，无法升级",
	                                sourceEntity.getName(), sourceNode.getName(), node.getName()),
	                            null,
	                            node.getId());
                    } else {
	                    modifyItem = createModifyItem(ModifyType.InnerNode_Property_Value,
	                            ModifyLevel.Cannot,
	                            targetNode.getNodeType(),
	                            targetNode.getId(),
	                            null,
	                            String.format("Enum【%s】实体新增EnumItem【%s】与EnumItem【%s】属性Value值冲突，无法升级",
	                            		sourceEntity.getName(), targetNode.getName(), node.getName()),
	                            null,
	                            node.getId());
                    }
                    modifyItems.add(modifyItem);
                }
            }
        }
        
        // Matched node: report a rename if the names differ, then compare properties against the
        // baseline.
        if (sourceNode != null) {
            // StringUtils.equals treats two nulls as equal, so a node with no name on either side
            // is not a rename.
            if (!StringUtils.equals(targetNode.getName(), sourceNode.getName())) {
            	// Looks under the same parent path for a sibling of the same type that already has
            	// target's new name. The path is built from the target parent's entity path, the
            	// node type and the name, e.g. "<parentPath>/TableField[@name='Code']".
            	GOTNode node = sourceEntity.selectSingleNode(String.format("%s/%s[@name='%s']", 
            			targetNode.getParent().getEntityXPath(), targetNode.getNodeType(), targetNode.getName()));
                // Cannot only when that sibling is a different node, its created layer is
                // source-deployed, and the source entity's modified layer is also source-deployed;
                // otherwise the rename is Must.
                if (node != null && !node.getId().equals(sourceNode.getId())
                		&& sourceGOT.isSourceDeployment(node.getCreatedLayer(), sourceEntity.getId())
                        && sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity.getId())){
                	
                    Element modifyItem = createModifyItem(ModifyType.InnerNode_Rename,
                            ModifyLevel.Cannot,
                            sourceNode.getNodeType(),
                            sourceNode.getId(),
                            null,
                            String.format("内部节点%s【%s】名称修改【%s-->%s】,与当前新建的实体节点【%s】重名,无法升级!", sourceNode.getNodeType(), 
                            		sourceNode.getName(), sourceNode.getName(), targetNode.getName(), node.getId()),
                            sourceEntity.getId(),
                            node.getId());
                    modifyItems.add(modifyItem);
                } else {
                    Element modifyItem = createModifyItem(ModifyType.InnerNode_Rename,
                            ModifyLevel.Must,
                            sourceNode.getNodeType(),
                            sourceNode.getId(),
                            null,
                            String.format("内部节点%s【%s】名称修改【%s-->%s】", sourceNode.getNodeType(), sourceNode.getName(), 
                            		sourceNode.getName(), targetNode.getName()),
                            null,
                            null);
                    modifyItems.add(modifyItem);
                }
            }

            // No baseline entity means no property comparison; rename items, if any, are returned
            // as they are.
            GOTEntity transitionEntity = originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
            if (transitionEntity == null) {
                return modifyItems;
            }

            // The baseline node is found by the source node's path. FormItems fall back to an
            // absolute search by id under the form's FormDesign element named Design.
            GOTNode transitionNode = transitionEntity.selectSingleNode(sourceNode.getEntityXPath());
            if (transitionNode == null && "FormItem".equals(sourceNode.getNodeType())) {
                transitionNode = transitionEntity
                        .selectSingleNode(String.format("/Form[@id='%s']/FormDesign[@name='Design']//FormItem[@id='%s']", sourceEntity.getId(), sourceNode.getId()));
            }
            // If the baseline lacks the node, property differences are not reported.
            if (transitionNode != null) {
                modifyItems.addAll(analysisProperty(targetNode, sourceNode, transitionNode));
            }
        } else {
        	// Unmatched node, so an addition: first look in source for a sibling of the same type
        	// and name under the same parent path.
        	GOTNode node = sourceEntity.selectSingleNode(String.format("%s/%s[@name='%s']", 
        			targetNode.getParent().getEntityXPath(), targetNode.getNodeType(), targetNode.getName()));
        	
        	// Cannot when the sibling's created layer and the source entity's modified layer both
        	// have levels greater than target's top level. This check applies to every node type,
        	// including those left out of the last branch.
        	if (node != null && sourceGOT.getLayerLevel(node.getCreatedLayer()) > targetGOT.getTopLayerLevel()
        			&& sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) > targetGOT.getTopLayerLevel()) {
                Element modifyItem = createModifyItem(ModifyType.InnerNode_Add,
                        ModifyLevel.Cannot,
                        targetNode.getNodeType(),
                        targetNode.getId(),
                        null,
                        String.format("新增%s【%s %s】内部节点，与【%s】层创建的内部节点【id=%s】重名，无法升级!", targetNode.getNodeType(), targetNode.getId(), 
                        		targetNode.getName(), node.getCreatedLayer(), node.getId()),
                        sourceEntity.getId(),
                        node.getId());
                modifyItems.add(modifyItem);
        		
        	} else if ("TableIndexItem".equals(targetNode.getNodeType())) {
            	// For a new index item, look for a source TableIndexItem whose Field property has
            	// the same innerid. The path selects the Name element "Field" under the Property
            	// with that innerid, then climbs through Property and Properties to the
            	// TableIndexItem. The target node must carry a Field property.
            	node = sourceEntity.selectSingleNode(String.format("%s/%s/Properties/Property[@innerid='%s']/Name[text()='Field']/../../..", 
                targetNode.getParent().getEntityXPath(), targetNode.getNodeType(), targetNode.getProperty("Field").getAttributeValue("innerid")));
            	
            	// Two index items on the same field clash only if their ids differ and the
            	// existing item's modified layer level exceeds target's top level; otherwise the
            	// new index is Must.
            	if (node != null && !node.getId().equals(targetNode.getId())
            			&& sourceGOT.getLayerLevel(node.getModifiedLayer()) > targetGOT.getTopLayerLevel()) {
                    Element modifyItem = createModifyItem(ModifyType.InnerNode_Add,
                            ModifyLevel.Cannot,
                            targetNode.getNodeType(),
                            targetNode.getId(),
                            null,
                            String.format("新增%s【%s】内部节点，且与%s【%s】关联相同的TableField，无法升级!", targetNode.getNodeType(), targetNode.getName(), 
                            		node.getNodeType(), node.getId()),
                            sourceEntity.getId(),
                            node.getId());
                    modifyItems.add(modifyItem);
            	} else {
                    Element modifyItem = createModifyItem(ModifyType.InnerNode_Add,
                            ModifyLevel.Must,
                            targetNode.getNodeType(),
                            targetNode.getId(),
                            null,
                            String.format("新增%s【%s】内部节点", targetNode.getNodeType(), 
                            		targetNode.getName()),
                            null,
                            null);
                    modifyItems.add(modifyItem);
            	}

        	} else if (!"FormItem".equals(targetNode.getNodeType())
        			&& !"MenuRefMenu".equals(targetNode.getNodeType())
        			&& !"MenuRefMenuItem".equals(targetNode.getNodeType())
        			&& !"MenuSeperator".equals(targetNode.getNodeType())
        			&& !"MenuSub".equals(targetNode.getNodeType())){
        		
                // Other additions are Must. FormItem and the four menu node types get no item in
                // this branch.
                Element modifyItem = createModifyItem(ModifyType.InnerNode_Add,
                        ModifyLevel.Must,
                        targetNode.getNodeType(),
                        targetNode.getId(),
                        null,
                        String.format("%s【%s】实体新增%s【%s】内部节点", sourceEntity.getEntityType().name(), 
                        		sourceEntity.getName(), targetNode.getNodeType(),
                        		targetNode.getName()),
                        null,
                        null);
                modifyItems.add(modifyItem);
        	}
        }

        return modifyItems;
    }

    /**
     * Three-way comparison of one node's properties: target, source and the baseline version. A
     * value or attribute whose source side equals the baseline counts as changed only in target;
     * one that differs from the baseline on both sides is a conflict. Grades depend on the source
     * entity's modified layer: its level against target's top level, and whether its deployment
     * mode is Source. Properties present on one side only become add or delete items.
     */
    protected List<Element> analysisProperty(GOTNode targetNode, GOTNode sourceNode, GOTNode transitionNode) throws VTDException {
        List<Element> modifyItems = new ArrayList<Element>();

        // The ignored bookkeeping names are skipped only here, not in the delete loop below.
        for (GOTProperty targetProperty : targetNode.getPropertys()) {
        	if (ignoreAnalysisPropertys.contains(targetProperty.getName())) {
        		continue;
        	}
        	
            // The property exists on both sides: compare the value, then the attributes. Grading
            // below uses the owning entity from sourceNode.getEntity(), not the node.
            if (sourceNode.hasProperty(targetProperty.getName())) {
                GOTEntity sourceEntity = sourceNode.getEntity();
                GOTProperty sourceProperty = sourceNode.getProperty(targetProperty.getName());
                GOTProperty transitionProperty = transitionNode.getProperty(targetProperty.getName());

                // Without a baseline property there is no way to tell which side changed, so
                // neither the value nor the attributes of this property are compared.
                if (transitionProperty == null) {
                    continue;
                }

                // Null-aware inequality: true when exactly one value is null, or when both are
                // non-null and unequal; two nulls count as equal. Example: target "20" and source
                // null count as different.
                if ((targetProperty.getValue() != null || sourceProperty.getValue() != null)
                        && (targetProperty.getValue() == null || !targetProperty.getValue().equals(sourceProperty.getValue()))
                        && (sourceProperty.getValue() == null || !sourceProperty.getValue().equals(targetProperty.getValue()))) {

                    // The same null-aware test in equality form: source still equals the baseline,
                    // so only target changed the value.
                    if ((sourceProperty.getValue() == null && transitionProperty.getValue() == null)
                            || (sourceProperty.getValue() != null && sourceProperty.getValue().equals(transitionProperty.getValue()))
                            || (transitionProperty.getValue() != null && transitionProperty.getValue().equals(sourceProperty.getValue()))) {

                        String description;
                        // Entity nodes and inner nodes get differently shaped descriptions; an
                        // inner node's description also names the owning entity.
                        if (sourceNode.isEntityNode()) {
                        	description = String.format("%s【%s】实体【%s】属性值修改【%s-->%s】",
                        			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), sourceProperty.getValue(), targetProperty.getValue());
                        } else {
                        	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性值修改【%s-->%s】",
                        			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), 
                        			sourceNode.getName(), sourceProperty.getName(), sourceProperty.getValue(), targetProperty.getValue());
                        }
                        
                        // Source-mode layers get Must, with a size check for some properties;
                        // other modes only get Notify. The modified layer must be defined, because
                        // its definition is dereferenced.
                        if (sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source) {
                        	// Operator precedence makes this either a DataType or TableField
                        	// StringSize, or a NumOfDecimals on any node type.
                        	if ((("DataType".equals(sourceNode.getNodeType()) || "TableField".equals(sourceNode.getNodeType()))
                        			&& "StringSize".equals(sourceProperty.getName())) || "NumOfDecimals".equals(sourceProperty.getName())) {
                        		if (StringUtils.isNotBlank(targetProperty.getValue()) && StringUtils.isNotBlank(sourceProperty.getValue())) {
                        			// Only a size that does not shrink is reported. Source "50" to
                        			// target "100" gives Must; source "50" to target "20" gives no
                        			// item at all. Both values must parse as int.
                        			if (Integer.parseInt(targetProperty.getValue()) >= Integer.parseInt(sourceProperty.getValue())) {
                        				modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
                        						ModifyLevel.Must,
                        						sourceNode.getNodeType(),
                        						sourceNode.getId(),
                        						targetProperty.getName(),
                        						description,
                        						null,
                        						null));
                        			}
                        		} else {
                    				// If either value is blank, the numeric check is skipped and
                    				// the change is Must.
                    				modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
                    						ModifyLevel.Must,
                    						sourceNode.getNodeType(),
                    						sourceNode.getId(),
                    						targetProperty.getName(),
                    						description,
                    						null,
                    						null));
                        		}
                        	} else {
                                modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
                                		ModifyLevel.Must,
                                		sourceNode.getNodeType(),
                                		sourceNode.getId(),
                                		targetProperty.getName(),
                                		description,
                                		null,
                                		null));
                        	}
                        } else {
                            // Layers not in Source deployment mode only get a Notify item for a
                            // value change made in target alone.
                            modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
                            		ModifyLevel.Notify,
                            		sourceNode.getNodeType(),
                            		sourceNode.getId(),
                            		targetProperty.getName(),
                            		description,
                            		null,
                            		null));
                        }
                        // Once a target-only value change is handled, the attributes of this
                        // property are not compared.
                        continue;

                    } else {
                        // Both sides changed the value since the baseline. Only StringSize and
                        // NumOfDecimals of DataType or TableField are graded here; unlike above,
                        // NumOfDecimals counts only for these two types. Any other conflicting
                        // value falls through to the attribute comparison with no value item.
                        if (("DataType".equals(sourceNode.getNodeType()) || "TableField".equals(sourceNode.getNodeType()))
                        		&& ("StringSize".equals(sourceProperty.getName()) || "NumOfDecimals".equals(sourceProperty.getName()))) {
                        	
                        	boolean analysis = true;
                        	// A TableField whose Extends property is non-blank on both sides is
                        	// left out of the size check.
                        	if ("TableField".equals(sourceNode.getNodeType())) {
                        		GOTProperty targetExtends = targetNode.getProperty("Extends");
                        		GOTProperty sourceExtends = sourceNode.getProperty("Extends");
                        		if (targetExtends != null && sourceExtends != null
                        				&& StringUtils.isNotBlank(targetExtends.getValue()) && StringUtils.isNotBlank(sourceExtends.getValue())) {
                        			analysis = false;
                        		}
                        	}
                        	
                        	// 目标类型大小比源类型大
                        	if (analysis && StringUtils.isNotBlank(targetProperty.getValue()) && StringUtils.isNotBlank(sourceProperty.getValue())) {
                        		// Only a strict increase is reported; source "50" to target "80"
                        		// qualifies. A smaller target, a blank value or a skipped
                        		// TableField falls through with no value item.
                        		if (Integer.parseInt(targetProperty.getValue()) > Integer.parseInt(sourceProperty.getValue())) {
                        	        // Cannot when the source entity's modified layer level exceeds
                        	        // target's top level and that layer is not in Source mode;
                        	        // otherwise Must.
                        	        if (sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) > targetGOT.getTopLayerLevel()
				                			&& sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode() != LayerDeploymentMode.Source) {
				        	        	String description;
				                        if (sourceNode.isEntityNode()) {
				                        	description = String.format("%s【%s】实体【%s】属性值修改【%s-->%s】, 由于%s【%s】在【%s】层修改，无法升级",
				                        			sourceNode.getNodeType(), 
				                        			sourceNode.getName(), 
				                        			sourceProperty.getName(),
				                        			sourceProperty.getValue(), 
				                        			targetProperty.getValue(), 
				                        			sourceEntity.getNodeType(), 
				                        			sourceEntity.getName(),
				                        			sourceNode.getModifiedLayer());
				                        } else {
				                        	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性值修改【%s-->%s】, 由于%s【%s】在【%s】层修改，无法升级",
				                        			sourceEntity.getNodeType(), 
				                        			sourceEntity.getName(), 
				                        			sourceNode.getNodeType(), 
				                        			sourceNode.getName(), 
				                        			sourceProperty.getName(), 
				                        			sourceProperty.getValue(), 
				                        			targetProperty.getValue(),
				                        			sourceEntity.getNodeType(), 
                        			                sourceEntity.getName(),
                        			                sourceNode.getModifiedLayer());
				                        }
				                        modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
				                        		ModifyLevel.Cannot,
				                        		sourceNode.getNodeType(),
				                        		sourceNode.getId(),
				                        		targetProperty.getName(),
				                        		description,
				                        		null,
				                        		null));
                        	        } else {
	                                    String description;
	                                    if (sourceNode.isEntityNode()) {
	                                    	description = String.format("%s【%s】实体【%s】属性值修改【%s-->%s】",
	                                    			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(),
	                                    			sourceProperty.getValue(), targetProperty.getValue());
	                                    } else {
	                                    	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性值修改【%s-->%s】",
	                                    			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), 
	                                    			sourceNode.getName(), sourceProperty.getName(), sourceProperty.getValue(), targetProperty.getValue());
	                                    }
	                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
	                                    		ModifyLevel.Must,
	                                    		sourceNode.getNodeType(),
	                                    		sourceNode.getId(),
	                                    		targetProperty.getName(),
	                                    		description,
	                                    		null,
	                                    		null));
                        	        }
                        	        // Attribute comparison is skipped only when one of the two
                        	        // size items above was produced.
                        	        continue;
                        		}
                        	}
                        }
                    }
                }

                // Compare the attributes present in target with source and baseline. Each item's
                // propertyName is the property's name, not the attribute's, so several changed
                // attributes of one property give several items with the same propertyName.
                Iterator<Map.Entry<String, String>> iter = targetProperty.getAttributes().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> targetEntry = iter.next();

                    // Attribute present on both sides; the target value must be non-null, because
                    // equals is called on it.
                    if (sourceProperty.hasAttribute(targetEntry.getKey())) {
                        if (!targetEntry.getValue().equals(sourceProperty.getAttributeValue(targetEntry.getKey()))) {
                            // Source still equals the baseline, so only target changed the
                            // attribute. Notify when the source entity's modified layer level is
                            // at or below target's top level; otherwise Must in Source mode and
                            // Cannot in any other mode.
                            if (sourceProperty.getAttributeValue(targetEntry.getKey())
                                    .equals(transitionProperty.getAttributeValue(targetEntry.getKey()))) {
                            	if (sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) <= targetGOT.getTopLayerLevel()) {
	                                String description;
	                                if (sourceNode.isEntityNode()) {
	                                	description = String.format("%s【%s】实体【%s】属性在【%s】层修改",
	                                			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                                } else {
	                                	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
	                                			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), 
	                                			sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                                }
	                                modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
	                                		ModifyLevel.Notify,
	                                		sourceNode.getNodeType(),
	                                		sourceNode.getId(),
	                                		targetProperty.getName(),
	                                		description,
	                                		null,
	                                		null));
                            	} else {
                            		if (sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source) {
	                                    String description;
	                                    if (sourceNode.isEntityNode()) {
	                                    	description = String.format("%s【%s】实体【%s】属性值在【%s】层修改",
	                                    			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                                    } else {
	                                    	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
	                                    			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), 
	                                    			sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                                    }
	                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
	                                    		ModifyLevel.Must,
	                                    		sourceNode.getNodeType(),
	                                    		sourceNode.getId(),
	                                    		targetProperty.getName(),
	                                    		description,
	                                    		null,
	                                    		null));
                            		} else {
	                                    String description;
	                                    if (sourceNode.isEntityNode()) {
	                                    	description = String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
	                                    			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), 
	                                    			targetNode.getModifiedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
	                                    			sourceNode.getModifiedLayer());
	                                    } else {
	                                    	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
	                                    			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), sourceNode.getName(), 
	                                    			sourceProperty.getName(), targetNode.getModifiedLayer(), sourceEntity.getNodeType(), 
	                                    			sourceEntity.getName(), sourceNode.getModifiedLayer());
	                                    }
	                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
	                                    		ModifyLevel.Cannot,
	                                    		sourceNode.getNodeType(),
	                                    		sourceNode.getId(),
	                                    		targetProperty.getName(),
	                                    		description,
	                                    		null,
	                                    		null));
                            		}
                            	}
                            } else {
                            	// Source differs from the baseline as well. Must when the layer is
                            	// in Source mode or its level is at or below the top level, Cannot
                            	// otherwise. Here Source mode is tested first, so it wins over the
                            	// level, unlike the branch above.
                            	if (sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source
                            			|| sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) <= targetGOT.getTopLayerLevel()) {
                                    String description;
                                    if (sourceNode.isEntityNode()) {
                                    	description = String.format("%s【%s】实体【%s】属性值在【%s】层修改",
                                    			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
                                    } else {
                                    	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
                                    			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), 
                                    			sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
                                    }
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
                                    		ModifyLevel.Must,
                                    		sourceNode.getNodeType(),
                                    		sourceNode.getId(),
                                    		targetProperty.getName(),
                                    		description,
                                    		null,
                                    		null));
                            	} else {
                                    String description;
                                    if (sourceNode.isEntityNode()) {
                                    	description = String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
                                    			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), 
                                    			targetNode.getModifiedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
                                    			sourceNode.getModifiedLayer());
                                    } else {
                                    	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
                                    			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), sourceNode.getName(), 
                                    			sourceProperty.getName(), targetNode.getModifiedLayer(), sourceEntity.getNodeType(), 
                                    			sourceEntity.getName(), sourceNode.getModifiedLayer());
                                    }
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
                                    		ModifyLevel.Cannot,
                                    		sourceNode.getNodeType(),
                                    		sourceNode.getId(),
                                    		targetProperty.getName(),
                                    		description,
                                    		null,
                                    		null));
                            	}
                            }
                        }
                    } else {
                    	// Attribute only in target, added there. Graded like a target-only change:
                    	// Notify at or below the top level, else Must in Source mode, else Cannot.
                    	if (sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) <= targetGOT.getTopLayerLevel()) {
	                        String description;
	                        if (sourceNode.isEntityNode()) {
	                        	description = String.format("%s【%s】实体【%s】属性在【%s】层修改",
	                        			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                        } else {
	                        	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
	                        			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), 
	                        			sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                        }
	                        modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
	                        		ModifyLevel.Notify,
	                        		sourceNode.getNodeType(),
	                        		sourceNode.getId(),
	                        		targetProperty.getName(),
	                        		description,
	                        		null,
	                        		null));
	                    } else {
	                		if (sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source) {
	                            String description;
	                            if (sourceNode.isEntityNode()) {
	                            	description = String.format("%s【%s】实体【%s】属性值在【%s】层修改",
	                            			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                            } else {
	                            	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
	                            			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), 
	                            			sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                            }
	                            modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
	                            		ModifyLevel.Must,
	                            		sourceNode.getNodeType(),
	                            		sourceNode.getId(),
	                            		targetProperty.getName(),
	                            		description,
	                            		null,
	                            		null));
	                		} else {
	                            String description;
	                            if (sourceNode.isEntityNode()) {
	                            	description = String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
	                            			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), 
	                            			targetNode.getModifiedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
	                            			sourceNode.getModifiedLayer());
	                            } else {
	                            	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
	                            			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), sourceNode.getName(), 
	                            			sourceProperty.getName(), targetNode.getModifiedLayer(), sourceEntity.getNodeType(), 
	                            			sourceEntity.getName(), sourceNode.getModifiedLayer());
	                            }
	                            modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
	                            		ModifyLevel.Cannot,
	                            		sourceNode.getNodeType(),
	                            		sourceNode.getId(),
	                            		targetProperty.getName(),
	                            		description,
	                            		null,
	                            		null));
	                		}
	                    }
                    }
                }

                // Attributes only in source are reported only when the baseline has the attribute
                // with the same value as source, so target removed an attribute that source left
                // untouched. Grading matches the target-only cases above.
                Iterator<Map.Entry<String, String>> iters = sourceProperty.getAttributes().entrySet().iterator();
                while (iters.hasNext()) {
                    Map.Entry<String, String> sourceEntry = iters.next();

                    if (!targetProperty.hasAttribute(sourceEntry.getKey())) {
                        if (transitionProperty.hasAttribute(sourceEntry.getKey())) {
                            if (transitionProperty.getAttributeValue(sourceEntry.getKey()).equals(sourceEntry.getValue())) {
                            	if (sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) <= targetGOT.getTopLayerLevel()) {
	                                String description;
	                                if (sourceNode.isEntityNode()) {
	                                	description = String.format("%s【%s】实体【%s】属性在【%s】层修改",
	                                			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                                } else {
	                                	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
	                                			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), 
	                                			sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
	                                }
	                                modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
	                                		ModifyLevel.Notify,
	                                		sourceNode.getNodeType(),
	                                		sourceNode.getId(),
	                                		targetProperty.getName(),
	                                		description,
	                                		null,
	                                		null));
                            		} else {
	                            		if (sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source) {
		                                    String description;
		                                    if (sourceNode.isEntityNode()) {
		                                    	description = String.format("%s【%s】实体【%s】属性值在【%s】层修改",
		                                    			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
		                                    } else {
		                                    	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
		                                    			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), 
		                                    			sourceNode.getName(), sourceProperty.getName(), targetNode.getModifiedLayer());
		                                    }
		                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
		                                    		ModifyLevel.Must,
		                                    		sourceNode.getNodeType(),
		                                    		sourceNode.getId(),
		                                    		targetProperty.getName(),
		                                    		description,
		                                    		null,
		                                    		null));
		                            	} else {
		                                    String description;
		                                    if (sourceNode.isEntityNode()) {
		                                    	description = String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
		                                    			sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName(), 
		                                    			targetNode.getModifiedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
		                                    			sourceNode.getModifiedLayer());
		                                    } else {
		                                    	description = String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
		                                    			sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), sourceNode.getName(), 
		                                    			sourceProperty.getName(), targetNode.getModifiedLayer(), sourceEntity.getNodeType(), 
		                                    			sourceEntity.getName(), sourceNode.getModifiedLayer());
		                                    }
		                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value: ModifyType.InnerNode_Property_Value,
		                                    		ModifyLevel.Cannot,
		                                    		sourceNode.getNodeType(),
		                                    		sourceNode.getId(),
		                                    		targetProperty.getName(),
		                                    		description,
		                                    		null,
		                                    		null));
		                            	}
                            		}
                            }
                        }
                    }
                }
            } else {
                // Property only in target: always a Must add item, without consulting the
                // baseline.
                Element modifyItem =
                    createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Add : ModifyType.InnerNode_Property_Add,
                            ModifyLevel.Must,
                            sourceNode.getNodeType(),
                            sourceNode.getId(),
                            targetProperty.getName(),
                            String.format("【%s %s】节点增加【%s】属性", sourceNode.getNodeType(), sourceNode.getName(), targetProperty.getName()),
                            null,
                            null);
                modifyItems.add(modifyItem);
            }
        }

        // Properties only in source become Must delete items, without the baseline and without the
        // ignore list.
        for (GOTProperty sourceProperty : sourceNode.getPropertys()) {
            if (!targetNode.hasProperty(sourceProperty.getName())) {
                Element modifyItem =
                    createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Delete : ModifyType.InnerNode_Property_Delete,
                            ModifyLevel.Must,
                            sourceNode.getNodeType(),
                            sourceNode.getId(),
                            sourceProperty.getName(),
                            String.format("【%s %s】节点删除【%s】属性", sourceNode.getNodeType(), sourceNode.getName(), sourceProperty.getName()),
                            null,
                            null);
                modifyItems.add(modifyItem);
            }
        }

        return modifyItems;
    }

    /**
     * Backward analysis of one source entity: reports a delete when target no longer has its id.
     * Entities created above target's top level are skipped outright. Each source property that
     * references the entity is checked against target, and each still-live reference yields a
     * Cannot item. Only when none is found is the deletion itself graded, Must or Cannot, by the
     * entity's modified layer.
     */
    protected List<Element> analysisReverseEntityNode(GOTEntity sourceEntity) throws VTDException {
        // Immutable empty result for entities whose created layer level exceeds target's top
        // level.
        if (sourceGOT.getLayerLevel(sourceEntity.getCreatedLayer()) > targetGOT.getTopLayerLevel()) {
            return Collections.emptyList();
        }

        List<Element> modifyItems = new ArrayList<Element>();
        // If the entity still exists in target by id, nothing was deleted and the list stays
        // empty.
        GOTEntity targetDataType = targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
        if (targetDataType == null) {
        	// Set when any reference blocks the deletion; it suppresses the plain delete item
        	// below.
        	boolean validRef = false;
            
            // All source properties whose references point at this entity id. Each is examined on
            // its own, so several blocking references give several Cannot items.
            List<GOTProperty> refPropertys = sourceGOT.getRefEntityPropertys(sourceEntity.getId());
            for (GOTProperty refProperty : refPropertys) {
                GOTNode srcRefNode = refProperty.getGOTNode();
                GOTEntity srcRefEntity = srcRefNode.getEntity();
                // The referring entity was created above target's top level: check whether target
                // still contains it and still references the deleted id.
                if (sourceGOT.getLayerLevel(srcRefEntity.getCreatedLayer()) > targetGOT.getTopLayerLevel()) {
                    GOTEntity destRefEntity = targetGOT.getEntityById(srcRefEntity.getEntityType(), srcRefEntity.getId());
                    if (destRefEntity != null) {
                        // The reference is held by the referring entity itself. It blocks when
                        // target's copy of that entity has the same property pointing at the
                        // deleted id.
                        if (srcRefNode.isEntityNode()) {
                            GOTProperty destRefProperty = destRefEntity.getProperty(refProperty.getName());
                            if (destRefProperty != null
                                    && sourceEntity.getId().equals(destRefProperty.getRefEntityId())) {

                                modifyItems.add(createModifyItem(ModifyType.Entity_Delete,
                                        ModifyLevel.Cannot,
                                        sourceEntity.getNodeType(),
                                        sourceEntity.getId(),
                                        null,
                                        String.format("%s层删除%s类型实体【%s】,【%s】层创建的%s【%s】%s类型实体【%s %s】存在引用，无法升级！",
                                                sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
                                                srcRefEntity.getCreatedLayer(), srcRefEntity.getEntityType().name(), srcRefEntity.getName(),
                                                srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()),
                                        null,
                                        null));
                                validRef = true;
                            }
                        } else {
                            // The reference is held by an inner node: look the node up by id in
                            // target's copy, and it blocks if it is still there with the same
                            // reference.
                            GOTNode destRefNode = destRefEntity.getChildNode(srcRefNode.getId());
                            if (destRefNode != null) {
                                GOTProperty destRefProperty = destRefNode.getProperty(refProperty.getName());
                                if (destRefProperty != null
                                        && sourceEntity.getId().equals(destRefProperty.getRefEntityId())) {

                                    modifyItems.add(createModifyItem(ModifyType.Entity_Delete,
                                            ModifyLevel.Cannot,
                                            sourceEntity.getNodeType(),
                                            sourceEntity.getId(),
                                            null,
                                            String.format("%s层删除%s类型实体【%s】,%s【%s】实体内部节点%s【%s %s】存在引用，无法升级！",
                                                    sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
                                                    srcRefEntity.getEntityType().name(), srcRefEntity.getName(),
                                                    srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()),
                                            null,
                                            null));
                                    validRef = true;
                                }
                            } else {
                                // The node is missing in target; the reference blocks only when
                                // the node's created layer is source-deployed.
                                if (sourceGOT.isSourceDeployment(srcRefNode.getCreatedLayer(), destRefEntity.getId())) {
    
                                    modifyItems.add(createModifyItem(ModifyType.Entity_Delete,
                                            ModifyLevel.Cannot,
                                            sourceEntity.getNodeType(),
                                            sourceEntity.getId(),
                                            null,
                                            String.format("%s层删除%s类型实体【%s】,%s【%s】实体内部节点%s【%s %s】存在引用，无法升级！",
                                                    sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
                                                    srcRefEntity.getEntityType().name(), srcRefEntity.getName(),
                                                    srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()),
                                            null,
                                            null));
                                    validRef = true;
                                }
                            }
                        }
                    } else {
                        // The referring entity is absent from target; the reference blocks only
                        // when that entity's created layer is source-deployed.
                        if (sourceGOT.isSourceDeployment(srcRefEntity.getCreatedLayer(), srcRefEntity.getId())) {

                            modifyItems.add(createModifyItem(ModifyType.Entity_Delete,
                                    ModifyLevel.Cannot,
                                    sourceEntity.getNodeType(),
                                    sourceEntity.getId(),
                                    null,
                                    String.format("%s层删除%s类型实体【%s】, %s【%s】实体内部节点%s【%s %s】存在引用，无法升级！",
                                            sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
                                            srcRefEntity.getEntityType().name(), srcRefEntity.getName(),
                                            srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()),
                                    null,
                                    null));
                            validRef = true;
                        }
                    }
                } else {
                    // The referring entity was created at or below target's top level. Its node is
                    // found in target by path rather than by id, and the reference id is compared
                    // with the source property's. If target lacks the referring entity, this
                    // reference does not block.
                    GOTEntity entity = targetGOT.getEntityById(srcRefEntity.getEntityType(), srcRefEntity.getId());
                    if (entity != null) {
                        GOTNode node = entity.selectSingleNode(srcRefNode.getEntityXPath());
                        if (node != null) {
                            GOTProperty property = node.getProperty(refProperty.getName());
                            if (property != null && refProperty.getRefEntityId().equals(property.getRefEntityId())) {
                                modifyItems.add(createModifyItem(ModifyType.Entity_Delete,
                                        ModifyLevel.Cannot,
                                        sourceEntity.getNodeType(),
                                        sourceEntity.getId(),
                                        null,
                                        String.format("【%s】升级层删除实体%s【%s】,%s【%s】实体%s【%s %s】存在引用，无法升级！",
                                                sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
                                                srcRefEntity.getCreatedLayer(), srcRefEntity.getEntityType().name(), srcRefEntity.getName(),
                                                srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()),
                                        null,
                                        null));
                                validRef = true;
                            }
                        } else {
                            // No node at that path in target: the reference blocks when the node's
                            // created layer is source-deployed.
                            if (sourceGOT.isSourceDeployment(srcRefNode.getCreatedLayer(), srcRefEntity.getId())) {
                                modifyItems.add(createModifyItem(ModifyType.Entity_Delete,
                                        ModifyLevel.Cannot,
                                        sourceEntity.getNodeType(),
                                        sourceEntity.getId(),
                                        null,
                                        String.format("%s层删除%s类型实体【%s】,【%s】层创建的%s【%s】%s类型实体【%s %s】存在引用，无法升级！",
                                                sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(),
                                                srcRefEntity.getCreatedLayer(), srcRefEntity.getEntityType().name(), srcRefEntity.getName(),
                                                srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()),
                                        null,
                                        null));
                                validRef = true;
                            }
                        }
                    }
                }
            }
            
            // No blocking reference. Must delete when the modified layer level is at or below
            // target's top level, otherwise Cannot. Example: with top level 3, modified level 2
            // gives Must and modified level 5 gives Cannot.
            if (!validRef) {
            	if (sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) <= targetGOT.getTopLayerLevel()) {
                    modifyItems.add(createModifyItem(ModifyType.Entity_Delete,
                            ModifyLevel.Must,
                            sourceEntity.getNodeType(),
                            sourceEntity.getId(),
                            null,
                            String.format("%s层删除%s【%s】实体", sourceEntity.getCreatedLayer(), 
                            		sourceEntity.getNodeType(), sourceEntity.getName()),
                            null,
                            null));
            	} else {
                    modifyItems.add(createModifyItem(ModifyType.Entity_Delete,
                            ModifyLevel.Cannot,
                            sourceEntity.getNodeType(),
                            sourceEntity.getId(),
                            null,
                            String.format("【%s】层删除%s【%s】实体,在【%s】层提升，无法升级", sourceEntity.getCreatedLayer(), 
                            		sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()),
                            null,
                            null));
            	}
            }
        }

        return modifyItems;
    }

    /**
     * Backward analysis of one source inner node, for use by subclass delete hooks. It yields
     * items only when the node was created at or below target's top level and not in "ent", and
     * its entity still exists in target but the node is missing at the same path. References to
     * the node are then checked: a live one in target gives Cannot, otherwise the deletion is
     * Must.
     */
    protected List<Element> analysisReverseInnerNode(GOTNode sourceNode) throws VTDException {
    	// A null node gives an empty result, so callers can pass a lookup result directly.
    	if (sourceNode == null) {
    		return Collections.emptyList();
    	}
    	
    	// Nodes created above target's top level are skipped; see the final else.
    	if (sourceGOT.getLayerLevel(sourceNode.getCreatedLayer()) <= targetGOT.getTopLayerLevel()) {
        	// Nodes created in "ent" never produce delete items.
        	if ("ent".equals(sourceNode.getCreatedLayer())) {
        		return Collections.emptyList();
        	}

        	GOTEntity sourceEntity = sourceNode.getEntity();
        	List<Element> modifyItems = new ArrayList<Element>();
        	GOTEntity targetEntity = targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
        	// If target lacks the whole entity, no inner items are produced and the empty mutable
        	// list is returned.
        	if (targetEntity != null) {
        		GOTNode targetNode = targetEntity.selectSingleNode(sourceNode.getEntityXPath());
        		if (targetNode == null) {
                	if ("ent".equals(sourceNode.getCreatedLayer())) {
                		return Collections.emptyList();
                	}
                	
                	boolean validRef = false;

                    // References to this node are looked up in source by the target entity's id
                    // and the node's id.
                    List<GOTProperty> refPropertys = sourceGOT.getRefInnerPropertys(targetEntity.getId(), sourceNode.getId());
                    for (GOTProperty refProperty : refPropertys) {
                        GOTNode refNode = refProperty.getGOTNode();
                        GOTEntity refEntity = refNode.getEntity();
                        // A TableField referenced from a FormDataSourceField never blocks the
                        // deletion.
                        if (("TableField".equals(sourceNode.getNodeType()) && ("FormDataSourceField".equals(refNode.getNodeType())))) {
                            continue;
                        }
                        GOTEntity destRefEntity = targetGOT.getEntityById(refEntity.getEntityType(), refEntity.getId());
                        // Only references from inner nodes of entities still in target are
                        // checked. References held at entity level, and referring entities gone
                        // from target, do not block.
                        if (destRefEntity != null && !refNode.isEntityNode()) {
                            GOTNode destRefNode = destRefEntity.getChildNode(refNode.getId());
                            if (destRefNode != null) {
                                GOTProperty destRefProperty = destRefNode.getProperty(refProperty.getName());
                                // Blocks when target's copy of the referring node has the same
                                // property with the same entity reference, and the source gives no
                                // inner reference or both inner references match.
                                if (destRefProperty != null
                                        && refProperty.getRefEntityId().equals(destRefProperty.getRefEntityId())
                                        && (StringUtils.isBlank(refProperty.getRefInnerId())
                                                || refProperty.getRefInnerId().equals(destRefProperty.getRefInnerId()))) {
                                    modifyItems.add(createModifyItem(ModifyType.InnerNode_Delete,
                                            ModifyLevel.Cannot,
                                            sourceNode.getNodeType(),
                                            sourceNode.getId(),
                                            null,
                                            String.format("删除内部节点%s【%s %s】,%s【%s】实体【%s】层新建的%s【%s %s】存在引用，无法升级！",
                                            		sourceNode.getNodeType(), sourceNode.getId(), sourceNode.getName(),refEntity.getNodeType(), 
                                            		refEntity.getName(), refNode.getCreatedLayer(), refNode.getNodeType(), 
                                            		refNode.getName(), refProperty.getName()),
                                            null,
                                            null));
                                    validRef = true;
                                }
                            }
                        }
                    }

                    // No blocking reference, so the deletion is Must.
                    if (!validRef) {
                        modifyItems.add(createModifyItem(ModifyType.InnerNode_Delete,
                                ModifyLevel.Must,
                                sourceNode.getNodeType(),
                                sourceNode.getId(),
                                null,
                                String.format("%s【%s】实体删除%s【%s】内部节点",
                                		sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), sourceNode.getName()),
                                null,
                                null));
                    }
        		}
        	}

            return modifyItems;
    	} else {
    		// Nodes created above target's top level produce no items.
    		return Collections.emptyList();
    	}
    }

    /**
     * Builds a detached dom4j "Item" element describing one change. Only modifyType, modifyLevel,
     * nodeType, innerId, propertyName, description and select are written. modifyType and
     * modifyLevel must not be null, because name() is called on them.
     */
    protected Element createModifyItem(ModifyType modifyType,
            ModifyLevel modifyLevel,
            String nodeType,
            String innerId,
            String propertyName,
            String description,
            String refEntityId,
            String refInnerId) {
        Element modifyItem = DocumentHelper.createElement("Item");
        modifyItem.addAttribute("modifyType", modifyType.name());
        modifyItem.addAttribute("modifyLevel", modifyLevel.name());
        // Null or whitespace-only values become "", so every item carries the same set of
        // attributes.
        modifyItem.addAttribute("nodeType", StringUtils.isNotBlank(nodeType) ? nodeType : "");
        modifyItem.addAttribute("innerId", StringUtils.isNotBlank(innerId) ? innerId : "");
        modifyItem.addAttribute("propertyName", StringUtils.isNotBlank(propertyName) ? propertyName : "");
        modifyItem.addAttribute("description", StringUtils.isNotBlank(description) ? description : "");
        // Pre-selects only Must items: "true" for Must, "false" for Cannot and Notify.
        modifyItem.addAttribute("select", Boolean.toString(modifyLevel == ModifyLevel.Must));

        return modifyItem;
    }

    /**
     * Wraps one entity's items under an element named after its entity type's enum name, with id
     * and name attributes. The items become children in list order. Each must be detached, as
     * items from createModifyItem are, because dom4j will not add an element that already has a
     * parent.
     */
    protected Element aggregationEntityResult(GOTEntity enntity, List<Element> items) {
        Element entityResult = DocumentHelper.createElement(enntity.getEntityType().name());
        entityResult.addAttribute("id", enntity.getId());
        entityResult.addAttribute("name", enntity.getName());

        for (Element element2 : items) {
            entityResult.add(element2);
        }

        return entityResult;
    }
}
