/*
 * Serves one data source of a form. init reads the data source node, resolves its table and
 * prepares lookup and data-tip queries for fields that reference a main table. The final do*
 * methods are the entry points: they rebuild a DravedorRecord from the client's map and run
 * overridable hooks before and after the work. Unless the source is temporary they also write to
 * the database, and each returns the record as a map. Field changes, lookups, lookup dialogs,
 * main-form opening and data tips dispatch by reflection to subclass methods named after the
 * field, with dots turned into underscores.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_Boolean;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormDataSourceType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryAggregationType;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryField;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Form数据源：新建、保存、删除、恢复记录，字段修改及下拉查询。
 * 子类（Form_X_DataSource_Y）可覆盖before/after*Record、before/afterExecuteQuery等方法，
 * 并按约定命名定义modifiedField_字段、lookup_字段、openLookup_字段、mainForm_字段、dataTip_字段、dataMethod_名称方法
 */
public class FormDataSource {
	/**
	 * These system columns are left out of data tips, so a tip lists only the other fields.
	 */
	private static final List<String> SYSTEM_FIELDS = Arrays.asList(DravedorRecord._RecId, DravedorRecord._RecVersion,
			DravedorRecord._CreatedSessionId, DravedorRecord._CreatedDate, DravedorRecord._CreatedTime,
			DravedorRecord._CreatedBy, DravedorRecord._ModifiedSessionId, DravedorRecord._ModifiedDate,
			DravedorRecord._ModifiedTime, DravedorRecord._ModifiedBy);

	public String id;
	public String formId;
	/** 别名，即数据源名称 */
	public String alias;
	public String tableId;
	/** 表实体名称 */
	public String tableName;
	/** 连接方式：连接数据源为JoinType，根数据源为链接方式（Active、Delayed、Passive，无链接为""） */
	public String joinType;
	public FormDataSource joinSource;
	public QueryTable queryTable;
	/** dataMethod_方法的名称 */
	public List<String> listDataMethods = new ArrayList<>();
	/** 引用主表的字段 -&gt; 查询主表字段值（校验并格式化输入值） */
	public Map<String, QueryHqlObject> lookupQho = new LinkedHashMap<>();
	/** 引用主表的字段 -&gt; 查询主表记录（数据提示） */
	public Map<String, QueryHqlObject> dataTipQho = new LinkedHashMap<>();

	/**
	 * Set in init: true only when the node is a FormDataSourceRoot, and only then are the pivot
	 * settings read.
	 */
	private boolean main;
	private GOT_Property_FormDataSourceType formDataSourceType;
	private String pivotColumn;
	private String pivotAggregatedColumn;
	private QueryAggregationType pivotAggregatedType;
	/**
	 * Never filled here; callers add entries through getSolutionPluginFormDataSources, and
	 * doFieldModified looks up a plugin data source here by the field's namespace prefix.
	 */
	private final Map<String, FormDataSource> solutionPluginFormDataSources = new LinkedHashMap<>();

