/*
 * Creates and recycles framework layers. createLayer validates the name and places the new layer
 * directly above the current top framework layer. It then writes Layer.xml and the model, binary,
 * server-source and client-source directories, and finally re-resolves the layer chain.
 * recycleLayer removes only a source-deployed top framework layer that is not the bottom layer. It
 * drops the database tables that layer created, deletes its directories, re-resolves the chain
 * and, if the designer is running, reloads the GOT model and resyncs the tables the layer had
 * overridden. getTopFrameworkLayer walks up from the root layer and serves both operations.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.designer.services.DatabaseService;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.Layer;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 层工厂：新层建在框架层链的最上层（方案层之下），目录为&lt;层部署根目录&gt;/&lt;层名&gt;，
 * 源码在&lt;工启根目录&gt;/Project/Server/LayerProject/layer_&lt;层名&gt;
 */
public class LayerFactoryImpl implements LayerFactory {
	private static Logger log = Logger.getLogger(LayerFactoryImpl.class);

	@Override
	public void createLayer(String layerNamespace, String layerName, String layerLabel, boolean enableSpec) {
		log.info(String.format("开始创建层：%s", layerName));
		// The solution layer names pass the name regex, so they are rejected separately here.
		if (layerName == null || !layerName.matches(LayerConstants.LAYER_NAME_REGEX) || isSolutionLayer(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无效的层名称：%s，层名称须为三位小写字母且不能是app、plg、ext", layerName));
		}
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerLocator locator = ObjectContainer.getInstance(LayerLocator.class);
		File layerDir = new File(locator.getLayersRoot(), layerName);
		// A name conflicts if the chain already knows it, its directory exists, or a package file
		// with LAYER_PACKAGE_SUFFIX exists in the layers root.
		if (definationManager.layerExists(layerName) || layerDir.exists()
				|| new File(locator.getLayersRoot(), layerName + LayerConstants.LAYER_PACKAGE_SUFFIX).exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层名冲突，系统中已存在名为%s的层！", layerName));
		}
		LayerDefination lowerLayer = getTopFrameworkLayer();
		// The new layer goes one level above the top framework layer; for example, a top layer at
		// level 2 gives level 3. That level must stay below SOLUTION_LAYER_LEVEL.
		int layerLevel = definationManager.getLayerLevel(lowerLayer.getLayerName()) + 1;
		if (layerLevel >= LayerConstants.SOLUTION_LAYER_LEVEL) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层链中已有%s个框架层，无法再创建层", layerLevel));
		}

		log.info("生成层定义文件Layer.xml");
		// Builds the same Layer.xml content as LayerDefinerImpl, except that the version is always
		// the default and the file is written through FileUtils.
		Element root = DocumentHelper.createElement("layer");
		root.addElement("namespace").setText(StringUtils.defaultString(layerNamespace));
		root.addElement("name").setText(layerName);
		root.addElement("label").setText(StringUtils.defaultString(layerLabel));
		root.addElement("version").setText(LayerConstants.LAYER_DEFAULT_VERSION);
		root.addElement("lowerLayer").setText(lowerLayer.getLayerName());
		root.addElement("lowerLayerVersion").setText(StringUtils.defaultString(lowerLayer.getLayerVersion()));
		root.addElement("frameworkVersion").setText(FrameworkVersion.getInstance().getVersion());
		root.addElement("enableSpec").setText(Boolean.toString(enableSpec));
		FileUtils.writeDocumentToFile(new File(layerDir, LayerConstants.LAYER_CONFIG_FILE), DocumentHelper.createDocument(root));

		log.info("创建层的模型目录与二进制目录");
		// The level passed here seeds the inner id range in Ids.xml.
		LayerProjectHelper.createModelDirs(new File(layerDir, LayerConstants.LAYER_MODEL_DIR_NAME), layerName, layerLevel);
		LayerProjectHelper.createBinaryDirs(new File(layerDir, LayerConstants.LAYER_BINARY_DIR_NAME));

		log.info("创建层的源码目录");
		String layerPackage = LayerConstants.DRAVEDOR_STANDARD_LAYER_JAVA_PACKAGE_PREFIX + layerName;
		// The generated core class extends Layer, in a package formed from the standard prefix
		// plus the layer name.
		LayerProjectHelper.createSourceDirs(locator.getLayerSourceDir(layerName), layerPackage, "Layer", Layer.class.getName(), true);
		// Client configuration goes under layer/<name>. The source path is the package name with
		// dots turned into slashes and a leading slash.
		LayerProjectHelper.createClientSourceDirs(locator.getLayerClientSourceRootDir(layerName), locator.getLayerClientSourceDir(layerName),
				"layer/" + layerName, "/" + layerPackage.replace('.', '/'));

		// The chain is re-resolved only after all files exist.
		definationManager.resolveLayers();
		log.info(String.format("成功创建层：%s", layerName));
	}

