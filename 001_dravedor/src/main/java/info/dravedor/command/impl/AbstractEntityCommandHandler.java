/*
 * Turns an entity-change command into a workspace refresh. handle reads the required entityType
 * and entityName parameters, and getEntityDirs works out which GOT and Java source directories
 * hold that kind of entity. Every existing directory is then refreshed in each workspace container
 * mapped to it. A name without a dot is searched across the layer chain, skipping the solution
 * layers. A name with a dot uses the text before the last dot as owner, and looks for solutions,
 * solution extensions and solution plugins with that name. Subclasses only supply the operation
 * word used in the log line.
 */
package info.dravedor.command.impl;

import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.command.Command;
import info.dravedor.command.CommandHandler;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * 实体命令：设计器已改写实体的XML与Java源码，由工作空间刷新该类实体的GOT目录与源码目录，使工程看到变化并重新编译。
 * 不带命名空间的实体在各层，带命名空间（&lt;方案或插件名&gt;.&lt;实体名&gt;）的实体在其方案、方案扩展或方案插件中
 */
abstract class AbstractEntityCommandHandler implements CommandHandler {
	/**
	 * Layers skipped when walking the layer chain, because entities there are reached through an
	 * owner prefix in the entity name instead.
	 */
	private static final List<String> SOLUTION_LAYERS = Arrays.asList(LayerConstants.SOLUTION_LAYER,
			LayerConstants.SOLUTION_PLUGIN_LAYER, LayerConstants.SOLUTION_EXTENSION_LAYER);

	/**
	 * Created with getClass(), so each concrete subclass logs under its own name.
	 */
	private final Logger log = Logger.getLogger(getClass());

	/**
	 * @return 命令所做的实体操作，用于日志
	 */
	protected abstract String getOperation();

	@Override
	public boolean handle(Command command) {
		try {
			// EntityType.valueOf throws IllegalArgumentException for a name that is not an enum
			// constant; that ends in the catch below and yields false.
			EntityType entityType = EntityType.valueOf(command.getRequiredParameter("entityType"));
			String entityName = command.getRequiredParameter("entityName");
			Set<File> dirs = getEntityDirs(entityType, entityName);
			log.info(String.format("%s%s实体%s，刷新目录：%s", getOperation(), entityType, entityName, dirs));
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			for (File dir : dirs) {
				// One location can map to more than one workspace container, or to none; each
				// container found is refreshed with its whole subtree.
				for (IContainer container : root.findContainersForLocationURI(dir.toURI())) {
					container.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
			}
			// True means the refreshes were issued, even when no directory existed; any exception
			// on the way gives false instead.
			return true;
		} catch (Exception e) {
			log.error(String.format("处理命令错误：%s", command), e);
			return false;
		}
	}

	/**
	 * @return 该类实体所在的GOT目录与Java源码目录（存在的）
	 */
	private Set<File> getEntityDirs(EntityType entityType, String entityName) {
		String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);
		// Last segment of the GOT relative path names the Java source subdirectory: for a path x/y
		// it yields y. With no slash, lastIndexOf returns -1 and the whole path is kept.
		String javaDirName = relativePath.substring(relativePath.lastIndexOf('/') + 1);
		// LinkedHashSet drops duplicate paths and keeps insertion order for the log message.
		Set<File> dirs = new LinkedHashSet<File>();
		// lastIndexOf makes the owner everything before the last dot, so a.b.C has owner a.b.
		int index = entityName.lastIndexOf('.');
		if (index < 0) {
			LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
			// Starts at the root layer and follows getUpperLayer until the NO_MORE_LAYER marker
			// ends the walk.
			for (LayerDefination layer = layerDefinationManager.getRootLayer(); layer != null; layer = LayerConstants.NO_MORE_LAYER
					.equals(layer.getUpperLayer()) ? null : layerDefinationManager.getLayer(layer.getUpperLayer())) {
				String layerName = layer.getLayerName();
				if (!SOLUTION_LAYERS.contains(layerName)) {
					dirs.add(new File(layerLocator.getLayerGOTDir(layerName), relativePath));
					dirs.add(new File(layerLocator.getLayerSourceDir(layerName), javaDirName));
				}
			}
		} else {
			String owner = entityName.substring(0, index);
			// The owner is tested against solutions, extensions and plugins independently; a name
			// matching several adds a GOT/source pair for each.
			if (ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(owner)) {
				SolutionLocator locator = ObjectContainer.getInstance(SolutionLocator.class);
				dirs.add(new File(locator.getSolutionGOTDir(owner), relativePath));
				dirs.add(new File(locator.getSolutionSourceDir(owner), javaDirName));
			}
			if (ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(owner)) {
				SolutionExtensionLocator locator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
				dirs.add(new File(locator.getSolutionExtensionGOTDir(owner), relativePath));
				dirs.add(new File(locator.getSolutionExtensionSourceDir(owner), javaDirName));
			}
			SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(owner);
			if (solutionPlugin != null) {
				SolutionPluginLocator locator = ObjectContainer.getInstance(SolutionPluginLocator.class);
				// Plugin directories are located under the plugin's own solution, so the solution
				// name is passed along with the owner.
				dirs.add(new File(locator.getSolutionPluginGOTDir(solutionPlugin.getSolutionName(), owner), relativePath));
				dirs.add(new File(locator.getSolutionPluginSourceDir(solutionPlugin.getSolutionName(), owner), javaDirName));
			}
		}
		// Drops paths that do not exist or are not directories. The set can end up empty, in which
		// case handle refreshes nothing.
		dirs.removeIf(dir -> !dir.isDirectory());
		return dirs;
	}
}
