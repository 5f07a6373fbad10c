/*
 * Builds and keeps one Hibernate session factory for a single data area, and lets single table
 * entities be added to or removed from it without a full rebuild. Construction writes the data
 * area's hibernate section to a temporary XML file, installs the custom query translator, checks
 * each GOT table against the live database columns, adds one generated mapping per table, builds
 * the factory, and then captures live references to the factory's and the configuration's private
 * maps by reflection. The entity-level refresh methods edit those captured maps in place, so
 * reflectSessionFactoryImpl must have run before they are used. Sessions handed out are proxies
 * that send the one-argument save, update and delete calls for DravedorRecord objects through
 * Hibernate's entity-name overloads.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.hibernate.hql.ast.ASTQueryTranslatorFactory;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.hibernate.EntityMode;
import org.hibernate.EntityNameResolver;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cache.EntityRegion;
import org.hibernate.cache.access.AccessType;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.cache.impl.CacheDataDescriptionImpl;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.query.QueryPlanCache;
import org.hibernate.event.EventSource;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.jdbc.JDBCContext;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.persister.PersisterFactory;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tuple.entity.EntityTuplizer;

class DravedorHibernateSessionFactoryImpl implements DravedorHibernateSessionFactory, Serializable {
	/**
	 * Operation codes for resetSessionFactory(String,int). The body also tests the literals 0 and
	 * 2, which equal ADD and UPDATE. ADD_OR_UPDATE is turned into one of those two before any work
	 * is done.
	 */
	private static final int ADD=0;
	private static final int DELETE=1;
	private static final int UPDATE=2;
	private static final int ADD_OR_UPDATE=3;
	private static final long serialVersionUID = 1L;
	/**
	 * Replaced by initSessionFactory. Set to null by close, so getSessionFactory returns null
	 * after close.
	 */
	private SessionFactory sessionFactory;
	/**
	 * Kept after the build so that single mappings can later be added to it or removed from it.
	 */
	private Configuration conf;

	private Settings settings = null;

    /**
     * This field and the other maps up to tableNameBinding are filled by reflectSessionFactoryImpl
     * with the factory's or the configuration's own collection objects. Writing to them therefore
     * changes the running factory directly.
     */
    private Map identifierGenerators = null;

    private Map allCacheRegions = null;

    private Map entityPersisters = null;
    
    private Map classMetadata = null;

    private Properties properties = null;
    
    /**
     * The map stored in the field m of the classMetadata object. addHbm and deleteHbm write here
     * rather than to classMetadata.
     */
    private Map classMeta = null;
    
    private Map imports = null;
    
    private Map namedQueries = null;
    
    private Map namedSqlQueries = null;
    
    private Map sqlResultSetMappings = null;
    
    private Map entityNameResolvers = null;
    
    /**
     * Taken from conf and passed to prepareTemporaryTables when an entity is added.
     */
    private Mapping mapping = null;

    /**
     * Private Configuration maps that removeFile edits before it rebuilds the mappings.
     */
    private Map classes = null;
    
    private Map tables = null;
    
    private Map columnNameBindingPerTable = null;
    
    private Map tableNameBinding = null;
    
    /**
     * Selects the data area's configuration and database, and is part of the temporary file name.
     */
    private String dataArea;
    
    /**
     * Resolved on the first call to logOprFile.
     */
    private String pathOprFile;

    /**
     * Any failure while configuring or building is wrapped in ERPException, so construction either
     * finishes with a built factory or throws.
     */
    public DravedorHibernateSessionFactoryImpl(String dataArea) {
    	this.dataArea = dataArea;
    	
		try {
			initConfiguration();
			initSessionFactory();
		} catch (Exception e) {
			throw new ERPException(e);
		}
	}

    private void initConfiguration() {
    	// Only the hibernate-configuration section of the data area's settings becomes the
    	// Hibernate configuration.
    	dravedor.erp.framework.configuration.Configuration dataAreaConfig =
    			ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea).getConfiguration();
    	dravedor.erp.framework.configuration.Configuration hibernateConfig = 
    			new dravedor.erp.framework.configuration.Configuration(dataAreaConfig.getSection("hibernate-configuration"));

    	File tmpDir = FileUtils.getTempDirectory();
    	// Each data area gets its own file. For example, data area "main" gives hibernate.main.xml
    	// in the temp directory.
    	File hibernateConfigFile = new File(tmpDir, new StringBuilder("hibernate.").append(dataArea).append(".xml").toString());
    	// The section is written with the Hibernate 3.0 configuration DOCTYPE, so the file can be
    	// read by Configuration.configure.
    	ObjectContainer.getInstance(ConfigurationWriter.class).
    		writeConfiguration(hibernateConfig
    				, new String[] {"hibernate-configuration", "-//Hibernate/Hibernate Configuration DTD//EN", "http://hibernate.sourceforge.net/hibernate-configuration-3.0.dtd"}
    				, hibernateConfigFile);
    	
		conf = new Configuration();
		conf=conf.configure(hibernateConfigFile);
		//将sessionFactory中的queryTranslatorFactory设置为我们的queryFactory
		conf.setProperty("hibernate.query.factory_class",ASTQueryTranslatorFactory.class.getName());
		
		// The same table list is used twice: first to validate against the database, then to add
		// mappings.
		Collection<GOT_Table> tableEntitys = 
				ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class);
		Database database = null;
		try {
			// The database connection is opened only for this check and is closed in the finally
			// block below.
			database = DatabaseFactory.createDatabaseFromDataArea(dataArea, Collections.emptyList());
			// Problems are collected rather than thrown one at a time, so a single exception lists
			// every mismatch found.
			StringBuilder errorBuilder = new StringBuilder();
			for (GOT_Table tableEntity : tableEntitys) {
				info.dravedor.got.Table databaseTable = database.readerTable(tableEntity.getDBTableName());
				// A missing table is recorded and skipped, because there are no columns to compare
				// it with.
				if (databaseTable == null) {
					errorBuilder.append(String.format("数据库不存在【%s】表", tableEntity.getName())).append(System.lineSeparator());
					continue;
				}
				List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
				for (GOT_Table.TableField tableField : tableFields) {
					// A component field maps to one column per array item, named field_item. For
					// example, field ADDR with item CITY requires a column ADDR_CITY. The name
					// comparison uses equals, so case must match.
					if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
						GOT_DataTypeComponent componentDataType = (GOT_DataTypeComponent)tableField.getExtendsEntity();
						List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = componentDataType.getArrayItems();
						for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
							Optional<info.dravedor.got.TableField> databaseTableField =
									databaseTable.getTableFields().stream().filter(field1 -> {
										String name = String.format("%s_%s", tableField.getDBFieldName(), arrayItem.getName());
										return field1.getDBFieldName().equals(name);
									}).findFirst();
							if (!databaseTableField.isPresent()) {
								errorBuilder.append(String.format("数据库表【%s】字段【%s_%s】不存在，无法进行对象映射", tableEntity.getDBTableName(), tableField.getDBFieldName(), arrayItem.getName()))
								.append(System.lineSeparator());
							}
						}
					}
					else {
						// A plain field needs one column with exactly its own DB field name.
						Optional<info.dravedor.got.TableField> databaseTableField =
								databaseTable.getTableFields().stream().filter(field1 -> {
									return field1.getDBFieldName().equals(tableField.getDBFieldName());
								}).findFirst();
						if (!databaseTableField.isPresent()) {
							errorBuilder.append(String.format("数据库表【%s】字段【%s】不存在，无法进行对象映射", tableEntity.getDBTableName(), tableField.getDBFieldName()))
							.append(System.lineSeparator());
						}
					}
				}
			}
			// Any mismatch aborts before a mapping is added, so no factory is built for a schema
			// that does not match.
			if (errorBuilder.length() > 0) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("GOT表结构与数据库表结构不一致：%s", errorBuilder.toString()));
			}
		}
		finally {
			// Errors while closing are ignored, so they cannot replace a validation exception that
			// is already being thrown.
			try {
				if (database != null) database.close();
			}
			catch (Exception ex) {
			}
		}
		// One generated hbm stream is added per table.
		for (GOT_Table tableEntity : tableEntitys) {
			InputStream hbmInputStream = MappingUtils.generateMapping(tableEntity);
			
    		conf.addInputStream(hbmInputStream);        		
		}
	}

	/**
     * 重新初始化sessionFactory
     */
    private synchronized void initSessionFactory() throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
    	// The method is synchronized and closes an open factory before replacing it. The
    	// configuration is rebuilt only when conf is null.
    	if(sessionFactory != null && !sessionFactory.isClosed()){
    		sessionFactory.close();
    		sessionFactory = null;
    	}
    	
    	if (conf == null) {
    		initConfiguration();
    	}
    	// instantiate the session factory
    	sessionFactory = conf.buildSessionFactory();
    	// The reflection below reads private fields of SessionFactoryImpl. Any other
    	// implementation is rejected, but it still stays assigned to sessionFactory.
    	if (!(sessionFactory instanceof SessionFactoryImpl)) {
    		throw new ERPException(ERPExceptionType.WARN, "sessionFactory not Default SessionFactoryImpl");
    	}
    	SessionFactoryImpl sessionFactoryImpl = (SessionFactoryImpl) sessionFactory;
    	reflectSessionFactoryImpl(sessionFactoryImpl);
    }

    /**
     * 根据entityName重新初始化sessionFactory
     */
    private SessionFactory resetSessionFactory(String entityName,int type){

    	// Works out the generated record class for the entity. Then it updates conf, patches the
    	// factory's maps for the requested operation, and clears cached query plans.
    	String tableClassFullName;
    	try {
    		// For a solution entity the class is
    		// <solution>.layers.<hostingLayer>.tables.<simpleName>. For example, "sol.Order"
    		// hosted in layer "cus" gives "sol.layers.cus.tables.Order".
    		if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityName(entityName)) {
    			LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
    			String hostingLayer = gotEntityManager.getEntityHostingLayer(EntityType.Table, entityName);
    	    	String simpleEntityName = entityName.substring(entityName.lastIndexOf(".") + 1);
    	    	GOT_Entity tableEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, entityName);
    	    	// A table created in the plg layer and modified in ext takes its solution from the
    	    	// plugin definition named by the table name's prefix.
    	    	if("plg".equals(tableEntity.getCreatedLayer()) && "ext".equals(tableEntity.getModifiedLayer())) {
    	    		String solutionPluginName = tableEntity.getName().substring(0, tableEntity.getName().lastIndexOf("."));
    	    		SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
    	    		tableClassFullName = String.format("%s.layers.%s.tables.%s", solutionPluginDefinition.getSolutionName(), hostingLayer, simpleEntityName);
    	    	}
    	    	else {
    	    		String solution = tableEntity.getName().substring(0, tableEntity.getName().lastIndexOf("."));
        			tableClassFullName = String.format("%s.layers.%s.tables.%s", solution, hostingLayer, simpleEntityName);
    	    	}
    	    } else {
    	    	// A platform entity uses the table's modified layer. For example, Order modified
    	    	// in "sys" gives dravedor.erp.layers.sys.tables.Order.
    	    	GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, entityName);
    			tableClassFullName = String.format("dravedor.erp.layers.%s.tables.%s", table.getModifiedLayer(), entityName);
    	    }
        	// If classMeta is still null, no factory has been reflected yet, so the entity is
        	// added. Otherwise the classes map is checked using the name with dots turned into
        	// underscores, for example "sol.Order" becomes "sol_Order". A hit means update; a miss
        	// means add.
        	if(type==ADD_OR_UPDATE){
        		if(this.classMeta==null)
        			type=0;
        		else{
        			//判断classes是否包含此clas
        			boolean isIn = this.classes.containsKey(entityName.replace(".", "_"));
        			if(isIn)
        				type=2;
        			else
        				type=0;
        		}
        	}

        	// conf is changed first so that getClassMapping below sees the new mapping. For
        	// DELETE, conf is changed later, by removeFile after deleteHbm, because the model must
        	// still be readable.
        	if(type==0)
        		addFile(entityName);
        	else if(2==type)
        		updateFile(entityName);
    		
	    	if (sessionFactory instanceof SessionFactoryImpl) {
		    	SessionFactoryImpl sessionFactoryImpl = (SessionFactoryImpl) sessionFactory;
		    	@SuppressWarnings("unchecked")
				Class<? extends DravedorRecord> entityTableClass = (Class<? extends DravedorRecord>)ClassUtils.loadClass(tableClassFullName);
	    		PersistentClass model = conf.getClassMapping(MappingUtils.getMappingEntityName(entityTableClass));
	    		// With prefix "erp" and root region "sol_Order" the name is "erp.sol_Order". With
	    		// no prefix it is the root region name alone.
	    		String cacheRegionPrefix = settings.getCacheRegionPrefix()==null ? "" : new StringBuilder(settings.getCacheRegionPrefix()).append(".").toString();
	    		String cacheRegionName = new StringBuilder(cacheRegionPrefix).append(model.getRootClass().getCacheRegionName()).toString();
	    		if(type==0)
	    			addHbm(sessionFactoryImpl, model, cacheRegionName);
	    		else if(DELETE==type){
	    			deleteHbm(model,cacheRegionName);
		    		removeFile(MappingUtils.getMappingEntityName(entityTableClass));
	    		}
	    		else if(UPDATE==type){
	    			updateHbm(sessionFactoryImpl, model, cacheRegionName);
	    		}
		    	// putAll only adds or overwrites entries; nothing is removed from these four maps
		    	// here.
		    	this.imports.putAll(this.conf.getImports());
		    	this.namedQueries.putAll(this.conf.getNamedQueries());
		    	this.sqlResultSetMappings.putAll(this.conf.getSqlResultSetMappings());
		    	this.namedSqlQueries.putAll(this.conf.getNamedSQLQueries());
		    	// A fresh QueryPlanCache replaces the old one, so plans compiled against earlier
		    	// mappings are not reused.
		    	Field queryPlanCacheField = SessionFactoryImpl.class.getDeclaredField("queryPlanCache");
		    	queryPlanCacheField.setAccessible(true);
		    	queryPlanCacheField.set(sessionFactoryImpl, new QueryPlanCache(sessionFactoryImpl));
	    	}
    	} catch (Throwable e) {
			throw new ERPException("重新初始化数据访问组件时出现错误", e);
		}
    	return sessionFactory;
    }

    private void addHbm(final SessionFactoryImpl sessionFactoryImpl, PersistentClass model, String cacheRegionName) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
    	// Only a root class gets its own identifier generator. Subclasses use the root's
    	// generator.
    	if (!model.isInherited()) {
    		IdentifierGenerator generator = model.getIdentifier().createIdentifierGenerator(
    					settings.getDialect(),
    					settings.getDefaultCatalogName(),
    					settings.getDefaultSchemaName(),
    					(RootClass) model
    			);
    		this.identifierGenerators.put(model.getEntityName(), generator);
    	}

    	model.prepareTemporaryTables(this.mapping, settings.getDialect());

    	// The map is local and starts empty, so the lookup finds nothing. A region is then built
    	// whenever second-level caching is on and the mapping names a concurrency strategy that
    	// AccessType.parse accepts.
    	Map entityAccessStrategies = new HashMap();
    	EntityRegionAccessStrategy accessStrategy = (EntityRegionAccessStrategy) entityAccessStrategies.get(cacheRegionName);
    	if ( accessStrategy == null && settings.isSecondLevelCacheEnabled()) {
    		final AccessType accessType = AccessType.parse( model.getCacheConcurrencyStrategy() );
    		if ( accessType != null ) {
    			EntityRegion entityRegion = settings.getRegionFactory().buildEntityRegion(cacheRegionName, this.properties, CacheDataDescriptionImpl.decode( model ) );
    			accessStrategy = entityRegion.buildAccessStrategy( accessType );
    			entityAccessStrategies.put(cacheRegionName, accessStrategy);
    			this.allCacheRegions.put(cacheRegionName, entityRegion);
    		}
    	}

    	// The persister is created with a mapping built from the current conf. It is registered
    	// under the entity name in both the persister map and the metadata map.
    	EntityPersister cp = PersisterFactory.createClassPersister(model, accessStrategy, sessionFactoryImpl, conf.buildMapping());
    	this.entityPersisters.put( model.getEntityName(), cp);
    	this.classMeta.put( model.getEntityName(), cp.getClassMetadata() );

    	// Only the new persister is post-instantiated and has its entity name resolvers
    	// registered, through the factory's private registerEntityNameResolvers. Other persisters
    	// are left as they are.
    	Iterator iter = this.entityPersisters.values().iterator();
    	while ( iter.hasNext() ) {
    		final EntityPersister persister = ( ( EntityPersister ) iter.next() );

    		if(!model.getEntityName().equals(persister.getEntityName()))
    			continue;

    		persister.postInstantiate();

    		Method registerEntityNameResolversMethod = 
    				SessionFactoryImpl.class.getDeclaredMethod("registerEntityNameResolvers", EntityPersister.class);
    		registerEntityNameResolversMethod.setAccessible(true);
    		registerEntityNameResolversMethod.invoke(sessionFactoryImpl, persister);
    		break;
    	}
    }
    
    private void deleteHbm(PersistentClass model,String cacheRegionName){
    	// Undoes addHbm. It removes the generator, cache region and metadata, and drops the
    	// imports under both the full and the simple name; "sol.Order" removes "sol.Order" and
    	// "Order".
    	this.identifierGenerators.remove(model.getEntityName());
    	this.allCacheRegions.remove(cacheRegionName);
    	this.classMeta.remove(model.getEntityName());
    	String entityName = model.getEntityName();
    	this.imports.remove(entityName);
    	this.imports.remove(entityName.substring(entityName.lastIndexOf(".")+1));

    	// The persister's resolvers are removed from the factory before the persister itself is
    	// removed, so the resolver sets keep no entries from it.
    	Iterator iter = this.entityPersisters.values().iterator();
    	while ( iter.hasNext() ) {
    		final EntityPersister persister = ( ( EntityPersister ) iter.next() );

    		if(!model.getEntityName().equals(persister.getEntityName()))
    			continue;

    		removeEntityNameResolvers(persister);
    		iter.remove();
    		break;
    	}
    	this.entityPersisters.remove(model.getEntityName());
    }
    
    private void updateHbm(SessionFactoryImpl sessionFactoryImpl,
    			PersistentClass model, String cacheRegionName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    	// Delete then add, so the persister, generator and region are all rebuilt from the current
    	// model.
    	deleteHbm(model, cacheRegionName);
    	addHbm(sessionFactoryImpl, model, cacheRegionName);
    }
    
    private void addFile(String entityName){
    	String tableEntityName;
    	// For a solution name the lookup key is prefix plus simple name. Otherwise only the part
    	// after the last dot is used, for example "x.Order" becomes "Order".
    	if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityName(entityName)) {
	    	String solutionName = entityName.substring(0, entityName.lastIndexOf("."));
    		String simpleName = entityName.substring(entityName.lastIndexOf(".") + 1);
    		tableEntityName = new StringBuilder(solutionName).append(".").append(simpleName).toString();
    	}
    	else {
    		tableEntityName = entityName.substring(entityName.lastIndexOf(".") + 1);
    	}
    	GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
    	conf.addInputStream(MappingUtils.generateMapping(table));
    	// buildMappings processes the newly added stream, so conf.getClassMapping can find the
    	// class.
    	conf.buildMappings();
    }
    
    private void removeFile(String entityName){
    	
    	// Removes the class and then the table under its simple name. A name with no dot is used
    	// as it stands.
    	this.classes.remove(entityName);
    	String entitySimpleName = entityName;
		if(entityName.contains("."))
			entitySimpleName = entityName.substring(entityName.lastIndexOf(".") + 1);
		this.tables.remove(entitySimpleName);
		
		conf.getImports().remove(entityName);
		conf.getImports().remove(entityName.substring(entityName.lastIndexOf(".")+1));
		
		// Only the first column-binding key that is a Table with the simple name is removed; the
		// loop stops there.
		Iterator iterator = this.columnNameBindingPerTable.keySet().iterator();
		while(iterator.hasNext()){
			Object obj = iterator.next();
			if(!(obj instanceof org.hibernate.mapping.Table))
				continue;
			org.hibernate.mapping.Table table = (org.hibernate.mapping.Table)obj;
			if(!table.getName().equals(entityName.substring(entityName.lastIndexOf(".") + 1)))
				continue;
			iterator.remove();
			break;
		}
		
		// Only the first table-name binding key ending in "." plus the simple name is removed. For
		// example, "Order" matches the key "schema.Order".
		iterator = this.tableNameBinding.keySet().iterator();
		while(iterator.hasNext()){
			Object obj = iterator.next();
			if(!(obj instanceof String))
				continue;
			String name = (String)obj;
			if(!name.endsWith("."+entityName.substring(entityName.lastIndexOf(".") + 1)))
				continue;
			iterator.remove();
			break;
		}
    	// Rebuilds the mappings so that conf reflects the removals.
    	conf.buildMappings();
    }
    
    private void updateFile(String entityName){
    	// Remove then add, so the entity's mapping is regenerated from the current GOT table.
    	removeFile(entityName);
    	addFile(entityName);
    }
    
    private void logOprFile(List<String> list){
    	// The path sits under the container directory and is resolved even when the list is empty.
    	if(pathOprFile==null)
    		this.pathOprFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir()
				, "designer/tmp/codelistener/OprFile.txt").getAbsolutePath();
    	if(list==null||list.size()==0)
    		return;
    	// Names are joined with newline characters, with none after the last, and written with
    	// FileIO.save.
    	StringBuffer buffer = new StringBuffer();
    	for (int i = 0; i < list.size(); i++) {
			if(i!=0)
				buffer.append("\n");
			buffer.append(list.get(i));
		}
    	FileIO.save(pathOprFile, buffer.toString());
    }

	@Override
	public void resetSessionFactory() {
		try {
			initConfiguration();
			initSessionFactory();
		} catch (HibernateException e) {
			throw new ERPException(ERPExceptionType.WARN, "数据更新较慢，稍等片刻后，请再次刷新");
		} catch (Throwable e) {
			throw new ERPException(ERPExceptionType.WARN, "重新初始化数据访问组件时出现错误", e);
		}
	}
 
	@Override
	public void close() {
		// Safe to call more than once; later calls find null and do nothing.
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}

	@Override
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	@Override
	public Session openSession() {
		Session session = sessionFactory.openSession();
		// The real session is set to AUTO flush before it is wrapped.
		session.setFlushMode(FlushMode.AUTO);
		// The proxy also implements JDBCContext.Context, EventSource and SessionImplementor, so
		// callers can cast it to those interfaces. Each call is forwarded to the real session.
		Session sessionProxy = 
				(Session)
					Proxy.newProxyInstance(
							getClass().getClassLoader(), 
							new Class[] {Session.class, JDBCContext.Context.class, EventSource.class, SessionImplementor.class},
							new InvocationHandler() {
								Session session;
								@Override
								public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
									String methodName = method.getName();
									// Only the single-argument Object overloads called with a
									// DravedorRecord are redirected to the overloads that take an
									// entity name. The name is derived from the record's class.
									// All other calls, including the two-argument forms, pass
									// through unchanged.
									if (("save".equals(methodName) || 
											"update".equals(methodName) ||
											"saveOrUpdate".equals(methodName) ||
											"delete".equals(methodName)) &&
										method.getParameterTypes().length == 1 &&
										method.getParameterTypes()[0] == Object.class &&
										args[0] instanceof DravedorRecord) {
										String entityName = MappingUtils.getMappingEntityName((Class) args[0].getClass());
										Object entity = args[0];
										if ("save".equals(methodName)) {
											return session.save(entityName, entity);
										}
										else if ("update".equals(methodName)) {
											session.update(entityName, entity);
											return null;
										}
										else if ("saveOrUpdate".equals(methodName)) {
											session.saveOrUpdate(entityName, entity);
											return null;
										}
										else if ("delete".equals(methodName)) {
											session.delete(entityName, entity);
											return null;
										}
									}
									// The target exception is unwrapped, so callers see
									// Hibernate's own exception rather than
									// InvocationTargetException.
									try {
										return method.invoke(session, args);
									} catch (InvocationTargetException e) {
										throw e.getTargetException();
									}
								}
								// The handler is built inline, so the session is handed to it
								// through this method, which returns the handler for chaining.
								InvocationHandler setSession(Session session) {
									this.session = session;
									return this;
								}
					}.setSession(session));
		return sessionProxy;
	}

	@Override
	public StatelessSession openStatelessSession() {
		StatelessSession session = sessionFactory.openStatelessSession();
		// Same scheme as openSession but for insert, update and delete. No flush mode is set, and
		// EventSource is not among the proxy's interfaces.
		StatelessSession statelessSessionProxy = 
				(StatelessSession)
					Proxy.newProxyInstance(
							getClass().getClassLoader(), 
							new Class[] {StatelessSession.class, JDBCContext.Context.class, SessionImplementor.class},
							new InvocationHandler() {
								private StatelessSession statelessSession;	
								
								@Override
								public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
									String methodName = method.getName();
									if (("insert".equals(methodName) || 
											"update".equals(methodName) ||
											"delete".equals(methodName)) &&
										method.getParameterTypes().length == 1 &&
										method.getParameterTypes()[0] == Object.class &&
										args[0] instanceof DravedorRecord) {
										String entityName = MappingUtils.getMappingEntityName((Class) args[0].getClass());
										Object entity = args[0];
										if ("insert".equals(methodName)) {
											return statelessSession.insert(entityName, entity);
										}
										else if ("update".equals(methodName)) {
											statelessSession.update(entityName, entity);
											return null;
										}
										else if ("delete".equals(methodName)) {
											statelessSession.delete(entityName, entity);
											return null;
										}
									}
									try {
										return method.invoke(statelessSession, args);
									} catch (InvocationTargetException e) {
										throw e.getTargetException();
									}
								}
								InvocationHandler setStatelessSession(StatelessSession session) {
									this.statelessSession = session;
									return this;
								}
					}.setStatelessSession(session));
		return statelessSessionProxy;
	}

	private void reflectSessionFactoryImpl(SessionFactoryImpl sessionFactory) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		// Each lookup needs the named private field in the Hibernate classes in use. A missing
		// name throws NoSuchFieldException, which initSessionFactory passes on.
		this.settings = sessionFactory.getSettings();
		
    	Field identifierGeneratorsField = SessionFactoryImpl.class.getDeclaredField("identifierGenerators");
    	identifierGeneratorsField.setAccessible(true);
    	this.identifierGenerators = (Map) identifierGeneratorsField.get(sessionFactory);

		Field propertiesField = SessionFactoryImpl.class.getDeclaredField("properties");
		propertiesField.setAccessible(true);
		this.properties = (Properties)propertiesField.get(sessionFactory);
		
    	Field allCacheRegionsField = SessionFactoryImpl.class.getDeclaredField("allCacheRegions");
    	allCacheRegionsField.setAccessible(true);
    	this.allCacheRegions = (Map) allCacheRegionsField.get(sessionFactory);
    	
    	Field entityPersistersField = SessionFactoryImpl.class.getDeclaredField("entityPersisters");
    	entityPersistersField.setAccessible(true);
    	this.entityPersisters = (Map) entityPersistersField.get(sessionFactory);
    	
    	Field classMetadataField = SessionFactoryImpl.class.getDeclaredField("classMetadata");
    	classMetadataField.setAccessible(true);
    	this.classMetadata = (Map) classMetadataField.get(sessionFactory);
    	
    	// Depends on the runtime class of classMetadata declaring a field named m.
    	Field classMetaField = classMetadata.getClass().getDeclaredField("m");
    	classMetaField.setAccessible(true);
    	this.classMeta = (Map) classMetaField.get(classMetadata);
    	
		Field importsField = SessionFactoryImpl.class.getDeclaredField("imports");
		importsField.setAccessible(true);
    	this.imports = (Map) importsField.get(sessionFactory);
    	
    	Field namedQueriesField = SessionFactoryImpl.class.getDeclaredField("namedQueries");
    	namedQueriesField.setAccessible(true);
    	this.namedQueries = (Map)namedQueriesField.get(sessionFactory);
    	
    	Field namedSqlQueriesField = SessionFactoryImpl.class.getDeclaredField("namedSqlQueries");
    	namedSqlQueriesField.setAccessible(true);
    	this.namedSqlQueries = (Map)namedSqlQueriesField.get(sessionFactory);
    	
    	Field sqlResultSetMappingsField = SessionFactoryImpl.class.getDeclaredField("sqlResultSetMappings");
    	sqlResultSetMappingsField.setAccessible(true);
    	this.sqlResultSetMappings = (Map)sqlResultSetMappingsField.get(sessionFactory);
    	
    	Field entityNameResolversField = SessionFactoryImpl.class.getDeclaredField("entityNameResolvers");
    	entityNameResolversField.setAccessible(true);
    	this.entityNameResolvers = (HashMap)entityNameResolversField.get(sessionFactory);
    	
    	// These come from conf, which must be the configuration that built this factory for
    	// removeFile's edits to match it.
    	Field mappingField = Configuration.class.getDeclaredField("mapping");
    	mappingField.setAccessible(true);
    	this.mapping = (Mapping) mappingField.get(conf);
    	
    	Field classesField = Configuration.class.getDeclaredField("classes");
    	classesField.setAccessible(true);
    	this.classes = (Map)classesField.get(conf);
    	
    	Field tablesField = Configuration.class.getDeclaredField("tables");
    	tablesField.setAccessible(true);
    	this.tables = (Map)tablesField.get(conf);
    	
    	Field columnNameBindingPerTableField = Configuration.class.getDeclaredField("columnNameBindingPerTable");
    	columnNameBindingPerTableField.setAccessible(true);
    	this.columnNameBindingPerTable = (Map)columnNameBindingPerTableField.get(conf);
    	
    	Field tableNameBindingField = Configuration.class.getDeclaredField("tableNameBinding");
    	tableNameBindingField.setAccessible(true);
    	this.tableNameBinding = (Map)tableNameBindingField.get(conf);    
	}
    
	private void removeEntityNameResolvers(EntityPersister persister) {
		// A persister without a metamodel or tuplizer mapping has no resolvers to remove.
		if ( persister.getEntityMetamodel() == null || persister.getEntityMetamodel().getTuplizerMapping() == null ) {
			return;
		}
		Iterator itr = persister.getEntityMetamodel().getTuplizerMapping().iterateTuplizers();
		while ( itr.hasNext() ) {
			EntityTuplizer tuplizer = ( EntityTuplizer ) itr.next();
			removeEntityNameResolvers(tuplizer);
		}
	}
	
	private void removeEntityNameResolvers(EntityTuplizer tuplizer) {
		// Each resolver is removed from the set kept for the tuplizer's entity mode.
		EntityNameResolver[] resolvers = tuplizer.getEntityNameResolvers();
		if ( resolvers == null ) {
			return;
		}

		for ( int i = 0; i < resolvers.length; i++ ) {
			removeEntityNameResolver( resolvers[i],tuplizer.getEntityMode() );
		}
	}
	
	private void removeEntityNameResolver(EntityNameResolver resolver, EntityMode entityMode) {
		// A mode with no registered set is ignored.
		LinkedHashSet resolversForMode = (LinkedHashSet) entityNameResolvers.get( entityMode );
		if ( resolversForMode != null ) {
			resolversForMode.remove(resolver);
		}
		
	}

	@Override
	public List<String> new_refreshDynamicXML(List<String> tableEntityNames) {
		// Names are processed in order as additions. The first failure throws, which stops the
		// rest and skips logging. The same list is returned.
		for (String string : tableEntityNames) {
			resetSessionFactory(string,ADD);
		}
		logOprFile(tableEntityNames);
		return tableEntityNames;
	}

	@Override
	public List<String> new_refreshDynamicRemoveXML(List<String> tableEntityNames) {
		// Names are processed in order as deletions. The first failure throws, which stops the
		// rest and skips logging. The same list is returned.
		for (String string : tableEntityNames) {
			resetSessionFactory(string,DELETE);
		}
		logOprFile(tableEntityNames);
		return tableEntityNames;
	}
}
