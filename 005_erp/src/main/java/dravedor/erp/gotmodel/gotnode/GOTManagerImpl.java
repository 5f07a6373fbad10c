/*
 * Keeps an in-memory registry of parsed GOT model entities, indexed per entity type both by id and
 * by name, and keeps it in step with database mappings and derived caches. initialize and
 * reInitializeSolution collect XML documents from solutions, plugins and extensions, merge plugin
 * increments into them and hand them to loadEntitys, which parses and registers the entities;
 * reInitializeForm and unloadEntitys change a single form or a chosen set of entities. When tables
 * are loaded or unloaded, the Hibernate session factory of each data area that is not
 * uninitialized is refreshed. After changes, startGOTAsyncTask resubmits background jobs that
 * rebuild the compressed JSON of the model and the list of one-to-many table relations in the
 * global cache. The loading and unloading methods are synchronized, while lookups read the shared
 * maps without locking.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerListenerManager;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaRunningStatus;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.load.FormObjectStandard;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class GOTManagerImpl implements GOTManager {

	private Logger log = Logger.getLogger(GOTManagerImpl.class);
	/**
	 * Entity type to (entity id to parsed entity); this is the primary store that every lookup
	 * reads, and initialize replaces it with an empty map before reloading.
	 */
	private Map<EntityType, Map<String, GOT_Entity>> typeEntityMap = new HashMap<>();
	/**
	 * Entity type to (entity name to entity id); name lookups go through this map and then through
	 * typeEntityMap, so the two must be updated together.
	 */
	private Map<EntityType, Map<String, String>> typeNameIdMap = new HashMap<>();

	public GOTManagerImpl() {
	}

	/**
	 * 初始化GOT数据，并合并各方案插件的增量
	 */
	@Override
	public synchronized void initialize() {
		// Both maps are swapped for fresh ones first, so entities left over from an earlier load
		// do not survive a full reinitialize.
		log.info("GOT initialize...");
		typeEntityMap = new HashMap<>();
		typeNameIdMap = new HashMap<>();
		// A LinkedHashMap keeps entity types in the order EntityType.stream() yields them, and
		// entityDocumentList is later flattened in that same order.
		Map<EntityType, Map<String, String>> entityTypeDocumentMap = new LinkedHashMap<>();
		EntityType.stream().forEach(entityType -> {
			GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
			// The map is concurrent because the parallel per-solution loop below removes and
			// re-adds keys on it from several threads at once.
			Map<String, String> documentMap = new ConcurrentHashMap<>();
			documentMap.putAll(gotLocator.getEntityDocumentMap(entityType));
			List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolutions();
			// Each solution removes from the shared map the ids in its own namespace, merges the
			// increments of each of its plugins into that subset, and then puts the merged
			// documents back under the same ids. For example, with a solution named "sales", an id
			// such as "sales.Order" is moved out, merged and restored, while ids of other
			// namespaces are left to their own solutions.
			solutionDefinitions.parallelStream().forEach(solutionDefinition -> {
				String solutionName = solutionDefinition.getSolutionName();
				Map<String, String> solutionDocumentMap = new HashMap<>();
				documentMap.keySet().stream().forEach(entityId -> {
					if (GOTDom4jUtils.isNamespaceId(entityId)
							&& GOTDom4jUtils.getNamespaceById(entityId).equals(solutionName)) {
						solutionDocumentMap.put(entityId, documentMap.remove(entityId));
					}
				});
				List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
					solutionDefinition.mergeSolutionPluginIncrement(solutionDocumentMap, solutionPluginDefinition);
				}
				documentMap.putAll(solutionDocumentMap);
			});
			entityTypeDocumentMap.put(entityType, documentMap);
		});
		// All merged documents of every type are parsed together in one loadEntitys call.
		List<String> entityDocumentList = new ArrayList<>();
		entityTypeDocumentMap.values().forEach(entityDocumentMap -> {
			entityDocumentList.addAll(entityDocumentMap.values());
		});
		loadEntitys(entityDocumentList);

		// Before the server has started, loadEntitys skips the JSON and relation jobs because they
		// are not forced; this listener runs them with force once the server reports it has
		// started. Each call to initialize registers one more listener.
		ObjectContainer.getInstance(ServerListenerManager.class).addListener(new ServerListener() {

			@Override
			public void serverStopping() {
			}

			@Override
			public void serverStarted() {
				startGOTAsyncTask(true);
			}
		});
	}

	@Override
	public void reInitializeGlobal() {
		// The keys of the Table name map are table names; their Hibernate mappings are removed
		// from the current data area before initialize rebuilds everything.
		DravedorHibernateSessionFactory sessionFactory = DataAreaObjectContainer
				.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class);
		sessionFactory.new_refreshDynamicRemoveXML(new ArrayList<>(typeNameIdMap.get(EntityType.Table).keySet()));
		initialize();
		// Not forced, so the background jobs are rebuilt here only when the server has already
		// started.
		startGOTAsyncTask(false);
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
	}

	/**
	 * 重新初始化指定方案的GOT数据
	 */
	@Override
	public void reInitializeSolution(String solutionName) {
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// An unknown solution is rejected before anything is unloaded, so the registry stays
		// untouched.
		if (!solutionDefinitionManager.solutionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.INFO, String.format("初始化方案%s不存在", solutionName));
		}
		/**
		 * 先卸载方案实体
		 */
		Map<EntityType, Set<String>> unloadEntityIds = new HashMap<>();
		EntityType.stream()
				.forEach(entityType -> unloadEntityIds.put(entityType, this.getSolutionEntityIds(solutionName, entityType)));
		this.unloadEntitys(unloadEntityIds);
		/**
		 * 重新加载方案、插件及扩展中的实体
		 */
		Map<EntityType, Map<String, String>> entityTypeDocumentMap = new LinkedHashMap<>();
		EntityType.stream().forEach(entityType -> {
			entityTypeDocumentMap.put(entityType, new HashMap<>());
		});
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		// For each type, the solution's own documents are merged with increments from all plugins
		// returned by getSolutionPlugins(), not only from this solution's plugins.
		EntityType.stream().forEach(entityType -> {
			Map<String, String> documentMap = new HashMap<>();
			documentMap.putAll(solutionDefinition.getEntityDocumentMap(entityType));
			List<SolutionPluginDefinition> pluginDefinitions = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
			pluginDefinitions.stream().forEach(solutionPluginDefinition -> {
				solutionDefinition.mergeSolutionPluginIncrement(documentMap, solutionPluginDefinition);
			});
			entityTypeDocumentMap.get(entityType).putAll(documentMap);
		});
		List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
		// These putAll calls overwrite by id, so for the same id a plugin document replaces the
		// merged solution document, and the extension document below replaces both.
		solutionPluginDefinitions.forEach(solutionPluginDefinition -> {
			EntityType.stream().forEach(entityType -> entityTypeDocumentMap.get(entityType)
					.putAll(solutionPluginDefinition.getEntityDocumentMap(entityType)));
		});
		SolutionExtensionDefinition solutionExtension = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if (solutionExtension != null) {
			EntityType.stream().forEach(entityType -> entityTypeDocumentMap.get(entityType)
					.putAll(solutionExtension.getEntityDocumentMap(entityType)));
		}
		List<String> entityDocumentList = new ArrayList<>();
		entityTypeDocumentMap.values().forEach(entityDocumentMap -> {
			entityDocumentList.addAll(entityDocumentMap.values());
		});
		this.loadEntitys(entityDocumentList);
		// Forced so the JSON and relation caches are rebuilt even if the server has not been
		// marked started.
		this.startGOTAsyncTask(true);
	}

	/**
	 * Collects the ids of entities of one type that belong to a solution, taking the prefix before
	 * the last dot of the id. For app and ext layers the prefix is the solution name, e.g.
	 * "sales.Order" gives "sales"; for the plg layer the prefix is a plugin name, and the plugin's
	 * own solution name is compared instead. Entities of any other created layer are never
	 * included.
	 */
	private Set<String> getSolutionEntityIds(String solutionName, EntityType entityType) {
		Set<String> entityIds = new HashSet<>();
		// The entities come from the GOTManager instance in the container, not necessarily from
		// this object.
		Collection<GOT_Entity> entitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType);
		for (GOT_Entity entity : entitys) {
			String entityId = entity.getId();
			if ("app".equals(entity.getCreatedLayer()) || "ext".equals(entity.getCreatedLayer())) {
				String entitySolutionName = entityId.substring(0, entityId.lastIndexOf("."));
				if (solutionName.equals(entitySolutionName)) {
					entityIds.add(entityId);
				}
			} else if ("plg".equals(entity.getCreatedLayer())) {
				String entittySolutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(entittySolutionPluginName);
				if (solutionPluginDefinition.getSolutionName().equals(solutionName)) {
					entityIds.add(entityId);
				}
			}
		}
		return entityIds;
	}

	/**
	 * Reloads one form from its XML file and refreshes the caches that hold it; an unknown form id
	 * is ignored.
	 */
	@Override
	public void reInitializeForm(String formId) {
		GOT_Form form = this.getForm(formId);
		if (form == null) {
			return;
		}
		// The file is looked up by the form's name, while the map below is updated by its id.
		File formXmlFile = ObjectContainer.getInstance(GOTLocator.class).getEntityFile(EntityType.Form, form.getName());
		GOTEntityParser entityParser = ObjectContainer.getInstance(GOTEntityParser.class);
		Document formEntityDocument;
		try {
			formEntityDocument = FileUtils.readFileToDocument(formXmlFile);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析Form对应XML文件错误：%s", formXmlFile.getAbsolutePath()),
					e);
		}
		// Only a form created in the app layer and modified in the plg layer gets plugin
		// increments merged. Each plugin of the form's solution is checked for a file with the
		// same name under its model dir at got/ plus the form type's relative path.
		if ("app".equals(GOTDom4jUtils.getCreatedLayer(formEntityDocument.getRootElement()))
				&& "plg".equals(GOTDom4jUtils.getModifiedLayer(formEntityDocument.getRootElement()))) {
			String solutionName = GOTDom4jUtils.getNamespaceById(formId);
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(solutionName);
			List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
			solutionPluginDefinitions.forEach(solutionPluginDefinition -> {
				File solutionPluginEntityTypeDir = new File(solutionPluginDefinition.getPluginModelDir(),
						"/got/" + GOTDom4jUtils.getEntityTypeRelativePath(EntityType.Form));
				File solutionPluginFormXmlFile = new File(solutionPluginEntityTypeDir, formXmlFile.getName());
				if (solutionPluginFormXmlFile.exists()) {
					Element solutionPluginFormElement = FileUtils.readFileToDocument(solutionPluginFormXmlFile)
							.getRootElement();
					// The merge works on formEntityDocument's root element, so the document parsed
					// afterwards includes every plugin increment that was found.
					solutionDefinition.mergeIncrementFormEntity(solutionPluginDefinition,
							formEntityDocument.getRootElement(), solutionPluginFormElement);
				}
			});
		}
		form = (GOT_Form) entityParser.parser(formEntityDocument.asXML());
		// Only the id map is updated here; the name-to-id map keeps its existing entry for this
		// form.
		this.typeEntityMap.get(EntityType.Form).put(formId, form);
		// Class and form caches are cleared before getFormById is called with true, so the form is
		// rebuilt from the entity just stored.
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).clearFormCache(formId);
		CacheHelper.removeGlobalCache(FormObjectStandard.class, formId);
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId, true);
	}

	@Override
	public byte[] getGOTJSONByte() {
		// Returns whatever startGOTAsyncTask last placed under the "GOTBytes" key, cast to a byte
		// array.
		return (byte[]) CacheHelper.getGlobalCache(GOTManager.class, "GOTBytes");
	}

	@Override
	public GOT_Entity getEntity(String entityId) {
		// Blank ids give null at once; otherwise the type is resolved from the id by
		// LayeredGOTEntityManager, and a type with no loaded entities also gives null.
		if (StringUtils.isBlank(entityId)) {
			return null;
		}
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		Map<String, GOT_Entity> entitys = this.typeEntityMap.get(entityType);
		return entitys == null ? null : entitys.get(entityId);
	}

	@Override
	public <T extends GOT_Entity> T getEntity(Class<T> entityClass, String entityId) {
		EntityType entityType = getEntityType(entityClass);
		Map<String, GOT_Entity> entitys = typeEntityMap.get(entityType);
		if (entitys != null) {
			GOT_Entity entity = entitys.get(entityId);
			if (entity != null && !entityClass.isAssignableFrom(entity.getClass())) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s实体%s节点实际类型%s与预期类型%s不一致",
						entityType.name(), entityId, entity.getClass().getName(), entityClass.getName()));
			}
			return (T) entity;
		}
		return null;
	}

	@Override
	public GOT_Entity getEntityByName(EntityType entityType, String entityName) {
		// An unknown name yields a null id, and getEntity turns a blank id into null.
		Map<String, String> nameIdMapping = typeNameIdMap.get(entityType);
		if (nameIdMapping != null) {
			return getEntity(nameIdMapping.get(entityName));
		}
		return null;
	}

	@Override
	public <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName) {
		EntityType entityType = getEntityType(entityClass);
		Map<String, String> nameIdMapping = typeNameIdMap.get(entityType);
		if (nameIdMapping != null) {
			return getEntity(entityClass, nameIdMapping.get(entityName));
		}
		return null;
	}

	@Override
	public Collection<GOT_Entity> getEntitys(EntityType entityType) {
		Map<String, GOT_Entity> entitys = typeEntityMap.get(entityType);
		if (entitys != null && !entitys.isEmpty()) {
			return Collections.unmodifiableCollection(entitys.values());
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public <T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass) {
		List<T> entityList = new ArrayList<>();
		final Collection<GOT_Entity> entitys = this.getEntitys(getEntityType(entityClass));
		for (GOT_Entity entity : entitys) {
			if (entityClass.isAssignableFrom(entity.getClass())) {
				entityList.add((T) entity);
			}
		}
		return entityList;
	}

	/**
	 * Checks run in this order and the first assignable class wins, so a class assignable to more
	 * than one of them gets the earlier type. Classes outside these eight raise an error.
	 */
	private EntityType getEntityType(Class<? extends GOT_Entity> entityClass) {
		EntityType entityType;
		if (GOT_Enum.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Enum;
		} else if (GOT_DataType.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.DataType;
		} else if (GOT_Table.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Table;
		} else if (GOT_Form.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Form;
		} else if (GOT_MenuItem.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.MenuItem;
		} else if (GOT_Menu.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Menu;
		} else if (GOT_Class.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Class;
		} else if (GOT_Report.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Report;
		} else {
			throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的实体节点类%s", entityClass.getName()));
		}
		return entityType;
	}

	@Override
	public synchronized void loadEntitys(Collection<String> entityDocuments) {
		long timeMillis = System.currentTimeMillis();
		List<GOT_Entity> entitys = entityDocuments.parallelStream()
				.map(ObjectContainer.getInstance(GOTEntityParser.class)::parser).collect(Collectors.toList());
		List<GOT_Table> tableEntitys = new ArrayList<>();
		for (GOT_Entity entity : entitys) {
			EntityType entityType = entity.getEntityType();
			Map<String, GOT_Entity> entityMap = typeEntityMap.get(entityType);
			if (entityMap == null) {
				entityMap = new HashMap<>();
				typeEntityMap.put(entityType, entityMap);
			}
			Map<String, String> entityNameIdMap = typeNameIdMap.get(entityType);
			if (entityNameIdMap == null) {
				entityNameIdMap = new HashMap<>();
				typeNameIdMap.put(entityType, entityNameIdMap);
			}
			entityMap.put(entity.getId(), entity);
			entityNameIdMap.put(entity.getName(), entity.getId());
			// Tables are gathered so that only they trigger the database check and Hibernate
			// refresh below.
			if (entityType == EntityType.Table) {
				tableEntitys.add((GOT_Table) entity);
			}
		}
		// The background jobs are resubmitted before refreshHibernate, so they are queued even if
		// the table check below throws.
		this.startGOTAsyncTask(false);
		this.refreshHibernate(tableEntitys);
		log.debug(String.format("解析层模型耗时%sms", System.currentTimeMillis() - timeMillis));
	}

	/**
	 * For each data area that is not uninitialized, checks that every loaded table and column
	 * exists in its database, then refreshes Hibernate mappings for those tables. All mismatches
	 * of one data area are collected and raised together as one error, which skips the refresh and
	 * stops the remaining data areas.
	 */
	private void refreshHibernate(Collection<GOT_Table> tableEntitys) {
		if (tableEntitys == null || tableEntitys.isEmpty()) {
			return;
		}
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for (DataArea dataArea : dataAreas) {
			if (dataArea.getRunningStatus() == DataAreaRunningStatus.Uninitialized) {
				continue;
			}
			Database database = null;
			try {
				database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), Collections.emptyList());
				StringBuilder errorBuilder = new StringBuilder();
				for (GOT_Table tableEntity : tableEntitys) {
					Table databaseTable = database.readerTable(tableEntity.getDBTableName());
					if (databaseTable == null) {
						errorBuilder.append(String.format("数据库不存在【%s】表", tableEntity.getName()))
								.append(System.lineSeparator());
						continue;
					}
					List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
					for (GOT_Table.TableField tableField : tableFields) {
						// A component-typed field maps to one column per array item, named field
						// then underscore then item. For example, field "addr" with items "city"
						// and "zip" needs columns addr_city and addr_zip.
						if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
							GOT_DataTypeComponent componentDataType = (GOT_DataTypeComponent) tableField
									.getExtendsEntity();
							List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = componentDataType.getArrayItems();
							for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
								Optional<TableField> databaseTableField = databaseTable.getTableFields()
										.stream().filter(databaseField -> {
											String name = String.format("%s_%s", tableField.getDBFieldName(),
													arrayItem.getName());
											return databaseField.getDBFieldName().equals(name);
										}).findFirst();
								if (!databaseTableField.isPresent()) {
									errorBuilder.append(
											String.format("数据库表【%s】字段【%s_%s】不存在，无法进行对象映射", tableEntity.getDBTableName(),
													tableField.getDBFieldName(), arrayItem.getName()))
											.append(System.lineSeparator());
								}
							}
						} else {
							Optional<TableField> databaseTableField = databaseTable.getTableFields()
									.stream()
									.filter(databaseField -> databaseField.getDBFieldName()
											.equals(tableField.getDBFieldName()))
									.findFirst();
							if (!databaseTableField.isPresent()) {
								errorBuilder
										.append(String.format("数据库表【%s】字段【%s】不存在，无法进行对象映射",
												tableEntity.getDBTableName(), tableField.getDBFieldName()))
										.append(System.lineSeparator());
							}
						}
					}
				}
				if (errorBuilder.length() > 0) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("GOT表结构与数据库表结构不一致：%s", errorBuilder.toString()));
				}
			} finally {
				// The database connection is closed whether or not the check failed, and errors
				// raised while closing are ignored.
				try {
					if (database != null)
						database.close();
				} catch (Exception e) {
				}
			}
			// The refresh receives entity names, not database table names.
			List<String> tableNames = new ArrayList<>();
			for (GOT_Table table : tableEntitys) {
				tableNames.add(table.getName());
			}
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class,
					dataArea.getName());
			sessionFactory.new_refreshDynamicXML(tableNames);
		}
	}

	@Override
	public synchronized void unloadEntitys(Map<EntityType, Set<String>> entityIds) {
		List<String> tableNames = new ArrayList<>();
		if (entityIds.containsKey(EntityType.Table) && entityIds.get(EntityType.Table).size() > 0) {
			Set<String> tableIdSet = entityIds.get(EntityType.Table);
			for (String tableId : tableIdSet) {
				GOT_Table table = this.getTable(tableId);
				if (table == null) {
					throw new ERPException(String.format("表%s实体不存在", tableId));
				}
				tableNames.add(table.getName());
			}
			Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
			for (DataArea dataArea : dataAreas) {
				if (dataArea.getRunningStatus() == DataAreaRunningStatus.Uninitialized) {
					continue;
				}
				DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(
						DravedorHibernateSessionFactory.class, dataArea.getName());
				sessionFactory.new_refreshDynamicRemoveXML(tableNames);
			}
		}
		Iterator<Map.Entry<EntityType, Set<String>>> iterator = entityIds.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<EntityType, Set<String>> entry = iterator.next();
			Set<String> entityIdSet = entry.getValue();
			// Each entity is looked up by id, with its type resolved from the id; ids that resolve
			// to nothing are logged and skipped, and the rest are removed from both maps under the
			// type given as the key.
			for (String entityId : entityIdSet) {
				GOT_Entity entity = getEntity(entityId);
				if (entity == null) {
					this.log.warn(String.format("%s实体节点%s不存在", entry.getKey().name(), entityId));
					continue;
				}
				typeEntityMap.get(entry.getKey()).remove(entity.getId());
				typeNameIdMap.get(entry.getKey()).remove(entity.getName());
			}
		}
		// Class and form caches are cleared after removal so that nothing keeps serving the
		// unloaded entities.
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).clearFormsCache();
		this.startGOTAsyncTask(false);
	}

	/**
	 * Unless forced, does nothing until the server has started. Otherwise it replaces both global
	 * cache entries with newly submitted tasks, so readers get the result of the latest submission
	 * instead of a stale one.
	 */
	private void startGOTAsyncTask(boolean force) {
		if (!ServerStat.getStat().isStarted() && force == false) {
			return;
		}
		CacheHelper.removeGlobalCache(GOTManager.class, "GOTBytes");
		CacheHelper.putGlobalCache(GOTManager.class, "GOTBytes", ExecutorServiceUtils.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() {
				long timeMillis = System.currentTimeMillis();
				// Translates the whole model to JSON and compresses it, running apart from the
				// caller's thread.
				String jsonGot = ObjectContainer.getInstance(GOTJSONTranslator.class).translator();
				byte[] bytes = ZipUtil.compress(jsonGot);
				log.debug(String.format("GOT转换JSON完成耗时%sms", System.currentTimeMillis() - timeMillis));
				return bytes;
			}
		}));
		CacheHelper.removeGlobalCache(GOTManager.class, Relation1N.class);
		CacheHelper.putGlobalCache(GOTManager.class, Relation1N.class,
				ExecutorServiceUtils.submit(new Callable<List<Relation1N>>() {
					@Override
					public List<Relation1N> call() throws Exception {
						long timeMillis = System.currentTimeMillis();
						// Builds one relation per pair of main table and referencing table. A
						// string data type counts only if it has a main table and a relation; it
						// and its sub data types are then matched against each field of every
						// other table by equal data type and equal extends id.
						Map<String, Relation1N> relations = new LinkedHashMap<>();
						Collection<GOT_DataType> dataTypes = ObjectContainer.getInstance(GOTManager.class)
								.getEntitys(GOT_DataType.class);
						for (GOT_DataType dataType : dataTypes) {
							if (dataType.getDravedorDataType() != DravedorDataType.TypeString) {
								continue;
							}
							GOT_DataTypeString dataTypeString = (GOT_DataTypeString) dataType;
							if (!dataTypeString.hasMainTable() || dataTypeString.getDataTypeRelation() == null) {
								continue;
							}
							GOT_Table mainTable = dataTypeString.getRefTable();
							List<GOT_DataType> subDataTypes = new ArrayList<>();
							subDataTypes.add(dataType);
							subDataTypes.addAll(dataType.getSubDataTypes());
							for (GOT_DataType subDataType : subDataTypes) {
								Collection<GOT_Table> tables = ObjectContainer.getInstance(GOTManager.class)
										.getEntitys(GOT_Table.class);
								for (GOT_Table table : tables) {
									// The main table itself is skipped, so a table never relates
									// to itself.
									if (table.getId().equals(mainTable.getId())) {
										continue;
									}
									boolean relatedTable = false;
									List<GOT_Table.TableField> tableFields = table.getTableFields();
									for (GOT_Table.TableField tableField : tableFields) {
										if (tableField.hasExtends()
												&& subDataType.getDravedorDataType() == tableField.getDravedorDataType()
												&& tableField.getExtendsEntity().getId().equals(subDataType.getId())) {
											relatedTable = true;
											break;
										}
									}
									if (relatedTable) {
										// The key joins the two names with "&", e.g.
										// "Customer&Order", so a pair found through several data
										// types or fields is stored only once, in first-found
										// order.
										String key = new StringBuilder(String.valueOf(mainTable.getName())).append("&")
												.append(table.getName()).toString();
										if (!relations.containsKey(key)) {
											Relation1N relation = new Relation1N();
											relation.name = mainTable.getName();
											relation.label = mainTable.getLabel();
											relation.Nname = table.getName();
											relation.Nlabel = table.getLabel();
											relations.put(key, relation);
										}
									}
								}
							}
						}
						log.debug(String.format("Relation1N计算完成耗时%sms", System.currentTimeMillis() - timeMillis));
						return new ArrayList<>(relations.values());
					}
				}));
	}

}