	@Override
	public Object recycleLayer(String layerName) {
		log.info(String.format("开始回收层：%s", layerName));
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = definationManager.getLayer(layerName);
		// Solution layers are refused even when they exist in the chain.
		if (layer == null || isSolutionLayer(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层链中不存在可回收的%s层", layerName));
		}
		if (layer.getDeploymentMode() != LayerDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层不是源码形式部署，不允许回收", layerName));
		}
		// Only the layer that getTopFrameworkLayer returns can be recycled; a layer with another
		// framework layer above it is refused.
		if (!getTopFrameworkLayer().getLayerName().equals(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层之上还有其它层，不允许回收", layerName));
		}
		// The bottom layer, whose lowerLayer is NO_MORE_LAYER, is never recycled.
		if (LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer())) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层是最下层，不允许回收", layerName));
		}

		// 删除本层创建的表；本层修改的下层表在重新加载GOT模型后按下层定义同步
		List<String> droppedTables = new ArrayList<>();
		// Ids of lower-layer tables that this layer only overrode. They are resynced after the
		// reload instead of being dropped.
		Set<String> modifiedTableIds = new HashSet<>();
		Database database = ObjectContainer.getInstance(Database.class);
		File tablesDir = new File(layer.getLayerModelDir(), "got/datadictionary/tables");
		// The tables directory only gates the loop; the files themselves come from getEntityFiles.
		if (tablesDir.isDirectory()) {
			for (File tableFile : layer.getEntityFiles(EntityType.Table).values()) {
				Element tableElement = FileUtils.readFileToDocument(tableFile).getRootElement();
				// A table this layer created is dropped only if it exists in the database, and
				// only dropped tables are listed in droppedTables.
				if (layerName.equals(tableElement.attributeValue("createdLayer"))) {
					String dbTableName = Table.toDBName(tableElement.attributeValue("name"));
					if (database.exitTable(dbTableName)) {
						database.dropTable(dbTableName);
						droppedTables.add(dbTableName);
					}
				} else {
					modifiedTableIds.add(tableElement.attributeValue("id"));
				}
			}
		}

		LayerLocator locator = ObjectContainer.getInstance(LayerLocator.class);
		try {
			FileUtils.deleteDirectory(locator.getLayerSourceRootDir(layerName));
			FileUtils.deleteDirectory(locator.getLayerClientSourceRootDir(layerName));
			// The client config directory lies two levels above the client source root, under
			// cfgs/layer/<name>, which is where createClientSourceDirs writes it.
			FileUtils.deleteDirectory(new File(locator.getLayerClientSourceRootDir(layerName).getParentFile().getParentFile(), "cfgs/layer/" + layerName));
			FileUtils.deleteDirectory(new File(layer.getLayerDir()));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("删除%s层的目录错误", layerName), e);
		}

		// Re-resolving first removes the layer from the chain, so the GOT reload that follows sees
		// only the remaining layers.
		definationManager.resolveLayers();
		// When the designer is not STARTED, no reload or table sync happens, but the dropped
		// tables are still returned.
		if (DesignerServer.getState() == DesignerServer.State.STARTED) {
			DesignerServer.reloadGOT();
			// Ids with no entity left in the reloaded model are removed, so syncTables receives
			// only tables still present in the model.
			modifiedTableIds.removeIf(id -> ObjectContainer.getInstance(GOTManager.class).getEntity(id) == null);
			ObjectContainer.getInstance(DatabaseService.class).syncTables(modifiedTableIds);
		}
		log.info(String.format("成功回收层：%s，删除数据表：%s", layerName, droppedTables));
		// Returns the names of the dropped database tables, which is an empty list if none existed
		// in the database.
		return droppedTables;
	}

	/**
	 * @return 框架层链的最上层（方案层、方案插件层、方案扩展层之下）
	 */
	static LayerDefination getTopFrameworkLayer() {
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = definationManager.getRootLayer();
		// Stops when the upper layer is NO_MORE_LAYER or a solution layer; for example, a chain
		// aaa, bbb, app stops at bbb. If a solution layer sits directly on the root, the root
		// itself is returned.
		while (!LayerConstants.NO_MORE_LAYER.equals(layer.getUpperLayer()) && !isSolutionLayer(layer.getUpperLayer())) {
			layer = definationManager.getLayer(layer.getUpperLayer());
		}
		return layer;
	}

	private static boolean isSolutionLayer(String layerName) {
		return LayerConstants.SOLUTION_LAYER.equals(layerName) || LayerConstants.SOLUTION_PLUGIN_LAYER.equals(layerName)
				|| LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName);
	}
}
