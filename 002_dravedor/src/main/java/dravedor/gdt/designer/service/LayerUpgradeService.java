/*
 * Upgrades the installed layers from an upgrade package through three calls that must come in
 * order: initGOTModel, then analysis, then modifys. initGOTModel builds three GOTModel instances
 * kept in fields: the live installation, the unpacked package in a temporary directory, and a
 * temporary copy of the live files for only the layers the package contains. analysis runs the
 * seven analysis classes over all three models on parallel tasks and reports through the shared
 * ProgressMonitor. modifys applies the modify tree with the seven modify classes and, only if they
 * all succeed, saves entity XML, deletes removed entities' files and deploys the package files
 * over the installation.
 */
package dravedor.gdt.designer.service;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.analysis.ClassAnalysis;
import dravedor.gdt.designer.service.analysis.DataTypeAnalysis;
import dravedor.gdt.designer.service.analysis.EnumAnalysis;
import dravedor.gdt.designer.service.analysis.FormAnalysis;
import dravedor.gdt.designer.service.analysis.MenuAnalysis;
import dravedor.gdt.designer.service.analysis.MenuItemAnalysis;
import dravedor.gdt.designer.service.analysis.TableAnalysis;
import dravedor.gdt.designer.service.modify.ClassModify;
import dravedor.gdt.designer.service.modify.DataTypeModify;
import dravedor.gdt.designer.service.modify.EnumModify;
import dravedor.gdt.designer.service.modify.FormModify;
import dravedor.gdt.designer.service.modify.MenuItemModify;
import dravedor.gdt.designer.service.modify.MenuModify;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.TableModify;
import dravedor.gdt.designer.service.node.GOTEntity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 升级服务
 * 升级实施步骤：
 * 1、加载当前层模型、升级后层模型（target）以及过渡层模型
 * 2、分析当前层模型与升级后层模型的差异
 * 3、根据升级修改，应用到层模型中
 *    存在不能升级的修改时将终止此步骤
 * 4、保存修改后的节点文件，并将升级后的层文件覆盖到当前层中
 *
 */
public class LayerUpgradeService {
    private static Logger log = Logger.getLogger(LayerUpgradeService.class);

    /**
     * 当前层模型（原始层模型）
     */
    private GOTModel sourceGOT;
    /**
     * 过渡层模型
     */
    private GOTModel targetGOT;
    /**
     * 重新加载的原始层模型（与源码数据一致）
     */
    private GOTModel originalGOT;

    /**
     * 初始化模型
     * @param layerFile 升级文件
     * @param solutionFiles 解决方案打包文件
     * @param solutionPluginFiles 解决方案插件打包文件
     * @param solutionExtensionFiles 解决方案扩展打包文件
     */
    public void initGOTModel(File layerFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles, Collection<File> solutionExtensionFiles) {
        // The three loads must run in this order: the target model needs nothing from the source,
        // but initOriginalTargetGOTModel reads both targetGOT's layer list and sourceGOT's layers
        // root. Any checked or unchecked failure is rewrapped as a RuntimeException with the cause
        // kept.
        try {
            //加载当前层模型
            log.debug("加载当前层模型");
            // Sets sourceGOT; catchRefInnerId on the next line depends on it, and analysis later
            // calls clearCatchRefInnerId, so analysis should follow this method.
            this.initSourceGOTModel();

            //捕获引用字段基础ID
            this.sourceGOT.catchRefInnerId();

            //加载升级层模型
            log.debug("加载升级层模型");
            this.initTargetGOTModel(layerFile, solutionFiles, solutionPluginFiles, solutionExtensionFiles);

            //加载原始过渡层模型
            log.debug("加载过渡层模型");
            // Must come after initTargetGOTModel, because it copies source files only for layers,
            // solutions, plugins and extensions that targetGOT lists.
            this.initOriginalTargetGOTModel();

        } catch (Exception e) {
            throw new RuntimeException("解析层模型错误", e);
        }
    }

