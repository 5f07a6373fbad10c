/*
 * Groups a main form data source with the sources joined to it, and runs the group's record
 * commands and queries. initQueryTable walks the sources list from the main source to build a
 * QueryTable tree with order by, join mode, relation items, aggregations and child joins.
 * fixRelationParent and initAliasList both read that tree, so initQueryTable must run first.
 * Record new, save, delete, restore and field-modified calls hand each record to the main source
 * and report the aliases of the returned data. executeQuery turns a query object into HQL, adds
 * RecId/RecVersion and pivot columns for aggregate and pivot sources, runs it, converts records to
 * maps, and applies the main source's data methods and after-query hook.
 */
package dravedor.erp.gotmodel.form.datasource;

import edu.emory.mathcs.backport.java.util.Arrays;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.form.datasource.BeforeExecuteQueryEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormDataSourceType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_JoinType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryAggregationItem;
import dravedor.erp.gotmodel.query.QueryAggregationType;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryField;
import dravedor.erp.gotmodel.query.QueryGroupByItem;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryParentProperty;
import dravedor.erp.gotmodel.query.QueryRelation1N;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryTableStatus;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.gotmodel.table.RecordUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Holds one main data source plus the form's other sources. Any FormDataSource in sources whose
 * joinSource is another source becomes a child join of that source's QueryTable.
 */
public class FormDataSourceGroup {
	
	QueryTable baseQueryTable;
	public FormDataSource mainSource;
	/**
	 * Every source considered for joins. initQueryTable scans the whole list at each level of the
	 * tree, so the list's order sets the order of each node's queryJoins.
	 */
	public ArrayList<FormDataSource> sources = new ArrayList<FormDataSource>();
	public String groupAlias;
	public String linkType;
	public FormDataSources formDataSources;	
	public FormDataSourceGroup linkGroup;	
	/**
	 * Root of the QueryTable tree built from mainSource. It is null until initQueryTable runs, and
	 * both fixRelationParent and initAliasList dereference it.
	 */
	public QueryTable queryTable;
	/**
	 * Aliases of the output tables in the tree, depth first from the root. executeQuery hands this
	 * same list object to its result and may clear it in place.
	 */
	public ArrayList<String> aliasList;	

	public void initQueryTable()
	{
		// Builds the tree from the main source with no parent, so the root's parentProperty starts
		// out null.
		queryTable = initQueryTable(mainSource,null);
	}
	
	/**
	 * 修正节点的parent信息
	 */
	public void fixRelationParent()
	{
		// Only a root that has no parent is changed; a parent set by initQueryTable is kept. The
		// root is linked to the QueryTable of the main source's join source, which must already
		// have been built, or it stays null.
		if(queryTable.parentProperty == null )
		{
			if(mainSource.joinSource != null )
			{
				QueryTable qt = mainSource.joinSource.queryTable;
				if(qt != null )
				{
					queryTable.parentProperty = new QueryParentProperty(qt);
				}
				else
				{
					queryTable.parentProperty = null;
				}
			}
		}
		
	}
	
	/**
	 * 设置 AliasList	
	 */	
	public final void initAliasList()
	{
		// Each call replaces any previous list with a fresh one.
		aliasList = new ArrayList<String>();		
		setAliasList(aliasList,queryTable);
	}

	private void setAliasList(ArrayList<String> list, QueryTable queryTable) 
	{
		// A non-output table adds nothing and stops the descent, so joins beneath an exist or
		// not-exist join are left out too. Example: root A with inner join B and exist join C
		// gives [A, B].
		if(queryTable.output)
		{
			list.add(queryTable.aliasName);
			if (queryTable.queryJoins != null) {
				for (QueryTable qt : queryTable.queryJoins) {
					setAliasList(list, qt);
				}
			}
		}
	}
	
	/**
	 * Creates a QueryTable for the given source, stores it on that source, and recurses into every
	 * source joined to it. parent is the QueryTable of the source this one joins to, or null for
	 * the root.
	 */
	private QueryTable initQueryTable(FormDataSource formDataSource,QueryTable parent)
	{
		formDataSource.queryTable = new QueryTable();
		formDataSource.queryTable.tableId = formDataSource.tableId;
		formDataSource.queryTable.tableName = formDataSource.tableName;
		formDataSource.queryTable.aliasName = formDataSource.alias;
		// Temporary sources mark their table as temporary, and every table starts with status
		// Open.
		formDataSource.queryTable.isTempTable = (formDataSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary); 
		formDataSource.queryTable.status = QueryTableStatus.Open; 
		
		// 计算节点的Output
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formDataSource.formId);
		// The form and node are looked up by the source's formId and id, so the model must contain
		// both.
		GOT_Form.FormDataSource formDataSourceNode = form.getFormDataSource(formDataSource.id);
		// Root nodes and inner or left joins produce output columns; other join types, such as
		// exist or not-exist, only filter. A node that is not a root is cast to
		// FormDataSourceJoin, so any other node type fails with ClassCastException.
		if(formDataSourceNode instanceof GOT_Form.FormDataSourceRoot )
		{
			formDataSource.queryTable.output = true;
		}
		else
		{
			GOT_Form.FormDataSourceJoin formDataSourceJoin = (GOT_Form.FormDataSourceJoin)formDataSourceNode;
			if(formDataSourceJoin.getJoinType() == GOT_Property_JoinType.InnerJoin || formDataSourceJoin.getJoinType() == GOT_Property_JoinType.LeftJoin)
			{
				formDataSource.queryTable.output = true;
			}
			else
			{
				formDataSource.queryTable.output = false;
			}
			
		}
		
