/*
 * Locates GOT entities and their properties, and works out where an entity's XML file and Java
 * source live and which Java package it belongs to. The location methods share one pattern: the
 * entity's modified layer picks a locator. Entities whose id is not a solution entity id go to
 * LayerLocator. Solution entities in app, plg or ext go to the solution, solution plugin or
 * solution extension locator, and any other layer throws. Solution and plugin names come from
 * GOTEntityManager and SolutionPluginDefinitionManager, and in some cases from the plugin
 * currently set in LayerChainContext, so the results can depend on that context at call time.
 */
package dravedor.designer.utils;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;

import org.dom4j.Element;

/**
 * GOT实体XML的工具：实体、属性的查找，实体XML文件、Java源码的位置与包名（与实体保存时生成的位置一致）
 */
public final class GOTHelper {

	/**
	 * @return 元素所属的实体元素
	 */
	public static Element getEntityElement(Element element) {
		return GOTDom4jUtils.getEntityElement(element);
	}

	/**
	 * @return 属性在所属实体中的相对XPath：所属节点有id时按id定位，否则按元素位置定位
	 */
	public static String getPropertyPath(Element property) {
		StringBuilder path = new StringBuilder();
		// Starts at the node that owns the property (Property, then Properties, then the owner)
		// and walks upward, building steps from the inside out. The loop stops at the element with
		// no parent, so that root never becomes a step.
		for (Element node = property.getParent().getParent(); node.getParent() != null; node = node.getParent()) {
			String id = node.attributeValue("id");
			if (id != null && !id.isEmpty()) {
				// The nearest ancestor with an id anchors the path with a descendant search. For
				// example, owner FormItem id='f1' and property Width give
				// .//FormItem[@id='f1']/Properties/Property[Name='Width'].
				path.insert(0, String.format(".//%s[@id='%s']", node.getName(), id));
				return path.append(String.format("/Properties/Property[Name='%s']", property.elementText("Name"))).toString();
			}
			// Without an id, the step uses the 1-based position among same-named siblings, as
			// XPath counts. For example, the second Column under its parent gives /Column[2].
			path.insert(0, String.format("/%s[%d]", node.getName(), node.getParent().elements(node.getName()).indexOf(node) + 1));
		}
		// Reached only when no node below the root has an id, and the leading dot makes the path
		// relative to the root. If the owner is the root itself the loop never runs, giving
		// ./Properties/Property[Name='X'].
		return path.insert(0, ".").append(String.format("/Properties/Property[Name='%s']", property.elementText("Name"))).toString();
	}

	public static Element getProperty(Element element, String propertyName) {
		return GOTDom4jUtils.getProperty(element, propertyName);
	}

	public static String getPropertyValue(Element element, String propertyName) {
		return GOTDom4jUtils.getPropertyValue(element, propertyName);
	}

	public static Element getDataType(String id) {
		return getEntity(EntityType.DataType, id);
	}

	public static Element getTable(String id) {
		return getEntity(EntityType.Table, id);
	}

	public static Element getForm(String id) {
		return getEntity(EntityType.Form, id);
	}

	/**
	 * @return 实体在其修改层（方案、方案插件、方案扩展）GOT目录下的XML文件
	 */
	public static File getEntityXmlPath(Element entity) {
		// The modified layer, not the created layer, decides which GOT directory the file is
		// written under.
		String layerName = GOTDom4jUtils.getModifiedLayer(entity);
		File gotDir;
		if (!isSolutionEntity(entity)) {
			gotDir = ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(layerName);
		} else if ("app".equals(layerName)) {
			gotDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(getSolutionName(entity));
		} else if ("plg".equals(layerName)) {
			// For a plg-layer entity, the plugin is the hosting plugin when the entity was also
			// created in plg. Otherwise it is the plugin currently being edited, taken from
			// LayerChainContext.
			String solutionPluginName = "plg".equals(GOTDom4jUtils.getCreatedLayer(entity))
					? getEntityManager().getEntityHostingSolutionPlugin(entity.attributeValue("id"))
					: LayerChainContext.getCurrentSolutionPluginName();
			gotDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
					.getSolutionPluginGOTDir(getPluginSolutionName(solutionPluginName), solutionPluginName);
		} else if ("ext".equals(layerName)) {
			gotDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(getSolutionName(entity));
		} else {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无法获取实体【%s】的XML路径", entity.attributeValue("id")));
		}
		// Builds the path as gotDir/type path/entity name.xml. The type path comes from the
		// element name read as an EntityType, so an element name that is not an EntityType
		// constant makes valueOf throw.
		String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(EntityType.valueOf(entity.getName()));
		return new File(gotDir, String.format("%s/%s.xml", relativePath, entity.attributeValue("name")));
	}

