/*
 * Base class for persisted table records: it holds the system fields (record id, version, created
 * and modified stamps) and looks up the record's table metadata through LayeredGOTEntityManager
 * and GOTManager to initialize, validate, copy and format field values. init, insert, update and
 * delete each wrap their work in before and after application events, and insert, update and
 * delete write through the DAO registered for the current data area. Update and delete require the
 * current session to allow updates for this instance, which enableForUpdate grants. Setters pass
 * values through the doFormat_* methods. String and decimal rules from metadata apply only after
 * doOpenFieldFormat. castToMap and cast convert to and from a map keyed by lower-first field
 * names, and clone is built on them.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SysDebugHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.datatype.DravedorDate;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.datatype.DravedorTime;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Property_TableType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DravedorRecord implements GOTModel,Serializable{

	private static final long serialVersionUID = 1842941330033807110L;

	private static Logger log = Logger.getLogger(DravedorRecord.class);

	/**
	 * Starts false. While false, doFormat_String and doFormat_Decimal only replace null with "" or
	 * zero and skip the metadata lookup. doFormat_Date and doFormat_Time ignore this flag.
	 */
	private boolean _doFieldFormat = false;
	
	// 基本字段
	public static final String _RecId = "RecId";
	public static final String _RecVersion = "RecVersion";
	
	// 记录创建、修改标识字段
	public static final String _CreatedSessionId = "CreatedSessionId";
	/**
	 * These names are passed to doFormat_String so it can find the matching table field metadata,
	 * e.g. setCreatedBy looks up the "CreatedBy" field.
	 */
	public static final String _CreatedDate = "CreatedDate";
	public static final String _CreatedTime = "CreatedTime";
	public static final String _CreatedBy = "CreatedBy";
	public static final String _ModifiedSessionId = "ModifiedSessionId";
	public static final String _ModifiedDate = "ModifiedDate";
	public static final String _ModifiedTime = "ModifiedTime";
	public static final String _ModifiedBy = "ModifiedBy";
		
	/**
	 * doInit assigns this only for temporary tables, from RecIdManagerForTmp. clone(true) resets
	 * it to 0.
	 */
	private long recId;
	/**
	 * -1 marks a record of a non-temporary table that has not been stored. doDelete returns early
	 * and doDelete_CheckRecordRef skips the reference check at -1. Temporary tables start at 0.
	 */
	private long recVersion;
	private String createdSessionId;
	private Date createdDate; // 日期无时间
	private Time createdTime; // 时间无日期
	private String createdBy;
	private String modifiedSessionId;
	private Date modifiedDate; // 日期无时间
	private Time modifiedTime; // 时间无日期
	private String modifiedBy;
	
	public final long getRecId(){
		return recId; 
	}
	
	/**
	 * Final and unformatted, unlike the stamp setters. cast writes the field directly instead.
	 */
	public final void setRecId(long value){
		recId = value;
	}
	
	public final long getRecVersion(){
		return recVersion;
	}
	
	public final void setRecVersion(long value){
		recVersion = value;
	}
	
	public String getCreatedSessionId(){
		return createdSessionId;
	}
	
	public void setCreatedSessionId(String value){
		// A null value becomes "" even while formatting is off. With formatting on, the value is
		// normalized against the CreatedSessionId field metadata.
		createdSessionId = doFormat_String(_CreatedSessionId,value);
	}
	
	public Date getCreatedDate(){
		return createdDate;
	}
	
	public void setCreatedDate(Date value){
		// A null becomes SysDateHelper.dateNull(). A non-null value always goes through
		// DravedorDate, whatever the formatting flag.
		createdDate = doFormat_Date(value);
	}

	public Time getCreatedTime(){
		return createdTime;
	}
	
	public void setCreatedTime(Time value){
		createdTime = doFormat_Time(value);
	}

	public String getCreatedBy(){
		return createdBy;
	}
	
	public void setCreatedBy(String value){
		createdBy = doFormat_String(_CreatedBy,value);
	}
	
	public String getModifiedSessionId(){
		return modifiedSessionId;
	}
	
	public void setModifiedSessionId(String value){
		modifiedSessionId = doFormat_String(_ModifiedSessionId,value);
	}
	
	public Date getModifiedDate(){
		return modifiedDate;
	}
	
	public void setModifiedDate(Date value){
		modifiedDate = doFormat_Date(value);
	}
	
	public Time getModifiedTime(){
		return modifiedTime;
	}
	
	public void setModifiedTime(Time value){
		modifiedTime = doFormat_Time(value);
	}
	public String getModifiedBy(){
		return modifiedBy;
	}
	
	public void setModifiedBy(String value){
		modifiedBy = doFormat_String(_ModifiedBy,value);
	}
	
	/**
	 * Registers this instance with the current session, which must be a GOTDravedorSession or the
	 * cast throws. After this, canUpdate returns true, so doUpdate and doDelete may proceed.
	 */
	void enableForUpdate(){
		GOTDravedorSession dravedorSession = (GOTDravedorSession) ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		dravedorSession.registerInstanceForUpdate(this);
	}
	
	/**
	 * Asked by doUpdate and doDelete before any write. If it returns false, they throw a read-only
	 * ERPException.
	 */
	boolean canUpdate() {
		GOTDravedorSession dravedorSession = (GOTDravedorSession) ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		return dravedorSession.shouldInstanceForUpdate(this);
	}
	
	public DravedorRecord(){
		// 初始化时，不进行规范化表现形式处理
		_doFieldFormat = false;
	}
	
	/**
	 * Set by doInitAsTempTable and initAsTempTable and never reset here. It makes
	 * doInit_RecId_RecVersion treat the record as temporary even when the table metadata says it
	 * is not.
	 */
	private boolean asTempTable = false;
	
	/**
	 * Runs doInit without events. initAsTempTable goes through init and so publishes the before
	 * and after init events.
	 */
	public final void doInitAsTempTable(){
		asTempTable = true;
		this.doInit();
	}
	
	public final void initAsTempTable(){
		asTempTable = true;
		this.init();
	}
	
	/**
	 * For non-temporary tables recId is left as it is, and only recVersion is set, to -1.
	 */
	private void doInit_RecId_RecVersion() {
		// 如果是临时表，RecId不由数据库生成，而是由RecIdManagerForTmp生成
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());
		GOT_Table table = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		if (this.asTempTable||table.isTemporary()){
			recId = DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class).getNextRecId();
		}
		// 临时表的recVersion初始成零，非临时表初始成-1
		if (this.asTempTable||table.isTemporary()){
			recVersion = 0;
		}else {
			recVersion = -1;
		}	
	}
	 
	/**
	 * For each metadata field whose current value is null, null is passed back through
	 * DravedorRecordHelper.setFieldValue so the field's own setter handles it. Fields that already
	 * hold a value are not touched.
	 */
	private void doInit_Empty() {
		// 初始化全部表字段
		//查询出当前类实体对应的数据库表
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());
		GOT_Table table = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		//查询出表的字段集合
		List<GOT_Table.TableField> tableFields = table.getTableFields();
		//遇历表的字段
		for (GOT_Table.TableField tableField : tableFields) {
			//通过反射查询出表字段的值
			Object fieldValue = DravedorRecordHelper.getFieldValue(this,tableField.getName());
			//如果字段值为空，设置成空值
			if(fieldValue == null) {
				DravedorRecordHelper.setFieldValue(this, tableField.getName(),null);
			}
		}
	}
	
	/**
	 * Ids and version are set first, then fields, with no events. Being final, subclasses
	 * customise init instead.
	 */
	public final void doInit() {
		
		doInit_RecId_RecVersion();
		doInit_Empty();
	}

	/**
	 * Listeners on the before event run before any field is initialized. Listeners on the after
	 * event see the initialized record.
	 */
	public void init() {
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeInitEvent(this));
		doInit();
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterInitEvent(this));
	}
	
	// 保存对象方法
	public void insert(){
		// Subclasses can override insert to add behaviour around the final doInsert.
		doInsert();
	};
	
	/**
	 * The before event is published before the checks, so listeners may fill fields that
	 * checkNotNull then validates. A failed check throws before RecordUtil.prepareDoInsert and the
	 * DAO run, and the after event is not published. Unlike update and delete, insert does not
	 * consult canUpdate.
	 */
	public final void doInsert(){
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeInsertEvent(this));
		SysDebugHelper.getInstance().recordInsert(this);
		checkSingleParm();//参数表仅允许存在一条记录
		checkNotNull();//非空校验
		//规范属性值
		RecordUtil.prepareDoInsert(this);
		// The DAO is looked up per data area name, so the record is written to the currently
		// active data area.
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		ObjectContainer.getInstance(DAO.class, dataArea).insertRecord(this);
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterInsertEvent(this));
	}
	
	//参数表仅允许存在一条记录 
	private void checkSingleParm(){
		// Only SingleParm tables are checked. All rows of the mapped entity are loaded with "from
		// <entity>", and any existing row rejects the insert with a WARN exception. For example, a
		// second insert into a filled parameter table fails.
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());
		GOT_Table table = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		if (table.getTableType() == GOT_Property_TableType.SingleParm) {
			String hql = "from "+MappingUtils.getMappingEntityName(tableName);
			if(DAOHelper.getRecordList(DravedorRecord.class, hql).size()>0){
			throw new ERPException(ERPExceptionType.WARN,"参数表已存在一条记录，不允许再增加");
		}
		}
	}
	
	/**
	 * 非空校验
	 */
	private void checkNotNull(){
		// Collects "|label" for each failing field. The leading bar is cut by substring(1) when
		// throwing, e.g. "|A|B" is reported as "A|B". All empty fields are reported in one
		// exception rather than stopping at the first.
		String notNullColumnLabel = "";
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());
		GOT_Table table = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		List<GOT_Table.TableField> tableFields = table.getTableFields();
		for (GOT_Table.TableField tableField : tableFields) {
			// The type name is matched against String, Long, Decimal, Date, Time and DateTime.
			// Fields of any other type are never checked.
			String fieldType = tableField.getDravedorDataType().getValue();
			String fieldName = tableField.getName();
			Object fieldValue =  DravedorRecordHelper.getFieldValue(this,fieldName);
			// Outer gate: null, "", any Long, any BigDecimal or any java.util.Date passes. This
			// includes java.sql Date, Time and Timestamp, which extend it. So does a value
			// identical to a null sentinel. The inner branch then decides per type whether the
			// value counts as empty.
			if(fieldValue == null || "".equals(fieldValue) || 
					fieldValue instanceof Long || fieldValue instanceof BigDecimal || 
					fieldValue instanceof java.util.Date || 
					fieldValue == SysDateHelper.dateNull() || 
					fieldValue == SysTimeHelper.timeNull() || 
					fieldValue == SysDateTimeHelper.dateTimeNull()){
				if("String".equals(fieldType)){
					GOT_Table.TableFieldString t = (GOT_Table.TableFieldString) tableField;
					if(t.isNotNull()  && (fieldValue == null || "".equals(fieldValue))){
						notNullColumnLabel +="|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
					}
				}else if("Long".equals(fieldType)){
					GOT_Table.TableFieldLong t = (GOT_Table.TableFieldLong) tableField;
					// For Long, zero counts as empty, so a NotNull field holding 0 fails the
					// check.
					if(t.getNotNull() && ( fieldValue == null || 0==(Long)fieldValue)){
						notNullColumnLabel +="|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
					}
				}else if("Decimal".equals(fieldType)){
					GOT_Table.TableFieldDecimal t = (GOT_Table.TableFieldDecimal) tableField;
					// compareTo is used so that 0.00 and 0 both count as zero. equals would also
					// compare scale.
					if(t.getNotNull() && (fieldValue == null || BigDecimal.ZERO.compareTo((BigDecimal)fieldValue) == 0)){
						notNullColumnLabel +="|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
					}
				}else if("Date".equals(fieldType)){
					GOT_Table.TableFieldDate t = (GOT_Table.TableFieldDate) tableField;
					// An empty date is the dateNull sentinel, compared with equals. Time and
					// DateTime follow the same pattern with their own sentinels.
					if(t.getNotNull() && (fieldValue == null || SysDateHelper.dateNull().equals(fieldValue))){
						notNullColumnLabel +="|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
					}
				}else if("Time".equals(fieldType)){
					GOT_Table.TableFieldTime t = (GOT_Table.TableFieldTime) tableField;
					if(t.getNotNull() && (fieldValue == null || SysTimeHelper.timeNull().equals(fieldValue))){
						notNullColumnLabel +="|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
					}
				}else if("DateTime".equals(fieldType)){
					GOT_Table.TableFieldDateTime t = (GOT_Table.TableFieldDateTime) tableField;
					if(t.getNotNull() && (fieldValue == null || SysDateTimeHelper.dateTimeNull().equals(fieldValue))){
						notNullColumnLabel +="|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
					}
				}
			}
		}
		if (!"".equals(notNullColumnLabel)) {
			throw new ERPException(GOTHelper.getTableLabel(tableName)+"表"+"字段值不允许为空:"+notNullColumnLabel.substring(1));
		}
	}
	
	public void delete(){
		// The reference check runs before doDelete. Calling doDelete directly skips it.
		doDelete_CheckRecordRef();
		doDelete();
	};
	
	/**
	 * The before event and debug record happen even for a record that was never stored. At version
	 * -1 it then returns silently, with no DAO call and no after event.
	 */
	public final void doDelete(){
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeDeleteEvent(this));
		SysDebugHelper.getInstance().recordDelete(this);
		// 记录版本为-1时不进行删除操作
		if (this.getRecVersion() == -1) return;
		// 判断是否处于只读状态的记录，如果处于只读状态则不能进行删除
		if (this.canUpdate() == false) 
			throw new ERPException(ERPExceptionType.ERROR,
					"当前记录处于只读模式，不允许进行删除操作！");
		// 删除数据库实例
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		ObjectContainer.getInstance(DAO.class, dataArea).deleteRecord(this);
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterDeleteEvent(this));
	}
	
	public void update(){
		doUpdate();
	};
	
	public final void doUpdate(){
		// Unlike doDelete, there is no shortcut for version -1. The read-only check runs before
		// checkNotNull, and the SingleParm check is not applied on update.
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeUpdateEvent(this));
		SysDebugHelper.getInstance().recordUpdate(this);
		// 判断是否处于只读状态的记录，如果处于只读状态则不能进行更新
		if (this.canUpdate() == false) 
			throw new ERPException(ERPExceptionType.ERROR,
					"当前记录处于只读模式，不允许进行更新操作！");
		checkNotNull();//非空校验
		//规范属性值
		RecordUtil.prepareDoUpdate(this);
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		ObjectContainer.getInstance(DAO.class, dataArea).updateRecord(this);
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterUpdateEvent(this));
	}
	
	/**
	 * Copies every field including recId and recVersion, so the copy refers to the same stored
	 * row.
	 */
	@Override
	public DravedorRecord clone() {
		return clone(false);
	}
	
	/**
	 * Creates a new layered instance of the runtime class and fills it through cast(castToMap()).
	 * Any failure is wrapped in ERPException. With the flag set, id 0 and version -1 make the copy
	 * behave as unsaved, and the stamps are reset to "" and the null date and time sentinels.
	 */
	public DravedorRecord clone(boolean initRecIdVersionDTBS) {
		DravedorRecord record = null;
		try {
			record = ObjectContainer.newLayeredInstance(this.getClass());
			record.cast(this.castToMap());
		} catch (Exception e) {
			throw new ERPException(e);
		}
		
		if(initRecIdVersionDTBS){
			record.setRecId(0);
			record.setRecVersion(-1);
			
			record.setCreatedBy("");
			record.setCreatedDate(SysDateHelper.dateNull());
			record.setCreatedTime(SysTimeHelper.timeNull());
			record.setCreatedSessionId("");
			
			record.setModifiedBy("");
			record.setModifiedDate(SysDateHelper.dateNull());
			record.setModifiedTime(SysTimeHelper.timeNull());
			record.setModifiedSessionId("");
		}
		
		return record;
	}
	
	/**
	 * Which stamps are copied depends on the table's RecordCM setting. Session sets only the
	 * session ids. DateTimeBy sets only the by, date and time fields. DateTimeBySession sets both
	 * groups. In this method only system fields, and for plugin proxies the plugin-layer fields,
	 * are read from the map.
	 */
	public void cast(Map<String, Object> map) {
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());
		GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		GOT_Property_RecordCM recordCM = tableEntity.getRecordCM();
		
		if(recordCM == GOT_Property_RecordCM.DateTimeBySession || recordCM == GOT_Property_RecordCM.Session){
			this.setCreatedSessionId(DravedorRecordHelper.castString(map, "createdSessionId"));
			this.setModifiedSessionId(DravedorRecordHelper.castString(map, "modifiedSessionId"));
		}
		if(recordCM == GOT_Property_RecordCM.DateTimeBy || recordCM == GOT_Property_RecordCM.DateTimeBySession){
			this.setCreatedBy(DravedorRecordHelper.castString(map, "createdBy"));
			this.setCreatedDate(DravedorRecordHelper.castDate(map, "createdDate"));
			this.setCreatedTime(DravedorRecordHelper.castTime(map, "createdTime"));
			
			this.setModifiedBy(DravedorRecordHelper.castString(map, "modifiedBy"));
			this.setModifiedDate(DravedorRecordHelper.castDate(map, "modifiedDate"));
			this.setModifiedTime(DravedorRecordHelper.castTime(map, "modifiedTime"));
		}
		
		// Assigned directly, bypassing the setters.
		this.recId = DravedorRecordHelper.castLong(map, "recId");
		this.recVersion = DravedorRecordHelper.castLong(map, "recVersion");
		
		// 插件代理类需额外设置插件层新增的字段
		if("app".equals(tableEntity.getCreatedLayer()) && this.getClass().getSimpleName().endsWith("$SolutionPluginTableProxy")){
			tableEntity.getTableFields().stream().filter(
					tableField->{
						return "plg".equals(tableField.getCreatedLayer());
					})
					.forEach(
							tableField->{
								Object javaFieldValue = null;
								// The key is the lower-first field name, the same form castToMap
								// writes, e.g. "Qty" is read from "qty".
								String fieldValueKey = StringHelper.lowerFirst(tableField.getName());
								
								if(tableField.getDravedorDataType() == DravedorDataType.TypeString){
									javaFieldValue = DravedorRecordHelper.castString(map, fieldValueKey);
								}else if(tableField.getDravedorDataType() == DravedorDataType.TypeLong){
									javaFieldValue = DravedorRecordHelper.castLong(map, fieldValueKey);
								}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDecimal){
									javaFieldValue = DravedorRecordHelper.castDecimal(map, fieldValueKey);
								}else if(tableField.getDravedorDataType() == DravedorDataType.TypeBoolean){
									javaFieldValue = DravedorRecordHelper.castBoolean(map, fieldValueKey);
								}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDate){
									javaFieldValue = DravedorRecordHelper.castDate(map, fieldValueKey);
								}else if(tableField.getDravedorDataType() == DravedorDataType.TypeTime){
									javaFieldValue = DravedorRecordHelper.castTime(map, fieldValueKey);
								}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDateTime){
									javaFieldValue = DravedorRecordHelper.castDateTime(map, fieldValueKey);
								}else if(tableField.getDravedorDataType() == DravedorDataType.TypeEnum){
									javaFieldValue = DravedorRecordHelper.castEnum(map, fieldValueKey);
								}else{
									// Any data type not listed above aborts the whole cast with an
									// ERPException.
									throw new ERPException(String.format("暂不支持的数据类型：%s", tableField.getDravedorDataType()));
								}
								
								this.setFieldValue(tableField.getName(), javaFieldValue);
							}
					);
		}
	}
	
	/**
	 * One entry per table metadata field, with the value read by calling the public getter through
	 * reflection. A dotted field name maps to a getter such as "ns.sub.Amount" →
	 * "getNs_sub$Amount". Its map key keeps the dotted name.
	 */
	public Map<String, Object> castToMap() {
		Map<String, Object> map = new HashMap<String, Object>();

		String tableName = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class).getEntityName(
						this.getClass());
		// Returns null, not an empty map, when the class has no entity name.
		if (tableName == null) {
			return null;
		}
		GOT_Table table = (GOT_Table) ObjectContainer.getInstance(
				GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		List<GOT_Table.TableField> tableFields = table.getTableFields();

		if (tableFields != null) {
			for (GOT_Table.TableField tableField : tableFields) {
				String key = tableField.getName();
				Object value = null;

				try {
					String javaFieldName = tableField.getName();
					if(javaFieldName.contains(".")){
						String namespace = javaFieldName.substring(0, javaFieldName.lastIndexOf("."));
						String simpleName = javaFieldName.substring(javaFieldName.lastIndexOf(".")+1);
						
						javaFieldName = namespace.replace(".", "_") + "$" + simpleName;// 命名空间中的.换成下划线，再以$连接简单名
					}
					
					Method m = this.getClass().getMethod(
							"get" + StringHelper.upperFirst(javaFieldName));
					if (m != null) {
						value = m.invoke(this);
						// A DravedorComponent value becomes a nested map of every public get*
						// method's result. getMethods includes inherited getters such as getClass,
						// so the nested map also gets a "class" entry.
						if (value instanceof DravedorComponent) {
							Map<String, Object> tmp = new HashMap<String, Object>();
							Method[] ms = value.getClass().getMethods();
							for (Method m1 : ms) {
								if (m1.getName().startsWith("get")) {
									String tmpkey = m1.getName().substring(
											"get".length());
									tmpkey = StringHelper.lowerFirst(tmpkey);
									tmp.put(tmpkey, m1.invoke(value));
								}
							}
							value = tmp;
						}
					}
				} catch (Exception e) {
					// Any reflection failure on one field aborts the whole conversion.
					throw new ERPException("将对象转成Map时出错", e);
				}

				// The key lower-cases only the first character of the metadata name, e.g. "ItemId"
				// becomes "itemId".
				map.put(key.substring(0, 1).toLowerCase() + key.substring(1),
						value);
			}
			return map;
		}
		return map;
	}
	
	/**
	 * 在对象查询时增加明细排他锁，以保证对记录的统计或汇总计算准确
	 */
	@Deprecated
	protected static <T extends DravedorRecord> void selectForUpdate(Class<T> cls, boolean forUpdate) {
		// 获取当前会话
		GOTDravedorSession dravedorSession;
		// true registers the whole class with the current session for update. false unregisters it
		// only while a transaction exists, otherwise it does nothing.
		dravedorSession = (GOTDravedorSession) ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		// 加入或移除实体类型的更新登记
		if(forUpdate){
			dravedorSession.registerTypeForUpdate(cls);
		}else {
			if(dravedorSession.existsTransaction()){
				dravedorSession.unregisterTypeForUpdate(cls);
			}
		}
	}
	
	protected final void doDelete_CheckRecordRef() {
		// Unsaved records (version -1) have nothing that could be referenced, so the check is
		// skipped.
		if(this.getRecVersion() != -1){
			DravedorRecordHelper.checkRecordRef(this);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public final void doOpenFieldFormat(){
		// From now on, String and Decimal setters normalize against table metadata. Only the
		// package-private doCloseFieldFormat turns this off again.
		this._doFieldFormat = true;
	}
	
	final void doCloseFieldFormat(){
		this._doFieldFormat = false;
	}
	
	public final String doFormat_String(String fieldName, String fieldValue) {
		// null becomes "" before the flag is checked, so setters never store null strings.
		if(fieldValue == null) return "";
		if(!this._doFieldFormat){
			return fieldValue;
		}
		
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());
		GOT_Table table = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		
		// With formatting on, the named field must be a string field in the table metadata, or
		// this cast throws.
		GOT_Table.TableFieldString tableField = (GOT_Table.TableFieldString)table.getTableFieldByName(fieldName);
		
		try {
			GOT_Entity extendsEntity = tableField.getExtendsEntity();
			if (extendsEntity == null) {
				return DravedorString.formatValue(tableField, fieldValue);
			}
			// 依赖引用中间了一层，Manager --> DataType --> Entity
			DravedorString dataType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getStringDataType(extendsEntity.getName());
			dataType.setValue(fieldValue);
			
			return dataType.getValue();
		} catch(ERPException e) {
			// Rethrown with the field's label prefixed, so the message names which field was
			// rejected.
			throw new ERPException(
					String.format("%s字段值错误：%s", tableField.getLabel(), e.getMessage()), e);
		}
	}
	
	public final BigDecimal doFormat_Decimal(String fieldName, BigDecimal fieldValue) {
		// 不进行规范化时，fieldValue为null则设定为0
		if(!this._doFieldFormat){
			// Only while formatting is off does null become zero. With formatting on, null is
			// passed to DravedorDecimal or the data type as it is.
			if(fieldValue == null) return BigDecimal.ZERO;
			return fieldValue;
		}
			
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());
		GOT_Table table = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		

		GOT_Table.TableFieldDecimal tableField = (GOT_Table.TableFieldDecimal)table.getTableFieldByName(fieldName);
		GOT_DataTypeDecimal extendsEntity = (GOT_DataTypeDecimal)tableField.getExtendsEntity();
		
		if(extendsEntity == null){
			// The scale is passed as text, e.g. 2 decimals becomes "2".
			return (new DravedorDecimal(fieldValue, tableField.getNumOfDecimals()+"")).getValue();
		}
		// 依赖引用中间了一层，Manager --> DataType --> Entity
		DravedorDecimal dataType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getDecimalDataType(extendsEntity.getName());
		
		dataType.setValue(fieldValue);
		return dataType.getValue();
	}

	public final Date doFormat_Date(Date fieldValue) {
		if (fieldValue == null)
			return SysDateHelper.dateNull();
		return (new DravedorDate(fieldValue)).getValue();
	}
	
	public final Time doFormat_Time(Time fieldValue) {
		if (fieldValue == null)
			return SysTimeHelper.timeNull();
		return (new DravedorTime(fieldValue)).getValue();
	}
	// 注意日期时间不会转换字段为null
	public final Timestamp doFormat_DateTime(Timestamp fieldValue) {
		return fieldValue;
	}
	
	/**
	 * null becomes an empty array, so callers get a non-null value.
	 */
	public final byte[] doFormat_Blob(byte[] fieldValue) {
		if (fieldValue == null)
			return new byte[0];
		return fieldValue;
	}
	
	public final String doFormat_Clob(String fieldValue) {
		if (fieldValue == null)
			return "";
		return fieldValue;
	}

	public Object getFieldValue(String fieldName) {
		return DravedorRecordHelper.getFieldValue(this,fieldName);
	}
	
	/**
	 * 设置表记录对应的单个字段值
	 * @param fieldName
	 * @param fieldValue
	 */
	public void setFieldValue(String fieldName,Object fieldValue){
		// Used by doInit_Empty and by cast for plugin fields, so behaviour here affects
		// initialization and copying.
		DravedorRecordHelper.setFieldValue(this,fieldName,fieldValue);
	}
}
