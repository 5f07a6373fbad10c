/*
 * Loads and unloads a named solution together with its plugins and its optional extension,
 * reaching every collaborator through ObjectContainer. Loading first resolves definition files,
 * because each later step reads the resolved definitions. It then loads JARs, loads the merged
 * entity model, deploys packaged frontends, registers objects, initializes, and finally publishes
 * a loaded event. Unloading publishes an unloading event, destroys, unloads entities, and drops
 * class loaders and listeners. Only then does it remove the definitions, which those earlier steps
 * still look up, and publish an unloaded event carrying the removed plugin names. Plugins are
 * those the plugin definition manager lists for the solution name, and the extension is looked up
 * by the solution name.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoader;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Holds no fields; each step fetches its managers from ObjectContainer when it runs.
 */
public class SolutionLoaderImpl implements SolutionLoader {


    /**
     * Throws ERPException if the solution file is null or absent. Plugin files are resolved
     * without an existence check, while the extension file is skipped when null or absent. Steps
     * after resolution run for the solution first, then for each plugin, then for the extension if
     * one is defined.
     */
    public void loadSolution(String solutionName) {

        File file = ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile(solutionName);
        if(file == null || !file.exists()){
            throw  new ERPException(String.format("方案%s文件不存在",solutionName));
        }

        // deployerSolutionFrontend, registerObjects and initialize all fetch the definition that
        // is resolved here by calling getSolution.
        ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolution(file);

        Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
                .getSolutionPluginFiles(solutionName);
        for (File solutionPluginFile : solutionPluginFiles) {
            ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).resolveSolutionPlugin(solutionPluginFile);
        }

