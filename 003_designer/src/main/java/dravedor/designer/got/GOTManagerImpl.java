/*
 * Keeps an in-memory model of entity XML documents, grouped by EntityType and indexed both by id
 * and by name, and tracks which Property elements point at which entities and inner nodes through
 * their refentityid and refinnerid attributes. initialize gathers each type's documents from
 * GOTLocator, merges solution plugin increments into them, feeds every document through addEntity,
 * sizes an element cache from free heap, and starts an asynchronous comparison of the model
 * against the database. postInitializing then re-checks every recorded reference and settles the
 * state to Ready or Fragile, releasing a latch that readers wait on in checkReady. The bulk add
 * and remove methods re-enter the Initializing state, so that reference problems are collected as
 * errors rather than thrown.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Only initialize, destroy, addEntitys and removeEntitys are synchronized; addEntity, updateEntity
 * and removeEntity run unlocked and rely on the concurrent maps and the locks taken inside addRef.
 */
public class GOTManagerImpl implements GOTManager {

    /**
     * Parses XML strings with fork/join, halving the list until a piece holds at most 20 strings.
     * Each piece is parsed into elements keyed by their id attribute. For example, 50 strings
     * split into 25 and 25, each of those splits into 12 and 13, and those pieces are parsed
     * directly.
     */
    class ParserEntityElementTask extends RecursiveTask<Map<String, Element>> {

        /**
         * The constructor copies its input here, so the subList views made in compute do not
         * depend on the parent list later on.
         */
        List<String> xmls = new ArrayList<>();

        /**
         * Takes any collection; an empty one yields an empty map from the direct branch.
         */
        ParserEntityElementTask(Collection<String> xmls) {
            this.xmls.addAll(xmls);
        }

        /**
         * Both halves are forked before either is joined so they can run in parallel. The left
         * result is a fresh HashMap owned by this task, so the right result can be merged into it;
         * when both halves contain the same id, the right half's element is kept.
         */
        @Override
        protected Map<String, Element> compute() {
            if (xmls.size() <= 20) {
                Map<String, Element> entityElements = new HashMap<>();
                for (String xml : xmls) {
                    Element element = Dom4jUtils.parserElement(xml);
                    entityElements.put(element.attributeValue("id"), element);
                }
                return entityElements;
            } else {
                ParserEntityElementTask leftTask =
                    new ParserEntityElementTask(xmls.subList(0, xmls.size() / 2));
                leftTask.fork();
                ParserEntityElementTask rightTask =
                    new ParserEntityElementTask(xmls.subList(xmls.size() / 2, xmls.size()));
                rightTask.fork();
                Map<String, Element> entityElements = leftTask.join();
                entityElements.putAll(rightTask.join());
                return entityElements;
            }
        }
    }

    /**
     * Stopped before initialize and after destroy; Initializing while a load or a bulk add or
     * remove is in progress; Ready when no reference, database or duplicate-id problems were
     * found; Fragile when any of them were, or when loading failed. hasSafeMode reports Fragile as
     * true.
     */
    private enum State {
        Initializing, Ready, Fragile, Stopped;
    }

    private static Logger log = Logger.getLogger(GOTManager.class);

    /**
     * Set by initCachePolicy during initialize. When false, putEntityCache stores nothing.
     */
    private boolean cache = false;
    /**
     * Expiry in seconds passed to CacheHelper; initCachePolicy sets it to -1 for its resident
     * tier.
     */
    private int cacheExpire = 30;
    /**
     * Generated once when the class loads, giving this class's global cache entries a namespace of
     * their own.
     */
    private static final String CACHE_SPACE = UUID.randomUUID().toString();


    /**
     * Written by initialize, prepareInitializing, postInitializing and destroy, and read by
     * checkReady and by the reference methods, which skip their work while it is Fragile.
     */
    private State state = State.Stopped;
    /**
     * Type, then entity id, to parsed node. initialize puts one inner map for every EntityType, so
     * get(entityType) is non-null for each type once loading has begun.
     */
    private Map<EntityType, Map<String, EntityNode>> entitysMap = new ConcurrentHashMap<>();
    /**
     * Type, then entity name, to entity id. addEntity, updateEntity and removeEntity keep it in
     * step with entitysMap, and addEntity uses it to reject a second entity with the same name in
     * one type.
     */
    private Map<EntityType, Map<String, String>> entityNameIdMapping = new ConcurrentHashMap<>();

    /**
     * Keyed by the id of the referenced entity. Each RefEntity collects the Property elements that
     * point at that entity and, for each refinnerid, a RefInner with the properties that point at
     * that inner node. destroy sets this to null.
     */
    private Map<String, RefEntity> refEntities = new ConcurrentHashMap<>();

    /**
     * A new latch is made in prepareInitializing and counted down in postInitializing; checkReady
     * waits on it while the state is Initializing.
     */
    private CountDownLatch readyLatch;

    // 校验和修复
    private List<RefErrorItemVO> refErrors = Collections.synchronizedList(new ArrayList<>());
    /**
     * Resolves to the list of table differences found by asyncValidateGOTDBConsistency; an empty
     * list means no difference was reported.
     */
    private CompletableFuture<List<Map<String, String>>> modeDBConsistency;
    /**
     * Entity id, then duplicated inner node id, to a text listing the nodes that share that id.
     * Filled by addEntity only while the state is Initializing.
     */
    private Map<String, Map<String, String>> duplicateIdErrors = new ConcurrentHashMap<>();