		// 设置OrderBy
		if (formDataSource.isMain()) {
			
			// Only the main source reads order by. It is cast to FormDataSourceRoot, and its
			// default order-by index adds one QueryOrderByItem per index item, in index order.
			GOT_Form.FormDataSourceRoot formDataSourceRoot = (GOT_Form.FormDataSourceRoot) formDataSourceNode;
			boolean reverse = formDataSourceRoot.isReverse();
			
			// 获取关联表的的defaultOrderBy索引指定字段
			GOT_Table refTable = formDataSourceRoot.getRefTable();
			GOT_Table.TableIndex defaultOrderBy = formDataSourceRoot.getDefaultOrderByRefTableIndex();
			List<GOT_Table.TableIndex.TableIndexItem> indexItems = defaultOrderBy.getIndexItems();
			for(GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems) {
				GOT_Table.TableField refTableField = tableIndexItem.getRefTableField();
				QueryOrderByItem qobi = new QueryOrderByItem();
				qobi.tableId = refTable.getId();
				qobi.fieldId = refTableField.getId();
				String arrayItem = tableIndexItem.getArrayItem();
				if (StringUtils.isNotBlank(arrayItem)) {
					// An array item gives a dotted name, so field X with array item Y becomes X.Y.
					qobi.fieldName = refTableField.getName() + "." + arrayItem;
				} else {
					qobi.fieldName = refTableField.getName();
				}
				// Component fields come back as TypeString from getFieldType.
				qobi.fieldType = getFieldType(qobi.tableId, qobi.fieldId);
				
				final String sortOrder = tableIndexItem.getSortOrder().name();
				// reverse为true时翻转索引的排序方向，否则沿用索引的排序方向
				if ("DESC".equals(sortOrder)) {
					if(reverse) {
						qobi.orderBy = QueryOrderByType.ASC;
					} else {
						qobi.orderBy = QueryOrderByType.DESC;
					}
				} else {
					if(reverse) {
						qobi.orderBy = QueryOrderByType.DESC;
					} else {
						qobi.orderBy = QueryOrderByType.ASC;
					}
				}

				formDataSource.queryTable.queryOrderBy.add(qobi);
			}
		}
		
		// 设置关联方式 - 无关联方式为None
		String joinType = formDataSource.joinType;
		// Empty and the Passive, Delayed and Active modes all map to None. Any other string must
		// equal a QueryRelationJoinMode constant name, or valueOf throws IllegalArgumentException.
		if ("".equals(joinType) || "Passive".equals(joinType) || "Delayed".equals(joinType) || "Active".equals(joinType)) {
			joinType = "None";
		}
		formDataSource.queryTable.relationJoinMode = QueryRelationJoinMode.valueOf(joinType);		