        File solutionExtensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(solutionName);
        if(solutionExtensionFile != null && solutionExtensionFile.exists()){
            ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).resolveSolutionExtension(solutionExtensionFile);
        }

        // The steps below run in a fixed order; destroy, unloadGOTModel and unloadLibrary in
        // unloadSolution undo them in the reverse order.
        loadLibrary(solutionName);

        loadGOTModel(solutionName);

        deployerSolutionFrontend(solutionName);

        registerObjects(solutionName);

        initialize(solutionName);

        //发布方案加载事件
        ApplicationEventHelper.publishApplicationEvent(new SolutionLoadedEvent(solutionName));

    }

    /**
     * Deploys frontends only for parts whose deployment mode is Package, covering the solution,
     * then each such plugin by plugin name, then the extension keyed by the solution name.
     */
    private void deployerSolutionFrontend(String solutionName){
        SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        if(solution.getDeploymentMode() == SolutionDeploymentMode.Package){
            ObjectContainer.getInstance(FrontendDeployer.class).deployerSolution(solutionName);
        }

        ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName)
                .stream().filter(plg -> plg.getDeploymentMode() == SolutionPluginDeploymentMode.Package)
                .forEach(plg -> ObjectContainer.getInstance(FrontendDeployer.class)
                        .deployerSolutionPlugin(solutionName,plg.getName()));

        // Checks for an extension with solutionExtensionExists before fetching it, whereas the
        // other steps fetch it and test for null.
        if( ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(solutionName)){
            SolutionExtensionDefinition extension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
                    .getSolutionExtension(solutionName);
            if(extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package){
                ObjectContainer.getInstance(FrontendDeployer.class)
                        .deployerSolutionExtension(solutionName);
            }
        }
    }

    /**
     * Plugin JARs are loaded by plugin name, but extension JARs are loaded by the solution name,
     * since the extension is keyed by its solution.
     */
    private void loadLibrary(String solutionName) {
        ObjectContainer.getInstance(SolutionLibraryLoader.class).loadSolutionJARs(solutionName);
        List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                .getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
            ObjectContainer.getInstance(SolutionPluginLibraryLoader.class).loadSolutionPluginJARs(solutionPluginDefinition.getName());
        }

        SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
                .getSolutionExtension(solutionName);
        if(solutionExtension != null){
            ObjectContainer.getInstance(SolutionExtensionLibraryLoader.class)
                    .loadSolutionExtensionJARs(solutionName);
        }
    }

    /**
     * Builds one id-to-document map per entity type in layers, where a later putAll overwrites
     * earlier entries with the same id. Solution documents go in first. Every plugin's merge
     * increment is applied while the maps still hold only solution documents. Next come all plugin
     * documents, and the extension's documents go last. For example, if the solution, a plugin and
     * the extension all define table id "X", only the extension's document reaches loadEntitys.
     */
    private void loadGOTModel(String solutionName) {

        // Every entity type gets an empty map up front, so get(entityType) in the later loops
        // never returns null.
        Map<EntityType, Map<String,String>> mapEntityId2Document = new HashMap<>();
        EntityType.stream().forEach(entityType -> {
            mapEntityId2Document.put(entityType, new HashMap<>());
        });

        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);

        EntityType.stream().forEach(entityType -> {
            mapEntityId2Document.get(entityType)
                    .putAll(solutionDefinition.getEntityDocumentMap(entityType));
        });

        // All merges in this loop finish before any plugin document is added by the next loop.
        List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition:solutionPluginDefinitions) {

            EntityType.stream().forEach(entityType -> {
                solutionDefinition.mergeSolutionPluginIncrement(mapEntityId2Document.get(entityType),solutionPluginDefinition);
            });
        }

        // When two plugins define the same id, the plugin that comes later in the list wins.
        solutionPluginDefinitions.stream().forEach(solutionPluginDefinition -> {
            EntityType.stream().forEach(entityType -> {
                mapEntityId2Document.get(entityType).putAll(solutionPluginDefinition.getEntityDocumentMap(entityType));
            });
        });

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
                SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if(solutionExtensionDefinition != null) {
            EntityType.stream().forEach(entityType -> {
                mapEntityId2Document.get(entityType).putAll(solutionExtensionDefinition.getEntityDocumentMap(entityType));
            });
        }

        // Only the document strings are passed on and the ids are dropped. The order of entity
        // types follows HashMap iteration, so it is not fixed.
        List<String> entityXmlDocumentList = new ArrayList<>();
        mapEntityId2Document.entrySet().forEach(entry ->{
            entityXmlDocumentList.addAll(mapEntityId2Document.get(entry.getKey()).values());
        });

        ObjectContainer.getInstance(GOTManager.class).loadEntitys(entityXmlDocumentList);

    }

    /**
     * Registers objects for the solution first, then for each plugin by name, then for the
     * extension keyed by the solution name.
     */
    private void registerObjects(String solutionName){
        SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        ObjectContainer.getInstance(SolutionManager.class).registerObjects(solution.getSolutionName());
        List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
            ObjectContainer.getInstance(SolutionPluginManager.class).registerObjects(solutionPluginDefinition.getName());
        }

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
                SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if(solutionExtensionDefinition != null){
            ObjectContainer.getInstance(SolutionExtensionManager.class).registerObjects(solutionName);
        }
    }

    /**
     * Initializes in the same order as registerObjects, and therefore only after every part has
     * registered its objects.
     */
    private void initialize(String solutionName) {
        SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);

        ObjectContainer.getInstance(SolutionManager.class).initialize(solution.getSolutionName());

        List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
            ObjectContainer.getInstance(SolutionPluginManager.class).initialize(solutionPluginDefinition.getName());
        }

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
                SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if(solutionExtensionDefinition != null){
            ObjectContainer.getInstance(SolutionExtensionManager.class).initialize(solutionName);
        }

    }

    /**
     * If the unloading event fails, the failure is logged and swallowed, so a listener cannot stop
     * the unload; any later failure propagates. The finally block always requests garbage
     * collection and waits 2 seconds, so every call takes at least that long. An interrupt ends
     * the wait early and is not rethrown.
     */
    public void unloadSolution(String solutionName) {
        try{
            try {
                //发布方案卸载事件
                ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadingEvent(solutionName));
            }catch(Exception ex){
                Logger.getLogger(getClass()).warn("SolutionUnLoadingEvent事件执行错误",ex);
            }

            // These three steps run while the definitions are still registered, because each one
            // looks up the solution, plugin or extension definitions that are removed further
            // down.
            destroy(solutionName);
            unloadGOTModel(solutionName);
            unloadLibrary(solutionName);

            //移除方案扩展
            ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).removeSolutionExtension(solutionName);
            //移除方案插件,并返回所挂载的方案插件
            Collection<SolutionPluginDefinition> plgs = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).removeSolutionPlugins(solutionName);
            //移除方案
            ObjectContainer.getInstance(SolutionDefinitionManager.class).removeSolution(solutionName);
            //发布方案卸载事件
            List<String> plgNameList = plgs.stream().map(o -> o.getName()).collect(Collectors.toList());
            // Plugin names are taken from the collection that removeSolutionPlugins returned,
            // because the plugins can no longer be looked up by solution at this point.
            ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadedEvent(solutionName,plgNameList));
        }finally {
            // Runs even when an earlier step throws.
            System.gc();
            try {
                //等待垃圾回收
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Tears down in the same part order as initialize: solution, then each plugin, then the
     * extension if one is defined.
     */
    private void destroy(String solutionName){

        SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        ObjectContainer.getInstance(SolutionManager.class).destroy(solution.getSolutionName());

        List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
            ObjectContainer.getInstance(SolutionPluginManager.class).destroy(solutionPluginDefinition.getName());
        }

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
                SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if(solutionExtensionDefinition != null){
            ObjectContainer.getInstance(SolutionExtensionManager.class).destroy(solutionName);
        }

    }

    /**
     * Collects the ids to unload for eight listed entity types, and hands them to GOTManager in a
     * single call.
     */
    private void unloadGOTModel(String solutionName){

        Map<EntityType, Set<String>> unloadEntitys = new HashMap<>();
        unloadEntitys.put(EntityType.Enum, getSolutionEntitys(solutionName,EntityType.Enum));
        unloadEntitys.put(EntityType.DataType, getSolutionEntitys(solutionName,EntityType.DataType));
        unloadEntitys.put(EntityType.Table, getSolutionEntitys(solutionName,EntityType.Table));
        unloadEntitys.put(EntityType.Form, getSolutionEntitys(solutionName,EntityType.Form));
        unloadEntitys.put(EntityType.MenuItem, getSolutionEntitys(solutionName,EntityType.MenuItem));
        unloadEntitys.put(EntityType.Menu, getSolutionEntitys(solutionName,EntityType.Menu));
        unloadEntitys.put(EntityType.Class, getSolutionEntitys(solutionName,EntityType.Class));
        unloadEntitys.put(EntityType.Report,getSolutionEntitys(solutionName,EntityType.Report));

        ObjectContainer.getInstance(GOTManager.class).unloadEntitys(unloadEntitys);

    }

    /**
     * Decides ownership from the id. The part before the last '.' names the owner, and an id
     * without a '.' makes substring throw. For "app" and "ext" entities the owner must equal the
     * solution name, so "sales.Order" is kept when unloading "sales". For "plg" entities the owner
     * is a plugin name, and its definition decides the solution, so "salesPlg.Order" is kept when
     * plugin salesPlg belongs to "sales". Entities in any other layer are never selected.
     */
    private Set<String> getSolutionEntitys(String solutionName,EntityType entityType){

        Set<String> entityIdSet = new HashSet<>();

        Collection<GOT_Entity> got_entities = ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType);
        for (GOT_Entity got_entity: got_entities) {
            String id = got_entity.getId();
            if("app".equals(got_entity.getCreatedLayer()) || "ext".equals(got_entity.getCreatedLayer())) {
                String entittySolutionName = id.substring(0, id.lastIndexOf("."));
                if (solutionName.equals(entittySolutionName)) {
                    entityIdSet.add(id);
                }
            }else if("plg".equals(got_entity.getCreatedLayer())){
                String entittySolutionPluginName = id.substring(0,id.lastIndexOf("."));
                // The plugin is looked up among all registered plugins, which is why this method
                // has to run before removeSolutionPlugins.
                SolutionPluginDefinition plg = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                        .getSolutionPlugin(entittySolutionPluginName);
                if(plg.getSolutionName().equals(solutionName)){
                    entityIdSet.add(id);
                }
            }
        }

        return entityIdSet;
    }

    /**
     * For the solution (layer "app"), each plugin (layer "plg") and the extension (layer "ext",
     * keyed by the solution name), it removes the part's class loader from its layer. It then
     * clears container objects tied to that loader and drops event listeners registered from it.
     */
    private void unloadLibrary(String solutionName){

        LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
                .getLayerClassLoader("app");

        LayerAppClassLoader appClassLoader = solutionLayerClassLoader.removeAppClassLoader(solutionName);
        ObjectContainer.clear(appClassLoader,"6F9619FF-8B86-D011-B42D-00C04FC964FF");

        ObjectContainer.getInstance(ApplicationEventManager.class).removeApplicationListeners(appClassLoader);

        List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(
                SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);

        for (SolutionPluginDefinition solutionPluginDefinition: solutionPluginDefinitions) {
            LayerClassLoader solutionPluginLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
                    .getLayerClassLoader("plg");
            LayerAppClassLoader solutionPluginAppClassLoader
                    = solutionPluginLayerClassLoader.removeAppClassLoader(solutionPluginDefinition.getName());
            ObjectContainer.clear(solutionPluginAppClassLoader,"6F9619FF-8B86-D011-B42D-00C04FC964FF");

            ObjectContainer.getInstance(ApplicationEventManager.class).removeApplicationListeners(solutionPluginAppClassLoader);

        }

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
                SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if(solutionExtensionDefinition != null){

            LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
                    .getLayerClassLoader("ext");

            LayerAppClassLoader solutionExtensionAppClassLoader
                    = solutionExtensionLayerClassLoader.removeAppClassLoader(solutionName);
            ObjectContainer.clear(solutionExtensionAppClassLoader,"6F9619FF-8B86-D011-B42D-00C04FC964FF");

            ObjectContainer.getInstance(ApplicationEventManager.class).removeApplicationListeners(solutionExtensionAppClassLoader);

        }

        // Only the solution's own loader is compared here. If the thread was using it as context
        // loader, the current layer loader is swapped in so the thread stops referring to the
        // removed loader.
        if(Thread.currentThread().getContextClassLoader() == appClassLoader){
            LayerClassLoader currentLayerClassLoader = ClassUtils.getCurrentLayerClassLoader();
            Thread.currentThread().setContextClassLoader(currentLayerClassLoader);
        }
    }
}
