/*
 * Builds a form's runtime data sources and splits them into groups, one for each main data source.
 * create makes one data source per form node and then links each node to its join or link source.
 * It then opens a group for each main source and adds every source to the group of the main source
 * reached by following joinSource. Groups whose main source joins another source are linked to
 * that source's group. Last, each group's relations, alias list and base query table are prepared.
 * Both maps are LinkedHashMaps, so iteration follows the node order of the form entity.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form的全部数据源及数据源组：每个根数据源与连接到它的数据源构成一个组，组别名为根数据源别名
 */
public class FormDataSources {
	private static Logger log = Logger.getLogger(FormDataSources.class);

	public DravedorForm form;
	/** 按组别名 */
	public Map<String, FormDataSourceGroup> groups = new LinkedHashMap<>();
	/** 按数据源别名 */
	private final Map<String, FormDataSource> dataSources = new LinkedHashMap<>();

	/**
	 * 按Form实体创建数据源（数据源类为各层Form类包下的datasource.Form_X_DataSource_Y，不存在时为FormDataSource）
	 *
	 * @return Form无数据源时返回null
	 */
	public static FormDataSources create(String formId) {
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (formEntity.getFormDataSources().isEmpty()) {
			return null;
		}
		Class<?> formClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Form,
				formEntity.getName());
		FormDataSources formDataSources = new FormDataSources();
		// Nodes refer to their join sources by id, and a join source can come later in node order.
		// So every source is created and indexed here before the second loop links them.
		Map<String, FormDataSource> dataSourcesById = new LinkedHashMap<>();
		for (GOT_Form.FormDataSource node : formEntity.getFormDataSources()) {
			FormDataSource dataSource = newDataSource(formClass, formEntity, node);
			dataSource.init(formEntity, node);
			// Solution plugin data sources are looked up only for forms whose created layer is
			// "app".
			if ("app".equals(formEntity.getCreatedLayer())) {
				initSolutionPluginDataSources(formEntity, node, dataSource);
			}
			dataSourcesById.put(node.getId(), dataSource);
			formDataSources.dataSources.put(dataSource.alias, dataSource);
		}
		for (GOT_Form.FormDataSource node : formEntity.getFormDataSources()) {
			// A node that is not a FormDataSourceRoot is cast to FormDataSourceJoin; root nodes
			// take their link source and join nodes their join source.
			GOT_Form.FormDataSource joinSourceNode = node instanceof GOT_Form.FormDataSourceRoot
					? ((GOT_Form.FormDataSourceRoot) node).getLinkSource()
					: ((GOT_Form.FormDataSourceJoin) node).getJoinSource();
			if (joinSourceNode != null) {
				dataSourcesById.get(node.getId()).joinSource = dataSourcesById.get(joinSourceNode.getId());
			}
		}
		for (FormDataSource dataSource : dataSourcesById.values()) {
			if (dataSource.isMain()) {
				FormDataSourceGroup group = new FormDataSourceGroup();
				group.mainSource = dataSource;
				group.groupAlias = dataSource.alias;
				group.linkType = dataSource.joinType;
				group.formDataSources = formDataSources;
				formDataSources.groups.put(group.groupAlias, group);
			}
		}
		// Relies on every joinSource chain ending at a main source, because getMainSource follows
		// the chain until isMain holds.
		for (FormDataSource dataSource : dataSourcesById.values()) {
			formDataSources.groups.get(getMainSource(dataSource).alias).sources.add(dataSource);
		}
		// Each group's linkGroup is set before its initQueryTable call. Relation fixing is left to
		// the next loop so that every group already has its query table first.
		for (FormDataSourceGroup group : formDataSources.groups.values()) {
			if (group.mainSource.joinSource != null) {
				group.linkGroup = formDataSources.groups.get(getMainSource(group.mainSource.joinSource).alias);
			}
			group.initQueryTable();
		}
		for (FormDataSourceGroup group : formDataSources.groups.values()) {
			group.fixRelationParent();
			group.initAliasList();
			// Snapshots the finished query table as baseQueryTable through copy().
			group.baseQueryTable = group.queryTable.copy();
		}
		return formDataSources;
	}

	/**
	 * Follows joinSource links upward until a source reports isMain; a main source returns itself.
	 */
	private static FormDataSource getMainSource(FormDataSource dataSource) {
		FormDataSource mainSource = dataSource;
		while (!mainSource.isMain()) {
			mainSource = mainSource.joinSource;
		}
		return mainSource;
	}

	/**
	 * 由上层到下层查找Form类包下的数据源类
	 */
	private static FormDataSource newDataSource(Class<?> formClass, GOT_Form formEntity, GOT_Form.FormDataSource node) {
		// For a form simple name Sales and a node named Lines, the class name is
		// datasource.Form_Sales_DataSource_Lines, and it is resolved inside each candidate class's
		// package.
		String formSimpleName = GOTDom4jUtils.getSimpleValue(formEntity.getName());
		String dataSourceClassName = String.format("datasource.Form_%s_DataSource_%s", formSimpleName,
				GOTDom4jUtils.getSimpleValue(node.getName()));
		// Walks from the layered form class up the superclasses, stopping before DravedorForm and
		// skipping packages that end in ".base". The first class found wins, so a higher layer
		// overrides the layers below it.
		for (Class<?> cls = formClass; cls != null && cls != DravedorForm.class; cls = cls.getSuperclass()) {
			if (cls.getPackage().getName().endsWith(".base")) {
				continue;
			}
			try {
				Class<?> dataSourceClass = cls.getClassLoader()
						.loadClass(cls.getPackage().getName() + "." + dataSourceClassName);
				return newInstance(dataSourceClass);
			} catch (ClassNotFoundException e) {
				// 该层无数据源类
			}
		}
		// 无数据源类时同样使用子类，使FormDataSource自身的方法不作为客户端可调用的方法
		return new FormDataSource() {
		};
	}

	/**
	 * 方案插件中与方案Form同名的数据源类：&lt;插件&gt;.layers.plg.forms.X.datasource.Form_X_DataSource_Y
	 */
	private static void initSolutionPluginDataSources(GOT_Form formEntity, GOT_Form.FormDataSource node,
			FormDataSource dataSource) {
		// Each solution plugin of the form's namespace is tried in turn. A class that is found is
		// initialised with the same node and stored under the plugin's name, while a missing class
		// is only logged at debug level.
		String solutionName = GOTDom4jUtils.getNamespaceById(formEntity.getId());
		String formSimpleName = GOTDom4jUtils.getSimpleValue(formEntity.getName());
		for (SolutionPluginDefinition solutionPlugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins(solutionName)) {
			String className = String.format("%s.layers.plg.forms.%s.datasource.Form_%s_DataSource_%s",
					solutionPlugin.getName(), formSimpleName, formSimpleName, GOTDom4jUtils.getSimpleValue(node.getName()));
			try {
				Class<?> dataSourceClass = ClassUtils.getSolutionPluginClassLoader(solutionPlugin.getName())
						.loadClass(className);
				FormDataSource solutionPluginDataSource = newInstance(dataSourceClass);
				solutionPluginDataSource.init(formEntity, node);
				dataSource.getSolutionPluginFormDataSources().put(solutionPlugin.getName(), solutionPluginDataSource);
			} catch (ClassNotFoundException e) {
				log.debug(String.format("方案插件【%s】Form【%s】数据源类%s不存在", solutionPlugin.getName(), formEntity.getName(),
						className));
			}
		}
	}

	/**
	 * Needs a no-argument constructor. Reflection failures, and classes that are not
	 * FormDataSource subclasses, are both rethrown as ERPException of type ERROR.
	 */
	private static FormDataSource newInstance(Class<?> dataSourceClass) {
		try {
			return (FormDataSource) dataSourceClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构建数据源类%s实例错误", dataSourceClass.getName()), e);
		}
	}

	/**
	 * Returns null for an alias that no data source has.
	 */
	public FormDataSource getDataSourceByAlias(String alias) {
		return dataSources.get(alias);
	}
}