	/**
	 * @return 实体在其修改层源码目录下的Java类文件（Form、Report为窗体、报表类，其所在目录即实体的源码目录）
	 */
	public static File getEntityJavaPath(Element entity) {
		String layerName = GOTDom4jUtils.getModifiedLayer(entity);
		File sourceDir;
		if (!isSolutionEntity(entity)) {
			sourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layerName);
		} else if ("app".equals(layerName)) {
			sourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(getSolutionName(entity));
		} else if ("plg".equals(layerName)) {
			// Unlike getEntityXmlPath, the plugin here comes from getSolutionPluginName. That
			// gives the current plugin only when the entity was created in app, and the hosting
			// plugin otherwise.
			String solutionPluginName = getSolutionPluginName(entity);
			sourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
					.getSolutionPluginSourceDir(getPluginSolutionName(solutionPluginName), solutionPluginName);
		} else if ("ext".equals(layerName)) {
			sourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(getSolutionName(entity));
		} else {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无法获取实体【%s】的Java路径", entity.attributeValue("id")));
		}
		// Form and Report classes sit in a folder of their own. For example, simple name Sale
		// gives forms/Sale/Form_Sale.java, while a Table gives tables/Sale.java.
		String simpleName = getEntityManager().getEntitySimpleName(entity.attributeValue("name"));
		String relativePath = switch (EntityType.valueOf(entity.getName())) {
		case Enum -> "enums/" + simpleName;
		case DataType -> "datatypes/DataType_" + simpleName;
		case Table -> "tables/" + simpleName;
		case Form -> String.format("forms/%s/Form_%s", simpleName, simpleName);
		case MenuItem -> "menuitems/MenuItem_" + simpleName;
		case Menu -> "menus/" + simpleName;
		case Class -> "classes/" + simpleName;
		case Report -> String.format("reports/%s/Report_%s", simpleName, simpleName);
		};
		return new File(sourceDir, relativePath + ".java");
	}

	/**
	 * @return 实体Java类的包名：&lt;包前缀&gt;.layers.&lt;修改层&gt;.&lt;类别&gt;，框架层实体的包前缀为dravedor.erp，
	 *         方案实体为方案名称，插件层为插件名称
	 */
	public static String getEntityJavaPackage(Element entity) {
		String layerName = GOTDom4jUtils.getModifiedLayer(entity);
		String packagePrefix;
		if (!isSolutionEntity(entity)) {
			// Framework entities use the fixed prefix. For example, a Table modified in layer sys
			// gets the package dravedor.erp.layers.sys.tables.
			packagePrefix = "dravedor.erp";
		} else if ("plg".equals(layerName)) {
			packagePrefix = getSolutionPluginName(entity);
		} else {
			packagePrefix = getSolutionName(entity);
		}
		String simpleName = getEntityManager().getEntitySimpleName(entity.attributeValue("name"));
		String kind = switch (EntityType.valueOf(entity.getName())) {
		case Enum -> "enums";
		case DataType -> "datatypes";
		case Table -> "tables";
		// Forms and reports add their simple name as a sub-package, which matches the per-entity
		// folders that getEntityJavaPath builds.
		case Form -> "forms." + simpleName;
		case MenuItem -> "menuitems";
		case Menu -> "menus";
		case Class -> "classes";
		case Report -> "reports." + simpleName;
		};
		return String.format("%s.layers.%s.%s", packagePrefix, layerName, kind);
	}

	private static Element getEntity(EntityType entityType, String id) {
		// Null or empty ids skip the lookup. An entity of another type also comes back as null, so
		// getTable given a Form id returns null.
		Element entity = id == null || id.isEmpty() ? null : ObjectContainer.getInstance(GOTManager.class).getEntity(id);
		return entity != null && entityType.name().equals(entity.getName()) ? entity : null;
	}

	private static GOTEntityManager getEntityManager() {
		return ObjectContainer.getInstance(GOTEntityManager.class);
	}

	private static boolean isSolutionEntity(Element entity) {
		return getEntityManager().isSolutionEntityId(entity.attributeValue("id"));
	}

	/**
	 * @return 实体所属方案：插件层创建的实体为插件所属的方案
	 */
	private static String getSolutionName(Element entity) {
		String id = entity.attributeValue("id");
		// For entities created in plg, the solution is found through the hosting plugin's
		// definition rather than asked of the entity manager directly.
		if ("plg".equals(GOTDom4jUtils.getCreatedLayer(entity))) {
			return getPluginSolutionName(getEntityManager().getEntityHostingSolutionPlugin(id));
		}
		return getEntityManager().getEntityHostingSolution(id);
	}

	/**
	 * @return 实体所属的方案插件：方案层创建的实体为当前编辑的插件
	 */
	private static String getSolutionPluginName(Element entity) {
		// The result for app-created entities depends on the plugin set in LayerChainContext at
		// the time of the call.
		if ("app".equals(GOTDom4jUtils.getCreatedLayer(entity))) {
			return LayerChainContext.getCurrentSolutionPluginName();
		}
		return getEntityManager().getEntityHostingSolutionPlugin(entity.attributeValue("id"));
	}

	private static String getPluginSolutionName(String solutionPluginName) {
		return ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName).getSolutionName();
	}
}
