/*
 * Implements the manager by matching generated class names against regular expressions and
 * resolving the resulting names in GOTManager. Layered instances come from LayerClassLocator plus
 * a no-argument constructor. Forms are cached by id in a concurrent map; getFormById is
 * synchronized, so only one thread builds a form at a time, while clearFormCache and
 * clearFormsCache act on the map without that lock.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支持方案、方案插件、方案扩展的分层GOT实体管理。
 * 生成类的命名：&lt;包前缀&gt;.layers.&lt;层&gt;.tables.X（基类tables.base.BaseX）、datatypes.DataType_X、
 * forms.X.Form_X（基类forms.X.base.FormBase_X）、reports.X.Report_X；
 * 包前缀对框架层实体为dravedor.erp，对方案实体为实体名称的命名空间
 */
public class LayeredGOTEntityManagerForSolutionsImpl implements LayeredGOTEntityManager {
	/**
	 * Framework-layer classes live under this prefix, and their entity names carry no namespace.
	 */
	private static final String FRAMEWORK_PACKAGE_PREFIX = "dravedor.erp";

	/**
	 * Patterns are tried in insertion order for each class in the hierarchy.
	 */
	private static final Map<EntityType, Pattern> ENTITY_CLASS_PATTERNS = new LinkedHashMap<>();

	static {
		// Group 1 is the package prefix, group 2 a three-lowercase-letter layer name and group 3
		// the simple name. For dravedor.erp.layers.sys.tables.base.BaseOrder this gives
		// dravedor.erp, sys and Order; \w cannot match ".", so the optional base.Base part is what
		// lets that class match.
		String layerPackage = "^(.+)\\.layers\\.([a-z]{3})\\.";
		ENTITY_CLASS_PATTERNS.put(EntityType.Table, Pattern.compile(layerPackage + "tables\\.(?:base\\.Base)?(\\w+)$"));
		ENTITY_CLASS_PATTERNS.put(EntityType.DataType, Pattern.compile(layerPackage + "datatypes\\.DataType_(\\w+)$"));
		// The \3 back-reference requires the class suffix to repeat the folder:
		// acme.layers.ext.forms.Sales.Form_Sales matches, but forms.Sales.Form_Other does not. The
		// report pattern works the same way.
		ENTITY_CLASS_PATTERNS.put(EntityType.Form, Pattern.compile(layerPackage + "forms\\.(\\w+)\\.(?:base\\.FormBase_|Form_)\\3$"));
		ENTITY_CLASS_PATTERNS.put(EntityType.Report, Pattern.compile(layerPackage + "reports\\.(\\w+)\\.(?:base\\.ReportBase_|Report_)\\3$"));
	}

	/** 实体编号首位数字1~8对应的实体类型（Report为7、Class为8，同Ids.xml的编号规则） */
	private static final EntityType[] ENTITY_ID_TYPES = { EntityType.Enum, EntityType.DataType, EntityType.Table, EntityType.Form,
			EntityType.MenuItem, EntityType.Menu, EntityType.Report, EntityType.Class };

	/**
	 * Keyed by form id; entries are written only inside the synchronized getFormById.
	 */
	private final Map<String, DravedorForm> forms = new ConcurrentHashMap<>();

	public String getEntityName(Class<?> gotClass) {
		// The walk starts at the class itself and climbs superclasses, so a class extending a
		// generated class resolves to the same entity; the first match wins.
		for (Class<?> cls = gotClass; cls != null; cls = cls.getSuperclass()) {
			for (Map.Entry<EntityType, Pattern> entry : ENTITY_CLASS_PATTERNS.entrySet()) {
				Matcher matcher = entry.getValue().matcher(cls.getName());
				if (matcher.matches()) {
					return getEntityName(entry.getKey(), matcher.group(1), matcher.group(2), matcher.group(3));
				}
			}
		}
		return null;
	}