		// 设置关联是1:n还是m:1
		if( formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.None || 
				formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin || 
				formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin 

				)
		{
			// None, inner and left joins are many-to-one from this table to its parent. Exist and
			// not-exist joins are one-to-many, and any other mode throws.
			formDataSource.queryTable.relation1N = QueryRelation1N.ManyToOne ;
		}
		else if(formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin || formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin)
		{
			formDataSource.queryTable.relation1N = QueryRelation1N.OneToMany;
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN,"QueryRelationJoinMode未定义");
		}
		
		// 设置Parent
		if( parent == null )
		{
			// Links the node to its parent's QueryTable. Only the root gets null here, and
			// fixRelationParent may fill it in later.
			formDataSource.queryTable.parentProperty = null;
		}
		else
		{
			formDataSource.queryTable.parentProperty = new QueryParentProperty(parent);
		}
		
		
		// 设置queryRelation
		List<GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem> formDataSourceRelationItems = formDataSourceNode.getFormDataSourceRelationItems();
		for(GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem formDataSourceRelationItem:formDataSourceRelationItems)
		{
			// Each relation item adds one QueryRelationItem. The item is added to the list before
			// it is filled, and an unknown item type throws after that entry was added.
			QueryRelationItem item = new QueryRelationItem();
			formDataSource.queryTable.queryRelations.add(item);
			// Normal items compare a field of this table with a field of the parent table, so both
			// sides are filled and both values stay empty.
			if(formDataSourceRelationItem instanceof GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal)
			{
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal formDataSourceRelationItemNormal = (GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal)formDataSourceRelationItem;
				GOT_Table.TableField refTableField = formDataSourceRelationItemNormal.getRefTableField();
				item.tableId = refTableField.getTable().getId();
				item.fieldId = refTableField.getId();
				item.fieldType = getFieldType(item.tableId, item.fieldId);
				// 关联表字段是数组类型，使用配置的字段名称，例如LedgerDim1；其他使用字段名称，例如LedgerDim
				if (refTableField.getDravedorDataType() == DravedorDataType.TypeComponent
						&& formDataSourceRelationItemNormal.getFieldName().startsWith(refTableField.getName())) {
					item.fieldName = formDataSourceRelationItemNormal.getFieldName();
				} else {
					item.fieldName = refTableField.getName();
				}
				item.fieldValue = "";

				GOT_Table.TableField parentTableField = formDataSourceRelationItemNormal.getRefParentTableField();
				// Fails at once, naming the data source and relation item ids, when the parent
				// field reference cannot be resolved.
				Objects.requireNonNull(parentTableField, String.format("数据源【%s】RelationItem【%s】ParentTableField关联错误", formDataSourceNode.getId(), formDataSourceRelationItemNormal.getId()));
				item.relatedTableId = parentTableField.getTable().getId();
				item.relatedFieldId = parentTableField.getId();
				// 关联表字段是数组类型，使用配置的字段名称，例如LedgerDim1；其他使用字段名称，例如LedgerDim
				if (parentTableField.getDravedorDataType() == DravedorDataType.TypeComponent
						&& formDataSourceRelationItemNormal.getParentFieldName().startsWith(parentTableField.getName())) {
					item.relatedFieldName = formDataSourceRelationItemNormal.getParentFieldName();
				} else {
					item.relatedFieldName = parentTableField.getName();
				}
				item.relatedFieldValue = "";
				
			}
			else if(formDataSourceRelationItem instanceof GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed)
			{
				// Fixed items compare a field of this table with the constant from the
				// configuration; the related side stays empty.
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed formDataSourceRelationItemFixed = (GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed)formDataSourceRelationItem;
				GOT_Table.TableField refTableField = formDataSourceRelationItemFixed.getRefTableField();
				item.tableId = refTableField.getTable().getId();
				item.fieldId = refTableField.getId();
				item.fieldType = getFieldType(item.tableId, item.fieldId);
				item.fieldName = refTableField.getName();
				item.fieldValue = formDataSourceRelationItemFixed.getValue();
				item.relatedTableId = "";
				item.relatedFieldId = "";
				item.relatedFieldName = "";
				item.relatedFieldValue = "";
			}
			else if(formDataSourceRelationItem instanceof GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed)
			{
				// Parent-fixed items compare a field of the parent table with a constant, so only
				// the related side is filled and fieldType comes from the parent field.
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed formDataSourceRelationItemParentFixed = (GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed)formDataSourceRelationItem;
				item.tableId = "";
				item.fieldId = "";
				item.fieldName = "";
				item.fieldValue = "";
				
				GOT_Table.TableField parentTableField = formDataSourceRelationItemParentFixed.getRefParentTableField();
				item.relatedTableId = parentTableField.getTable().getId();
				item.relatedFieldId = parentTableField.getId();
				item.fieldType = getFieldType(item.relatedTableId, item.relatedFieldId);
				item.relatedFieldName = parentTableField.getName();
				item.relatedFieldValue = formDataSourceRelationItemParentFixed.getValue();
				
			}
			else
			{
				throw new ERPException(ERPExceptionType.WARN, "FormDataSourceRelationItem.@type未定义");
			}
		}
		
		// The check reads mainSource, not the node being built. In an aggregate group, every table
		// in the tree gets an aggregation item for each field that has an aggregate type and is
		// not a component type.
		if(mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Aggregate )
		{
			List<GOT_Form.FormDataSource.FormDataSourceField> formDataSourceFields = formDataSourceNode.getDataSourceFields();
			for(GOT_Form.FormDataSource.FormDataSourceField formDataSourceField:formDataSourceFields)
			{
				QueryAggregationType queryAggregationType = formDataSourceField.getAggregateType();
				if(	queryAggregationType != null && formDataSourceField.getDataType() != DravedorDataType.TypeComponent)
				{
					formDataSource.queryTable.createAggregationItem(queryAggregationType, formDataSourceField.getName());

				}
			}

		}		
		
		// Children are the sources whose joinSource is this exact instance and whose join type is
		// one of the four real joins. Each is built with this node as parent and appended to
		// queryJoins, so the recursion builds the whole tree depth first.
		for(FormDataSource _formDataSource:this.sources)
		{
			if(_formDataSource.joinSource == formDataSource && ("InnerJoin".equals(_formDataSource.joinType) || "ExistJoin".equals(_formDataSource.joinType) || "NotExistJoin".equals(_formDataSource.joinType) || "LeftJoin".equals(_formDataSource.joinType) ))
			{
				QueryTable joinQueryTable = initQueryTable(_formDataSource,formDataSource.queryTable);
				formDataSource.queryTable.queryJoins.add(joinQueryTable);
			}
			
			
		}
		return formDataSource.queryTable;
	}
	

	/**
	 * 根据表字段ID获取对应的Query字段类型
	 * @param tableId 表ID
	 * @param fieldId 表字段ID
	 * @return 字段类型
	 */
	private DravedorDataType getFieldType(String tableId, String fieldId) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Table table = gotManager.getTable(tableId);
		GOT_Table.TableField tableField = table.getTableField(fieldId);
		DravedorDataType dataType = tableField.getDravedorDataType();
		// Component fields are reported as TypeString; every other type is returned unchanged.
		if (dataType == DravedorDataType.TypeComponent) {
			dataType = DravedorDataType.TypeString;
		}
		return dataType;
	}
    
	/**
	 * 创建记录
	 * @param commandArg
	 * @param arg
	 * @return FormDataSourceGroupResult 结果对象，含aliasList
	 */
	public final FormDataSourceGroupResult doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg)
	{ 		
		// The result copies groupAlias from the argument, and recordCounts is always reported as
		// 1.
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;		
		// The main source creates the record between ttsbegin and ttscommit; if it throws,
		// ttscommit is not reached.
		DravedorSession.ttsbegin();
		Object obj = mainSource.doRecordNew(commandArg, arg, result.commandResult);
		DravedorSession.ttscommit();
		result.dataResult = obj;
		// A null record yields a null alias list. Otherwise the aliases come from the single
		// returned object, so a DravedorRecord gives [groupAlias].
		if(result.dataResult == null )
		{
			result.aliasList = null;
		}
		else
		{
			List<Object> listResult = new ArrayList<Object>();
			listResult.add(result.dataResult);
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}		
		result.recordCounts = 1;
		return result;
	}
	
	/**
	 * 保存记录
	 * @param commandArg CommandArg
	 * @param arg FormDataSourceGroupArg
	 * @return FormDataSourceGroupResult
	 */
	public final FormDataSourceGroupResult doRecordSave(CommandArg commandArg, FormDataSourceGroupArg arg)
	{		
		
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;

		// More than one record is rejected. Zero records skip the save and return null data and
		// aliases.
		if(arg.recordCounts > 1 )
		{
			throw new ERPException(ERPExceptionType.WARN, "目前不支持多条记录的保存");
		}

		if (arg.recordCounts > 0) {
			// arg.arg is cast to a map whose values are the records to save; the keys are ignored.
			Map<String, Object> map = (Map<String, Object>) arg.arg;
			
			List<Object> listResult = new ArrayList<Object>();			
			// All saves run inside one ttsbegin/ttscommit pair, and tasks from the main source
			// collect in result.commandResult.
			DravedorSession.ttsbegin();
			for (Object obj : map.values()) {
				listResult.add(this.mainSource.doRecordSave(commandArg, obj, result.commandResult));
			}
			DravedorSession.ttscommit();

			result.dataResult = listResult;
			// The alias list is derived from the first saved result only.
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}
		else
		{
			result.dataResult = null;
			result.aliasList = null;

		}
		result.recordCounts = arg.recordCounts;
		return result;
	}
	
	/**
	 * 删除记录
	 * @param commandArg
	 * @param arg	FormDataSourceGroupArg.arg 的参数类型为 Map<String,Object>
	 * @return
	 */
	public final FormDataSourceGroupResult doRecordDelete(CommandArg commandArg, FormDataSourceGroupArg arg)
	{		
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;

		// Unlike save, any positive count is accepted. Each map value is deleted by the main
		// source inside one ttsbegin/ttscommit block.
		if (arg.recordCounts > 0) {
            Map<String, Object> map = (Map<String, Object>) arg.arg;
			
			List<Object> listResult = new ArrayList<Object>();			
			DravedorSession.ttsbegin();
			for (Object obj : map.values()) {
				listResult.add(mainSource.doRecordDelete(commandArg, obj, result.commandResult));
			}
			DravedorSession.ttscommit();

			result.dataResult = listResult;
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}
		else
		{
			result.dataResult = null;
			result.aliasList = null;

		}
		result.recordCounts = arg.recordCounts;
		return result;
	}
	
	/**
	 * 恢复记录
	 * @param arg arg.arg的类型为Map<String,Object>，其值为需要被恢复的记录
	 * @return
	 */
	public final FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg)
	{
		
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		// The map is cast before the count check, so arg.arg must be a map or null even when
		// nothing is restored.
		Map<String, Object> map = (Map<String, Object>) arg.arg;
		
		if (arg.recordCounts > 0) {
			List<Object> listResult = new ArrayList<Object>();			
			for (Object obj : map.values()) {
				// A restore may return a list of records, which is flattened into the result and
				// sets arg.recordCounts to that list's size; the last list seen wins. A single
				// object is added as is and leaves the count unchanged. Example: one entry that
				// restores three records reports recordCounts 3.
				Object _obj = mainSource.doRecordRestore(obj);
				if (_obj instanceof List) {
					List<?> _list = (List<?>)_obj;
					listResult.addAll(_list);
					arg.recordCounts = _list.size();
					
				} else {
					listResult.add(_obj);
				}
			}
			result.dataResult = listResult;
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}
		else
		{
			result.dataResult = null;
			result.aliasList = null;
		}
		
		result.recordCounts = arg.recordCounts;
		return result;
		
	}		
	
	/**
	 * 获取字段的datatip
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	public final String doDataTip( String fieldName, CommandArg arg)
	{
		// The datatip comes from the main source alone.
		return mainSource.doDataTip(fieldName,arg);
	}
	
	
	/**
	 * 字段的查找
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	public final CommandResult doOpenLookup( String fieldName, CommandArg arg)
	{
		// The lookup is opened by the main source alone.
		return mainSource.doOpenLookup(fieldName,arg);
	}
	

	/**
	 * 主控制卡字段的查找
	 * @param fieldName
	 * @param commandArg
	 * @param openMainFormArg
	 * @return
	 */
	public final OpenMainFormArg doMainForm( String fieldName, CommandArg commandArg, OpenMainFormArg openMainFormArg)
	{
		// The main source alone fills and returns the main-form argument.
		return mainSource.doMainForm(fieldName,commandArg,openMainFormArg);
	}
	


	/**
	 * 字段值发生变化时调用
	 * @param editorName	组件名称
	 * @param fieldName	字段名称		
	 * @param oldValue	原始值
	 * @param newValue	变化后的值
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doFieldModified(String editorName, String fieldName, Object oldValue,
			Object newValue, CommandArg commandArg, FormDataSourceGroupArg arg) {
		
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		// Exactly one record is required; any other count throws before the map is read.
		if (arg.recordCounts != 1) {
			throw new ERPException(ERPExceptionType.WARN, "当执行fieldModified时，recordCounts必须为1");
		}
		
		Map<String, Object> map = (Map<String, Object>) arg.arg;
		List<Object> listResult = new ArrayList<Object>();

		for (Object obj : map.values()) {
			// The main source applies the change to each map value and returns the updated data.
			// Its queued client tasks go into result.commandResult.
			listResult.add(this.mainSource.doFieldModified(commandArg, editorName, fieldName, oldValue, newValue, obj, result.commandResult));
		}

		// Runs after the modification, so client commands queued by it can turn off
		// autoSaveRecord.
		calcIsAutoSaveRecord(result);		
		result.dataResult = listResult;
		if (result.dataResult == null) {
			result.aliasList = null;
		} else {
			result.aliasList = getAliasList(listResult, result.groupAlias);
		}
		result.recordCounts = 1;

		return result;
	}
	
	/**
	 * 查询关联表
	 * @param arg
	 * @param fieldName
	 * @param filterFieldName
	 * @param baseFilter
	 * @param baseRecord	Map<String,Object>形式的记录
	 * @param queryObject
	 * @param dataPaging
	 * @param pageSize
	 * @return
	 */
	public final FormDataSourceGroupResult doLookup(CommandArg arg, String fieldName, String filterFieldName,
			String baseFilter, Object baseRecord, Object queryObject,boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
		// baseRecord is cast to a map here; the other arguments, including the paging settings,
		// are passed through unchanged.
		return  mainSource.doLookup(arg,fieldName,filterFieldName,baseFilter,(Map<String, Object>) baseRecord,queryObject,dataPaging, startIndex, pageSize,fromFirst);
	}
	
	public final FormDataSourceGroupResult doLookupRefresh(CommandArg arg, String baseTableName,
			DravedorRecord baseRecord, String filterFieldName, String baseFilter, QueryTable queryTable, String fieldName,
			boolean dataPaging, int pageSize) {
		// Unlike doLookup, the base record arrives as a DravedorRecord and paging has no start
		// index.
		return  mainSource.doLookupRefresh(arg, baseTableName, baseRecord, filterFieldName, baseFilter, queryTable, fieldName, dataPaging, pageSize);
		
	}
	/**
	 * 执行查询,需支持Join
	 * @param arg
	 * @param obj  		查询对象
	 * @param dataPaging
	 * @param pageSize
	 * @return
	 */
	public final FormDataSourceGroupResult executeQuery(CommandArg arg,Object obj,boolean dataPaging, int startIndex, int pageSize, boolean fromFirst)
	{
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = groupAlias;
		// The result holds the group's own aliasList object, so changes made through
		// result.aliasList below change the field too.
		result.aliasList = aliasList;
		
		// 根据QueryObject生成QueryTable
		QueryTable queryTable = QueryBuilder.getQueryTableFromObject(obj);
		// 若为聚集类型或行列转换类型，则查询数据时增加单据约定字段的处理
		GOT_Property_FormDataSourceType dataSourceType =  mainSource.getFormDataSourceType();
		// Aggregate sources drop any group by from the query object but keep its aggregation
		// items. Pivot sources also drop aggregation and order by. Both then get RecId and
		// RecVersion aggregation items if they are missing.
		if (dataSourceType == GOT_Property_FormDataSourceType.Aggregate) {
			queryTable.queryGroupBy = new ArrayList<>();			
			// 确保单据约定RecId、RecVersion字段
			ensureRecordConvention(queryTable);
		} else if(dataSourceType == GOT_Property_FormDataSourceType.Pivot) {
			queryTable.queryAggregation = new ArrayList<QueryAggregationItem>();
			queryTable.queryGroupBy = new ArrayList<QueryGroupByItem>();
			queryTable.queryOrderBy = new ArrayList<QueryOrderByItem>();
			
			// 确保单据约定RecId、RecVersion字段
			ensureRecordConvention(queryTable);
		}

		// 发布查询前事件
		ApplicationEventHelper.publishApplicationEvent(new BeforeExecuteQueryEvent(mainSource.formId, mainSource.id, arg, queryTable));
		// 执行查询前函数
		mainSource.beforeExecuteQuery(arg,queryTable);

		// HQL is built here for the plain case; the pivot branches rebuild it after changing
		// queryTable.
		QueryHqlObject queryObject=QueryBuilder.createQueryHqlObject(queryTable);
		String hql = queryObject.hql;
		if(mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Aggregate || mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Pivot)
		{
			// For aggregate and pivot sources, rows are reported under the group alias alone. This
			// clears the shared list in place, so [Sales, Item] becomes [Sales] on the field as
			// well.
			result.aliasList.clear();
			result.aliasList.add(groupAlias);				
		}

		// The builder's #null# marker means no query should run, and the else branch then returns
		// an empty list with zero records.
		if (!"#null#".equals(hql)) {
			if (mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Pivot) {
				// 行列转置获取动态列，并执行行列转置查询
				List<Map<String, Object>> pivotColumns = new ArrayList<>();
				// 行列转置取动态列，应用pivotCoulmn分组取属性值
				QueryTable qt_pivotColumn = queryTable.copy();
				LinkedList<QueryTable> qtList = new LinkedList<QueryTable>();
				qtList.add(qt_pivotColumn);
				while(!qtList.isEmpty()){  
					QueryTable qt = qtList.pollFirst();
					qt.queryAggregation.clear();
					qt.queryGroupBy.clear();
					qt.queryOrderBy.clear();
					qtList.addAll(qt.queryJoins);
				}
				
				qt_pivotColumn.createGroupByItem(mainSource.getPivotColumn());
				QueryHqlObject pivotColumnQueryObject = QueryBuilder.createQueryHqlObject(qt_pivotColumn);
				List<Object> pivotColumnValueObjects = DAOHelper.getPropertiesList(pivotColumnQueryObject.hql, pivotColumnQueryObject.params);
				// The main source may drop and reorder those values before they become columns.
				pivotColumnValueObjects = mainSource.filterPivotColumns(arg, pivotColumnValueObjects);			
				pivotColumnValueObjects = mainSource.sortPivotColumns(arg, pivotColumnValueObjects);
				ListIterator<Object> iterator = pivotColumnValueObjects.listIterator();
				while (iterator.hasNext()) {
					Object valuesObject = iterator.next();
					// Null values and blank strings produce no column.
					if (valuesObject == null || (valuesObject instanceof String && StringUtils.isBlank(((String) valuesObject)))) {
						continue;
					}
					Map<String, Object> pivotValueItem = new HashMap<>();
					String columnLabel = mainSource.mapPivotColumnLabel(arg, valuesObject);
					// Each kept value needs a non-blank label from mapPivotColumnLabel; a blank
					// label aborts the query.
					if (StringUtils.isBlank(columnLabel)) {
						throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】行列转置列标签不允许为空", mainSource.formId));
					}
					pivotValueItem.put("columnLabel", columnLabel);
					pivotValueItem.put("columnValue", valuesObject);
					// The column key comes from the label's hash: label "ab" has hashCode 3105 and
					// gives alias_3105. BigDecimal.abs keeps the key positive even for
					// Integer.MIN_VALUE, where Math.abs would stay negative. Labels with equal
					// hashes share a key.
					pivotValueItem.put("dataKey", "alias_" + BigDecimal.valueOf(columnLabel.hashCode()).abs().toString());
					pivotColumns.add(pivotValueItem);
				}
				
				// Concat pivots are assembled in memory from full records. Other aggregate types
				// are pushed into the HQL as conditional aggregate columns in the else branch.
				if (mainSource.getPivotAggregatedType() == QueryAggregationType.Concat) {
					// 若为连接行列转置：
					// 1、创建queryobject，数据输出为所有输出表的完整记录，保留每个输出表配置的GroupBy，保存于map中（key为表别名，value为GroupBy分组列表）；
					// 2、清空所有表配置的属性和函数（select、queryFields），清空所有输出表配置的GroupBy；
					LinkedList<QueryTable> list = new LinkedList<QueryTable>();
					list.add(queryTable);
					while(!list.isEmpty()){  
						QueryTable qt = list.pollFirst();
						qt.queryFields.clear();
						qt.queryAggregation.clear();
						list.addAll(qt.queryJoins);
					}
					
					Map<String, List<QueryGroupByItem>> groupBys = new LinkedHashMap<>();
					LinkedList<QueryTable> queryTables = new LinkedList<QueryTable>();
					queryTables.add(queryTable);
					while(!queryTables.isEmpty()){  
						QueryTable qt = queryTables.pollFirst();
						// Group-by lists of output tables are saved per alias and then cleared, so
						// the query returns every matching row and the grouping is redone here.
						// Tables without a group by get no entry.
						if (qt.output) {
							qt.queryFields.clear();
							qt.queryAggregation.clear();
							if (!qt.queryGroupBy.isEmpty()) {
								groupBys.put(qt.aliasName, new ArrayList<QueryGroupByItem>());
								groupBys.get(qt.aliasName).addAll(Arrays.asList(qt.queryGroupBy.toArray(new QueryGroupByItem[qt.queryGroupBy.size()])));
								qt.queryGroupBy.clear();
							}
						}
						queryTables.addAll(qt.queryJoins);
					}
					
					// 3、创建map用于保存数据汇总结果；
					Map<String, Map<String, Object>> dataMaps = new LinkedHashMap<>();					
					// 4、执行查询并汇总数据：
					queryObject = QueryBuilder.createQueryHqlObject(queryTable);
					// ① 判断queryobject的query结果记录数；
					boolean dataOverflow = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject.hql, queryObject.params, DAOHelper.getMaxListSize() + 1, 1).size() > 0;

					if(dataOverflow)
					{
						throw new ERPException(ERPExceptionType.WARN, String.format("Form【%s】行列转置数据记录数超出限制", mainSource.formId));
					}
					// ② 查询并遍历queryobject的每行数据；
					ListIterator<?> iterator2 = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject.hql, queryObject.params, 0, DAOHelper.getMaxListSize()).listIterator();
					// ③ 以每行数据的GroupBy字段值作为唯一键，将每条数据与dataMaps进行比对，如不存在则创建对应的新dataMap；
					while (iterator2.hasNext()) {
						Object dataObject = iterator2.next();
						// A bare record row belongs to the first output alias. Its group-by
						// values, each followed by @, form the row key, so Customer C1 and Year 7
						// give C1@7@. With no group by the key is empty, and every row folds into
						// one map.
						if (dataObject instanceof DravedorRecord) {
							DravedorRecord record = (DravedorRecord) dataObject;
							String entityAliasName = (String) queryObject.getOutEntityAliasNames().get(0);
							List<QueryGroupByItem> groupByItems = groupBys.get(entityAliasName);
							StringBuilder dataKeyBuilder = new StringBuilder();
							if (groupByItems != null && !groupByItems.isEmpty()) {
								for (QueryGroupByItem queryGroupByItem : groupByItems) {
									Object value = DravedorRecordHelper.getFieldValue(record, queryGroupByItem.fieldName);
									dataKeyBuilder.append(value).append("@");
								}
							}
							
							if (!dataMaps.containsKey(dataKeyBuilder.toString())) {
								// A new key starts a map holding the group-by values, an empty
								// string for every pivot column, a RecId from the temporary RecId
								// manager, and RecVersion 1.
								Map<String, Object> dataMap = new HashMap<>();
								if (groupByItems != null) {
									for (QueryGroupByItem queryGroupByItem : groupByItems) {
										Object value = DravedorRecordHelper.getFieldValue(record, queryGroupByItem.fieldName);
										dataMap.put(StringHelper.lowerFirst(queryGroupByItem.fieldName), value);
									}
								}
								// 初始化动态列的值为空
								for (Map<String, Object> pivotColumn : pivotColumns) {
									dataMap.put((String) pivotColumn.get("dataKey"), "");
								}
								// 设置默认单据约定RecId、RecVersion属性
								dataMap.put(StringHelper.lowerFirst("RecId"), DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class).getNextRecId());
								dataMap.put(StringHelper.lowerFirst("RecVersion"), 1L);
								dataMaps.put(dataKeyBuilder.toString(), dataMap);
								

							}
							
							Object pivotColumnLabel = DravedorRecordHelper.getFieldValue(record, mainSource.getPivotColumn());
							Object pivotColumnValue = DravedorRecordHelper.getFieldValue(record, mainSource.getPivotAggregatedColumn());
							// The record's pivot column value is matched to a column by comparing
							// toString forms, and its aggregated column value is written there. A
							// later row with the same key and column replaces the earlier value,
							// and a value that matches no kept column changes nothing.
							if (pivotColumnLabel != null) {
								for (Map<String, Object> pivotColumn : pivotColumns) {
									if (pivotColumn.get("columnValue").toString().equals(pivotColumnLabel.toString())) {

										dataMaps.get(dataKeyBuilder.toString()).put((String) pivotColumn.get("dataKey"), pivotColumnValue);
									}
								}
							}
						} else if (dataObject instanceof Object[]) {
							// Joined rows build the key from the group-by values of every record
							// element, in alias order. Null elements are skipped, and any other
							// non-record element throws.
							Object[] dataArray = (Object[]) dataObject;
							StringBuilder dataKeyBuilder = new StringBuilder();
							for (int i = 0; i < dataArray.length; i++) {
								if (dataArray[i] instanceof DravedorRecord) {
									DravedorRecord record = (DravedorRecord) dataArray[i];
									String entityAliasName = (String) queryObject.getOutEntityAliasNames().get(i);
									List<QueryGroupByItem> groupByItems = groupBys.get(entityAliasName);
									if (groupByItems != null && !groupByItems.isEmpty()) {
										for (QueryGroupByItem queryGroupByItem : groupByItems) {
											Object value = DravedorRecordHelper.getFieldValue(record, queryGroupByItem.fieldName);
											dataKeyBuilder.append(value).append("@");
										}
									}
								} else if (dataArray[i] != null) {
									throw new ERPException(ERPExceptionType.WARN, "仅支持GongqiRecord");
								}
							}
							
							if (!dataMaps.containsKey(dataKeyBuilder.toString())) {
								Map<String, Object> dataMap = new HashMap<>();
								for (int i = 0; i < dataArray.length; i++) {
									if (dataArray[i] != null) {
										DravedorRecord record = (DravedorRecord) dataArray[i];
										String entityAliasName = (String) queryObject.getOutEntityAliasNames().get(i);
										List<QueryGroupByItem> groupByItems = groupBys.get(entityAliasName);
										if (groupByItems != null && !groupByItems.isEmpty()) {
											for (QueryGroupByItem queryGroupByItem : groupByItems) {
												Object value = DravedorRecordHelper.getFieldValue(record, queryGroupByItem.fieldName);
												// Group-by values of the main alias keep their plain
												// field key. Values from joined aliases get a
												// composed key, so main alias sales, join alias Item
												// and field Name give
												// sales_Aggregate_JoinField_Item_Name.
												if (queryTable.aliasName.equals(entityAliasName)) {
													dataMap.put(StringHelper.lowerFirst(queryGroupByItem.fieldName), value);
												} else {
													dataMap.put(String.format("%s_Aggregate_JoinField_%s_%s", StringHelper.lowerFirst(queryTable.aliasName), entityAliasName, queryGroupByItem.fieldName), value);
												}
											}
										}
									}
								}
								
								// 初始化动态列的值为空
								for (Map<String, Object> pivotColumn : pivotColumns) {
									dataMap.put((String) pivotColumn.get("dataKey"), "");
								}
								// 设置默认单据约定RecId、RecVersion属性
								dataMap.put(StringHelper.lowerFirst("RecId"), DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class).getNextRecId());
								dataMap.put(StringHelper.lowerFirst("RecVersion"), 1L);
								dataMaps.put(dataKeyBuilder.toString(), dataMap);
								
							}
							
							// The pivot label and value are read only from the record at position
							// 0 of the row.
							Object pivotColumnLabel = DravedorRecordHelper.getFieldValue((DravedorRecord)dataArray[0], mainSource.getPivotColumn());
							Object pivotColumnValue = DravedorRecordHelper.getFieldValue((DravedorRecord)dataArray[0], mainSource.getPivotAggregatedColumn());
							if (pivotColumnLabel != null) {
								for (Map<String, Object> pivotColumn : pivotColumns) {
									if (pivotColumn.get("columnValue").toString().equals(pivotColumnLabel.toString())) {

										dataMaps.get(dataKeyBuilder.toString()).put((String) pivotColumn.get("dataKey"), pivotColumnValue);
									}
								}
							}
						}
					}
					// ④ 将dataMaps的数据转换为map列表输出；
					result.dataResult = new ArrayList<>(dataMaps.values());
					// Rows come out in the order their keys were first seen, because dataMaps is a
					// LinkedHashMap. recordCounts and maxCounts both equal the number of keys.
					result.recordCounts = dataMaps.values().size();
					result.maxCounts = result.recordCounts;
				} else {
					// 1、创建queryobject，保留原来的字段属性和输出函数，补充queryTable.queryFields属性，queryFields字段用于配置需要行列转置的属性信息，例如
                    // 行列转置列：productId	行列转置聚集类型：Sum	行列转置标签列值：1	行列转置动态列名：MTH01
                    // 组合成QueryField对象：fieldName = Sum(case when productId = 1 then qty end)	MTH01
                    for (Map<String, Object> pivotColumnValueItem : pivotColumns) {
                        // One column is added per pivot value. The value sits in single quotes
                        // with any quotes doubled, and both columns are qualified with
                        // mainSource.alias, so they are read from the main table.
                        QueryField queryField = new QueryField(String.format("%s(case when %s.%s='%s' then %s.%s end)",
                                mainSource.getPivotAggregatedType().name(), mainSource.alias,
                                mainSource.getPivotColumn(),
                                escapeHqlLiteral(pivotColumnValueItem.get("columnValue").toString()), mainSource.alias,
                                mainSource.getPivotAggregatedColumn()), (String) pivotColumnValueItem.get("dataKey"));
                        queryTable.queryFields.add(queryField);
                    }
					// 2、重新创建queryobject并执行查询，输出结果；
					queryObject = QueryBuilder.createQueryHqlObject(queryTable);
					// Paging applies to this branch and to the plain query; the concat branch
					// returns all its rows at once.
					result.fillResultByExecuteQuery(queryObject, dataPaging, startIndex, pageSize, fromFirst, false);
				}
				
				// 返回动态列信息
                if (pivotColumns.size() > 0) {
                    Map<String, List<Map<String, Object>>> formDataSourceDynamicColumns = new HashMap<>();
                    formDataSourceDynamicColumns.put(mainSource.getPivotAggregatedColumn(), pivotColumns);
                    result.dynamicColumns.put(mainSource.alias, formDataSourceDynamicColumns);
                }
			} else {
				result.fillResultByExecuteQuery(queryObject, dataPaging, startIndex, pageSize, fromFirst, false);
			}
			
			if (mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Aggregate || mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Pivot) {				
				// Aggregate and pivot rows are converted to maps with the result's alias list and
				// the query's column names.
				result.dataResult = RecordUtil.convertRecordListToMapList((List)result.dataResult, result.aliasList, queryObject.names);
			} else {
				// When the HQL selects whole entities, plain records become maps, and each element
				// of a joined row is converted separately.
				if(queryObject.getOutEntityAliasNames().size() > 0)
				{
					// 记录转换为Map，关联数据源中非Fetch且非系统字段的属性从结果中移除
					List<String> outAliasNames = queryObject.getOutEntityAliasNames();
					GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(mainSource.formId);
					List<Object> dataMapList = new ArrayList<Object>();
					List<Object> dataResult = (List<Object>) result.dataResult;
					for (Object object : dataResult) {
						if (object instanceof DravedorRecord) {
							Map<String, Object> dataMap = ((DravedorRecord) object).castToMap();
							dataMapList.add(dataMap);
							
						} else if (object instanceof Object[]) {
							Object[] datas = (Object[]) object;
							List<Object> dataItems = new ArrayList<>();
							for (int i = 0; i < datas.length; i++) {
								Object dataObject = datas[i];
								if (dataObject instanceof DravedorRecord) {
									Map<String, Object> dataMap = ((DravedorRecord) dataObject).castToMap();
									GOT_Form.FormDataSource formDataSourceNode = formNode.getFormDataSourceByName(outAliasNames.get(i));
									// Only joined sources are trimmed. Fields not marked fetch are
									// removed from their maps, except RecId, RecVersion and the
									// created and modified audit fields, which stay.
									if(formDataSourceNode instanceof GOT_Form.FormDataSourceJoin)
									{
										List<GOT_Form.FormDataSource.FormDataSourceField> dataSourceFields = formDataSourceNode.getDataSourceFields();
										for (GOT_Form.FormDataSource.FormDataSourceField formDataSourceField : dataSourceFields) {
											if (formDataSourceField.isFetch() == false
													&& "RecId".equals(formDataSourceField.getName()) == false
													&& "RecVersion".equals(formDataSourceField.getName()) == false
													&& "CreatedBy".equals(formDataSourceField.getName()) == false
													&& "CreatedDate".equals(formDataSourceField.getName()) == false
													&& "CreatedTime".equals(formDataSourceField.getName()) == false
													&& "ModifiedBy".equals(formDataSourceField.getName()) == false
													&& "ModifiedDate".equals(formDataSourceField.getName()) == false
													&& "ModifiedTime".equals(formDataSourceField.getName()) == false) {
												String dataKey = StringHelper.lowerFirst(formDataSourceField.getName());
												// A dotted name removes a key inside the component
												// map stored under its first part. Address.City
												// removes the lowerFirst form of City from the map
												// held at the lowerFirst form of Address, and a
												// missing component map is ignored.
												if (dataKey.contains(".")) {
													String[] dataKeys = dataKey.split("\\.");
													@SuppressWarnings("unchecked")
													Map<String, Object> componentValue = (Map<String, Object>) dataMap.get(dataKeys[0]);
													if (componentValue != null && componentValue.containsKey(StringHelper.lowerFirst(dataKeys[1]))) {
														componentValue.remove(StringHelper.lowerFirst(dataKeys[1]));
													}
												} else {
													dataMap.remove(dataKey);
												}
											}
										}
									}
									dataItems.add(dataMap);
								} else {
									// Elements that are not records pass through unchanged.
									dataItems.add(dataObject);
								}
							}
							dataMapList.add(dataItems.toArray(new Object[dataItems.size()]));
						} else {
							dataMapList.add(object);
						}
					}
					result.dataResult = dataMapList;
				}
				else
				{
					// Selections with no entity aliases are converted by RecordUtil instead.
					result.dataResult = RecordUtil.convertRecordListToMapList((List)result.dataResult, result.aliasList, queryObject.names);
				}
			}
			
			// Each name in listDataMethods is a public method on the main source. Its return value
			// is added to every row under a key derived from the name.
			if (mainSource.listDataMethods != null && mainSource.listDataMethods.size() > 0) {
				// Outside debug mode, non-aggregate rows are converted once more before the
				// methods run; in debug mode they are used as converted above.
				if (!FrameworkEnvironment.isDebug()) {
					if (mainSource.getFormDataSourceType() != GOT_Property_FormDataSourceType.Aggregate) {
						result.dataResult = RecordUtil.convertRecordListToMapList((List)result.dataResult, result.aliasList, queryObject.names);
					}
				}
				
				List<?> dataList = (List<?>)result.dataResult;
				for (Object dataObject : dataList) {
					try {
						Map<String, Object> map = null;
						// With one alias, each row is the map itself. With two or more, it is an
						// Object[] whose first element is the main map. An empty alias list leaves
						// map null.
						if (result.aliasList.size() == 1) {
							map = (Map<String, Object>) dataObject;
						} else if (result.aliasList.size() >= 2) {
							map = (Map<String, Object>) ((Object[]) dataObject)[0];
						}
						for (String methodName : mainSource.listDataMethods) {
							if (mainSource.getFormDataSourceType() != GOT_Property_FormDataSourceType.Aggregate) {
								// Non-aggregate rows are rebuilt as records of the main table
								// class and passed to a method taking DravedorRecord. The key
								// drops the first 11 characters of the name, so dataMethod_total
								// becomes total before lowerFirst.
								DravedorRecord record = DravedorRecordHelper.castRecordWithoutDoFieldFormat(map, mainSource.getTableClass());
								Method method = mainSource.getClass().getMethod(methodName, DravedorRecord.class);
								// 去掉方法名的dataMethod_前缀后作为键
								map.put(StringHelper.lowerFirst(methodName.substring(11)), method.invoke(mainSource, record));
							} else {
								Method method = null;
								try {
									// Aggregate rows are plain maps, so the method must take a
									// Map. A missing overload raises an ERPException that names
									// the expected signature.
									method = mainSource.getClass().getMethod(methodName, Map.class);
								} catch (NoSuchMethodException e) {
									throw new ERPException(ERPExceptionType.ERROR, "聚集表dataMethod_方法的参数应定义为Map<String, Object> record，而不是常规的GongqiRecord record");
								}
								map.put(StringHelper.lowerFirst(methodName.substring(11)), method.invoke(mainSource, map));
							}
						}
					} catch (Exception e) {
						// ERPExceptions propagate unchanged, while reflection and other failures
						// are wrapped. One failing row aborts the whole query.
						if (e instanceof ERPException) {
							throw (ERPException) e;
						} else {
							throw new ERPException(e);
						}
					}
				}
			}
		} else {
			// No query ran, so the result is empty data with zero records.
			result.dataResult = new ArrayList<Object>();
			result.recordCounts = 0;
		}
		
		// 执行查询后函数
		result.commandResult = mainSource.afterExecuteQuery(arg,(List)result.dataResult);
		// The caller receives the CommandResult from afterExecuteQuery, which runs on both the
		// empty path and the executed path.
		return result;
	}
	
	/**
	 * 转义HQL字符串常量中的单引号
	 */
	private static String escapeHqlLiteral(String value) {
		// Doubling each single quote keeps the value inside its quoted HQL literal, so O'Neil
		// becomes O''Neil.
		return value.replace("'", "''");
	}
	
	private ArrayList<String> getAliasList(List<Object> listResult,String groupAlias)
	{
		ArrayList<String> list = new ArrayList<String>();	
		// Only the first element decides. A record gives [groupAlias]. A map without a recId key
		// yields all its keys in the map's iteration order, so {sales: ..., item: ...} gives
		// [sales, item]. A map with recId gives [groupAlias]. A null or empty list, or any other
		// element type, gives an empty list.
		if(listResult != null && listResult.size() >0)
		{
			Object obj = listResult.get(0);		
			if(obj instanceof DravedorRecord)
			{
				list.add(groupAlias);
			}
			else if(obj instanceof java.util.Map)
			{
				Map mapObj = (Map)obj;
				if(!mapObj.containsKey("recId"))
				{		
					for(Iterator itObj = mapObj.keySet().iterator(); itObj.hasNext();)
					{
						list.add((String) itObj.next());
					}				
					return list;
				}	
				else
				{
					list.add(groupAlias);
				}				
			}		
		}
		return list;
	}
	
	/**
	 * 确保常规RecId、RecVersion字段
	 */
	private void ensureRecordConvention(QueryTable queryTable) {	
		QueryAggregationItem recIdAggregationItem = null;
		QueryAggregationItem recVersionAggregationItem = null;
		// Existing items are matched by their alias name, so items the query object already
		// defines are kept as they are.
		for (QueryAggregationItem aggregationItem : queryTable.queryAggregation) {
			if (StringHelper.lowerFirst("RecId").equals(aggregationItem.aliasName)) {
				recIdAggregationItem = aggregationItem;
			} else if (StringHelper.lowerFirst("RecVersion").equals(aggregationItem.aliasName)) {
				recVersionAggregationItem = aggregationItem;
			}
		}
		
		// 设置默认数据编号RecId属性		
		if (recIdAggregationItem == null) {
			// A missing RecId becomes the maximum RecId of each group, so every aggregated row
			// carries an id taken from one of its source records.
			recIdAggregationItem = queryTable.createAggregationItem(QueryAggregationType.Max, "RecId");
			recIdAggregationItem.aliasName = StringHelper.lowerFirst("RecId");
		}
		
		// 设置默认数据记录标识RecVersion属性
		if (recVersionAggregationItem == null) {
			// A missing RecVersion becomes the constant 1 on every row.
			recVersionAggregationItem = queryTable.createAggregationItem(QueryAggregationType.Const, "RecVersion");
			recVersionAggregationItem.constValue = 1L;
			recVersionAggregationItem.aliasName = StringHelper.lowerFirst("RecVersion");
		}
	}
	
	private void calcIsAutoSaveRecord(FormDataSourceGroupResult result)
	{		
		// Turns autoSaveRecord off when any queued client task has one of the listed commands, and
		// otherwise leaves it unchanged. A null result, command result or task list also leaves it
		// unchanged.
		if(result == null )
		{
			return ;
		}
		CommandResult cr = result.commandResult;
		if(cr == null || cr.tasks == null )
		{
			return ;
		}
		
		for(CommandTask ct : cr.tasks)
		{
			if (ct.cmd.equals("alert") 
					|| ct.cmd.equals("fadeInfo") 
					|| ct.cmd.equals("openForm")
					|| ct.cmd.equals("closeForm") 
					|| ct.cmd.equals("doCloseForm") 
					|| ct.cmd.equals("recordSave") 
					|| ct.cmd.equals("recordDelete") 
					|| ct.cmd.equals("recordNew") 
					|| ct.cmd.equals("recordRestore") 
					|| ct.cmd.equals("executeQuery")
					|| ct.cmd.equals("fetchAll")
					|| ct.cmd.equals("restoreParent")
					|| ct.cmd.equals("openURL")
					|| ct.cmd.equals("openResource")
					|| ct.cmd.equals("formCmd")
					|| ct.cmd.equals("js")
					|| ct.cmd.equals("npapi")
					|| ct.cmd.equals("showDialog")
					|| ct.cmd.equals("tmpRecordAdd")
					|| ct.cmd.equals("tmpRecordClear")
					|| ct.cmd.equals("tmpRecordDelete")
					|| ct.cmd.equals("updateQuery")
					|| ct.cmd.equals("showImage")
					|| ct.cmd.equals("fileUpload")
					|| ct.cmd.equals("fileDownload")
					|| ct.cmd.equals("focusIn")
					|| ct.cmd.equals("switchToTabPage")
					|| ct.cmd.equals("parentCmdResult")
					|| ct.cmd.equals("clientRecordRemove")
					|| ct.cmd.equals("showClipboard")
					|| ct.cmd.equals("locateRecord")
					|| ct.cmd.equals("buttonOk")
				)
			{				
				// 存在这些命令时不自动保存记录
				result.autoSaveRecord = false;
				// One match is enough, so the scan stops at the first.
				break;
			}
		}
	}

}