    /**
     * Loading is only allowed from Stopped, so a second call must be preceded by destroy. On
     * failure destroy runs inside the catch, and the finally block then leaves the state Fragile
     * and releases anyone waiting in checkReady.
     */
    @Override
    public synchronized void initialize() {
        if (state != State.Stopped)
            throw new ERPException("GOT状态异常无法初始化：" + state);
        // Switching to Initializing first makes addEntity record duplicate inner ids and makes
        // recordError collect reference errors instead of throwing.
        prepareInitializing();
        Throwable throwable = null;
        // Every map is rebuilt rather than cleared, because destroy may have left refEntities
        // null.
        entitysMap = new ConcurrentHashMap<>();
        EntityType.stream()
            .forEach(entityType -> entitysMap.put(entityType, new ConcurrentHashMap<>()));
        entityNameIdMapping = new ConcurrentHashMap<>();
        EntityType.stream()
            .forEach(entityType -> entityNameIdMapping.put(entityType, new ConcurrentHashMap<>()));
        refEntities = new ConcurrentHashMap<>();
        refErrors = Collections.synchronizedList(new ArrayList<>());
        duplicateIdErrors = new ConcurrentHashMap<>();
        try {
            log.info("加载实体节点文档内容");
            // Documents come back grouped by type with solution plugin increments already merged
            // in.
            Map<EntityType, Map<String, String>> entityTypeDocumentMap = prepareEntityDocuments();

            // Each document's length is doubled to estimate its size in bytes at two bytes per
            // char. For example, 1,000 documents of 5,000 chars each give 10,000,000.
            AtomicLong xmlByteCount = new AtomicLong();
            entityTypeDocumentMap.entrySet().parallelStream().forEach(entry -> {
                entry.getValue().entrySet().parallelStream().forEach(documentEntry -> {
                    xmlByteCount.addAndGet(documentEntry.getValue().length() * 2);
                });
            });
            // The cache policy must be set before parsing, because addEntity caches every element
            // it registers.
            initCachePolicy(xmlByteCount.get());

            log.info("解析实体节点文档内容");
            long startTimeMills = System.currentTimeMillis();
            // Types are processed in parallel and documents within one type in sequence. A
            // duplicate entity id or name inside a type makes addEntity throw, which aborts the
            // whole load.
            entityTypeDocumentMap.entrySet().parallelStream().forEach(entry -> {
                entry.getValue().values().forEach(this::addEntity);
            });
            log.debug(String.format("parse entitys finish %s ms",
                System.currentTimeMillis() - startTimeMills));
            // Started only after all entities are parsed; postInitializing blocks on its result
            // before choosing the final state.
            modeDBConsistency = asyncValidateGOTDBConsistency();
        } catch (Exception e) {
            throwable = e;
            destroy();
            throw new ERPException("GOT模型初始化错误", e);
        } finally {
            // Runs on both paths, so the latch is counted down after a failure as well.
            postInitializing(throwable);
        }
    }