	/**
	 * 按Form实体中的数据源节点初始化
	 */
	void init(GOT_Form formEntity, GOT_Form.FormDataSource node) {
		// A missing table stops init at once, so later methods can rely on tableId and tableName.
		GOT_Table table = node.getRefTable();
		if (table == null) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("Form【%s】数据源【%s】关联的表不存在", formEntity.getName(), node.getName()));
		}
		id = node.getId();
		formId = formEntity.getId();
		alias = node.getName();
		tableId = table.getId();
		tableName = table.getName();
		formDataSourceType = node.getFormDataSourceType();
		main = node instanceof GOT_Form.FormDataSourceRoot;
		if (main) {
			GOT_Form.FormDataSourceRoot root = (GOT_Form.FormDataSourceRoot) node;
			joinType = StringUtils.defaultString(root.getLinkType());
			pivotColumn = root.getPivotColumn();
			pivotAggregatedColumn = root.getPivotAggregatedColumn();
			pivotAggregatedType = root.getPivotAggregatedType();
		} else {
			// Join sources store the JoinType enum name, while root sources store the link type
			// with null turned into "".
			joinType = ((GOT_Form.FormDataSourceJoin) node).getJoinType().name();
		}
		// Walks from the runtime subclass up to, but not including, FormDataSource. A name already
		// seen is skipped, so an overridden method appears once, and subclass names come before
		// superclass names.
		for (Class<?> cls = getClass(); cls != FormDataSource.class; cls = cls.getSuperclass()) {
			for (Method method : cls.getDeclaredMethods()) {
				if (method.getName().startsWith("dataMethod_") && Modifier.isPublic(method.getModifiers())
						&& !listDataMethods.contains(method.getName())) {
					listDataMethods.add(method.getName());
				}
			}
		}
		for (GOT_Form.FormDataSource.FormDataSourceField field : node.getDataSourceFields()) {
			GOT_Table.TableField tableField = field.getRefTableField();
			// Only fields whose table field extends a string data type can reference a main table;
			// other fields get no lookup or tip query.
			if (tableField == null || !(tableField.getExtendsEntity() instanceof GOT_DataTypeString)) {
				continue;
			}
			GOT_DataTypeString dataType = (GOT_DataTypeString) tableField.getExtendsEntity();
			GOT_Table.TableField refField = dataType.hasMainTable() ? dataType.getRefField() : null;
			// 主表自身的关联字段不引用其他记录
			if (refField != null && !(refField.getTable().getId().equals(table.getId())
					&& refField.getId().equals(tableField.getId()))) {
				// The lookup query returns just the referenced field's value, used to check and
				// replace the input. The tip query selects the whole main-table record.
				lookupQho.put(field.getName(), createLookupQho(dataType, "SELECT t." + dataType.getRefField().getName() + " "));
				dataTipQho.put(field.getName(), createLookupQho(dataType, ""));
			}
		}
	}

	/**
	 * 查询主表的HQL，值参数为:value，另加数据类型关联中的固定值条件
	 */
	private static QueryHqlObject createLookupQho(GOT_DataTypeString dataType, String select) {
		// Builds HQL shaped like "SELECT t.<ref field> FROM <mapped entity> t WHERE t.<ref field>
		// = :value AND t.<f> = :fixed0", leaving :value for the caller to bind.
		QueryHqlObject qho = new QueryHqlObject();
		StringBuilder hql = new StringBuilder(select).append("FROM ")
				.append(MappingUtils.getMappingEntityName(dataType.getRefTable().getName())).append(" t WHERE t.")
				.append(dataType.getRefField().getName()).append(" = :value");
		if (dataType.getDataTypeRelation() != null) {
			for (GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed item : dataType.getDataTypeRelation()
					.getRelationItems()) {
				// Names follow the current map size, giving fixed0, fixed1 and so on in relation
				// order without collisions.
				String param = "fixed" + qho.params.size();
				hql.append(" AND t.").append(item.getRefTableField().getName()).append(" = :").append(param);
				// Fixed values are cast to the referenced field's type with trimming and
				// throwException true, so a malformed fixed value makes init fail.
				qho.params.put(param, DataTypeHelper.cast(item.getRefTableField().getDravedorDataType(),
						item.getFixedValue(), true, true));
			}
		}
		qho.hql = hql.toString();
		return qho;
	}

	public boolean isMain() {
		return main;
	}

	public GOT_Property_FormDataSourceType getFormDataSourceType() {
		return formDataSourceType;
	}

	public String getPivotColumn() {
		return pivotColumn;
	}

	public String getPivotAggregatedColumn() {
		return pivotAggregatedColumn;
	}

	public QueryAggregationType getPivotAggregatedType() {
		return pivotAggregatedType;
	}

	/**
	 * @return 方案插件名称 -&gt; 方案插件中同名数据源的实例
	 */
	public Map<String, FormDataSource> getSolutionPluginFormDataSources() {
		return solutionPluginFormDataSources;
	}

	@SuppressWarnings("unchecked")
	public Class<? extends DravedorRecord> getTableClass() {
		// Resolved through LayerClassLocator by table entity name on every call, not cached.
		return (Class<? extends DravedorRecord>) ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(LayerClassType.Table, tableName);
	}

	private boolean isTemporary() {
		return formDataSourceType == GOT_Property_FormDataSourceType.Temporary;
	}

	// ---------- 可覆盖的处理 ----------

	protected void beforeInitRecord(CommandArg arg, DravedorRecord record) {
	}

	/**
	 * The after-hooks return null by default; doRecordNew, doRecordSave and doRecordDelete pass
	 * whatever they return straight to appendCommandResult.
	 */
	protected CommandResult afterInitRecord(CommandArg arg, DravedorRecord record) {
		return null;
	}

	protected void beforeSaveRecord(CommandArg arg, DravedorRecord record) {
	}

	protected CommandResult afterSaveRecord(CommandArg arg, DravedorRecord record) {
		return null;
	}

	protected void beforeDeleteRecord(CommandArg arg, DravedorRecord record) {
	}

	protected CommandResult afterDeleteRecord(CommandArg arg, DravedorRecord record) {
		return null;
	}

	/**
	 * 执行查询前，可修改查询表
	 */
	protected void beforeExecuteQuery(CommandArg arg, QueryTable queryTable) {
	}

	/**
	 * 执行查询后
	 *
	 * @param dataList 查询结果（记录已转换为Map）
	 */
	protected CommandResult afterExecuteQuery(CommandArg arg, @SuppressWarnings("rawtypes") List dataList) {
		return new CommandResult();
	}

	/**
	 * 数据源组的当前记录变化时（服务端处理）
	 */
	public CommandResult activeRecord(CommandArg arg) {
		return new CommandResult();
	}

	/**
	 * 数据源组的当前记录变化时由客户端直接调用
	 */
	public CommandResult clientActiveRecord(CommandArg arg) {
		return new CommandResult();
	}

	/**
	 * 链接的数据源组的当前记录变化时，默认按新的关联值重新查询
	 */
	public CommandResult linkActive(CommandArg arg) {
		CommandResult result = new CommandResult();
		// The default only asks for the query to be run again; an override replaces that request.
		result.executeQuery();
		return result;
	}

	/**
	 * 附件上传后，由子类保存附件信息
	 */
	public CommandResult attachmentUpload(CommandArg arg, String attachmentName) {
		return new CommandResult();
	}

	public CommandResult attachmentDelete(CommandArg arg, String attachmentName) {
		return new CommandResult();
	}

	public CommandResult attachmentRename(CommandArg arg, String originalName, String destName) {
		return new CommandResult();
	}

	/**
	 * 行列转置的动态列过滤，默认不过滤
	 */
	public List<Object> filterPivotColumns(CommandArg arg, List<Object> pivotColumnValues) {
		return pivotColumnValues;
	}

	/**
	 * 行列转置的动态列排序，默认按值的自然顺序
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Object> sortPivotColumns(CommandArg arg, List<Object> pivotColumnValues) {
		List<Object> values = new ArrayList<>(pivotColumnValues);
		// Sorts a copy, so the caller's list is untouched. Nulls come first, Comparable values are
		// ordered by compareTo and others by toString, e.g. [3, null, 1] becomes [null, 1, 3].
		values.sort((value1, value2) -> value1 == null ? (value2 == null ? 0 : -1)
				: value2 == null ? 1 : value1 instanceof Comparable ? ((Comparable) value1).compareTo(value2)
						: value1.toString().compareTo(value2.toString()));
		return values;
	}

	/**
	 * 行列转置的动态列标签，默认为值本身
	 */
	public String mapPivotColumnLabel(CommandArg arg, Object pivotColumnValue) {
		// String.valueOf turns a null column value into the text "null".
		return String.valueOf(pivotColumnValue);
	}

	// ---------- 数据源组调用的处理 ----------

	public final Object doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg, CommandResult result) {
		DravedorRecord record;
		try {
			// The table class needs a no-argument constructor; any reflection failure becomes an
			// ERPException naming the alias.
			record = getTableClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据源【%s】新建记录错误", alias), e);
		}
		// Runs before init or initAsTempTable, so the hook sees the record before its init step.
		beforeInitRecord(commandArg, record);
		if (isTemporary()) {
			record.initAsTempTable();
		} else {
			record.init();
		}
		// 按当前查询的关联设置关联字段的值
		QueryTable formQuery = queryTable;
		// When the client sent a form query for this alias, it replaces the stored queryTable as
		// the source of relation values.
		if (commandArg != null && commandArg.groups != null && commandArg.groups.get(alias) != null
				&& commandArg.groups.get(alias).getFormQuery() != null) {
			formQuery = commandArg.groups.get(alias).getFormQuery();
		}
		for (QueryRelationItem item : formQuery.queryRelations) {
			if (StringUtils.isBlank(item.fieldName)) {
				continue;
			}
			// Without a related field the item carries a fixed value; otherwise the related
			// field's current value is used.
			String value = StringUtils.isBlank(item.relatedFieldName) ? item.fieldValue : item.relatedFieldValue;
			// Fixed values are always copied, related values only when the query has a
			// parentProperty. Typed items are cast with trimming and fail on bad text, while
			// untyped ones are set as raw strings.
			if (StringUtils.isBlank(item.relatedFieldName) || formQuery.parentProperty != null) {
				DravedorRecordHelper.setFieldValue(record, item.fieldName, item.fieldType == null ? value
						: DataTypeHelper.cast(item.fieldType, value, true, true));
			}
		}
		result.appendCommandResult(afterInitRecord(commandArg, record));
		return record.castToMap();
	}

	public final Object doRecordSave(CommandArg commandArg, Object obj, CommandResult result) {
		// Locks and reloads the database row by recId, then overlays the client's values.
		DravedorRecord record = loadRecord(toMap(obj), true);
		beforeSaveRecord(commandArg, record);
		// Temporary sources skip the database write but still run both hooks.
		if (!isTemporary()) {
			// loadRecord sets recVersion to -1 when no row was found, which selects insert; any
			// other version means update.
			if (record.getRecVersion() == -1) {
				record.insert();
			} else {
				record.update();
			}
		}
		result.appendCommandResult(afterSaveRecord(commandArg, record));
		return record.castToMap();
	}

	public final Object doRecordDelete(CommandArg commandArg, Object obj, CommandResult result) {
		DravedorRecord record = loadRecord(toMap(obj), true);
		beforeDeleteRecord(commandArg, record);
		// Temporary sources skip the delete but still run both hooks.
		if (!isTemporary()) {
			record.delete();
		}
		result.appendCommandResult(afterDeleteRecord(commandArg, record));
		return record.castToMap();
	}

	/**
	 * 放弃客户端修改，重新读取记录
	 *
	 * @return 记录，记录已不存在时返回空列表
	 */
	public final Object doRecordRestore(Object obj) {
		Map<String, Object> map = toMap(obj);
		if (isTemporary()) {
			// Temporary records live only in the client's map, so that map is returned unchanged.
			return map;
		}
		DravedorRecord record = DAOHelper.findByRecId(getTableClass(), DravedorRecordHelper.castLong(map, "recId"));
		// An empty list, not null, marks a record that no longer exists.
		return record == null ? new ArrayList<Object>() : record.castToMap();
	}

	/**
	 * 字段值修改：引用主表的字段校验并格式化新值，再调用modifiedField_字段方法（含方案插件数据源中的方法）
	 */
	public final Object doFieldModified(CommandArg commandArg, String editorName, String fieldName, Object oldValue,
			Object newValue, Object obj, CommandResult result) {
		Class<? extends DravedorRecord> tableClass = getTableClass();
		// Built from the client map by DravedorRecordHelper.castRecord, with no database read or
		// lock here, unlike save and delete.
		DravedorRecord record = DravedorRecordHelper.castRecord(toMap(obj), tableClass);
		DravedorDataType fieldType = DravedorRecordHelper.getFieldType(tableClass, fieldName);
		// castValue converts only null or String values, so a value that already has a typed class
		// passes through unchanged.
		oldValue = castValue(fieldType, oldValue);
		newValue = castValue(fieldType, newValue);
		QueryHqlObject lookup = lookupQho.get(fieldName);
		// The check runs only for a referencing field with non-blank text and an editor that
		// leaves validation on; blank input is stored without a query.
		if (lookup != null && newValue instanceof String && StringUtils.isNotBlank((String) newValue)
				&& validateLookup(editorName)) {
			Map<String, Object> params = new LinkedHashMap<>(lookup.params);
			params.put("value", ((String) newValue).trim());
			// The first row supplies the stored value, so newValue becomes the main table's value
			// rather than the typed text; no row, or a null value, raises a WARN.
			Object value = DAOHelper.getFirstResult(lookup.hql, params);
			if (value == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("字段【%s】引用的数据【%s】不存在", fieldName, newValue));
			}
			newValue = value;
		}
		DravedorRecordHelper.setFieldValue(record, fieldName, newValue);

		Class<?>[] parameterTypes = { CommandArg.class, Object.class, Object.class, DravedorRecord.class,
				DravedorRecord.class, CommandResult.class };
		// E.g. field "a.b" looks for modifiedField_a_b with exactly these six parameter types, and
		// the second record argument is always passed as null.
		Method method = findMethod("modifiedField_" + fieldName.replace('.', '_'), parameterTypes);
		if (method != null) {
			invoke(this, method, commandArg, oldValue, newValue, record, null, result);
		}
		// The namespace is the text before the last dot: for "p.q.f" it is "p.q", and the plugin
		// method is modifiedField_p_q$f.
		String namespace = fieldName.contains(".") ? fieldName.substring(0, fieldName.lastIndexOf('.')) : null;
		FormDataSource solutionPluginDataSource = namespace == null ? null : solutionPluginFormDataSources.get(namespace);
		if (solutionPluginDataSource != null) {
			Method pluginMethod = solutionPluginDataSource.findMethod(String.format("modifiedField_%s$%s",
					namespace.replace('.', '_'), fieldName.substring(namespace.length() + 1)), parameterTypes);
			// The plugin's method runs only when this data source has no method of its own for the
			// field, so the subclass method takes precedence.
			if (pluginMethod != null && method == null) {
				invoke(solutionPluginDataSource, pluginMethod, commandArg, oldValue, newValue, record, null, result);
			}
		}
		return record.castToMap();
	}

	/**
	 * 绑定该字段的字符串控件设置了不校验下拉输入时不校验
	 */
	private boolean validateLookup(String editorName) {
		// A null editor name gives no form item, so validation stays on; only a string editor
		// whose validateLookup is False turns it off.
		GOT_Form.FormDesign.FormItem formItem = editorName == null ? null
				: ObjectContainer.getInstance(GOTManager.class).getForm(formId)
						.getFormDesign().getFormItemByName(editorName);
		return !(formItem instanceof GOT_Form.FormDesign.FormItem_EditorString)
				|| ((GOT_Form.FormDesign.FormItem_EditorString) formItem).getValidateLookup() != GOT_Property_Boolean.False;
	}

	public final FormDataSourceGroupResult doLookup(CommandArg arg, String fieldName, String filterFieldName, String baseFilter,
			Map<String, Object> baseRecord, Object queryObject, boolean dataPaging, int startIndex, int pageSize,
			boolean fromFirst) {
		// A null base record map stays null and reaches the lookup_ hook as null.
		DravedorRecord record = baseRecord == null ? null : DravedorRecordHelper.castRecord(baseRecord, getTableClass());
		return lookup(arg, fieldName, filterFieldName, baseFilter, record, QueryBuilder.getQueryTableFromObject(queryObject),
				dataPaging, startIndex, pageSize, fromFirst);
	}

	/**
	 * 基础记录变化后刷新下拉数据（第一页）
	 */
	public final FormDataSourceGroupResult doLookupRefresh(CommandArg arg, String baseTableName, DravedorRecord baseRecord,
			String filterFieldName, String baseFilter, QueryTable queryTable, String fieldName, boolean dataPaging,
			int pageSize) {
		// Always starts at row 0 with fromFirst true, so the page holding baseFilter can be
		// located.
		return lookup(arg, fieldName, filterFieldName, baseFilter, baseRecord, queryTable, dataPaging, 0, pageSize, true);
	}

	/**
	 * 调用lookup_字段方法（可修改下拉查询或直接给出结果），再执行下拉查询；首页时定位到baseFilter所在页
	 */
	private FormDataSourceGroupResult lookup(CommandArg arg, String fieldName, String filterFieldName, String baseFilter,
			DravedorRecord baseRecord, QueryTable queryTable, boolean dataPaging, int startIndex, int pageSize,
			boolean fromFirst) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		Method method = findMethod("lookup_" + fieldName.replace('.', '_'), CommandArg.class, DravedorRecord.class,
				QueryTable.class, FormDataSourceGroupResult.class);
		if (method != null) {
			// The hook may edit queryTable or fill result.dataResult. A filled dataResult, or a
			// null queryTable, returns the result without running a query.
			invoke(this, method, arg, baseRecord, queryTable, result);
		}
		if (result.dataResult != null || queryTable == null) {
			return result;
		}
		// The start row moves only for a first-page request with paging on, a positive page size,
		// and both a filter field and a filter value given.
		if (dataPaging && startIndex == 0 && fromFirst && StringUtils.isNotBlank(baseFilter) && pageSize > 0
				&& StringUtils.isNotBlank(filterFieldName)) {
			startIndex = locateStartIndex(queryTable, filterFieldName, baseFilter, pageSize);
		}
		QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(queryTable);
		result.groupAlias = queryTable.aliasName;
		// Prefers the output entity alias names, falling back to the plain output names when there
		// are none.
		result.aliasList = new ArrayList<>(queryObject.getOutEntityAliasNames().isEmpty() ? queryObject.names
				: queryObject.getOutEntityAliasNames());
		// Distinct handling is asked for only when the HQL starts with SELECT DISTINCT and there
		// is a single alias.
		boolean isDistinct = queryObject.hql.startsWith("SELECT DISTINCT ") && result.aliasList.size() == 1;
		result.fillResultByExecuteQuery(queryObject, dataPaging, startIndex, pageSize, fromFirst, isDistinct);
		return result;
	}

	/**
	 * @return 字段值等于baseFilter的首条记录所在页的起始行，未找到时为0
	 */
	private static int locateStartIndex(QueryTable queryTable, String filterFieldName, String baseFilter, int pageSize) {
		// Works on a copy so the caller's table keeps its joins, fields, grouping and aggregation;
		// everything not cleared on the copy still applies.
		QueryTable locateTable = queryTable.copy();
		locateTable.queryJoins.clear();
		locateTable.queryFields.clear();
		locateTable.queryGroupBy.clear();
		locateTable.queryAggregation.clear();
		// The row holds RecId at index 0 and the filter field at index 1, which the scan below
		// compares.
		locateTable.queryFields.add(new QueryField(locateTable.aliasName + ".RecId", "recId"));
		locateTable.queryFields.add(new QueryField(locateTable.aliasName + "." + filterFieldName, "filter"));
		QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(locateTable);
		if (QueryHqlObject.NULL_HQL.equals(queryObject.hql)) {
			return 0;
		}
		// Reads at most DAOHelper.getMaxListSize() rows, so a match beyond that is not seen and
		// the result is 0.
		List<?> rows = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject.hql,
				queryObject.params, 0, DAOHelper.getMaxListSize());
		for (int i = 0; i < rows.size(); i++) {
			if (baseFilter.equals(String.valueOf(((Object[]) rows.get(i))[1]))) {
				// Rounds the row index down to a page start, e.g. a match at row 23 with pageSize
				// 10 gives 20.
				return i / pageSize * pageSize;
			}
		}
		return 0;
	}

	public final CommandResult doOpenLookup(String fieldName, CommandArg arg) {
		Method method = findMethod("openLookup_" + fieldName.replace('.', '_'), CommandArg.class);
		// Returns null when the subclass declares no matching openLookup_ method.
		return method == null ? null : (CommandResult) invoke(this, method, arg);
	}

	public final OpenMainFormArg doMainForm(String fieldName, CommandArg commandArg, OpenMainFormArg openMainFormArg) {
		Method method = findMethod("mainForm_" + fieldName.replace('.', '_'), CommandArg.class, OpenMainFormArg.class);
		return method == null ? null : (OpenMainFormArg) invoke(this, method, commandArg, openMainFormArg);
	}

	/**
	 * 数据提示：dataTip_字段方法的返回值；引用主表的字段默认为主表记录的各字段值
	 *
	 * @param arg argObject为字段值或记录（Map）
	 */
	public final String doDataTip(String fieldName, CommandArg arg) {
		Method method = findMethod("dataTip_" + fieldName.replace('.', '_'), CommandArg.class);
		if (method != null) {
			// A subclass dataTip_ method takes precedence over the default main-table tip.
			return (String) invoke(this, method, arg);
		}
		QueryHqlObject dataTip = dataTipQho.get(fieldName);
		Object value = arg == null ? null : arg.argObject;
		if (value instanceof Map) {
			// Map keys are looked up with StringHelper.lowerFirst applied to the field name.
			value = ((Map<?, ?>) value).get(StringHelper.lowerFirst(fieldName));
		}
		if (dataTip == null || value == null || StringUtils.isBlank(value.toString())) {
			return "";
		}
		Map<String, Object> params = new LinkedHashMap<>(dataTip.params);
		params.put("value", value.toString().trim());
		// The tip query selects the whole entity, so its first result is cast to DravedorRecord.
		DravedorRecord record = (DravedorRecord) DAOHelper.getFirstResult(dataTip.hql, params);
		if (record == null) {
			return "";
		}
		StringBuilder tip = new StringBuilder();
		// The table entity is found from the record's runtime class, so the listed fields are
		// those of that class's registered table.
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, ObjectContainer.getInstance(
						LayeredGOTEntityManager.class).getEntityName(record.getClass()));
		for (GOT_Table.TableField tableField : table.getTableFields()) {
			if (!SYSTEM_FIELDS.contains(tableField.getName())) {
				// Adds one "label：value" line per non-system field, in table-field order, joined
				// by newlines.
				tip.append(tip.length() == 0 ? "" : "\n").append(tableField.getLabel()).append("：")
						.append(StringUtils.defaultString(String.valueOf(
								DravedorRecordHelper.getFieldValue(record, tableField.getName()))));
			}
		}
		return tip.toString();
	}

	private Object castValue(DravedorDataType fieldType, Object value) {
		// With a null field type, or a value that is not a String, the value is returned
		// unchanged. Strings and null are cast with throwException true, so bad text fails.
		return fieldType != null && (value == null || value instanceof String)
				? DataTypeHelper.cast(fieldType, (String) value, false, true)
				: value;
	}

	/**
	 * 读取客户端记录对应的数据库记录并设置客户端的值，数据库中不存在时为新记录
	 */
	private DravedorRecord loadRecord(Map<String, Object> map, boolean forUpdate) {
		Class<? extends DravedorRecord> tableClass = getTableClass();
		long recId = DravedorRecordHelper.castLong(map, "recId");
		// Temporary sources never read the database, so they always get a fresh record.
		DravedorRecord record = isTemporary() ? null : DAOHelper.findByRecId(tableClass, recId, forUpdate);
		if (record == null) {
			try {
				record = tableClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("数据源【%s】构建记录错误", alias), e);
			}
			record.setRecId(recId);
			// recId comes from the client, and recVersion -1 marks the record as unsaved for
			// doRecordSave.
			record.setRecVersion(-1);
		}
		// Client values are applied last, over whatever the database row held.
		record.cast(map);
		return record;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> toMap(Object obj) {
		// Null fails here as well, since null is never an instance of Map.
		if (!(obj instanceof Map)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据源【%s】的记录数据无效：%s", alias, obj));
		}
		return (Map<String, Object>) obj;
	}

	/**
	 * 在数据源子类（不含FormDataSource本身）中查找方法，含非public方法
	 */
	private Method findMethod(String name, Class<?>... parameterTypes) {
		for (Class<?> cls = getClass(); cls != FormDataSource.class; cls = cls.getSuperclass()) {
			try {
				// getDeclaredMethod needs the exact parameter types, so a hook with another
				// signature is not found; the first class in the walk that declares it wins.
				Method method = cls.getDeclaredMethod(name, parameterTypes);
				// Lets protected and private hooks declared in subclasses be invoked.
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// 继续查找父类
			}
		}
		return null;
	}

	private Object invoke(Object target, Method method, Object... args) {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			// A hook's ERPException propagates unchanged, so a WARN stays a WARN; other failures
			// are wrapped as ERROR naming the alias and method.
			if (t instanceof ERPException) {
				throw (ERPException) t;
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据源【%s】方法%s执行错误", alias, method.getName()), t);
		} catch (IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据源【%s】方法%s执行错误", alias, method.getName()), e);
		}
	}
}