    /**
     * 过渡节点与当前节点差异分析，
     * 产生修改差异结果
     * @throws VTDException
     * @throws IOException
     */
    public void analysis(ProgressMonitor monitor) throws VTDException, IOException {
        // Collects the union of entity ids of the seven types in both models, only to size the
        // progress total. A HashSet counts an id once even if it appears in both models: source
        // Enums {a, b} and target Enums {b, c} give 3, not 4.
        Set<String> entityIds = new HashSet<>();
        entityIds.addAll(this.sourceGOT.getEntitys(EntityType.Enum).keySet());
        entityIds.addAll(this.sourceGOT.getEntitys(EntityType.DataType).keySet());
        entityIds.addAll(this.sourceGOT.getEntitys(EntityType.Table).keySet());
        entityIds.addAll(this.sourceGOT.getEntitys(EntityType.Form).keySet());
        entityIds.addAll(this.sourceGOT.getEntitys(EntityType.MenuItem).keySet());
        entityIds.addAll(this.sourceGOT.getEntitys(EntityType.Menu).keySet());
        entityIds.addAll(this.sourceGOT.getEntitys(EntityType.Class).keySet());

        entityIds.addAll(this.targetGOT.getEntitys(EntityType.Enum).keySet());
        entityIds.addAll(this.targetGOT.getEntitys(EntityType.DataType).keySet());
        entityIds.addAll(this.targetGOT.getEntitys(EntityType.Table).keySet());
        entityIds.addAll(this.targetGOT.getEntitys(EntityType.Form).keySet());
        entityIds.addAll(this.targetGOT.getEntitys(EntityType.MenuItem).keySet());
        entityIds.addAll(this.targetGOT.getEntitys(EntityType.Menu).keySet());
        entityIds.addAll(this.targetGOT.getEntitys(EntityType.Class).keySet());

        // The total is set before any task starts, so every analysis thread reports against the
        // same count through the shared monitor.
        monitor.beginTask(entityIds.size());
        Throwable throwable = null;
        try {
            // runAsync without an executor runs on the common ForkJoinPool. The three tasks run in
            // parallel, while the analyses inside one task run one after another, so Enum,
            // DataType and Table analysis keep that order. All tasks read the same three model
            // objects at once.
            CompletableFuture task1 = CompletableFuture.runAsync(()-> {
                new EnumAnalysis(this.sourceGOT, this.targetGOT, this.originalGOT).analysis(monitor);
                new DataTypeAnalysis(this.sourceGOT, this.targetGOT, this.originalGOT).analysis(monitor);
                new TableAnalysis(this.sourceGOT, this.targetGOT, this.originalGOT).analysis(monitor);
            });
            CompletableFuture task2 = CompletableFuture.runAsync(()-> new FormAnalysis(this.sourceGOT, this.targetGOT, this.originalGOT).analysis(monitor));
            CompletableFuture task3 = CompletableFuture.runAsync(()-> {
                new MenuItemAnalysis(this.sourceGOT, this.targetGOT, this.originalGOT).analysis(monitor);
                new MenuAnalysis(this.sourceGOT, this.targetGOT, this.originalGOT).analysis(monitor);
                new ClassAnalysis(this.sourceGOT, this.targetGOT, this.originalGOT).analysis(monitor);
            });
            // get blocks until all three tasks finish; if any task throws, get throws
            // ExecutionException with that cause, which the catch below turns into the value given
            // to monitor.done.
            CompletableFuture.allOf(task1, task2, task3).get();

        } catch (Throwable ex) {
            // Catching Throwable means analysis errors are not rethrown; callers see them only
            // through monitor.done.
            throwable = ex;

        }

        monitor.done(throwable);

        // Runs whether or not the analysis failed, releasing the ids captured by catchRefInnerId
        // in initGOTModel.
        this.sourceGOT.clearCatchRefInnerId();
    }