    /**
     * Shared by initialize, addEntitys and removeEntitys. The fresh error list is needed because
     * postInitializing re-checks all references and rebuilds the list from scratch.
     */
    private void prepareInitializing() {
        state = State.Initializing;
        readyLatch = new CountDownLatch(1);
        // 关联引用在postInitializing中全部重新校验
        refErrors = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Decides the state after a load or bulk change. After a failure it only marks the state
     * Fragile and releases waiters. Otherwise it walks every RefEntity, records each reference
     * that is broken or whose Value text does not match the target's name, then folds in database
     * differences and duplicate ids.
     */
    private void postInitializing(Throwable throwable) {
        if (throwable != null) {
            state = State.Fragile;
            readyLatch.countDown();
            return;
        }
        // refEntities is null after destroy, in which case the reference walk is skipped.
        if (refEntities != null) {
            log.debug("校验GOT关联引用");
            long timemillis = System.currentTimeMillis();
            refEntities.values().parallelStream().forEach(refEntity -> {
                // The target entity is missing, so every property that points at it, directly or
                // through an inner id, becomes an error.
                if (refEntity.getEntityNode() == null) {
                    // 关联实体属性
                    refEntity.getRefEntityPropertys().forEach(property -> {
                        String errorMsg = String.format("实体节点属性【%s】关联节点【%s】不存在",
                            property.elementText("Name"), refEntity.getEntityId());
                        refErrors.add(new RefErrorItemVO(property, errorMsg));
                    });
                    // 关联内部节点属性
                    refEntity.getRefInners().entrySet().forEach(entry -> {
                        entry.getValue().getRefInnerPropertys().forEach(property -> {
                            // A property sits inside a container element, so its grandparent is
                            // the node that owns it; the message differs depending on whether that
                            // owner is the entity root itself.
                            Element element = property.getParent().getParent();
                            Element entityElement = GOTDom4jUtils.getEntityElement(element);
                            String errorMsg;
                            if (entityElement == element) {
                                errorMsg = String.format("实体节点属性【%s】关联节点不存在", property.elementText("Name"));
                            } else {
                                errorMsg = String.format("内部节点%s【%s %s】属性【%s】关联节点不存在",
                                    element.getName(), element.attributeValue("id"),
                                    element.attributeValue("name"), property.elementText("Name"));
                            }
                            refErrors.add(new RefErrorItemVO(property, errorMsg));
                        });
                    });

                } else {
                    // The target exists, so each property's Value text must equal the target's
                    // name, with one exception checked below.
                    EntityNode entityNode = refEntity.getEntityNode();
                    // 关联实体属性
                    refEntity.getRefEntityPropertys().forEach(refEntityProperty -> {
                        String propertyValue = refEntityProperty.elementText("Value");
                        // The exception is a component DataType item. The value may be "Name.Item"
                        // when the part before the last dot is the entity name and a
                        // DataTypeArrayItem named Item exists. For entity Size with item Large,
                        // "Size.Large" passes, "Size.Huge" is reported as a missing item, and
                        // "Color" is reported as a mismatch.
                        if (!entityNode.getName().equals(propertyValue)) {
                            // 复合类型项
                            if (entityNode.getEntityType() == EntityType.DataType
                                && DravedorDataType.TypeComponent.getValue()
                                    .equals(entityNode.getAttributeValue("type"))
                                && propertyValue.contains(".") && propertyValue
                                    .substring(0, propertyValue.lastIndexOf("."))
                                    .equals(entityNode.getName())) {
                                boolean match = entityNode
                                    .selectNodes("./DataTypeArray/DataTypeArrayItem").stream()
                                    .anyMatch(arrayItemNode -> String
                                        .format("%s.%s", entityNode.getName(), arrayItemNode.getName())
                                        .equals(propertyValue));
                                if (!match) {
                                    String errorMsg =
                                        String.format("实体节点属性【%s】关联维度项【%s】不存在",
                                            refEntityProperty.elementText("Name"), propertyValue);
                                    refErrors.add(new RefErrorItemVO(refEntityProperty, errorMsg));
                                }
                            } else {
                                String errorMsg =
                                    String.format("实体节点【%s】属性值不匹配【%s  %s】",
                                        refEntityProperty.elementText("Name"), entityNode.getName(),
                                        propertyValue);
                                refErrors.add(new RefErrorItemVO(refEntityProperty, errorMsg));
                            }
                        }
                    });
                    // 关联内部节点属性
                    refEntity.getRefInners().entrySet().forEach(entry -> {
                        RefInner refInner = entry.getValue();
                        // Here the referenced inner node is absent from the target entity, so each
                        // property pointing at it is reported as a broken reference.
                        if (refInner.getElement() == null) {
                            // 关联内部节点不存在
                            refInner.getRefInnerPropertys().forEach(property -> {
                                Element element = property.getParent().getParent();
                                Element entityElement = GOTDom4jUtils.getEntityElement(element);
                                String errorMsg;
                                if (entityElement == element) {
                                    errorMsg =
                                        String.format("实体节点属性【%s】关联节点不存在", property.elementText("Name"));
                                } else {
                                    errorMsg = String.format("内部节点%s【%s %s】属性【%s】关联节点不存在",
                                        element.getName(), element.attributeValue("id"),
                                        element.attributeValue("name"), property.elementText("Name"));
                                }
                                refErrors.add(new RefErrorItemVO(property, errorMsg));
                            });
                        } else {
                            // 关联内部节点存在
                            GOTNode innerNode = refInner.getRefInnerNode();
                            refInner.getRefInnerPropertys().forEach(property -> {
                                String propertyValue = property.elementText("Value");
                                // The value is compared against the inner node's name in the same
                                // way as for entity-level references.
                                if (!innerNode.getName().equals(propertyValue)) {
                                    // 复合类型项
                                    Element element = property.getParent().getParent();
                                    // A TableField of component type takes its items from the
                                    // DataType entity named by its own Extends property, but the
                                    // expected value is built from the field's name. A field Dim
                                    // that extends a component type with item A accepts "Dim.A".
                                    if ("TableField".equals(innerNode.getNodeType())
                                        && DravedorDataType.TypeComponent.getValue()
                                            .equals(innerNode.getAttributeValue("type"))
                                        && propertyValue.contains(".") && propertyValue
                                            .substring(0, propertyValue.lastIndexOf("."))
                                            .equals(innerNode.getName())) {
                                        String extendsEntityId =
                                            innerNode.getProperty("Extends").getRefEntityId();
                                        EntityNode extendsEntity = getEntityNode(extendsEntityId);
                                        // If the Extends target is missing or is not a component
                                        // DataType, no item can match, so the value is reported as
                                        // a missing item.
                                        if (extendsEntity != null
                                            && EntityType.DataType == extendsEntity
                                                .getEntityType()
                                            && DravedorDataType.TypeComponent.getValue().equals(
                                                extendsEntity.getAttributeValue("type"))) {
                                            boolean match = extendsEntity
                                                .selectNodes("./DataTypeArray/DataTypeArrayItem")
                                                .stream()
                                                .anyMatch(arrayItemNode -> String
                                                    .format("%s.%s", innerNode.getName(),
                                                        arrayItemNode.getName())
                                                    .equals(propertyValue));
                                            if (!match) {
                                                String errorMsg =
                                                    String.format("实体属性【%s】关联维度项【%s】不存在",
                                                        property.elementText("Name"), propertyValue);
                                                refErrors.add(new RefErrorItemVO(property, errorMsg));
                                            }
                                        } else {
                                            String errorMsg =
                                                String.format("实体属性【%s】关联维度项【%s】不存在",
                                                    property.elementText("Name"), propertyValue);
                                            refErrors.add(new RefErrorItemVO(property, errorMsg));
                                        }
                                    } else {
                                        String errorMsg =
                                            String.format(
                                                "内部节点%s【%s %s】属性【%s】值不匹配【%s  %s】",
                                                element.getName(), element.attributeValue("id"),
                                                element.attributeValue("name"),
                                                property.elementText("Name"), innerNode.getName(),
                                                propertyValue);
                                        refErrors.add(new RefErrorItemVO(property, errorMsg));
                                    }
                                }
                            });
                        }
                    });
                }
            });
            log.debug(String.format("校验GOT关联引用耗时：%s ms",
                System.currentTimeMillis() - timemillis));
        }
        // Ready is reached only if no reference error was recorded, the database check reported no
        // difference, and no duplicate inner id was found.
        if (refErrors.isEmpty()) {
            state = State.Ready;
        } else {
            state = State.Fragile;
        }
        try {
            // get() blocks until the database comparison has finished; after a bulk add or remove
            // it reuses the future that initialize started.
            if (modeDBConsistency != null && !modeDBConsistency.get().isEmpty()) {
                state = State.Fragile;
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new ERPException("执行GOT<---->DB结构一致性校验错误", e);
        }
        if (!duplicateIdErrors.isEmpty()) {
            state = State.Fragile;
        }

        // Released only after the state is final, so threads woken in checkReady see Ready or
        // Fragile.
        readyLatch.countDown();
    }

    /**
     * For each EntityType, copies the id-to-XML map from GOTLocator. Then, for each solution in
     * parallel, the ids whose namespace equals the solution name are moved into a separate map,
     * each plugin of that solution merges its increment into that map, and the result is put back.
     * The LinkedHashMap keeps the EntityType order.
     */
    private Map<EntityType, Map<String, String>> prepareEntityDocuments() {
        Map<EntityType, Map<String, String>> entityTypeDocumentMap = new LinkedHashMap<>();
        // 读取所有实体节点
        EntityType.stream().forEach(entityType -> {
            GOTLocator gotLocator =
                ObjectContainer.getInstance(GOTLocator.class);
            // A concurrent map is used because solution tasks remove and re-add entries at the
            // same time.
            Map<String, String> documentMap = new ConcurrentHashMap<>();
            documentMap.putAll(gotLocator.getEntityDocumentMap(entityType));
            List<SolutionDefinition> solutionDefinitions =
                ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
            // 按解决方案分解命名空间
            solutionDefinitions.parallelStream().forEach(solutionDefinition -> {
                String solutionName = solutionDefinition.getSolutionName();
                Map<String, String> solutionDocumentMap = new HashMap<>();
                // Ids that are not namespace ids, or that belong to no listed solution, stay in
                // documentMap unchanged.
                documentMap.keySet().stream().forEach(entityId -> {
                    if (GOTDom4jUtils.isNamespaceId(entityId)
                        && GOTDom4jUtils.getNamespaceById(entityId).equals(solutionName)) {
                        solutionDocumentMap.put(entityId, documentMap.remove(entityId));
                    }
                });
                // 合并解决方案增量定义
                List<SolutionPluginDefinition> solutionPluginDefinitions =
                    ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                        .getSolutionPlugins(solutionName);
                // Plugins are applied in the order returned for the solution, each one working on
                // the map as left by the previous one.
                for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
                    solutionDefinition.mergeSolutionPluginIncrement(solutionDocumentMap,
                        solutionPluginDefinition);
                }
                // Merged entries replace the originals that were removed above; ids added by a
                // plugin are added too.
                documentMap.putAll(solutionDocumentMap);
            });
            entityTypeDocumentMap.put(entityType, documentMap);
        });
        return entityTypeDocumentMap;
    }

    /**
     * Runs the database comparison on the common pool. Every onWorked callback becomes one map
     * with tableId, tableName and description, and the collected list is the future's value.
     * Errors reported through onException are only logged, so the future still completes with
     * whatever was gathered.
     */
    private CompletableFuture<List<Map<String, String>>> asyncValidateGOTDBConsistency() {
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, String>> structureDifferences = new ArrayList<>();
            MergeDatabaseFactory.getInstance().validateGotDatabase(
                    ObjectContainer.getInstance(Datadictionary.class),
                    ObjectContainer.getInstance(Database.class), new ProgressMonitorAdapter() {

                        @Override
                        public void onWorked(String tableId, String tableName, String message) {
                            Map<String, String> structureDifference = new HashMap<>();
                            structureDifference.put("tableId", tableId);
                            structureDifference.put("tableName", tableName);
                            structureDifference.put("description", message);
                            structureDifferences.add(structureDifference);
                        }

                        @Override
                        public void onException(Throwable e) {
                            // Only logged, so a failed comparison does not by itself make the
                            // state Fragile.
                            log.error("校验got、database结构一致性错误", e);
                        }

                        @Override
                        public void onComplete() {
                            if (structureDifferences.size() > 0) {
                                log.warn("XML与数据库不一致");
                            }
                        }
                    });
            return structureDifferences;
        });
    }

    /**
     * Chooses the cache expiry from the ratio of free heap to the estimated XML size: at least 50
     * times is resident (-1), at least 30 is 300 seconds, at least 10 is 180, at least 5 is 60,
     * and anything lower is 10. Caching is turned on in every tier. For example, 900 MB free
     * against a 20 MB estimate is 45 times, which selects 300 seconds.
     */
    private void initCachePolicy(long xmlByteCounts) {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapMemory = memoryMXBean.getHeapMemoryUsage();

        // MemoryUsage.getMax returns -1 when the maximum is undefined, which makes this negative
        // and selects the 10-second tier.
        long availableMemory = heapMemory.getMax() - heapMemory.getUsed();// 可用内存

        if (availableMemory >= xmlByteCounts * 50) {// 常驻内存模块
            cache = true;
            cacheExpire = -1;
            log.debug(String.format("GOTMode内存缓存模式，availableMemory：%s KB，EntitySize：%s KB",
                availableMemory / 1024, xmlByteCounts / 1024));
        } else if (availableMemory >= xmlByteCounts * 30) {// 定期缓存，有效期五分钟
            cache = true;
            cacheExpire = 300;
            log.debug(String.format("GOTMode定期缓存，有效期%s s，availableMemory：%s KB，EntitySize：%s KB",
                cacheExpire, availableMemory / 1024, xmlByteCounts / 1024));
        } else if (availableMemory >= xmlByteCounts * 10) {// 定期缓存，有效期三分钟
            cache = true;
            cacheExpire = 180;
            log.debug(String.format("GOTMode定期缓存，有效期%s s，availableMemory：%s KB，EntitySize：%s KB",
                cacheExpire, availableMemory / 1024, xmlByteCounts / 1024));
        } else if (availableMemory >= xmlByteCounts * 5) {// 定期缓存，有效期一分钟
            cache = true;
            cacheExpire = 60;
            log.debug(String.format("GOTMode定期缓存，有效期%s s，availableMemory：%s KB，EntitySize：%s KB",
                cacheExpire, availableMemory / 1024, xmlByteCounts / 1024));
        } else {// 定期缓存，有效期10s
            cache = true;
            cacheExpire = 10;
            log.debug(String.format("GOTMode定期缓存，availableMemory：%s KB，EntitySize：%s KB",
                availableMemory / 1024, xmlByteCounts / 1024));
        }
    }

    /**
     * Does nothing when already Stopped. Otherwise it empties the model, cancels an unfinished
     * database check, drops the reference index and asks CacheHelper to remove this class's cache
     * space with a null key, ignoring any failure.
     */
    @Override
    public synchronized void destroy() {
        if (this.state == State.Stopped)
            return;
        // Clearing removes the per-type inner maps too; initialize puts them back before the next
        // load.
        entitysMap.clear();
        entityNameIdMapping.clear();
        duplicateIdErrors.clear();
        if (modeDBConsistency != null) {
            try {
                if (!modeDBConsistency.isDone()) {
                    modeDBConsistency.cancel(true);
                }
            } catch (Exception e) {
            }
            modeDBConsistency = null;
        }
        // Set to null rather than cleared; postInitializing checks for null.
        refEntities = null;
        try {
            CacheHelper.removeGlobalCache(CACHE_SPACE, null);
        } catch (Exception e) {
        }
        this.state = State.Stopped;
    }

    /**
     * Waits for any load in progress to finish, then reports whether errors left the model
     * Fragile.
     */
    @Override
    public boolean hasSafeMode() {
        checkReady();
        if (this.state == State.Fragile)
            return true;
        return false;
    }

    /**
     * Returns the live error collections under the keys ref, db and duplicateId. Reading db blocks
     * until the database comparison completes.
     */
    @Override
    public Map<String, Object> getErrors() {
        Map<String, Object> error = new HashMap<>();
        error.put("ref", refErrors);
        try {
            error.put("db", modeDBConsistency == null ? Collections.emptyList() : modeDBConsistency.get());
        } catch (InterruptedException | ExecutionException e) {
            throw new ERPException("执行GOT<---->DB结构一致性校验错误", e);
        }
        error.put("duplicateId", duplicateIdErrors);
        return error;
    }

    /**
     * 根据GOT节点Id获取GOT节点
     * 
     * @param entityId
     * @return
     */
    @Override
    public EntityNode getEntityNode(String entityId) {
        // The type is resolved from the id by LayeredGOTEntityManager; an id with no type returns
        // null without touching the maps.
        EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
                .getEntityType(entityId);
        if (entityType != null)
            return entitysMap.get(entityType).get(entityId);
        return null;
    }

    /**
     * 根据GOT节点Id获取GOT节点文档内容
     * 
     * @param entityId
     * @return
     */
    @Override
    public Element getEntity(String entityId) {
        // The cache is tried first and returns a copy. Otherwise the node is serialized with asXML
        // and parsed into a fresh element, and a copy of that element is cached, so a caller that
        // edits the returned element changes neither the cache nor the node.
        Element element = getEntityCache(entityId);
        if (element != null) {
            return element;
        }
        EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
            .getEntityType(entityId);
        if (entityType != null && entitysMap.get(entityType).containsKey(entityId)) {
            String xml = entitysMap.get(entityType).get(entityId).asXML();
            if (StringUtils.isNotBlank(xml)) {
                element = Dom4jUtils.parserElement(xml);
                putEntityCache(element.createCopy());
                return element;
            }
        }
        return null;
    }

    /**
     * 根据GOT节点类名称获取GOT节点
     * 
     * @param entityType
     * @param entityName
     * @return
     */
    @Override
    public EntityNode getEntityNodeByName(EntityType entityType, String entityName) {
        // The name is translated to an id through entityNameIdMapping, and the lookup then goes
        // through getEntityNode.
        String entityId = entityNameIdMapping.get(entityType).get(entityName);
        return getEntityNode(entityId);
    }

    /**
     * 根据GOT节点类型、名称获取GOT节点文档内容
     * 
     * @param entityType
     * @param entityName
     * @return
     */
    @Override
    public Element getEntityByName(EntityType entityType, String entityName) {
        // An unknown name gives a null id, which getEntityCache turns into a miss.
        String entityId = entityNameIdMapping.get(entityType).get(entityName);
        Element element = getEntityCache(entityId);
        if (element != null) {
            return element;
        }
        // The blank check keeps a missing name from reaching containsKey on the concurrent map,
        // which rejects null keys.
        if (StringUtils.isNotBlank(entityId) && entitysMap.get(entityType).containsKey(entityId)) {
            String xml = getEntityNode(entityId).asXML();
            if (StringUtils.isNotBlank(xml)) {
                element = Dom4jUtils.parserElement(xml);
                putEntityCache(element.createCopy());
                return element;
            }
        }
        return null;
    }

    /**
     * 根据GOT节点类型获取所有GOT节点文档内容
     * 
     * @param entityType
     * @return
     */
    @Override
    public Map<String, Element> getEntitys(EntityType entityType) {
        // getEntity already parses any entity it finds in entitysMap, so the list handed to the
        // fork/join parser only gets nodes for which getEntity returned null.
        Map<String, Element> entitys = new HashMap<>();
        List<String> xmls = new ArrayList<>();
        Iterator<Map.Entry<String, EntityNode>> it =
            entitysMap.get(entityType).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, EntityNode> entry = it.next();
            Element element = getEntity(entry.getKey());
            if (element != null)
                entitys.put(entry.getKey(), element);
            else
                xmls.add(entry.getValue().asXML());
        }
        entitys.putAll(ExecutorServiceUtils.invoke(new ParserEntityElementTask(xmls)));
        return entitys;
    }

    /**
     * 获取GOT所有节点内容
     * 
     * @return
     */
    @Override
    public Map<String, Element> getEntitys() {
        // Merges all types into one map; if two types held the same id, the later type in
        // EntityType order would win.
        checkReady();
        Map<String, Element> entitys = new HashMap<>();
        EntityType.stream().forEach(entityType -> entitys.putAll(getEntitys(entityType)));
        return entitys;
    }

    /**
     * 添加GOT节点文档内容
     * 
     * @param xmls
     */
    @Override
    public synchronized void addEntitys(Collection<String> xmls) {
        // Waits for any load to finish, then re-enters Initializing so that duplicate inner ids
        // and reference errors are recorded instead of thrown. The first failing document stops
        // the loop, and postInitializing then recomputes the state from all references.
        checkReady();
        prepareInitializing();
        Throwable throwable = null;
        try {
            xmls.forEach(this::addEntity);
        } catch (Throwable e) {
            throwable = e;
            throw new RuntimeException("解析实体XML错误", e);
        } finally {
            postInitializing(throwable);
        }
    }

    /**
     * 添加GOT节点文档内容
     * 
     * @param xml
     * @return
     */
    @Override
    public EntityNode addEntity(String xml) {
        // Parses the document, checks its inner ids for duplicates, rejects a second entity with
        // the same id or name in its type, registers it in both maps, indexes its references and
        // caches its element.
        EntityNode entityNode = EntityNode.parse(xml);
        // Groups every descendant carrying an id attribute by that id and keeps the groups with
        // more than one node; for example, two Field nodes both with id f1 give one entry under
        // f1.
        Map<String, List<GOTNode>> duplicateNodes = entityNode.selectNodes(".//*[@id]").stream()
            .collect(Collectors.groupingBy(node -> node.getId())).entrySet().stream()
            .filter(entry -> entry.getValue().size() > 1)
            .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
        if (!duplicateNodes.isEmpty()) {
            // Outside Initializing, duplicate inner ids reject the document with a message listing
            // each node's type and name.
            if (state != State.Initializing) {
                StringBuilder errorBuilder = new StringBuilder();
                duplicateNodes.entrySet().forEach(entry -> {
                    errorBuilder
                        .append(String.format("内部节点编号【%s】重复：", entry.getKey()));
                    List<GOTNode> nodeList = entry.getValue();
                    for (int i = 0; i < nodeList.size(); i++) {
                        GOTNode node = nodeList.get(i);
                        if (i > 0)
                            errorBuilder.append(", ");
                        errorBuilder.append(String.format("【type=%s, name=%s】", node.getNodeType(),
                            node.getName()));
                    }
                    errorBuilder.append(System.lineSeparator());
                });
                throw new ERPException(ERPExceptionType.ERROR, errorBuilder.toString());
            } else {
                // During a load the duplicates are recorded under the entity's id and loading
                // continues; postInitializing later makes the state Fragile because of them.
                if (!duplicateIdErrors.containsKey(entityNode.getId())) {
                    duplicateIdErrors.put(entityNode.getId(), new HashMap<>());
                }
                duplicateNodes.entrySet().forEach(entry -> {
                    StringBuilder messageBuilder = new StringBuilder();
                    List<GOTNode> nodeList = entry.getValue();
                    for (int i = 0; i < nodeList.size(); i++) {
                        GOTNode node = nodeList.get(i);
                        if (i > 0)
                            messageBuilder.append(", ");
                        messageBuilder
                            .append(String.format("%s【@name=%s】", node.getNodeType(), node.getName()));
                    }
                    duplicateIdErrors.get(entityNode.getId()).put(entry.getKey(),
                        messageBuilder.toString());
                });
            }
        }
        EntityType entityType = entityNode.getEntityType();
        // These checks throw in every state, including during initialize, where they abort the
        // load.
        if (entitysMap.get(entityType).containsKey(entityNode.getId())) {
            throw new ERPException(ERPExceptionType.ERROR, String
                .format("%s存在相同Id【%s】实体节点", entityNode.getNodeType(), entityNode.getId()));
        }
        if (entityNameIdMapping.get(entityType).containsKey(entityNode.getName())) {
            throw new ERPException(ERPExceptionType.ERROR, String
                .format("%s存在相同name【%s】实体节点", entityNode.getNodeType(), entityNode.getName()));
        }
        entitysMap.get(entityType).put(entityNode.getId(), entityNode);
        entityNameIdMapping.get(entityType).put(entityNode.getName(), entityNode.getId());
        // The element is built once and used both for reference indexing and as the cache entry.
        Element entityElement = entityNode.toElement();
        addEntityRef(entityElement);
        putEntityCache(entityElement);

        return entityNode;
    }

    /**
     * Replaces a stored entity with a new version, given the caller's copy of the previous
     * version. The ids must match and the entity must already exist in the type of the new
     * version.
     */
    @Override
    public EntityNode updateEntity(String cuurentEntityXml, String originalEntityXml) {
        EntityNode currentEntityNode = EntityNode.parse(cuurentEntityXml);
        EntityNode originalEntityNode = EntityNode.parse(originalEntityXml);
        if (!currentEntityNode.getId().equals(originalEntityNode.getId())) {
            throw new ERPException(String.format("当前节点【%s】与原始节点【%s】不一致，无法更新",
                currentEntityNode.getId(), originalEntityNode.getId()));
        }
        EntityType entityType = currentEntityNode.getEntityType();
        if (!entitysMap.get(entityType).containsKey(currentEntityNode.getId())) {
            throw new ERPException(
                String.format("GOT模型中不存在节点【%s】,无法更新", currentEntityNode.getId()));
        }
        entitysMap.get(entityType).put(currentEntityNode.getId(), currentEntityNode);
        // The old name is removed before the new one is added, so a rename leaves no stale name
        // entry.
        entityNameIdMapping.get(entityType).remove(originalEntityNode.getName());
        entityNameIdMapping.get(entityType).put(currentEntityNode.getName(),
            currentEntityNode.getId());
        putEntityCache(currentEntityNode.toElement());
        // References made by the old version's properties are removed, then those of the new
        // version are added; both steps are skipped while Fragile.
        updateEntityRef(currentEntityNode.toElement(), originalEntityNode.toElement());
        return currentEntityNode;
    }

    /**
     * 移除GOT节点文档内容
     * 
     * @param entityIds
     */
    @Override
    public synchronized void removeEntitys(Set<String> entityIds) {
        // Same pattern as addEntitys: errors found while removing are collected, and
        // postInitializing recomputes the state from the remaining references.
        checkReady();
        prepareInitializing();
        Throwable throwable = null;
        try {
            entityIds.forEach(this::removeEntity);
        } catch (Throwable e) {
            throwable = e;
            throw new RuntimeException("移除实体XML错误", e);
        } finally {
            postInitializing(throwable);
        }
    }

    /**
     * 移除GOT节点文档内容
     * 
     * @param entityId
     */
    @Override
    public void removeEntity(String entityId) {
        // The stored element is fetched first because its name attribute is needed to clear the
        // name mapping; an id that is not stored is ignored.
        EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
        Element entityElement = getEntity(entityId);
        if (entityElement != null) {
            entitysMap.get(entityType).remove(entityId);
            entityNameIdMapping.get(entityType).remove(entityElement.attributeValue("name"));
            removeEntity(entityElement);
            removeEntityCache(entityId);
        }
    }

    /**
     * Returns at once when Ready or Fragile. While Initializing it waits on the latch and returns
     * if the load finished in one of those two states. Every other case, including Stopped,
     * throws.
     */
    private void checkReady() {
        if (state != State.Ready && state != State.Fragile) {
            if (state == State.Initializing) {
                try {
                    readyLatch.await();
                } catch (InterruptedException e) {
                    throw new ERPException("GOT模型不可用", e);
                }
                if (state == State.Ready || state == State.Fragile)
                    return;
            }
            throw new ERPException("GOT模型状态错误：" + state);
        }
    }

    @Override
    public RefEntity getRefEntity(String entityId) {
        return refEntities.get(entityId);
    }

    /**
     * A read-only view of the live values, so it reflects later additions and removals.
     */
    @Override
    public Collection<RefEntity> getRefEntities() {
        return Collections.unmodifiableCollection(refEntities.values());
    }

    /**
     * Only entity-level references count: a target that is referenced solely through inner ids
     * returns false.
     */
    @Override
    public boolean ifRefExists(String entityId) {
        RefEntity refEntity = getRefEntity(entityId);
        if (refEntity != null && refEntity.getRefEntityPropertys().size() > 0) {
            return true;
        } else
            return false;
    }

    /**
     * Skipped while Fragile. For the given entity, an inner reference is dropped when its RefInner
     * is absent, its element is null, or the entity no longer contains a node with that id.
     * Properties whose owner has no parent are also removed from each existing RefInner.
     */
    @Override
    public void removeNotExistInner(Element entity) {
        if (state == State.Fragile)
            return;
        RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entity.attributeValue("id"));
        if (refEntity != null && refEntity.getRefInners().size() > 0) {
            ArrayList<String> list = new ArrayList<String>();
            Iterator<String> it = refEntity.getRefInners().keySet().iterator();
            while (it.hasNext()) {
                String innerId = it.next();
                RefInner refInner = refEntity.getRefInner(innerId);
                if (refInner == null) {
                    list.add(innerId);
                } else {
                    if (refInner.getElement() == null) {
                        list.add(innerId);
                    } else {
                        // Looks for any descendant with that id in the element passed in rather
                        // than in the stored model.
                        String xpath =
                            String.format(".//*[@id='%s']", innerId);
                        Node node = entity.selectSingleNode(xpath);
                        if (node == null)
                            list.add(innerId);
                    }
                    List<Element> refElements = refInner.getRefInnerPropertys();
                    if (refElements != null) {
                        ArrayList<Element> pList = new ArrayList<Element>();
                        for (Element property : refElements) {
                            // A property's great-grandparent is the parent of its owner node, so
                            // this matches properties whose owner element has no parent.
                            if (property.getParent().getParent().getParent() == null) {
                                pList.add(property);
                            }
                        }
                        for (Element property : pList) {
                            refInner.removeRefElement(property);
                        }
                    }
                }

            }
            // Ids are collected first and removed after the loop, so the map of RefInners is not
            // modified while it is being iterated.
            for (String innerId : list) {
                refEntity.removeRefInner(innerId);
            }
        }
    }

    /**
     * Skipped while Fragile; bulk operations set the state to Initializing first, so their
     * references are still indexed.
     */
    private void addEntityRef(Element entity) {
        if (state == State.Fragile)
            return;
        String xpath = ".//Property[@refentityid]";
        List<Element> list = entity.selectNodes(xpath);
        for (Element property : list) {
            addRef(property, false, refEntities);
        }
    }

    /**
     * The RefEntity keyed by the entity's id has its id and its RefInner ids reassigned from the
     * current elements before the old references are removed and the new ones added.
     */
    private void updateEntityRef(Element entity, Element orig) {
        if (state == State.Fragile)
            return;
        RefEntity refEntity = getRefEntity(entity.attributeValue("id"));
        if (refEntity != null) {
            refEntity.setEntityId(entity.attributeValue("id"));
            if (refEntity.getRefInners().size() > 0) {
                Iterator<Map.Entry<String, RefInner>> it =
                    refEntity.getRefInners().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, RefInner> entry = it.next();
                    RefInner refInner = entry.getValue();
                    Element innerElement = refInner.getElement();
                    if (innerElement != null)
                        refInner.setRefInnerId(innerElement.attributeValue("id"));
                }
            }
        }
        String xpath = ".//Property[@refentityid]";
        List<Element> list = orig.selectNodes(xpath);
        for (Element property : list) {
            removeRef(property);
        }
        addEntityRef(entity);
    }

    /**
     * Removes the references this entity's properties made, then drops the RefEntity keyed by this
     * entity's own id, discarding the index of everything that pointed at it.
     */
    private void removeEntity(Element entity) {
        if (state == State.Fragile)
            return;
        String xpath = ".//Property[@refentityid]";
        List<Element> list = entity.selectNodes(xpath);
        for (Element property : list) {
            removeRef(property);
        }
        refEntities.remove(entity.attributeValue("id"));
    }

    /**
     * Registers one property in the reference index. The RefEntity for the target id, and the
     * RefInner for a refinnerid, are created under double-checked locks so parallel loading
     * threads share a single instance. Whether a problem is thrown or recorded is decided by
     * recordError from the state.
     */
    private void addRef(Element property, boolean isInit, Map<String, RefEntity> refEntities) {
        Attribute attribute = property.attribute("refentityid");
        if (attribute == null) {
            String errorInfo = new StringBuilder("addRef error property miss refentityid")
                .append(property.asXML()).toString();
            recordError(isInit, property, errorInfo);
        }
        String refentityid = property.attributeValue("refentityid");
        // An empty refentityid means the property points at nothing and is not indexed.
        if ("".equals(refentityid))
            return;
        RefEntity refEntity = refEntities.get(refentityid);
        if (refEntity == null) {
            // Locking on the map keeps two threads from each creating a RefEntity for the same id
            // during a parallel load.
            synchronized (refEntities) {
                refEntity = refEntities.get(refentityid);
                if (refEntity == null) {
                    refEntity = new RefEntity(refentityid);
                    refEntities.put(refentityid, refEntity);
                }
            }
        }
        // Only in Ready is a reference to an absent entity rejected immediately; during a load
        // such references are indexed and reported by postInitializing instead.
        if (state == State.Ready && refEntity.getEntityNode() == null) {
            Element node = property.getParent().getParent();
            String errorInfo = String.format("addRef error: %s,%s,%s", node.getName(),
                node.attributeValue("name"), refentityid);
            recordError(isInit, property, errorInfo);
            return;
        }
        if (property.attribute("refinnerid") != null) {
            String refinnerId = property.attributeValue("refinnerid");
            RefInner refInner = refEntity.getRefInner(refinnerId);
            if (refInner == null) {
                // Locks the RefEntity so one RefInner is created per inner id.
                synchronized (refEntity) {
                    refInner = refEntity.getRefInner(refinnerId);
                    if (refInner == null) {
                        refInner = new RefInner(refEntity, refinnerId);
                        if (state == State.Ready && refInner.getRefInnerNode() == null) {
                            String errorInfo = String.format("addRef Inner error: %s,%s,%s,%s",
                                property.getParent().getParent().getName(),
                                property.getParent().getParent().attributeValue("name"),
                                refentityid, refinnerId);
                            recordError(isInit, property, errorInfo);
                        }
                        refEntity.putRefInner(refinnerId, refInner);
                    }
                }
            }
            // Registering the same property twice is reported rather than stored again.
            if (refInner.containsRefElement(property)) {
                String errorInfo = String.format("addRef Inner error property duplicate：%s",
                    GOTHelper.getPropertyPath(property));
                recordError(isInit, property, errorInfo);
            } else {
                refInner.addRefElement(property);
            }
        } else {
            if (refEntity.containsRefElement(property)) {
                Element entityElement = GOTHelper.getEntityElement(property);
                String errorInfo = String.format("addRef error property duplicate: %s  %s  %s ",
                    entityElement.getName(), entityElement.attributeValue("id"),
                    GOTHelper.getPropertyPath(property));
                recordError(isInit, property, errorInfo);
            } else {
                refEntity.addRefElement(property);
            }
        }
    }

    /**
     * Reverses addRef for one property. A missing refentityid attribute always throws, an empty
     * one is ignored, and an unknown target is only logged, and not at all during Initializing.
     */
    private void removeRef(Element property) {
        Attribute attributet = property.attribute("refentityid");
        if (attributet == null) {
            throw new RuntimeException(new StringBuilder("addRef error property miss refentityid")
                .append(property.asXML()).toString());
        }
        String refentityid = property.attributeValue("refentityid");
        if ("".equals(refentityid))
            return;
        RefEntity refEntity = refEntities.get(refentityid);
        if (refEntity == null) {
            if (state != State.Initializing)
                log.warn(
                    new StringBuilder("removeRef error: ")
                        .append(property.getParent().getParent().getName()).append(",")
                        .append(property.getParent().getParent().attributeValue("name"))
                        .append(",").append(refentityid).toString());
            return;
        }

        if (property.attribute("refinnerid") != null) {
            String refinnerid = property.attributeValue("refinnerid");
            RefInner refInner = refEntity.getRefInner(refinnerid);
            // For inner references, a property that is not registered is skipped silently.
            if (refInner != null && refInner.containsRefElement(property)) {
                refInner.removeRefElement(property);
            }
        } else {
            // For entity-level references, a property that is not registered is logged with a
            // stack trace and otherwise ignored.
            if (!refEntity.containsRefElement(property)) {
                log.warn(
                    new StringBuilder("removeRef error property not in list: ")
                        .append(property.getParent().getParent().getName()).append(",")
                        .append(property.getParent().getParent().attributeValue("name"))
                        .append(",").append(refentityid).toString(),
                    new Exception());
            } else {
                refEntity.removeRefElement(property);
            }
        }
    }

    /**
     * During Initializing the error is logged and kept for getErrors; in every other state it is
     * thrown.
     */
    private void recordError(boolean isInit, Element property, String errorInfo) {
        if (state == State.Initializing) {
            log.error(errorInfo);
            refErrors.add(new RefErrorItemVO(property, errorInfo));
        } else {
            throw new RuntimeException(errorInfo);
        }
    }

    /**
     * Builds a document with one refEntity element per indexed target: whether the target node is
     * present, each referencing property with its entity id, owner id and Name, and, for each
     * inner id, the inner node's id and its referencing properties.
     */
    @Override
    public Document printRefEntitys() {
        Document doc = DocumentHelper.createDocument();
        Element eRefEntities = doc.addElement("refEntities");
        Iterator<String> iterator = refEntities.keySet().iterator();
        while (iterator.hasNext()) {
            String entityId = iterator.next();
            // Each RefEntity is fetched through the GOTManager instance held by ObjectContainer
            // instead of directly from refEntities.
            RefEntity refEntity =
                ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            Element eRefEntity = eRefEntities.addElement("refEntity");
            eRefEntity.addAttribute("entityId", entityId);
            if (refEntity != null) {
                Element eRefEntity_element = eRefEntity.addElement("element");
                if (refEntity.getEntityNode() == null)
                    eRefEntity_element.addAttribute("entityId", "null");
                else
                    eRefEntity_element.addAttribute("entityId",
                        refEntity.getEntityNode().getId());
                Element eRefEntity_refElement = eRefEntity.addElement("refElement");
                List<Element> refElements = refEntity.getRefEntityPropertys();
                for (Element property : refElements) {
                    Element eProperty = eRefEntity_refElement.addElement("property");
                    eProperty.addAttribute("entityId",
                        GOTHelper.getEntityElement(property).attributeValue("id"));
                    eProperty.addAttribute("innerId",
                        property.getParent().getParent().attributeValue("id"));
                    eProperty.addAttribute("propertyName", property.elementText("Name"));
                }
                // The refInners element is added only when the target has at least one inner
                // reference.
                if (refEntity.getRefInners().size() > 0) {
                    Element eRefInners = eRefEntity.addElement("refInners");
                    Iterator<String> it = refEntity.getRefInners().keySet().iterator();
                    while (it.hasNext()) {
                        String innerId = it.next();
                        RefInner refInner = refEntity.getRefInner(innerId);
                        Element eRefInner = eRefInners.addElement("refInner");
                        eRefInner.addAttribute("innerId", innerId);
                        Element eRefInner_element = eRefInner.addElement("element");
                        if (refInner == null) {
                            eRefInner_element.addAttribute("id", "null");
                        } else {
                            eRefInner_element.addAttribute("id",
                                refInner.getElement().attributeValue("id"));

                        }
                        Element eRefInner_refElement = eRefInner.addElement("refElement");
                        List<Element> innerRefElements = refInner.getRefInnerPropertys();
                        for (Element property : innerRefElements) {
                            Element eProperty = eRefInner_refElement.addElement("property");
                            eProperty.addAttribute("entityId",
                                GOTHelper.getEntityElement(property).attributeValue("id"));
                            eProperty.addAttribute("innerId",
                                property.getParent().getParent().attributeValue("id"));
                            eProperty.addAttribute("propertyName", property.elementText("Name"));
                        }
                    }
                }
            }
        }
        return doc;
    }

    /**
     * A hit is written back so its expiry starts again, and the caller gets a copy wrapped in a
     * new document, so edits never reach the cached element.
     */
    private Element getEntityCache(String entityId) {
        if (StringUtils.isBlank(entityId)) {
            return null;
        }
        Element cacheElement = (Element) CacheHelper.getGlobalCache(CACHE_SPACE, entityId);
        if (cacheElement != null) {
            putEntityCache(cacheElement);
            return DocumentHelper.createDocument(cacheElement.createCopy()).getRootElement();
        }
        return null;
    }

    /**
     * Keyed by the element's id attribute, with the expiry chosen in initCachePolicy.
     */
    private void putEntityCache(Element entityElement) {
        if (!cache) {
            return;
        }
        CacheHelper.putGlobalCache(CACHE_SPACE, entityElement.attributeValue("id"), entityElement,
            cacheExpire);
    }

    /**
     * Removes the entity's own entry, and also removes its id from a map cached under the key
     * derived from the entity's type, if such a map is present.
     */
    private void removeEntityCache(String entityId) {
        CacheHelper.removeGlobalCache(CACHE_SPACE, entityId);
        Map<String, Element> entitysCache =
            (Map<String, Element>) CacheHelper.getGlobalCache(CACHE_SPACE,
                GOTDom4jUtils.getEntityType(entityId));
        if (entitysCache != null && entitysCache.containsKey(entityId)) {
            entitysCache.remove(entityId);
        }
    }
}
