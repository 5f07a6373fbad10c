/*
 * Builds an in-memory model of a layered designer project from one root directory. It resolves the
 * layer chain from the root, and solutions, plugins and extensions from the "app", "plg" and "ext"
 * subdirectories. It logs a warning for each declared version dependency that is not met, then
 * parses every entity XML file into a GOTEntity grouped by entity type and id. Files are merged
 * from the bottom layer upward, so a higher layer's file replaces a lower one with the same key.
 * Callers then look up definitions and entities, find referencing properties by XPath over all
 * entities, and can switch on a prebuilt innerid reference cache.
 */
package dravedor.gdt.designer.service;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.designer.got.vtd.VTDUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class GOTModel {

    private static Logger log = Logger.getLogger(GOTModel.class);

    /**
     * Layer chain ordered top first: index 0 is the top layer and the last entry is the bottom,
     * which getLayerLevel and initModelEntitys both rely on.
     */
    private List<LayerDefination> layerDefinations;

    /**
     * Solutions resolved from the "app" subdirectory; stays an empty list when that directory is
     * absent or the resolver returns null.
     */
    private List<SolutionDefinition> solutionDefinitions;

    /**
     * Plugins resolved from "plg", kept only after the dependency checks in the constructor;
     * otherwise an empty list.
     */
    private List<SolutionPluginDefinition> solutionPluginDefinitions;

    /**
     * Extensions resolved from "ext"; empty when the directory is absent.
     */
    private List<SolutionExtensionDefinition> solutionExtensionDefinitions;

    /**
     * Parsed entities per type, each inner map keyed by the id read from the entity's own XML and
     * kept in insertion order.
     */
    private Map<EntityType, Map<String, GOTEntity>> entityIdMaps;

    /**
     * Entities passed to removeEntity, in removal order; this class only appends to it.
     */
    private List<GOTEntity> removeEntitys;

    //缓存实体INNERID属性引用
    private Map<String, List<GOTProperty>> catchRefInnerIdMap;

    // 是否缓存实体INNERID属性引用
    private boolean catchRefInnerId;

    /**
     * Resolves all definitions first and parses entity files last; any failure aborts construction
     * with an exception instead of leaving a partly built model.
     */
    public GOTModel(File layersRootDir) {
        this.layerDefinations = new ArrayList<LayerDefination>();
        this.solutionDefinitions = new ArrayList<SolutionDefinition>();
        this.solutionPluginDefinitions = new ArrayList<SolutionPluginDefinition>();
        this.solutionExtensionDefinitions = new ArrayList<SolutionExtensionDefinition>();
        this.entityIdMaps = new ConcurrentHashMap<>();
        this.removeEntitys = new ArrayList<>();
        this.catchRefInnerIdMap = new HashMap<>();
        this.catchRefInnerId = false;

        try {
            //解析层定义
            LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
            // Layers come from the root itself, but the result is only checked after the optional
            // solution, plugin and extension directories have been resolved.
            List<LayerDefination> layerDefinations = layerResolver.resolveLayers(layersRootDir.getAbsolutePath());

            // 解析方案定义
            List<SolutionDefinition> solutionDefinitions = Collections.emptyList();
            // When a subdirectory is missing, its resolver is never obtained and the empty list is
            // kept.
            File solutionsRootDir = new File(layersRootDir, "app");
            if (solutionsRootDir.exists()) {
                SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
                solutionDefinitions = solutionResolver.resolveSolutions(solutionsRootDir.getAbsolutePath());
            }

            // 解析方案插件定义
            List<SolutionPluginDefinition> solutionPluginDefinitions = Collections.emptyList();
            File solutionPluginsRootDir = new File(layersRootDir, "plg");
            if (solutionPluginsRootDir.exists()) {
                SolutionPluginResolver solutionPluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
                solutionPluginDefinitions = solutionPluginResolver.resolveSolutionPlugins(solutionPluginsRootDir.getAbsolutePath());
            }

            // 解析方案扩展定义
            List<SolutionExtensionDefinition> solutionExtensionDefinitions = Collections.emptyList();
            File solutionExtensionsRootDir = new File(layersRootDir, "ext");
            if (solutionExtensionsRootDir.exists()) {
                SolutionExtensionResolver solutionExtensionResolver = ObjectContainer.getInstance(SolutionExtensionResolver.class);
                solutionExtensionDefinitions = solutionExtensionResolver.resolveSolutionExtensions(solutionExtensionsRootDir.getAbsolutePath());
            }

            //检查解析出的定义
            if (layerDefinations == null || layerDefinations.isEmpty()) {
                // ERPException is not caught by the IOException handler below, so an empty or null
                // chain propagates out of the constructor.
                throw new ERPException("无效的层定义列表");
            } else {
                this.layerDefinations = layerDefinations;
            }

            final StringBuilder errorBuuilder = new StringBuilder();

            if (solutionDefinitions != null) {
                solutionDefinitions.forEach(definition -> {
                    definition.getLayerDependencies().forEach(dependency -> {
                        // findFirst().get() throws NoSuchElementException when a dependency names
                        // a layer that is not in the chain, which aborts construction.
                        LayerDefination dependencyLayerDefination = layerDefinations.stream().filter(layerDefination -> {
                            return layerDefination.getLayerName().equals(dependency.getLayerName());
                        }).findFirst().get();

                        try {
                            BigDecimal solutionDependencyVersion = new BigDecimal(dependency.getLayerVersion());
                            BigDecimal layerVersion = new BigDecimal(dependencyLayerDefination.getLayerVersion());
                            // A result of 1 means the required version is above the actual one,
                            // e.g. required "2.1" against actual "2.0" logs a warning. "2.0"
                            // against "2.00" compares equal because compareTo ignores scale.
                            // Non-numeric versions throw NumberFormatException, which is
                            // swallowed, so that dependency goes unchecked.
                            if (solutionDependencyVersion.compareTo(layerVersion) == 1) {
                                log.warn(String.format("方案%s依赖【%s】层【%s】版本，【%s】层实际版本【%s】，不符合依赖要求", definition.getSolutionName(), dependency.getLayerName(), dependency.getLayerVersion(), dependencyLayerDefination.getLayerName(), dependencyLayerDefination.getLayerVersion()));
                            }
                        } catch (NumberFormatException ex) {
                        }
                    });
                });
                // Must be assigned before the plugin checks, which search this.solutionDefinitions
                // for each plugin's owning solution.
                this.solutionDefinitions = solutionDefinitions;
            }

            if (solutionPluginDefinitions != null) {
                solutionPluginDefinitions.forEach(definition -> {
                    // A plugin whose solution is not loaded skips both its solution-version check
                    // and its layer checks without any warning.
                    Optional<SolutionDefinition> solutionOptional = this.solutionDefinitions.stream().filter(solution -> {
                        return solution.getSolutionName().equals(definition.getSolutionName());
                    }).findFirst();
                    if (solutionOptional.isPresent()) {
                        SolutionDefinition solutionDefinition = solutionOptional.get();

                        try {
                            BigDecimal solutionVersion = new BigDecimal(solutionDefinition.getSolutionVersion());
                            BigDecimal dependencySolutionVersion = new BigDecimal(definition.getSolutionVersion());
                            // A result of -1 means the installed solution is older than the plugin
                            // requires, e.g. actual "1.0" against required "1.2" warns.
                            if (solutionVersion.compareTo(dependencySolutionVersion) == -1) {
                                log.warn(String.format("【%s】方案【%s】插件依赖方案【%s】版本，方案实际版本为【%s】,不符合依赖要求", definition.getSolutionName(), definition.getName(), definition.getSolutionVersion(), solutionDefinition.getSolutionVersion()));
                            }
                        } catch (NumberFormatException ex) {
                        }
                        // Same layer rule as for solutions: a missing layer throws, and a required
                        // version above the actual one only warns.
                        definition.getSolutionPluginLayerDependencies().forEach(layerDependency -> {
                            LayerDefination dependencyLayerDefination = layerDefinations.stream().filter(layerDefination -> {
                                return layerDefination.getLayerName().equals(layerDependency.getLayerName());
                            }).findFirst().get();

                            try {
                                BigDecimal solutionDependencyVersion = new BigDecimal(layerDependency.getLayerVersion());
                                BigDecimal layerVersion = new BigDecimal(dependencyLayerDefination.getLayerVersion());
                                if (solutionDependencyVersion.compareTo(layerVersion) == 1) {
                                    log.warn(String.format("【%s】方案【%s】插件依赖【%s】层【%s】版本，【%s】层实际版本【%s】，不符合依赖要求", definition.getSolutionName(), definition.getName(), layerDependency.getLayerName(), layerDependency.getLayerVersion(), dependencyLayerDefination.getLayerName(), dependencyLayerDefination.getLayerVersion()));
                                }
                            } catch (NumberFormatException ex) {
                            }
                        });
                    }
                });
                this.solutionPluginDefinitions = solutionPluginDefinitions;
            }

            if (solutionExtensionDefinitions != null) {
                // Extensions are stored without any version checks.
                this.solutionExtensionDefinitions = solutionExtensionDefinitions;
            }

            if (errorBuuilder.length() > 0) {
                throw new RuntimeException(errorBuuilder.toString());
            }
        } catch (IOException ex) {
            // An IOException from any resolver is rethrown with the absolute root path in the
            // message.
            throw new RuntimeException(new StringBuilder("层模型解析错误：").append(layersRootDir.getAbsolutePath()).toString(), ex);
        }

        // Runs last because it reads the layer chain and all three definition lists set above.
        initModelEntitys();
    }

    /**
     * Collects entity files per type across the layer chain, then parses each into a GOTEntity and
     * registers it in entityIdMaps.
     */
    private void initModelEntitys() {
        Map<EntityType, Map<String, File>> entityFiles = new HashMap<>();
        // One TreeMap per type; putAll replaces an existing entry with the same key, which is how
        // higher layers override lower ones.
        entityFiles.put(EntityType.Enum, new TreeMap<>());
        entityFiles.put(EntityType.DataType, new TreeMap<>());
        entityFiles.put(EntityType.Table, new TreeMap<>());
        entityFiles.put(EntityType.Form, new TreeMap<>());
        entityFiles.put(EntityType.MenuItem, new TreeMap<>());
        entityFiles.put(EntityType.Menu, new TreeMap<>());
        entityFiles.put(EntityType.Class, new TreeMap<>());
        entityFiles.put(EntityType.Report, new TreeMap<>());

        // Walks from the bottom (last index) to the top (index 0), so top-layer files are merged
        // last and win. For a chain [top, app, sys], sys is merged first, then app, then top.
        for (int i = layerDefinations.size(); i > 0; i--) {
            LayerDefination layerDefination = layerDefinations.get(i - 1);

            // The "app" layer contributes every solution's files instead of its own; when two
            // solutions share a key, the later one in the list wins.
            if ("app".equals(layerDefination.getLayerName())) {
                for (SolutionDefinition solutionDefinition : solutionDefinitions) {
                    entityFiles.get(EntityType.Enum).putAll(solutionDefinition.getEntityFiles(EntityType.Enum));
                    entityFiles.get(EntityType.DataType).putAll(solutionDefinition.getEntityFiles(EntityType.DataType));
                    entityFiles.get(EntityType.Table).putAll(solutionDefinition.getEntityFiles(EntityType.Table));
                    entityFiles.get(EntityType.Form).putAll(solutionDefinition.getEntityFiles(EntityType.Form));
                    entityFiles.get(EntityType.MenuItem).putAll(solutionDefinition.getEntityFiles(EntityType.MenuItem));
                    entityFiles.get(EntityType.Menu).putAll(solutionDefinition.getEntityFiles(EntityType.Menu));
                    entityFiles.get(EntityType.Class).putAll(solutionDefinition.getEntityFiles(EntityType.Class));
                    entityFiles.get(EntityType.Report).putAll(solutionDefinition.getEntityFiles(EntityType.Report));
                }
            } else if ("plg".equals(layerDefination.getLayerName())) {
                // The "plg" layer contributes the files of all plugins, with later plugins
                // overriding earlier ones on equal keys.
                for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
                    entityFiles.get(EntityType.Enum).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Enum));
                    entityFiles.get(EntityType.DataType).putAll(solutionPluginDefinition.getEntityFiles(EntityType.DataType));
                    entityFiles.get(EntityType.Table).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Table));
                    entityFiles.get(EntityType.Form).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Form));
                    entityFiles.get(EntityType.MenuItem).putAll(solutionPluginDefinition.getEntityFiles(EntityType.MenuItem));
                    entityFiles.get(EntityType.Menu).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Menu));
                    entityFiles.get(EntityType.Class).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Class));
                    entityFiles.get(EntityType.Report).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Report));
                }
            } else if ("ext".equals(layerDefination.getLayerName())) {
                // The "ext" layer contributes the files of all extensions, merged the same way.
                for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions) {
                    entityFiles.get(EntityType.Enum).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Enum));
                    entityFiles.get(EntityType.DataType).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.DataType));
                    entityFiles.get(EntityType.Table).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Table));
                    entityFiles.get(EntityType.Form).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Form));
                    entityFiles.get(EntityType.MenuItem).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.MenuItem));
                    entityFiles.get(EntityType.Menu).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Menu));
                    entityFiles.get(EntityType.Class).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Class));
                    entityFiles.get(EntityType.Report).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Report));
                }
            } else {
                // Any other layer contributes the entity files it declares itself.
                entityFiles.get(EntityType.Enum).putAll(layerDefination.getEntityFiles(EntityType.Enum));
                entityFiles.get(EntityType.DataType).putAll(layerDefination.getEntityFiles(EntityType.DataType));
                entityFiles.get(EntityType.Table).putAll(layerDefination.getEntityFiles(EntityType.Table));
                entityFiles.get(EntityType.Form).putAll(layerDefination.getEntityFiles(EntityType.Form));
                entityFiles.get(EntityType.MenuItem).putAll(layerDefination.getEntityFiles(EntityType.MenuItem));
                entityFiles.get(EntityType.Menu).putAll(layerDefination.getEntityFiles(EntityType.Menu));
                entityFiles.get(EntityType.Class).putAll(layerDefination.getEntityFiles(EntityType.Class));
                entityFiles.get(EntityType.Report).putAll(layerDefination.getEntityFiles(EntityType.Report));
            }
        }

        //解析文件
        for (Iterator<Map.Entry<EntityType, Map<String, File>>> iterator = entityFiles.entrySet().iterator(); iterator.hasNext(); ) {
            // Type order follows HashMap iteration and is not fixed; within a type, files are
            // parsed in TreeMap key order.
            Map.Entry<EntityType, Map<String, File>> entry = iterator.next();
            for (Iterator<File> entityFileIterator = entry.getValue().values().iterator(); entityFileIterator.hasNext(); ) {
                File entityFile = entityFileIterator.next();
                try {
                    // The entity is registered under the type and id read from its parsed
                    // document, not under the file-map key, so two files that yield the same id
                    // leave only the later one.
                    GOTEntity entity = new GOTEntity(VTDUtils.parseXML(Paths.get(entityFile.toURI())));
                    getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
                } catch (Exception ex) {
                    // The first file that fails to parse aborts the whole load; the message names
                    // the entity type and the file name.
                    throw new RuntimeException(String.format("解析%s实体文件%s错误", entry.getKey().name(), entityFile.getName()), ex);
                }
            }
        }
    }

    /**
     * Requires a layer named "sys". Without one, getLayerDefination returns null and a
     * NullPointerException follows. The result is the parent of the sys layer's directory.
     */
    public File getLayersRootDir() {
        LayerDefination systemLayerDefination = getLayerDefination("sys");
        File systemLayerDir = new File(systemLayerDefination.getLayerDir());
        return systemLayerDir.getParentFile();
    }

    public List<SolutionDefinition> getSolutionDefinitions() {
        // A read-only view; callers cannot change the model's list through it.
        return Collections.unmodifiableList(solutionDefinitions);
    }

    /**
     * Linear scan returning the first solution with that name, or null.
     */
    public SolutionDefinition getSolutionDefinition(String solutionName) {
        for (SolutionDefinition solutionDefinition : solutionDefinitions) {
            if (solutionDefinition.getSolutionName().equals(solutionName)) {
                return solutionDefinition;
            }
        }
        return null;
    }

    public List<SolutionPluginDefinition> getSolutionPluginDefinitions() {
        return Collections.unmodifiableList(solutionPluginDefinitions);
    }

    /**
     * Matches on the plugin's own name, not on the name of its solution.
     */
    public SolutionPluginDefinition getSolutionPluginDefinition(String solutionPluginName) {
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
            if (solutionPluginDefinition.getName().equals(solutionPluginName)) {
                return solutionPluginDefinition;
            }
        }
        return null;
    }

    public List<SolutionExtensionDefinition> getSolutionExtensionDefinitions() {
        return Collections.unmodifiableList(solutionExtensionDefinitions);
    }

    /**
     * Matches the extension by the name of the solution it extends.
     */
    public SolutionExtensionDefinition getSolutionExtensionDefinition(String solutionName) {
        for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions) {
            if (solutionExtensionDefinition.getSolutionName().equals(solutionName)) {
                return solutionExtensionDefinition;
            }
        }
        return null;
    }

    public LayerDefination getTopLayerDefination() {
        // The constructor rejects an empty chain, so index 0 always exists here.
        return layerDefinations.get(0);
    }

    public LayerDefination getLayerDefination(String layerName) {
        for (LayerDefination layerDefination : layerDefinations) {
            if (layerDefination.getLayerName().equals(layerName)) {
                return layerDefination;
            }
        }
        return null;
    }

    /**
     * Level counts up from the bottom: with four layers, index 0 gives level 4 and index 3 gives
     * level 1. An unknown name throws IllegalArgumentException.
     */
    public int getLayerLevel(String layerName) {
        LayerDefination layerDefination = getLayerDefination(layerName);
        if (layerDefination == null) {
            throw new IllegalArgumentException(String.format("获取层级信息错误，%s层在层链中不存在", layerName));
        }
        return layerDefinations.size() - layerDefinations.indexOf(layerDefination);
    }

    /**
     * The top layer is at index 0, so this equals the number of layers in the chain.
     */
    public int getTopLayerLevel() {
        LayerDefination topLayerDefination = getTopLayerDefination();
        return getLayerLevel(topLayerDefination.getLayerName());
    }

    public List<LayerDefination> getLayerDefinations() {
        return Collections.unmodifiableList(this.layerDefinations);
    }

    /**
     * Creates and stores an empty LinkedHashMap for a type seen for the first time, so lookups
     * also add that type's entry.
     */
    private Map<String, GOTEntity> getEntityIdMap(EntityType entityType) {
        Map<String, GOTEntity> entityIdMap = entityIdMaps.get(entityType);
        if (entityIdMap == null) {
            entityIdMap = new LinkedHashMap<String, GOTEntity>();
            entityIdMaps.put(entityType, entityIdMap);
        }
        return entityIdMap;
    }

    /**
     * Unlike getEntityIdMap, this never creates an entry; it returns a read-only view, or an empty
     * map for a type with no entities.
     */
    public Map<String, GOTEntity> getEntitys(EntityType entityType) {
        Map<String, GOTEntity> entityMap = entityIdMaps.get(entityType);
        return entityMap != null ? Collections.unmodifiableMap(entityMap) : Collections.emptyMap();
    }

    /**
     * Returns null for an unknown id; as a side effect, it registers an empty map for an unseen
     * type.
     */
    public GOTEntity getEntityById(EntityType entityType, String entityId) {
        return getEntityIdMap(entityType).get(entityId);
    }

    /**
     * Linear scan in insertion order returning the first entity with that name, or null.
     */
    public GOTEntity getEntityByName(EntityType entityType, String entityName) throws NavException {
        for (GOTEntity entity : getEntityIdMap(entityType).values()) {
            if (entity.getName().equals(entityName)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Runs the XPath against every entity of every type on each call and returns a new list that
     * callers may modify.
     */
    public List<GOTProperty> getRefEntityPropertys(String entityId) throws VTDException {
        Objects.requireNonNull(entityId, "查找节点引用列表entityId为null");
        List<GOTProperty> propertys = new ArrayList<>();
        String xpath = String.format(".//Property[@refentityid='%s']", entityId);
        for (Map<String, GOTEntity> entityMap : entityIdMaps.values()) {
            for (GOTEntity entity : entityMap.values()) {
                propertys.addAll(entity.selectPropertys(xpath));
            }
        }
        return propertys;
    }

    /**
     * Answers from the cache while it is enabled, and by a full XPath scan otherwise; both paths
     * return a new list.
     */
    public List<GOTProperty> getRefInnerPropertys(String entityId, String innerId) throws VTDException {
        Objects.requireNonNull(entityId, "查找节点引用列表entityId为null");
        List<GOTProperty> propertys = new ArrayList<GOTProperty>();

        // Cached results reflect the model as it was when catchRefInnerId last ran.
        if (catchRefInnerId) {
            // The key joins the two ids with "-", e.g. "crm.Customer" and "f1" give
            // "crm.Customer-f1", the same format catchRefInnerId stores.
            List<GOTProperty> list = catchRefInnerIdMap.get(new StringBuilder(entityId).append("-").append(innerId).toString());
            if (list != null) {
                propertys.addAll(list);
            }
            return propertys;
        }
        // A property matches only when both its refentityid and its refinnerid equal the given
        // values.
        String xpath = String.format(".//Property[@%s='%s' and @%s='%s']", "refentityid", entityId, "refinnerid", innerId);

        for (Map<String, GOTEntity> entityMap : entityIdMaps.values()) {
            for (GOTEntity entity : entityMap.values()) {
                propertys.addAll(entity.selectPropertys(xpath));
            }
        }
        return propertys;
    }

    /**
     * Also records the entity for getRemoveEntitys. The innerid cache is not touched, so cached
     * lookups can still return its properties until catchRefInnerId runs again.
     */
    public void removeEntity(GOTEntity entity) throws VTDException {
        getEntityIdMap(entity.getEntityType()).remove(entity.getId());
        removeEntitys.add(entity);
    }

    public List<GOTEntity> getRemoveEntitys() {
        return Collections.unmodifiableList(removeEntitys);
    }

    /**
     * For app, ext and plg, the owning definition is named by the entityId up to its last dot,
     * e.g. "crm.Customer" gives "crm". Other layers are looked up by layerName itself.
     */
    public boolean isSourceDeployment(String layerName, String entityId) {
        if ("app".equals(layerName)) {
            // An id without a dot makes substring(0, -1) throw StringIndexOutOfBoundsException; a
            // prefix that names no loaded definition yields null and a NullPointerException.
            String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
            SolutionDefinition solutionDefinition = getSolutionDefinition(solutionName);
            if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                return true;
            } else {
                return false;
            }
        } else if ("ext".equals(layerName)) {
            String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
            SolutionExtensionDefinition solutionExtensionDefinition = getSolutionExtensionDefinition(solutionName);
            if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                return true;
            } else {
                return false;
            }
        } else if ("plg".equals(layerName)) {
            String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
            SolutionPluginDefinition solutionPluginDefinition = getSolutionPluginDefinition(solutionPluginName);
            if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                return true;
            } else {
                return false;
            }
        } else {
            // Throws NullPointerException when layerName is not in the chain.
            LayerDefination layerDefination = getLayerDefination(layerName);
            if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Builds the innerid reference cache with a single scan of all entities and switches
     * getRefInnerPropertys over to it.
     */
    public void catchRefInnerId() throws VTDException {
        // Clearing first turns the flag off, so if selectPropertys throws partway, lookups fall
        // back to scanning instead of using a partial cache.
        clearCatchRefInnerId();
        String xpath = String.format(".//Property[@%s and @%s]", "refentityid", "refinnerid");
        for (Map<String, GOTEntity> entityMap : entityIdMaps.values()) {
            for (GOTEntity entity : entityMap.values()) {
                List<GOTProperty> propertys = entity.selectPropertys(xpath);
                for (GOTProperty property : propertys) {
                    // Groups each property under "refentityid-refinnerid", the key format
                    // getRefInnerPropertys builds.
                    List<GOTProperty> refList = catchRefInnerIdMap.get(String.format("%s-%s", property.getRefEntityId(), property.getRefInnerId()));
                    if (refList == null) {
                        refList = new ArrayList<>();
                        catchRefInnerIdMap.put(String.format("%s-%s", property.getRefEntityId(), property.getRefInnerId()), refList);
                    }
                    refList.add(property);
                }
            }
        }
        // Set only after every entity has been processed.
        catchRefInnerId = true;
    }

    /**
     * Drops all cached lists and returns getRefInnerPropertys to live XPath scans.
     */
    public void clearCatchRefInnerId() {
        catchRefInnerIdMap.clear();
        catchRefInnerId = false;
    }
}