    /**
     * 根据修改差异结果，执行修改目标节点
     * @param modifyElements
     * @throws Exception
     */
    public void modifys(Element modifyElements, ProgressMonitor monitor) throws Exception {
        // 处理源码过渡策略
        if (this.sourceGOT.getTopLayerDefination().getDeploymentMode() != LayerDeploymentMode.Source) {
            // The upgrade continues only when the top layer's deployment mode is Source; any other
            // mode stops here before the modify tree is read.
            throw new ERPException("当前层源码层，无法升级");
        }

        // 处理不安全的修改
        List cannotModifyItems = modifyElements.selectNodes(String.format("//Item[@modifyLevel='%s']", ModifyLevel.Cannot.name()));
        // The XPath begins with //, so it finds Item elements marked Cannot anywhere in the
        // document, not only directly under modifyElements; a single such Item rejects the whole
        // upgrade before any model is changed.
        if (cannotModifyItems.size() > 0) {
            throw new ERPException("存在不能升级的修改，无法升级");
        }

        // Called with a total of 0, unlike analysis, which passes its entity count.
        monitor.beginTask(0);

        Throwable throwable = null;
        // The modifiers run in a fixed sequence on the calling thread: enums, data types, tables,
        // forms, menu items, menus, classes. Each section is looked up relative to modifyElements,
        // and selectSingleNode returns null when a section is absent, which is then passed to the
        // modifier as it is.
        try {
            //修改枚举节点
            Element enumModifys = (Element) modifyElements.selectSingleNode("./DataDictionary/Enums");
            new EnumModify(this.sourceGOT, this.targetGOT, this.originalGOT).modify(enumModifys, monitor);
            //修改数据类型节点
            Element dataTypeModifys = (Element) modifyElements.selectSingleNode("./DataDictionary/DataTypes");
            new DataTypeModify(this.sourceGOT, this.targetGOT, this.originalGOT).modify(dataTypeModifys, monitor);
            //修改表定义节点
            Element tableModifys = (Element) modifyElements.selectSingleNode("./DataDictionary/Tables");
            new TableModify(this.sourceGOT, this.targetGOT, this.originalGOT).modify(tableModifys, monitor);

            //修改表单节点
            Element formModifys = (Element) modifyElements.selectSingleNode("./Forms");
            new FormModify(this.sourceGOT, this.targetGOT, this.originalGOT).modify(formModifys, monitor);

            //修改菜单项节点
            Element menuItemModifys = (Element) modifyElements.selectSingleNode("./MenuItems");
            new MenuItemModify(this.sourceGOT, this.targetGOT, this.originalGOT).modify(menuItemModifys, monitor);

            //修改菜单集节点
            Element menuModifys = (Element) modifyElements.selectSingleNode("./Menus");
            new MenuModify(this.sourceGOT, this.targetGOT, this.originalGOT).modify(menuModifys, monitor);

            //修改类定义节点
            Element classModifys = (Element) modifyElements.selectSingleNode("./Classes");
            new ClassModify(this.sourceGOT, this.targetGOT, this.originalGOT).modify(classModifys, monitor);

        } catch (Throwable e) {
            // The first failure stops the remaining modifiers and is kept for monitor.done, so
            // nothing below runs on a failed upgrade.
            throwable = e;
        }
        if (throwable == null) {
            // Files are written and deployed only after all seven modifiers succeed. An exception
            // thrown by saveGOTEntitys or deployFiles leaves this method before monitor.done is
            // reached.
            saveGOTEntitys();

            //更新升级目标集
            this.deployFiles();
        }

        monitor.done(throwable);
    }