	private String getEntityName(EntityType entityType, String packagePrefix, String layerName, String simpleName) {
		if (FRAMEWORK_PACKAGE_PREFIX.equals(packagePrefix)) {
			return simpleName;
		}
		// A solution class such as acme.layers.xyz.tables.Order gives the name acme.Order.
		String entityName = packagePrefix + "." + simpleName;
		// 插件层创建、扩展层修改的实体，扩展层的类在插件所属方案的包下，实体名称的命名空间为插件名称
		if (LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName)
				&& ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName) == null) {
			// Plugins are tried in the order the manager returns them, and the first one that has
			// the entity wins. If none has it, the solution-namespaced name is returned even
			// though no entity exists under it.
			for (SolutionPluginDefinition solutionPlugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugins(packagePrefix)) {
				String pluginEntityName = solutionPlugin.getName() + "." + simpleName;
				if (ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, pluginEntityName) != null) {
					return pluginEntityName;
				}
			}
		}
		return entityName;
	}

	public String getEntitySimpleName(String entityName) {
		// For a name without a dot, lastIndexOf gives -1, so the whole name is returned.
		return entityName.substring(entityName.lastIndexOf('.') + 1);
	}

	public EntityType getEntityType(String entityId) {
		String simpleId = entityId.substring(entityId.lastIndexOf('.') + 1);
		// Example: "acme.3xx" gives simple id "3xx", digit 3 and index 2, which is Table. A
		// non-digit gives Character.digit -1 and index -2, and an empty id gives -1; both map to
		// null below, as does a leading 9 or 0.
		int typeIndex = simpleId.isEmpty() ? -1 : Character.digit(simpleId.charAt(0), 10) - 1;
		return typeIndex < 0 || typeIndex >= ENTITY_ID_TYPES.length ? null : ENTITY_ID_TYPES[typeIndex];
	}

	public String getEntityHostingLayer(EntityType entityType, String entityName) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName);
		if (entity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("不存在名称为%s的%s实体", entityName, entityType));
		}
		// Returns the layer where the entity was last modified, not the layer where it was
		// created.
		return entity.getModifiedLayer();
	}

	public boolean isSolutionEntityId(String entityId) {
		return GOTDom4jUtils.isNamespaceId(entityId);
	}

	public boolean isSolutionEntityName(String entityName) {
		// Null gives false; any dot counts as a namespace.
		return entityName != null && entityName.contains(".");
	}

	public DravedorForm getFormByName(String formName) {
		GOT_Entity formEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Form, formName);
		if (formEntity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("不存在名称为%s的Form", formName));
		}
		// reload=false means an already cached instance is reused.
		return getFormById(formEntity.getId(), false);
	}

	public synchronized DravedorForm getFormById(String formId, boolean reload) {
		// reload=true skips the cache lookup, so the new instance replaces the cached one.
		DravedorForm form = reload ? null : forms.get(formId);
		if (form == null) {
			GOT_Entity formEntity = ObjectContainer.getInstance(GOTManager.class).getEntity(formId);
			if (formEntity == null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("无效的Form编号：%s", formId));
			}
			form = newLayeredInstance(DravedorForm.class, LayerClassType.Form, formEntity.getName());
			// init runs before caching, so a form whose init throws is never stored.
			form.init();
			forms.put(formId, form);
		}
		return form;
	}

	public void clearFormCache(String formId) {
		forms.remove(formId);
	}

	public void clearFormsCache() {
		forms.clear();
	}

	public DravedorString getStringDataType(String dataTypeName) {
		// Each call builds a new instance; data types are not cached as forms are.
		return newLayeredInstance(DravedorString.class, LayerClassType.DataType, dataTypeName);
	}

	public DravedorDecimal getDecimalDataType(String dataTypeName) {
		return newLayeredInstance(DravedorDecimal.class, LayerClassType.DataType, dataTypeName);
	}

	public DravedorComponent getComponentDataType(String dataTypeName) {
		return newLayeredInstance(DravedorComponent.class, LayerClassType.DataType, dataTypeName);
	}

	private <T> T newLayeredInstance(Class<T> type, LayerClassType classType, String entityName) {
		// LayerClassLocator picks the class for the entity from the layer that hosts it.
		Class<?> layerClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(classType, entityName);
		try {
			// The class needs a no-argument constructor. A reflective failure, or a class that is
			// not of the requested type (type.cast throws ClassCastException), is wrapped in an
			// ERPException naming both the entity and the class.
			return type.cast(layerClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("构建实体%s对应的类%s实例错误", entityName, layerClass.getName()), e);
		}
	}
}
