/*
 * Exposes the designer's layer-chain operations: reading the current edit context, listing layers,
 * creating, recycling and packing layers, and deciding which layers, solutions, plugins and
 * extensions may be edited. The context getters delegate to LayerChainContext. Create, recycle and
 * pack delegate to factories and serializers that are fetched from ObjectContainer on every call,
 * so the class keeps no state beyond its logger. The edit lists walk LayerDefinationManager data
 * and treat a definition as editable when its deployment mode is Source. switchEditScope keeps the
 * GOTManager entity set in step with the plg layer by unloading one solution's entities and
 * loading a solution plus plugin's entity files.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.core.LayerSerializer;
import dravedor.designer.got.GOTManager;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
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
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.Charsets;
import org.apache.log4j.Logger;

public class LayerServiceImpl implements LayerService {
    /**
     * Used only for warnings, when a layer that a listing method needs is absent from the chain.
     */
    private static Logger log = Logger.getLogger(LayerServiceImpl.class);

    @Override
    public String getCurrentLayer() {
        return LayerChainContext.getCurrentLayer();
    }

    @Override
    public String getCurrentSolutionName() {
        return LayerChainContext.getCurrentSolutionName();
    }

    @Override
    public String getCurrentSolutionPluginName() {
        return LayerChainContext.getCurrentSolutionPluginName();
    }

    @Override
    public String getCuurentUserId() {
        return LayerChainContext.getCurrentUserId();
    }

    @Override
    public List<String> getLayers() {
        List<String> layers = new ArrayList<>();

        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layer = definationManager.getRootLayer();
        while (true) {
            layers.add(layer.getLayerName());
            String upperLayer = layer.getUpperLayer();
            if (upperLayer.equals("Dravedor_ERP_No_More_Layer")) {
                break;
            }
            layer = definationManager.getLayer(upperLayer);
        }

        return layers;
    }

    @Override
    public void createLayer(String namespace, String layer, String label, boolean enableSpec) {
        LayerFactory layerFactory = ObjectContainer.getInstance(LayerFactory.class);
        layerFactory.createLayer(namespace, layer, label, enableSpec);
    }

    @Override
    public Object recycleLayer(String layer) {
        LayerFactory layerFactory = ObjectContainer.getInstance(LayerFactory.class);
        // The factory's result is handed back to the caller unchanged.
        Object result = layerFactory.recycleLayer(layer);
        return result;
    }

    @Override
    public void packLayer(String layer, String version, boolean multiLayer) {
        LayerSerializer layerSerializer = ObjectContainer.getInstance(LayerSerializer.class);
        layerSerializer.packLayer(layer, version, multiLayer);
    }

    @Override
    public List<String> getCanEditLayerList() {
        List<String> canEdirLayerList = new ArrayList<>();
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layer = definationManager.getCurrentLayer();

        while (true) {
            // 对于业务方案而言，只要方案源码存在，就可以编辑
            if ("app".equals(layer.getLayerName())) {
                List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                for (SolutionDefinition solutionDefinition : solutions) {
                    if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                        canEdirLayerList.add(layer.getLayerName());
                        // One source-mode solution is enough. Breaking here keeps the layer name
                        // from being added once per match, and the plg and ext branches below do
                        // the same.
                        break;
                    }
                }
            }
            // 对于插件而言，只要插件源码存在，就可以编辑
            else if ("plg".equals(layer.getLayerName())) {
                List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
                for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                    if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                        canEdirLayerList.add(layer.getLayerName());
                        break;
                    }
                }
            }
            // 对于方案扩展而言，只要扩展源码存在，就可以编辑
            else if ("ext".equals(layer.getLayerName())) {
                List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
                for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
                    if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                        canEdirLayerList.add(layer.getLayerName());
                        break;
                    }
                }
            }
            // 其他层
            else {
                // 如果层级是部署模式是源码模式，则可以编辑
                if (layer.getDeploymentMode() == LayerDeploymentMode.Source) {
                    canEdirLayerList.add(layer.getLayerName());
                }
            }

            // 如果已经是最底层了，则退出
            if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
                break;
            }

            layer = definationManager.getLayer(layer.getLowerLayer());
        }

        return canEdirLayerList;
    }

    @Override
    public List<String> getCanEditSolutionList() {
        List<String> canEditSolutionList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        if (layerDefinationManager.layerExists("app")) {
            // 方案定义管理器
            SolutionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
            // 方案扩展定义管理器
            SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            List<SolutionDefinition> solutions = definitionManager.getSolutions();
            for (SolutionDefinition solutionDefinition : solutions) {
                // 对于方案而言：如果是源码部署状态，则可以编辑。
                // 对于方案扩展而言：如果存在该扩展，则不允许编辑；如果不存在该扩展，则是可以编辑的；
                if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                    // 如果方案扩展层存在，且存在某方案扩展，则方案不能编辑
                    if (layerDefinationManager.layerExists("ext") &&
                            extensionDefinitionManager.solutionExtensionExists(solutionDefinition.getSolutionName())) {
                        continue;
                    } else {
                        canEditSolutionList.add(solutionDefinition.getSolutionName());
                    }
                }
            }
        } else {
            log.warn("\u83b7\u53d6\u53ef\u7f16\u8f91\u65b9\u6848\u5217\u8868\u9519\u8bef\uff0c\u5f53\u524d\u5c42\u94fe\u4e2d\u4e0d\u5b58\u5728\u65b9\u6848\u5c42");
        }

        return canEditSolutionList;
    }

    @Override
    public List<String> getSolutionListForSourcePlugin() {
        List<String> solutionNameList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        if (layerDefinationManager.layerExists("plg")) {
            // 方案插件定义管理器
            SolutionPluginDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
            List<SolutionPluginDefinition> solutionPlugins = definitionManager.getSolutionPlugins();
            for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                // 对于方案插件而言：如果是源码部署状态，则可以复用绑定的方案名称
                if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                    String solutionName = solutionPluginDefinition.getSolutionDefinition().getSolutionName();
                    if (!solutionNameList.contains(solutionName)) {
                        solutionNameList.add(solutionName);
                    }
                }
            }
        } else {
            return solutionNameList;
        }

        return solutionNameList;
    }

    @Override
    public List<String> getCanEditSolutionPluginList(String solutionName) {
        List<String> canEditSolutionPluginList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        if (layerDefinationManager.layerExists("plg")) {
            // 方案插件定义管理器
            SolutionPluginDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
            List<SolutionPluginDefinition> solutionPlugins = definitionManager.getSolutionPlugins();
            for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                // 对于方案插件而言：如果是源码部署状态，则可以编辑。
                if (solutionPluginDefinition.getSolutionDefinition().getSolutionName().equals(solutionName) &&
                        solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                    canEditSolutionPluginList.add(solutionPluginDefinition.getName());
                }
            }
        } else {
            log.warn("\u83b7\u53d6\u53ef\u7f16\u8f91\u65b9\u6848\u63d2\u4ef6\u5217\u8868\u9519\u8bef\uff0c\u5f53\u524d\u5c42\u94fe\u4e2d\u4e0d\u5b58\u5728\u65b9\u6848\u63d2\u4ef6\u5c42");
        }

        return canEditSolutionPluginList;
    }

    @Override
    public List<String> getCanEditExtensionList() {
        List<String> solutionList = new ArrayList<String>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        if (layerDefinationManager.layerExists("ext")) {
            // 方案扩展定义管理器
            SolutionExtensionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            List<SolutionExtensionDefinition> solutionExtensions = definitionManager.getSolutionExtensions();
            for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
                // 如果处于源码部署模式，则可编辑
                if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
                    continue;
                }
                solutionList.add(solutionExtension.getSolutionDefinition().getSolutionName());
            }
        } else {
            log.warn("\u83b7\u53d6\u53ef\u7f16\u8f91\u6269\u5c55\u5217\u8868\u9519\u8bef\uff0c\u5f53\u524d\u5c42\u94fe\u4e2d\u4e0d\u5b58\u5728\u6269\u5c55\u5c42");
        }

        return solutionList;
    }

    @Override
    public void switchEditScope(String layerName, String solutionName, String solutionPluginName, String userId) {
        String currentLayer = this.getCurrentLayer();
        // 当前是插件层，则卸载当前方案的实体
        if("plg".equals(currentLayer)){
            String currentSolutionName = this.getCurrentSolutionName();
            // The solution unloaded here comes from the context being left, not from the
            // solutionName argument.
            this.unloadSolutionEntitys(currentSolutionName);
        }

        // 切换到插件层，则重新加载方案和插件的实体
        if("plg".equals(layerName)){
            this.loadSolutionEntitys(solutionName, solutionPluginName);
        }
    }

    private void unloadSolutionEntitys(String solutionName) {
        // Selects entities by the layer that created them. An app or ext entity belongs to the
        // solution when the namespace in its id equals solutionName. A plg entity belongs when its
        // namespace names a known plugin bound to solutionName. Entities created in any other
        // layer are kept.
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        Set<String> removeEntityIds = gotManager.getEntitys().values().stream().filter(entityElement -> {
            boolean unload = false;
            String entityId = entityElement.attributeValue("id");
            // 如果当前实体是方案层或方案扩展层新增、修改、删除
            if ("app".equals(GOTDom4jUtils.getCreatedLayer(entityElement)) ||
                    "ext".equals(GOTDom4jUtils.getCreatedLayer(entityElement))) {
                // 那么判断它是否属于指定方案，属于就加入结果集
                String entitySolutionName = GOTDom4jUtils.getNamespaceById(entityId);
                if (entitySolutionName.equals(solutionName)) {
                    unload = true;
                }
            }
            // 如果当前实体是方案插件层新增、修改、删除
            else if ("plg".equals(GOTDom4jUtils.getCreatedLayer(entityElement))) {
                // 那么判断它所属插件是否绑定指定方案，是就加入结果集
                String entitySolutionPluginName = GOTDom4jUtils.getNamespaceById(entityId);
                SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
                // Unknown plugin namespaces are skipped, so their entities stay loaded.
                if (solutionPluginDefinitionManager.solutionPluginExists(entitySolutionPluginName)) {
                    SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(entitySolutionPluginName);
                    if (solutionPluginDefinition.getSolutionName().equals(solutionName)) {
                        unload = true;
                    }
                }
            }

            return unload;
        }).map(entityElement -> {
            return entityElement.attributeValue("id");
        }).collect(Collectors.toSet());
        // Ids are gathered into a set first, so removeEntitys is not called while the entity map's
        // values are still being streamed.
        gotManager.removeEntitys(removeEntityIds);
    }

    private void loadSolutionEntitys(String solutionName, String solutionPluginName) {
        // Unloads first, so the freshly read file contents replace any copies of this solution's
        // entities already held in GOTManager. If a later step throws, those entities stay
        // unloaded.
        this.unloadSolutionEntitys(solutionName);

        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        // An unknown solution or plugin name fails here with a NullPointerException carrying the
        // formatted message, before any file is read.
        Objects.requireNonNull(solutionDefinition, String.format("\u65e0\u6548\u7684\u65b9\u6848\u540d\u79f0\uff1a%s", solutionName));
        SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
        Objects.requireNonNull(solutionPluginDefinition, String.format("\u65e0\u6548\u7684\u63d2\u4ef6\u540d\u79f0\uff1a%s", solutionPluginName));
        // 获取方案、插件下的实体
        List<File> entityFiles = new ArrayList<>();
        // 按照实体类型获取实体文件
        Arrays.stream(EntityType.values()).forEach(entityType -> {
            // 同名实体文件以插件提供的为准
            Map<String, File> entityFileMap = new HashMap<>();
            // Files are keyed by name within each entity type. Solution files go in first and
            // plugin files overwrite them. For example, solution files Customer.xml and Order.xml
            // plus a plugin Order.xml yield the solution's Customer.xml and the plugin's
            // Order.xml. A fresh map per type keeps equal names in different types apart.
            solutionDefinition.getEntityFiles(entityType).values().forEach(entityFile -> {
                entityFileMap.put(entityFile.getName(), entityFile);
            });
            solutionPluginDefinition.listEntityXmlFiles(entityType).forEach(entityFile -> {
                entityFileMap.put(entityFile.getName(), entityFile);
            });

            entityFiles.addAll(entityFileMap.values());
        });

        // 将每个实体文件转化为字符串
        List<String> entityXmls = entityFiles.stream().map(entityFile -> {
            // Files are read as UTF-8. An IOException becomes an ERPException carrying the file
            // path and aborts the whole stream, so nothing is added to GOTManager if any file
            // fails.
            try {
                return FileUtils.readFileToString(entityFile, Charsets.UTF_8);
            } catch (IOException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("\u89e3\u6790\u5b9e\u4f53\u8282\u70b9\u6587\u4ef6\u9519\u8bef\uff1a%s", entityFile.getAbsolutePath()), e);
            }
        }).collect(Collectors.toList());
        // 将实体XML加入实体管理器
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        // All XML strings are handed over in one call, and only after every file has been read.
        gotManager.addEntitys(entityXmls);
    }
}