    /**
     * 保存修改后的GOT节点文件
     * @throws VTDException
     * @throws IOException
     * @throws DocumentException
     */
    private void saveGOTEntitys() throws VTDException, IOException, DocumentException {
        //保存修改后的GOT节点文件
        this.writeEntityFile(this.sourceGOT.getEntitys(EntityType.Enum));
        // Each call writes every entity of one type held by sourceGOT, changed or not, skipping
        // entities whose owning layer, solution, plugin or extension is not deployed as Source.
        this.writeEntityFile(this.sourceGOT.getEntitys(EntityType.DataType));
        this.writeEntityFile(this.sourceGOT.getEntitys(EntityType.Table));
        this.writeEntityFile(this.sourceGOT.getEntitys(EntityType.Form));
        this.writeEntityFile(this.sourceGOT.getEntitys(EntityType.MenuItem));
        this.writeEntityFile(this.sourceGOT.getEntitys(EntityType.Menu));
        this.writeEntityFile(this.sourceGOT.getEntitys(EntityType.Class));

        // Deletes the files of entities that the modifiers removed. The owning directory is picked
        // the same way as in writeEntityFile: from the layer that last modified the entity, and
        // for app and ext from the solution or extension named by the id.
        for (GOTEntity entity : this.sourceGOT.getRemoveEntitys()) {
            File layerGOTPath;
            File layerJavaPath;
            //解决方案
            LayerDefination layerDefination = this.sourceGOT.getLayerDefination(entity.getModifiedLayer());
            if (layerDefination.getLayerName().equals("app")) {
                // The solution name is the id up to its last dot, so an id such as sales.Order
                // gives sales; solution entity ids must contain a dot for substring to work.
                String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
                SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
                if(solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source)
                    continue;

                layerGOTPath = new File(solutionDefinition.getSolutionModelDir(), "got");
                layerJavaPath = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(solutionName);
            } else if(layerDefination.getLayerName().equals("ext")) {//解决方案扩展
                String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
                SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
                if(solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source)
                    continue;

                layerGOTPath = new File(solutionExtensionDefinition.getExtensionModelDir(), "got");
                layerJavaPath = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(solutionName);
            } else {
                if(layerDefination.getDeploymentMode() != LayerDeploymentMode.Source)
                    continue;

                layerGOTPath = new File(layerDefination.getLayerModelDir(), "got");
                layerJavaPath = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layerDefination.getLayerName());
            }

            // Each type maps to its generated Java files under the source directory and its XML
            // under got; Form and MenuItem remove whole directories named after the entity. Menu
            // has no Java file, and any other type, Class included, reaches default and throws,
            // ending the loop.
            switch (entity.getEntityType()) {
                case Enum:
                    FileUtils.deleteQuietly(new File(layerJavaPath, "enums/" + entity.getName() + ".java"));
                    FileUtils.deleteQuietly(new File(layerGOTPath, "datadictionary/enums/" + entity.getName() + ".xml"));
                    break;
                case DataType:
                    FileUtils.deleteQuietly(new File(layerJavaPath, "datatypes/DataType_" + entity.getName() + ".java"));
                    FileUtils.deleteQuietly(new File(layerGOTPath, "datadictionary/datatypes/" + entity.getName() + ".xml"));
                    break;
                case Table:
                    FileUtils.deleteQuietly(new File(layerJavaPath, "tables/base/Base" + entity.getName() + ".java"));
                    FileUtils.deleteQuietly(new File(layerJavaPath, "tables/" + entity.getName() + ".java"));
                    FileUtils.deleteQuietly(new File(layerGOTPath, "datadictionary/tables/" + entity.getName() + ".xml"));
                    break;
                case Form:
                    FileUtils.deleteQuietly(new File(layerJavaPath, "forms/" + entity.getName()));
                    FileUtils.deleteQuietly(new File(layerGOTPath, "forms/" + entity.getName() + ".xml"));
                    break;
                case MenuItem:
                    FileUtils.deleteQuietly(new File(layerJavaPath, "menuitems/MenuItem_" + entity.getName()));
                    FileUtils.deleteQuietly(new File(layerGOTPath, "menuitems/" + entity.getName() + ".xml"));
                    break;
                case Menu:
                    FileUtils.deleteQuietly(new File(layerGOTPath, "menus/" + entity.getName() + ".xml"));
                    break;
                default:
                    throw new ERPException("实体节点移除未处理");
            }
        }
    }

    /**
     * 升级文件发布
     * @throws IOException
     */
    private void deployFiles() throws IOException {
        // Iterates the layers that the package defines; live layers that the package lacks are
        // left untouched.
        List<LayerDefination> layerDefinations = this.targetGOT.getLayerDefinations();

        // provided_lib sits three levels above the live layers root: for a root of /w/a/b/c the
        // result is /w/LayerProject/provided_lib.
        File provided_lib = new File(this.sourceGOT.getLayersRootDir().getParentFile().getParentFile().getParentFile(), "/LayerProject/provided_lib");
        if (!provided_lib.exists()) {
            provided_lib.mkdirs();
        }

        for(LayerDefination layerDefination: layerDefinations) {
            LayerDefination sourceLayerDefination = this.sourceGOT.getLayerDefination(layerDefination.getLayerName());
            // The ent layer is skipped, so a skeleton ent made during initTargetGOTModel is never
            // copied over the live one.
            if("ent".equals(layerDefination.getLayerName())){
                ;
            } else if("app".equals(layerDefination.getLayerName())) {
                // Only packages that already exist in the live app directory are replaced; a
                // solution new in the package is skipped, and so is its provided_lib entry.
                List<SolutionDefinition> solutionDefinitions = this.targetGOT.getSolutionDefinitions();
                for (SolutionDefinition solutionDefinition : solutionDefinitions) {
                    File srcFile = new File(this.targetGOT.getLayersRootDir(), String.format("/%s/%s%s", "app", solutionDefinition.getSolutionName(), ".app"));
                    File destFile = new File(this.sourceGOT.getLayersRootDir(), String.format("/%s/%s%s", "app", solutionDefinition.getSolutionName(), ".app"));

                    if (destFile.exists()) {
                        destFile.delete();
                        FileUtils.copyFile(srcFile, destFile);//拷贝解决方案文件

                        //更新provided_lib(解决方案)
                        File targetLayerDir = new File(provided_lib.getAbsolutePath(), String.format("/%s/%s", layerDefination.getLayerName(), solutionDefinition.getSolutionName()));
                        // true makes unzipProvidedLib unzip the .app package first, because a
                        // solution is a single archive rather than a directory.
                        this.unzipProvidedLib(targetLayerDir, destFile, true);

                    }

                }

            } else if("plg".equals(layerDefination.getLayerName())) {//解决方案插件
                // Plugin packages sit one directory deeper, under plg/<solution>/<name>.plugin,
                // and their binaries go to provided_lib/plg/<solution>, so several plugins of one
                // solution write to the same target in turn.
                List<SolutionPluginDefinition> solutionPluginDefinitions = this.targetGOT.getSolutionPluginDefinitions();
                for (SolutionPluginDefinition solutionPluginDefinition:solutionPluginDefinitions) {
                    File srcFile = new File(this.targetGOT.getLayersRootDir(), String.format("/%s/%s/%s%s", "plg", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName(), ".plugin"));
                    File destFile = new File(this.sourceGOT.getLayersRootDir(), String.format("/%s/%s/%s%s", "plg", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName(), ".plugin"));
                    if (destFile.exists()) {
                        destFile.delete();
                        FileUtils.copyFile(srcFile, destFile);

                        //更新provided_lib(解决方案插件)
                        File targetLayerDir = new File(provided_lib.getAbsolutePath(), String.format("/%s/%s", layerDefination.getLayerName(), solutionPluginDefinition.getSolutionName()));
                        this.unzipProvidedLib(targetLayerDir, destFile, true);

                    }

                }
            } else if("ext".equals(layerDefination.getLayerName())){
                // Same replace-if-present rule as app, using the <solution>.app.ext package name.
                List<SolutionExtensionDefinition> solutionExtensionDefinitions = this.targetGOT.getSolutionExtensionDefinitions();
                for(SolutionExtensionDefinition solutionExtensionDefinition: solutionExtensionDefinitions){
                    File srcFile = new File(this.targetGOT.getLayersRootDir(), String.format("/%s/%s%s", "ext", solutionExtensionDefinition.getSolutionName(), ".app.ext"));
                    File destFile = new File(this.sourceGOT.getLayersRootDir(), String.format("/%s/%s%s", "ext", solutionExtensionDefinition.getSolutionName(), ".app.ext"));

                    if (destFile.exists()) {
                        destFile.delete();
                        FileUtils.copyFile(srcFile, destFile);

                        //更新provided_lib(解决方案扩展)
                        File targetLayerDir = new File(provided_lib.getAbsolutePath(), String.format("/%s/%s", layerDefination.getLayerName(), solutionExtensionDefinition.getSolutionName()));
                        this.unzipProvidedLib(targetLayerDir, destFile, true);

                    }

                }

            } else {
                // For ordinary layers the live directory is deleted and replaced by the package's
                // copy as a whole, then its binary subdirectory is copied to provided_lib/<layer>.
                File srcLayerDir = new File(layerDefination.getLayerDir());
                File destLayerDir = new File(sourceLayerDefination.getLayerDir());

                //删除当前层目录
                FileUtils.deleteDirectory(destLayerDir);
                //拷贝目录
                FileUtils.copyDirectory(srcLayerDir, destLayerDir);

                //更新provided_lib(非解决方案)
                File targetLayerDir = new File(provided_lib.getAbsolutePath(), String.format("/%s", layerDefination.getLayerName()));
                this.unzipProvidedLib(targetLayerDir, destLayerDir, false);
            }
        }
    }


    /**
     * 解压provided_lib文件
     * @param deskLayerDir
     * @param source
     * @param ifSolution
     */
    private void unzipProvidedLib(File deskLayerDir, File source, boolean ifSolution) {
        // temp stays null for directory sources, so the finally block only removes a directory
        // this call created.
        File temp = null;
        try {
            if (deskLayerDir.exists()) {
                // The target is cleared first so binaries left from the old version do not stay
                // next to the new ones.
                FileUtils.deleteDirectory(deskLayerDir);
            }
            //重新创建
            deskLayerDir.mkdirs();

            // A directory source already has binary at its root; an archive is first unzipped to a
            // random temporary directory and its binary folder copied from there.
            if (!ifSolution) {
                File binary = new File(source, "/binary");

                FileUtils.copyDirectory(binary, deskLayerDir);

            } else {
                temp = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());

                ZipUtil.unZipFiles(source.getAbsolutePath(), temp.getAbsolutePath());

                File binary = new File(temp, "/binary");
                FileUtils.copyDirectory(binary, deskLayerDir);

            }
        } catch (Exception e) {
            log.error("解压provided_lib文件失败", e);
            // The new ERPException carries only the message; the original cause goes to the log
            // line above.
            throw new ERPException("解压provided_lib文件失败");
        } finally {
            //删除临时文件夹
            if(temp != null && temp.exists()) {
                try {
                    // A failure to remove the temporary directory is ignored so it cannot hide the
                    // outcome of the copy.
                    FileUtils.deleteDirectory(temp);
                } catch (IOException e) { }
            }
        }
    }

    /**
     * 保存节点文件
     * @param entitys
     * @throws NavException
     */
    private void writeEntityFile(Map<String, GOTEntity> entitys) throws NavException, IOException, DocumentException {
        // For each entity, the got directory comes from the layer that last modified it, and the
        // entity is skipped unless that owner is deployed as Source.
        for(GOTEntity entity : entitys.values()) {
            Path gotPath;
            //解决方案
            LayerDefination layerDefination = this.sourceGOT.getLayerDefination(entity.getModifiedLayer());
            if (layerDefination.getLayerName().equals("app")) {
                String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
                SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
                if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source)
                    continue;

                gotPath = Paths.get(solutionDefinition.getSolutionModelDir(), "got");
            } else if (layerDefination.getLayerName().equals("plg")) {//解决方案插件
                String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                // Unlike the app and ext branches, a plugin not found by the manager is skipped
                // rather than dereferenced.
                if (solutionPluginDefinition == null || solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source)
                    continue;

                gotPath = Paths.get(solutionPluginDefinition.getPluginModelDir(), "got");
            } else if(layerDefination.getLayerName().equals("ext")) {//解决方案扩展
                String namespace = entity.getId().substring(0, entity.getId().lastIndexOf("."));
                SolutionExtensionDefinition solutionExtensionDefinition = null;
                // An extension entity first created in plg has its id prefixed by a plugin name,
                // so the plugin is looked up to reach its solution name, which names the
                // extension; otherwise the prefix names the extension directly.
                if(entity.getCreatedLayer().equals("plg")){
                    SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace);
                    solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionPluginDefinition.getSolutionName());
                } else {
                    solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(namespace);
                }

                if(solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source)
                    continue;

                gotPath = Paths.get(solutionExtensionDefinition.getExtensionModelDir(), "got");
            } else {

                if(layerDefination.getDeploymentMode() != LayerDeploymentMode.Source)
                    continue;

                gotPath = Paths.get(layerDefination.getLayerModelDir(), "got");
            }
            Path  entityPath;

            // Path per type under got; for Enum named Color this gives
            // datadictionary/enums/Color.xml. Report and any other unlisted type throw and end the
            // whole save.
            if (entity.getEntityType() == EntityType.Enum) {
                entityPath = gotPath.resolve(new StringBuilder("datadictionary/enums/").append(entity.getName()).append(".xml").toString());
            } else if (entity.getEntityType() == EntityType.DataType) {
                entityPath = gotPath.resolve(new StringBuilder("datadictionary/datatypes/").append(entity.getName()).append(".xml").toString());
            } else if (entity.getEntityType() == EntityType.Table) {
                entityPath = gotPath.resolve(new StringBuilder("datadictionary/tables/").append(entity.getName()).append(".xml").toString());
            } else if (entity.getEntityType() == EntityType.Menu) {
                entityPath = gotPath.resolve(new StringBuilder("menus/").append(entity.getName()).append(".xml").toString());
            } else if (entity.getEntityType() == EntityType.MenuItem) {
                entityPath = gotPath.resolve(new StringBuilder("menuitems/").append(entity.getName()).append(".xml").toString());
            } else if (entity.getEntityType() == EntityType.Form) {
                entityPath = gotPath.resolve(new StringBuilder("forms/").append(entity.getName()).append(".xml").toString());
            } else if (entity.getEntityType() == EntityType.Class) {
                entityPath = gotPath.resolve(new StringBuilder("classes/").append(entity.getName()).append(".xml").toString());
            } else {
                throw new ERPException(String.format("暂不支持保存【%s】类型节点", entity.getEntityType().name()));
            }
            // The entity's XML string is parsed again into a dom4j Document so FileIOXML writes a
            // full document at the computed path.
            FileIOXML.saveDocument(entityPath.toString(), DocumentHelper.parseText(entity.asXML()));

            if (entity.isRename()) {
                // For a renamed entity the new file is written first, then the file under the old
                // name in the same directory is deleted; String.valueOf turns a null old name into
                // "null".
                entityPath = entityPath.getParent().resolve(new StringBuilder(String.valueOf(entity.getOrigName())).append(".xml").toString());
                if (Files.exists(entityPath)) {
                    Files.delete(entityPath);
                }
            }
        }
    }


    /**
     * Loads the live model from the root that LayerLocator reports.
     */
    private void initSourceGOTModel() throws IOException {
        File layersRootDir = ObjectContainer.getInstance(LayerLocator.class).getLayersRoot();
        this.sourceGOT = new GOTModel(layersRootDir);
    }

    private void initTargetGOTModel(File layersFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles, Collection<File> solutionExtensionFiles) throws IOException {
        // A fresh random directory under the temp directory, so separate upgrades never share
        // extracted files.
        File targetLayersRootDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
        targetLayersRootDir.mkdirs();
        try {
            ZipUtil.unZipFiles(layersFile.getAbsolutePath(), targetLayersRootDir.getAbsolutePath());
        } catch (ZipException e) {
            throw new RuntimeException(String.format("升级层文件解析错误，请检查文件是否损坏：%s", layersFile.getAbsolutePath()), e);
        }
        // The listing is taken before extraction, so the layer directories that extractLayer adds
        // are not checked; every original top-level entry must be a .lyr file or the whole upgrade
        // fails.
        File[] lyrFiles = targetLayersRootDir.listFiles();
        for(File lyrFile : lyrFiles) {
            if (!lyrFile.isFile() || !lyrFile.getName().endsWith(".lyr")) {
                throw new RuntimeException("升级文件格式错误，包含无效的层打包文件");
            }
            extractLayer(lyrFile, targetLayersRootDir);
            //删除lyr文件
            lyrFile.delete();
        }

        File entLayerDir = new File(targetLayersRootDir, "ent");
        // Whenever any solution, plugin or extension package is given and the upgrade file has no
        // ent layer, an empty ent layer with lower layer iny is created so the package layers have
        // one to build on.
        if ((solutionFiles != null && ! solutionFiles.isEmpty())
                || (solutionPluginFiles != null && !solutionPluginFiles.isEmpty())
                || (solutionExtensionFiles != null && !solutionExtensionFiles.isEmpty())) {
            if (!entLayerDir.exists()) {
                this.makeLayerDir("ent", "iny", entLayerDir.toPath());
            }
        }
        //处理解决方案文件
        if(solutionFiles != null && !solutionFiles.isEmpty()) {
            File solutionsRootDir = new File(targetLayersRootDir,  "app");
            solutionsRootDir.mkdirs();

            for(File solutionFile : solutionFiles) {
                FileUtils.copyFileToDirectory(solutionFile, solutionsRootDir);
            }
        }

        //处理解决方案插件文件
        if (solutionPluginFiles != null && !solutionPluginFiles.isEmpty()) {
            File solutionPluginsRootDir = new File(targetLayersRootDir, "plg");
            solutionPluginsRootDir.mkdirs();

            for(File solutionPluginFile: solutionPluginFiles) {
                FileUtils.copyFileToDirectory(solutionPluginFile, solutionPluginsRootDir);
            }
        }

        //处理解决方案扩展文件
        if (solutionExtensionFiles != null && !solutionExtensionFiles.isEmpty()) {
            // Extensions get a plg directory even when no plugin files are given, so the target
            // layers root always has plg when ext exists.
            if (solutionPluginFiles == null || solutionPluginFiles.isEmpty()) {
                File solutionPluginsRootDir = new File(targetLayersRootDir, "plg");
                solutionPluginsRootDir.mkdirs();
            }

            File solutionExtensionsRootDir = new File(targetLayersRootDir, "ext");
            solutionExtensionsRootDir.mkdir();

            for (File solutionExtenionFile: solutionExtensionFiles) {
                FileUtils.copyFileToDirectory(solutionExtenionFile, solutionExtensionsRootDir);
            }
        }
        // Built only after all files are in place, since the model reads the directory when
        // created.
        this.targetGOT = new GOTModel(targetLayersRootDir);
    }

    /**
     * Unpacks one .lyr archive into a random directory under descDir, reads the layer name from
     * Layer.xml inside the .got archive in its model folder, then renames the directory to that
     * name.
     */
    private void extractLayer(File lyrFile, File descDir) {
        File layerTempDir = new File(descDir, UUID.randomUUID().toString());
        try {
            ZipUtil.unZipFiles(lyrFile.getAbsolutePath(), layerTempDir.getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException(new StringBuilder("无效的升级文件，解析错误：").append(lyrFile.getAbsolutePath()).toString(), e);
        }
        // The model directory must hold at least one .got file; if there are several, the first
        // one listed is used.
        File gotPackageFile = new File(layerTempDir, "model").listFiles(new FileFilter() {
            @Override
            public boolean accept(java.io.File file) {
                if (file.isFile() && file.getName().endsWith(".got")) {
                    return true;
                } else {
                    return false;
                }
            }
        })[0];

        String layerName;
        try ( ZipFile gotZipFile = new ZipFile(gotPackageFile)){
            ZipEntry entry = gotZipFile.getEntry("Layer.xml");
            if (entry == null) {
                throw new RuntimeException("无效的升级文件，got压缩包缺少层定义文件");
            }
            SAXReader reader = new SAXReader();
            Document document = reader.read( gotZipFile.getInputStream( entry ) );
            // The text of the name child of Layer.xml's root element becomes the directory name
            // and so the layer name seen by GOTModel.
            layerName = document.getRootElement().elementText("name");

        } catch (IOException | DocumentException e) {
            throw new RuntimeException("无效的升级文件，got压缩包解析错误", e);
        }
        File descLayerDir = new File(descDir, layerName);
        // Two .lyr files that declare the same layer name are rejected instead of overwriting each
        // other.
        if (descLayerDir.exists()) {
            throw new RuntimeException(String.format("升级文件错误，存在重复的%s层", layerName));
        }
        // renameTo reports failure by returning false rather than throwing, so the result is
        // checked.
        if (! layerTempDir.renameTo(descLayerDir)) {
            throw new RuntimeException(String.format("%s层文件解析错误，文件夹重命名失败", layerName));
        }
    }

    private void initOriginalTargetGOTModel() throws IOException {
        // Builds a temporary tree that mirrors the package's layout but holds the live files, so
        // analysis can compare the live, package and this copy of the same layers.
        File layersRootDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
        layersRootDir.mkdirs();

        List<LayerDefination> layerDefinations = this.targetGOT.getLayerDefinations();
        for(LayerDefination layerDefination: layerDefinations) {

            File destLayerDir = new File(layersRootDir, layerDefination.getLayerName());
            if (!destLayerDir.exists()) {
                destLayerDir.mkdirs();
            }

            if ("app".equals(layerDefination.getLayerName())) {
                //解决方案
                List<SolutionDefinition> solutionDefinitions = this.targetGOT.getSolutionDefinitions();
                for(SolutionDefinition solutionDefinition: solutionDefinitions) {
                    // Copies the live package for each solution that the upgrade lists; a solution
                    // listed in the package but not installed makes copyFileToDirectory throw,
                    // ending initGOTModel.
                    File srcFile = new File(new File(this.sourceGOT.getLayersRootDir(), "app"), solutionDefinition.getSolutionName() + ".app");
                    FileUtils.copyFileToDirectory(srcFile, destLayerDir);
                }

            } else if("plg".equals(layerDefination.getLayerName())) {// 插件解决方案
                List<SolutionPluginDefinition> solutionPluginDefinitions = this.targetGOT.getSolutionPluginDefinitions();
                for(SolutionPluginDefinition solutionPluginDefinition: solutionPluginDefinitions) {
                    File srcFile = new File(new File(this.sourceGOT.getLayersRootDir(), "plg"), String.format("/%s/%s%s", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName(), ".plugin"));
                    FileUtils.copyFileToDirectory(srcFile, destLayerDir);
                }

            } else if ("ext".equals(layerDefination.getLayerName())) { //解决方案扩展
                List<SolutionExtensionDefinition> solutionExtensionDefinitions = this.targetGOT.getSolutionExtensionDefinitions();
                for(SolutionExtensionDefinition solutionExtensionDefinition: solutionExtensionDefinitions) {
                    File srcFile = new File(new File(this.sourceGOT.getLayersRootDir(), "ext"), solutionExtensionDefinition.getSolutionName() + ".app.ext");
                    FileUtils.copyFileToDirectory(srcFile, destLayerDir);
                }

            } else if ("ent".equals(layerDefination.getLayerName())){

                // ent is rebuilt as an empty skeleton rather than copied; makeLayerDir deletes the
                // directory that was just created above and creates it again.
                this.makeLayerDir("ent", "iny", destLayerDir.toPath());
            } else {

                // Other layers copy the whole live layer directory found through sourceGOT's
                // definition of the same name.
                File srcLayerDir = new File(this.sourceGOT.getLayerDefination(layerDefination.getLayerName()).getLayerDir());
                FileUtils.copyDirectory(srcLayerDir, destLayerDir);
            }
        }
        this.originalGOT = new GOTModel(layersRootDir);
    }

    /**
     * Creates an empty layer layout at targetDir: binary with classes and lib, model/got with one
     * folder per entity kind plus reports, and model/resource; it then passes the directory,
     * layerName and lowerLayer to LayerDefiner.defineLayer.
     */
    private void makeLayerDir(String layerName, String lowerLayer, Path targetDir) throws IOException {

        try{
            // Any existing file or directory at targetDir is removed first; a failure here is only
            // logged, and createDirectories below still runs on what is left.
            if (Files.exists(targetDir)) {
                if (Files.isDirectory(targetDir)) {
                    FileUtils.deleteDirectory(targetDir.toFile());
                } else {
                    Files.delete(targetDir);
                }
            }
        } catch (Exception e) {
            log.warn(String.format("清空目录错误：%s", targetDir.toString()), e);
        }


        Files.createDirectories(targetDir);
        Path binaryDir = targetDir.resolve("binary");
        Files.createDirectories(binaryDir);
        new File(binaryDir.toFile(), "classes").mkdirs();
        new File(binaryDir.toFile(), "lib").mkdirs();

        Path modelDir = targetDir.resolve("model");
        Files.createDirectories(modelDir);
        Path gotDir = modelDir.resolve("got");
        Files.createDirectories(gotDir);
        Files.createDirectories(gotDir.resolve("datadictionary/datatypes"));
        Files.createDirectories(gotDir.resolve("datadictionary/enums"));
        Files.createDirectories(gotDir.resolve("datadictionary/tables"));
        Files.createDirectories(gotDir.resolve("forms"));
        Files.createDirectories(gotDir.resolve("menuitems"));
        Files.createDirectories(gotDir.resolve("menus"));
        Files.createDirectories(gotDir.resolve("classes"));
        Files.createDirectories(gotDir.resolve("reports"));
        Files.createDirectories(modelDir.resolve("resource"));

        LayerDefiner layerDefiner = ObjectContainer.getInstance(LayerDefiner.class);
        layerDefiner.defineLayer(targetDir.toFile().getAbsolutePath(), "", layerName, "", "1.0", lowerLayer, "1.0", true);
    }

}
