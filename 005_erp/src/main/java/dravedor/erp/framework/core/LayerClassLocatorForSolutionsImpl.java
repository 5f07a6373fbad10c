/*
 * Maps a GOT entity and its kind to the Java class from the layer that last modified the entity,
 * caching each result by kind and name until resetAll. getLayerClass by type fails when nothing is
 * found. getLayerClass by class name loads the requested class. If that name sits in a tables,
 * forms, reports or datatypes package under layers and the entity manager knows its entity, it
 * swaps in the modified-layer class, but only when that class is a subclass.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支持方案、方案插件、方案扩展的分层类定位器：
 * 框架层实体的类在dravedor.erp.layers.&lt;层&gt;下，方案实体（名称带命名空间）的类在&lt;命名空间&gt;.layers.&lt;层&gt;下，
 * 层取实体的修改层；类经当前层的类加载器加载，因此也能找到方案、插件、扩展中的类
 */
public class LayerClassLocatorForSolutionsImpl implements LayerClassLocator {
	/**
	 * The layer segment must be three lowercase letters, so a.b.layers.app.forms.x.Form_x matches
	 * with group 1 equal to forms.
	 */
	private static final Pattern LAYER_CLASS_PATTERN = Pattern.compile("^.+\\.layers\\.[a-z]{3}\\.(tables|forms|reports|datatypes)\\..+$");

	private final Map<String, Class<?>> layerClasses = new ConcurrentHashMap<>();

	public Class<?> getLayerClass(LayerClassType classType, String entityName) {
		Class<?> layerClass = findLayerClass(classType, entityName);
		if (layerClass == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("找不到%s实体【%s】对应的类", classType, entityName));
		}
		return layerClass;
	}

	public Class<?> getLayerClass(String className) {
		Class<?> cls;
		try {
			cls = ClassUtils.loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("找不到类【%s】", className), e);
		}
		Matcher matcher = LAYER_CLASS_PATTERN.matcher(className);
		if (!matcher.matches()) {
			return cls;
		}
		String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(cls);
		if (entityName == null) {
			return cls;
		}
		LayerClassType classType = switch (matcher.group(1)) {
		case "tables" -> LayerClassType.Table;
		case "forms" -> LayerClassType.Form;
		case "reports" -> LayerClassType.Report;
		default -> LayerClassType.DataType;
		};
		Class<?> layerClass = findLayerClass(classType, entityName);
		// The subclass check means callers never receive a class they cannot cast to the one they
		// asked for; otherwise the requested class is returned unchanged.
		return layerClass != null && cls.isAssignableFrom(layerClass) ? layerClass : cls;
	}

	public void resetAll() {
		layerClasses.clear();
	}

	/**
	 * @return 实体修改层中的类，实体或类不存在时返回null
	 */
	private Class<?> findLayerClass(LayerClassType classType, String entityName) {
		String key = classType + ":" + entityName;
		Class<?> layerClass = layerClasses.get(key);
		// Misses are not cached, so an absent entity or class is looked up again on every call.
		if (layerClass != null) {
			return layerClass;
		}
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(EntityType.valueOf(classType.name()), entityName);
		if (entity == null) {
			return null;
		}
		try {
			layerClass = ClassUtils.loadClass(getLayerClassName(classType, entity));
		} catch (ClassNotFoundException e) {
			return null;
		}
		layerClasses.put(key, layerClass);
		return layerClass;
	}

	private String getLayerClassName(LayerClassType classType, GOT_Entity entity) {
		String entityName = entity.getName();
		// Example: entity sales.Order, modified in app, requested as a Form gives
		// sales.layers.app.forms.Order.Form_Order. A framework entity Order modified in layer xyz
		// gives dravedor.erp.layers.xyz.forms.Order.Form_Order.
		String simpleName = entityName.substring(entityName.lastIndexOf('.') + 1);
		String packagePrefix = "dravedor.erp";
		if (entityName.contains(".")) {
			packagePrefix = entityName.substring(0, entityName.lastIndexOf('.'));
			// 插件层创建、扩展层修改的实体，扩展层的类在插件所属方案的包下
			if (LayerConstants.SOLUTION_PLUGIN_LAYER.equals(entity.getCreatedLayer())
					&& LayerConstants.SOLUTION_EXTENSION_LAYER.equals(entity.getModifiedLayer())) {
				// Here the namespace is the plugin name, which is mapped to the plugin's solution;
				// plugin inv of solution sales gives the package prefix sales.
				packagePrefix = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(packagePrefix).getSolutionName();
			}
		}
		String layerPackage = String.format("%s.layers.%s.", packagePrefix, entity.getModifiedLayer());
		return layerPackage + switch (classType) {
		case Table -> "tables." + simpleName;
		case Form -> String.format("forms.%s.Form_%s", simpleName, simpleName);
		case Report -> String.format("reports.%s.Report_%s", simpleName, simpleName);
		case DataType -> "datatypes.DataType_" + simpleName;
		};
	}
}
