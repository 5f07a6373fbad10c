/*
 * Serves as the server-side base for form classes. init loads the form's model node through the
 * entity name of the runtime subclass, then builds the data sources, the editor data types, the
 * editors that skip lookup validation, any solution plugin form instances and the list of
 * client-callable method descriptors. The final do* entry points handle client commands: most log
 * the operation, publish a framework event where one exists, and then call a subclass method whose
 * name is a prefix plus a control or field name, or hand the request to the FormDataSourceGroup
 * named by a group alias. Plugin proxy forms get beforeInit, afterInit and plugin-layer button
 * calls after the main form, and plugin data sources get activeRecord. init must run before any
 * do* method, because those methods read the fields that init fills.
 */
package dravedor.erp.gotmodel.form;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.OperationUtils;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.form.AfterInitEvent;
import dravedor.erp.gotmodel.event.form.BeforeInitEvent;
import dravedor.erp.gotmodel.event.form.LookupEditorEvent;
import dravedor.erp.gotmodel.event.form.ModifiedEditorEvent;
import dravedor.erp.gotmodel.event.form.datasource.ActiveRecordEvent;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroup;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.datasource.FormDataSources;
import dravedor.erp.gotmodel.form.dialog.DialogValues;
import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.form.remote.FormItemPropertyArg;
import dravedor.erp.gotmodel.form.remote.FormParam;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Enum.GOT_EnumItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_ButtonBase;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Editor;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorString;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Plugin;
import dravedor.erp.gotmodel.gotnode.GOT_Property_Boolean;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_PluginType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldEnum;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemMethod;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryWhereItem;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;
import dravedor.erp.gotmodel.util.FormItemUtils;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Handlers are found with getMethod, so they must be public. A handler whose name or parameter
 * types differ from the expected pattern counts as absent in every dispatcher that catches
 * NoSuchMethodException.
 */
public class DravedorForm implements GOTModel {
	private static Logger log = Logger.getLogger(DravedorForm.class);

	/**
	 * Id of the GOT_Form node, set by init. Plugin proxy instances get the owning form's id from
	 * initSolutionPluginForms instead, so their model lookups hit the same node.
	 */
	private String formId = null;
	private boolean isWorkflow = false;
	/**
	 * Null when FormDataSources.create returns nothing for the form. The group-based do* methods
	 * read formDataSources.groups without a check, so they assume the form has data sources.
	 */
	private FormDataSources formDataSources;
	/**
	 * Descriptors of methods the client may call. Duplicates are avoided by name through
	 * CommandArgMethodInfo.isInList, so the first entry registered for a name wins.
	 */
	private List<CommandArgMethodInfo> listMethods;
	/**
	 * Created empty by init. No method in this class adds to it.
	 */
	private List<FormItemPropertyArg> listControlProperty;
	/**
	 * Names of string editors whose typed value is formatted without requiring a matching
	 * referenced record. It is filled from the form design, and setLookupNotValidate can add to it
	 * at run time.
	 */
	private List<String> lookupNotValidate;
	/**
	 * Data type per editor name, kept only for editors not bound to a data source.
	 * doModifiedEditor uses it to convert the client's string values before dispatch.
	 */
	private Map<String, DravedorDataType> mapEditorType;
	/**
	 * True on instances built by initSolutionPluginForms. It makes the inherited beforeInit and
	 * afterInit return empty results, so a plugin override that calls super does not repeat the
	 * main form's radio tasks.
	 */
	private boolean proxySolutionPluginForm;
	/**
	 * XML of the plugin's form entity root element, stored on proxy instances.
	 */
	private String solutionPluginFormXml;
	/**
	 * Plugin proxy forms keyed by solution plugin name. The map is empty for forms not created in
	 * the app layer, and when no plugin supplies a form with this id.
	 */
	private Map<String/** 方案插件字符串 **/, DravedorForm> solutionPluginForms;

	public String getFormId() {
		return formId;
	}

	/**
	 * Holds whether the form type was WorkFlow when init ran; false before init.
	 */
	@Deprecated
	public boolean isWorkflow() {
		return isWorkflow;
	}

	/**
	 * Order matters here. formId is assigned before initSolutionPluginForms, because that method
	 * finds plugin entity files through the field. initListMethods runs after formDataSources is
	 * built, because it scans each data source group. If GOTManager finds no form for the name,
	 * the getId call fails before any field is assigned.
	 */
	public final void init() {
		// The runtime subclass, not DravedorForm, decides which form node is loaded.
		String formName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formName);

		formId = formEntity.getId();
		isWorkflow = (formEntity.getFormType() == GOT_Property_FormType.WorkFlow);

		// The plugin instances created here are not passed through init; only the fields set in
		// initSolutionPluginForms are filled on them.
		solutionPluginForms = initSolutionPluginForms(formEntity);

		// The back reference lets the data sources reach this form. It is set only when create
		// returns a result.
		formDataSources = FormDataSources.create(formEntity.getId());
		if (formDataSources != null) {
			formDataSources.form = this;
		}

		// 初始化控件数据类型
		initEditorType();
		// 初始化查询弹出框验证
		initLookupValidate();

		initListMethods();

		listControlProperty = new ArrayList<>();
	}

	/**
	 * Applies only to app-layer forms. The method asks SolutionPluginDefinitionManager for the
	 * plugins of the form's solution. Each plugin that has an entity file for this form id gets
	 * its form class loaded through the plugin's own class loader and instantiated with the no-arg
	 * constructor. A missing class or a failed construction is logged as a warning and only that
	 * plugin is skipped.
	 */
	private Map<String/** 方案插件字符串 **/, DravedorForm> initSolutionPluginForms(GOT_Form solutionFormEntity) {
		// Returned even when empty, so callers iterate over it without a null check.
		Map<String/** 方案插件字符串 **/, DravedorForm> solutionPluginFormInstances = new ConcurrentHashMap<>();

		// 仅App Layer的Form才处理方案插件的Form
		if (!"app".equals(solutionFormEntity.getCreatedLayer())) {
			return solutionPluginFormInstances;
		}

		// Plugins are registered per solution name, and that name is taken from the namespace of
		// the form id.
		String solutionName = GOTDom4jUtils.getNamespaceById(solutionFormEntity.getId());
		List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
		// Each plugin is looked up with the formId field, which init has already set.
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
			// 如果方案插件存在与当前Form同id的Form，则处理该方案插件的Form
			File entityFile = solutionPluginDefinition.getEntityFile(formId);
			if (entityFile == null || !entityFile.exists()) {
				continue;
			}
			Element solutionPluginFormEntityElement = FileUtils.readFileToDocument(entityFile).getRootElement();
			String solutionPluginFormSimpleName = GOTDom4jUtils
					.getSimpleValue(solutionPluginFormEntityElement.attributeValue("name"));
			// The class name follows a fixed layout. For plugin p1 and a form whose simple name is
			// Sales it gives p1.layers.plg.forms.Sales.Form_Sales; a class placed anywhere else is
			// reported as not found.
			String solutionPluginFormClassName = String.format("%s.layers.plg.forms.%s.Form_%s",
					solutionPluginDefinition.getName(), solutionPluginFormSimpleName, solutionPluginFormSimpleName);
			try {
				LayerAppClassLoader solutionPluginClassLoader = ClassUtils
						.getSolutionPluginClassLoader(solutionPluginDefinition.getName());
				// The class is loaded through the plugin's own loader, so it must be visible to
				// that loader rather than to the loader of DravedorForm.
				Class<?> solutionPluginFormClass = solutionPluginClassLoader.loadClass(solutionPluginFormClassName);
				DravedorForm solutionPluginForm;
				try {
					// newInstance needs an accessible no-arg constructor; its failures land in the
					// InstantiationException / IllegalAccessException branch. init is not called
					// on the proxy, so the owning form's id is copied in directly; without it the
					// proxy's model lookups would run with a null id.
					solutionPluginForm = (DravedorForm) solutionPluginFormClass.newInstance();
					// 确保solutionPluginForm也正确加入formId
					solutionPluginForm.formId = solutionFormEntity.getId();
					// 设置该GongqiForm实例，不初始化客户端元数据
					solutionPluginForm.proxySolutionPluginForm = true;
					solutionPluginForm.solutionPluginFormXml = solutionPluginFormEntityElement.asXML();
					// 注意
					// 此时GOT_Form解析得到GongqiForm时，DravedorForm里面的solutionPluginForms成员为空
					// 在使用实例方法时，需要通过solutionPluginForms来处理方案插件的Form
					solutionPluginFormInstances.put(solutionPluginDefinition.getName(), solutionPluginForm);
				} catch (InstantiationException | IllegalAccessException e) {
					log.warn(String.format("方案插件【%s】Form【%s】对应Java类【%s】实例构造错误",
							solutionPluginDefinition.getName(), solutionFormEntity.getName(),
							solutionPluginFormClassName), e);
				}
			} catch (ClassNotFoundException e) {
				log.warn(String.format("方案插件【%s】Form【%s】对应Java类【%s】不存在",
						solutionPluginDefinition.getName(), solutionFormEntity.getName(), solutionPluginFormClassName),
						e);
			}
		}

		return solutionPluginFormInstances;
	}

	/**
	 * Returns null for unknown names and for editors bound to a data source, because
	 * initEditorType records only unbound editors.
	 */
	public DravedorDataType getEditorType(String controlName) {
		return mapEditorType.get(controlName);
	}

	/**
	 * 初始化控件数据类型
	 */
	private void initEditorType() {
		mapEditorType = new HashMap<>();
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		List<FormItem> formItems = form.getFormDesign().getFormItems();
		for (FormItem formItem : formItems) {
			// Only FormItem_Editor items carry a data type here. Editors with a reference data
			// source are left out of the map.
			if (formItem instanceof FormItem_Editor) {
				FormItem_Editor formItemEditor = (FormItem_Editor) formItem;
				if (formItemEditor.getRefDataSource() == null) {
					DravedorDataType dataType = formItemEditor.getDataType();
					mapEditorType.put(formItemEditor.getName(), dataType);
				}
			}
		}
	}

	/**
	 * 初始化查询弹出框验证
	 */
	private void initLookupValidate() {
		lookupNotValidate = new ArrayList<>();
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		List<FormItem_EditorString> editorStringList = form.getFormDesign()
				.getFormItemsByType(FormItem_EditorString.class);
		for (FormItem_EditorString editorString : editorStringList) {
			GOT_Property_Boolean validateLookup = editorString.getValidateLookup();
			// Validation is skipped only when ValidateLookup is explicitly False. Any other value,
			// including an unset one, keeps the check on.
			if (validateLookup == GOT_Property_Boolean.False) {
				lookupNotValidate.add(editorString.getName());
			}
		}
	}

	/**
	 * Adds an editor at run time, creating the list if init has not run and ignoring duplicates.
	 * After this, doModifiedEditor formats that editor's value without throwing when no referenced
	 * record matches.
	 */
	public void setLookupNotValidate(String editorName) {
		if (lookupNotValidate == null) {
			lookupNotValidate = new ArrayList<>();
		}
		if (!lookupNotValidate.contains(editorName)) {
			lookupNotValidate.add(editorName);
		}
	}

	/**
	 * Builds the result in a fixed order. Tasks from BeforeInitEvent listeners come first, then
	 * this form's beforeInit, then each plugin proxy's beforeInit in the map's iteration order. A
	 * plugin is called only when its class overrides beforeInit.
	 */
	public final CommandResult doBeforeInit(CommandArg arg) {
		logInfo("doBeforeInit", null, null, null, null);

		// 核心框架，打开窗体前处理事件
		BeforeInitEvent beforeInitEvent = new BeforeInitEvent(formId, arg);
		// The event's CommandResult is read right after publishing and becomes the container that
		// all later results are appended to.
		ApplicationEventHelper.publishApplicationEvent(beforeInitEvent);
		CommandResult result = beforeInitEvent.getCommandResult();

		result.appendCommandResult(beforeInit(arg));
		solutionPluginForms.entrySet().forEach(entry -> {
			try {
				// getMethod also finds the inherited public method, so the declaring-class test is
				// what tells a plugin override apart from DravedorForm's own beforeInit.
				Method beforeInitMethod = entry.getValue().getClass().getMethod("beforeInit", CommandArg.class);
				// 注意：正常情况下，父类Form如果没有beforeInit的实现，
				// Method.getDeclaringClass是Form
				// 否则，beforeInit方法由更高一层的实现覆盖
				if (beforeInitMethod.getDeclaringClass() != DravedorForm.class) {
					try {
						result.appendCommandResult((CommandResult) beforeInitMethod.invoke(entry.getValue(), arg));
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						// The exception is thrown inside forEach, which ends the loop, so plugins
						// later in the iteration are not called once one fails.
						throw new ERPException(ERPExceptionType.ERROR, String
								.format("方案插件【%s】Form【%s】beforeInit方法执行错误", entry.getKey(), formId), e);
					}
				}
			} catch (NoSuchMethodException | SecurityException e) {
				// 缺省无处理
			}
		});
		return result;
	}

	/**
	 * 初始化时的处理
	 * 
	 * @param arg
	 * @return
	 */
	public CommandResult beforeInit(CommandArg arg) {
		CommandResult result = new CommandResult();

		// A proxy returns nothing here, so the radio options come only from the main form's call.
		if (proxySolutionPluginForm) {
			return result;
		}

		// 为绑定枚举字段的Radio插件初始化选项
		GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		// Default hook. Each Radio plugin item that is bound to a data source and whose column is
		// an enum table field gets a refresh task holding the enum's options. A subclass that
		// overrides beforeInit keeps these tasks only if it merges the result of super.beforeInit.
		List<FormItem_Plugin> radioPluginFormItems = formNode.getFormDesign()
				.getFormItemsByType(FormItem_Plugin.class);
		for (FormItem_Plugin radioPluginFormItem : radioPluginFormItems) {
			if (radioPluginFormItem.getPluginType() != GOT_Property_PluginType.Radio
					|| radioPluginFormItem.getRefDataSource() == null) {
				continue;
			}
			TableField tableField = radioPluginFormItem.getDataColumnRefTableField();
			if (tableField instanceof TableFieldEnum) {
				GOT_Enum enumEntity = ((TableFieldEnum) tableField).getEnumEntity();
				RadioRefreshArg radioSetDataRefreshArg = FormItemUtils.buildRadioRefreshArg(enumEntity, true);
				result.refreshPlugin_Radio(radioPluginFormItem.getName(), radioSetDataRefreshArg);
			}
		}

		return result;
	}

	/**
	 * Writes two records per operation: an asynchronous pipe-separated trace line that resolves
	 * form, table and field names from the model, and a synchronous Log.logDravedorForm record
	 * with data area, user and request ids. Null arguments appear as the text null in the trace
	 * line.
	 */
	private void logInfo(String operationId, String formDataSourceName, String formDataSourceFieldName,
			String formItemName, String remark) {
		// Read on the calling thread before the task is submitted, because the asynchronous part
		// runs on another thread.
		String traceId = ThreadLocalManager.getTraceId();
		// 根据操作，打印日志
		CompletableFuture.runAsync(() -> {
			// runAsync without an executor uses the common fork-join pool, so building the trace
			// does not delay the request. Every Throwable inside is caught and logged at debug
			// level, so a bad name only drops the trace line.
			try {
				StringBuilder logMessageBuilder = new StringBuilder();
				String separator = "|";
				logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator).append(traceId)
						.append(separator);
				// Event Trace
				logMessageBuilder.append(formId).append(separator);
				GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
				Objects.requireNonNull(form, String.format("无效的Form【%s】", formId));
				logMessageBuilder.append(form.getName()).append(separator);
				logMessageBuilder.append(form.getFormTitle()).append(separator);
				logMessageBuilder.append(operationId).append(separator)
						.append(OperationUtils.getOperationName(operationId)).append(separator);
				// Table Trace
				logMessageBuilder.append(formDataSourceName).append(separator);
				String tableId = null;
				String tableName = null;
				String tableLabel = null;
				String tableFieldId = null;
				String tableFieldName = null;
				String tableFieldLabel = null;
				if (StringUtils.isNotBlank(formDataSourceName)) {
					GOT_Form.FormDataSource formDataSource = form.getFormDataSourceByName(formDataSourceName);
					Objects.requireNonNull(formDataSource,
							String.format("无效的FormDataSource【%s %s】", formId, formDataSourceName));
					GOT_Table dataSourceRefTable = formDataSource.getRefTable();
					tableId = dataSourceRefTable.getId();
					tableName = dataSourceRefTable.getName();
					tableLabel = dataSourceRefTable.getLabel();
					// The field name is resolved in up to three steps: as a data source field
					// name, then as a table field name mapped back to its data source field, and
					// finally by the text after the last dot. For example, sales.CustomerId that
					// matches neither of the first two is retried as CustomerId. If nothing
					// matches, requireNonNull throws and the trace line is dropped.
					if (StringUtils.isNotBlank(formDataSourceFieldName)) {
						// 尝试从GOT_Form.FormDataSource.FormDataSourceField简单获取
						FormDataSourceField formDataSourceField = formDataSource
								.getDataSourceFieldByName(formDataSourceFieldName);
						if (formDataSourceField == null) {
							// 未直接匹配时，按表字段名称查找
							TableField tableField = dataSourceRefTable.getTableFieldByName(formDataSourceFieldName);
							if (tableField != null) {
								formDataSourceField = formDataSource.getDataSourceFieldByTableFieldId(tableField.getId());
							}
							// 如果仍为空且名称含'.'，取最后一段作为表字段名称
							if (formDataSourceField == null && formDataSourceFieldName.contains(".")) {
								tableField = dataSourceRefTable
										.getTableFieldByName(formDataSourceFieldName
												.substring(formDataSourceFieldName.lastIndexOf('.') + 1));
								Objects.requireNonNull(tableField,
										String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName,
												formDataSourceFieldName));
								formDataSourceField = formDataSource.getDataSourceFieldByTableFieldId(tableField.getId());
							}
						}
						Objects.requireNonNull(formDataSourceField,
								String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName,
										formDataSourceFieldName));
						TableField tableField = formDataSourceField.getRefTableField();
						tableFieldId = tableField.getId();
						tableFieldName = tableField.getName();
						tableFieldLabel = formDataSourceField.getLabel();
					}
				}
				logMessageBuilder.append(tableId).append(separator).append(tableName).append(separator)
						.append(tableLabel).append(separator);
				logMessageBuilder.append(tableFieldId).append(separator).append(tableFieldName).append(separator)
						.append(tableFieldLabel).append(separator);
				// Form Trace
				logMessageBuilder.append(formItemName).append(separator);
				// Many operations pass a null item name. Only editors and buttons contribute a
				// label; any other item, or no item, leaves the label empty.
				FormItem formItem = form.getFormDesign().getFormItemByName(formItemName);
				String formItemLabel = "";
				if (formItem instanceof FormItem_Editor) {
					formItemLabel = ((FormItem_Editor) formItem).getLabel();
				} else if (formItem instanceof FormItem_ButtonBase) {
					formItemLabel = ((FormItem_ButtonBase) formItem).getLabel();
				}
				logMessageBuilder.append(formItemLabel).append(separator);
				// Other info
				logMessageBuilder.append(remark);
				Logger.getLogger("dravedor.erp.framework.logging.DravedorForm").info(logMessageBuilder.toString());
			} catch (Throwable e) {
				log.debug(String.format("DravedorForm日志记录错误：%s", formId), e);
			}
		});
		// 统一打印日志
		String dataArea = DataAreaHelper.getCurrentDataArea();
		// The synchronous record is written whether or not the trace task succeeds. User fields
		// stay null when there is no current UserSession.
		String userId = null;
		String userName = null;
		String clientSessionId = null;
		String requestUUID = (String) ThreadLocalManager.getProperty("Goongqi_Client_Request_Id");
		UserSession userSession = UserSession.current();
		if (userSession != null) {
			userId = userSession.getUserId();
			userName = userSession.getUserName();
			clientSessionId = userSession.getUserSessionId();
		}
		Log.logDravedorForm(ServerStat.getStat().getServerStatId(), dataArea, userId, userName, clientSessionId,
				requestUUID, new Date(), operationId, formId, formDataSourceName, formDataSourceFieldName, formItemName,
				remark);
	}

	/**
	 * Follows the same order as doBeforeInit: AfterInitEvent tasks, then this form's afterInit,
	 * then each plugin proxy that overrides afterInit. The form's own afterInit may return null
	 * here; otherwise its tasks are copied into the event result.
	 */
	public final CommandResult doAfterInit(CommandArg arg) {
		logInfo("doAfterInit", null, null, null, null);
		AfterInitEvent afterInitEvent = new AfterInitEvent(formId, arg);
		ApplicationEventHelper.publishApplicationEvent(afterInitEvent);
		CommandResult result = afterInitEvent.getCommandResult();
		CommandResult afterInitResult = afterInit(arg);
		if (afterInitResult != null) {
			result.tasks.addAll(afterInitResult.tasks);
		}

		// A plugin whose afterInit invocation fails stops the loop through the thrown
		// ERPException, just as in doBeforeInit.
		solutionPluginForms.entrySet().forEach(entry -> {
			try {
				Method afterInitMethod = entry.getValue().getClass().getMethod("afterInit", CommandArg.class);
				// 注意：正常情况下，父类Form如果没有afterInit的实现，
				// Method.getDeclaringClass是Form
				// 否则，afterInit方法由更高一层的实现覆盖
				if (afterInitMethod.getDeclaringClass() != DravedorForm.class) {
					try {
						result.appendCommandResult((CommandResult) afterInitMethod.invoke(entry.getValue(), arg));
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						throw new ERPException(ERPExceptionType.ERROR, String
								.format("方案插件【%s】Form【%s】afterInit方法执行错误", entry.getKey(), formId), e);
					}
				}
			} catch (NoSuchMethodException | SecurityException e) {
				// 缺省无处理
			}
		});

		return result;
	}

	/**
	 * 窗体初始化后
	 * 
	 * @param arg
	 * @return
	 */
	public CommandResult afterInit(CommandArg arg) {
		CommandResult result = new CommandResult();

		if (proxySolutionPluginForm) {
			return result;
		}

		// Default hook that selects an item in each Radio plugin bound to an enum column. From a
		// main form (CallerType.MainForm) the argument is 00000, the same value
		// doPluginRadioItemSelect treats as dropping the enum filter. Otherwise the first enum
		// item's id is used, so the enum needs at least one item.
		GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		List<FormItem_Plugin> radioPluginFormItems = formNode.getFormDesign()
				.getFormItemsByType(FormItem_Plugin.class);
		for (FormItem_Plugin radioPluginFormItem : radioPluginFormItems) {
			if (radioPluginFormItem.getPluginType() != GOT_Property_PluginType.Radio
					|| radioPluginFormItem.getRefDataSource() == null) {
				continue;
			}
			TableField tableField = radioPluginFormItem.getDataColumnRefTableField();
			if (tableField instanceof TableFieldEnum) {
				GOT_Enum enumEntity = ((TableFieldEnum) tableField).getEnumEntity();
				RadioRefreshArg radioSelectRefreshArg = new RadioRefreshArg();
				radioSelectRefreshArg.opr = "SELECT_ITEM";
				// A null formParam counts as not opened from a main form.
				if (arg.formParam != null && arg.formParam.callerType == FormParam.CallerType.MainForm) {
					// 从主表进入时，选中全部选项
					radioSelectRefreshArg.arg = "00000";
				} else {
					// 默认选择第一项
					radioSelectRefreshArg.arg = ((GOT_EnumItem) enumEntity.getEnumItems().get(0)).getId();
				}
				result.refreshPlugin_Radio(radioPluginFormItem.getName(), radioSelectRefreshArg);
			}
		}

		return result;
	}

	/**
	 * 通过该事件来判断是否需要提示保存
	 * 
	 * @param arg
	 * @return
	 */
	public CommandResult formClosing(CommandArg arg) {
		// Default returns an empty result. Subclasses return tasks here, for example to prompt for
		// saving, and doFormClosing passes the result back unchanged.
		CommandResult result = new CommandResult();
		// 默认不处理，由GongqiForm子类个性化处理
		return result;
	}

	/**
	 * Empty hook, called by doFormClosed after logging.
	 */
	public void formClosed(CommandArg arg) {
	}

	/**
	 * Delegates to the group named by arg.groupAlias. The alias must name an existing group,
	 * because the lookup result is dereferenced without a check.
	 */
	public final FormDataSourceGroupResult doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg) {
		logInfo("doRecordNew", arg.groupAlias, null, null, null);
		return formDataSources.groups.get(arg.groupAlias).doRecordNew(commandArg, arg);
	}

	/**
	 * Without a group alias, the tip comes from a form method dataTip_<field> with dots turned
	 * into underscores. With an alias, the group resolves the tip.
	 */
	public final String doDataTip(String groupAlias, String fieldName, CommandArg arg) {
		logInfo("doDataTip", groupAlias, fieldName, null, null);
		// 通过分组中交互型字段对应的控件驱动事件
		if (groupAlias == null) {
			// 无分组的控件驱动事件
			return dataTip(fieldName, arg);
		}
		// 分组控件驱动事件
		return formDataSources.groups.get(groupAlias).doDataTip(fieldName, arg);
	}

	/**
	 * Calls dialog<okOrCancel>_<dialogId>(CommandArg); for okOrCancel OK and dialogId confirm the
	 * method is dialogOK_confirm. A missing method raises an ERPException here instead of being
	 * ignored. Invocation failures are wrapped whole, without extracting the target exception.
	 */
	public final CommandResult doDialog(String dialogId, String okOrCancel, CommandArg arg) {
		logInfo("doDialog", null, null, null,
				new StringBuilder(String.valueOf(dialogId)).append("|").append(okOrCancel).toString());
		try {
			Method method = this.getClass().getMethod(new StringBuilder("dialog").append(okOrCancel).append("_")
					.append(dialogId).toString(), CommandArg.class);
			// argObject is replaced by the values extracted through DialogValues before the call,
			// so the handler reads the converted values, not the raw client object.
			arg.argObject = new DialogValues(arg.argObject).getValues();
			return (CommandResult) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			throw new ERPException(e);
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			} else {
				throw new ERPException(e);
			}
		}
	}

	/**
	 * 获取使用该控件的数据源中的一个字段的提示信息
	 *
	 * @param fieldName
	 *            字段的名称
	 * @return 提示
	 */
	private String dataTip(String fieldName, CommandArg arg) {
		// Resolves dataTip_<fieldName> with dots replaced, so order.customer becomes
		// dataTip_order_customer. A missing method gives an empty tip. An ERPException thrown by
		// the handler reaches the caller unchanged, and other handler exceptions are wrapped.
		try {
			Method method = this.getClass()
					.getMethod(new StringBuilder("dataTip_").append(fieldName.replace('.', '_')).toString(),
							CommandArg.class);
			return (String) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			// 未找到默认处理方法则返回空的提示
			return "";
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				} else {
					throw new ERPException(t);
				}
			}
			throw new ERPException("获取字段提示信息(DataTip)时出现错误", e);
		}
	}

	/**
	 * 打开下拉窗口
	 * 
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	private CommandResult openLookup(String fieldName, CommandArg arg) {
		// Unlike dataTip, a missing openLookup_<field> method is not tolerated:
		// NoSuchMethodException falls into the generic branch and is reported as an ERPException.
		try {
			Method method = this.getClass()
					.getMethod(new StringBuilder("openLookup_").append(fieldName.replace('.', '_')).toString(),
							CommandArg.class);
			return (CommandResult) method.invoke(this, arg);
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				} else {
					throw new ERPException(t);
				}
			}
			throw new ERPException("打开下拉窗口时出现错误", e);
		}
	}

	/**
	 * Logs fieldName as the data source field, then lets the group run its modified-field handling
	 * with the old and new values.
	 */
	public final FormDataSourceGroupResult doFieldModified(String editorName, String fieldName, Object oldValue,
			Object newValue, CommandArg commandArg, FormDataSourceGroupArg arg) {
		logInfo("doFieldModified", arg.groupAlias, fieldName, null, null);
		// The group is not null-checked, so arg.groupAlias must name an existing group.
		FormDataSourceGroup formDataSourceGroup = formDataSources.groups.get(arg.groupAlias);
		return formDataSourceGroup.doFieldModified(editorName, fieldName, oldValue, newValue, commandArg, arg);
	}

	/**
	 * Same delegation pattern as doRecordNew; an unknown alias is not checked.
	 */
	public final FormDataSourceGroupResult doRecordSave(CommandArg commandArg, FormDataSourceGroupArg arg) {
		logInfo("doRecordSave", arg.groupAlias, null, null, null);
		return formDataSources.groups.get(arg.groupAlias).doRecordSave(commandArg, arg);
	}

	/**
	 * Same delegation pattern as doRecordNew; an unknown alias is not checked.
	 */
	public final FormDataSourceGroupResult doRecordDelete(CommandArg commandArg, FormDataSourceGroupArg arg) {
		logInfo("doRecordDelete", arg.groupAlias, null, null, null);
		return formDataSources.groups.get(arg.groupAlias).doRecordDelete(commandArg, arg);
	}

	/**
	 * Takes no CommandArg; only the group argument is passed on.
	 */
	public final FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {
		logInfo("doRecordRestore", arg.groupAlias, null, null, null);
		return formDataSources.groups.get(arg.groupAlias).doRecordRestore(arg);
	}

	/**
	 * DravedorForm直接执行查询的API
	 * 
	 * @param arg
	 * @param groupAlias
	 * @param queryObject
	 * @param dataPaging
	 * @param startIndex
	 * @param pageSize
	 * @param fromFirst
	 * @return
	 */
	public final FormDataSourceGroupResult executeQuery(CommandArg arg, String groupAlias, Object queryObject,
			boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
		// Logged as doExecuteQuery. Unlike the record methods, this one checks the alias and
		// reports an unknown group as an ERPException.
		logInfo("doExecuteQuery", groupAlias, null, null, null);
		FormDataSourceGroup formDataSourceGroup = formDataSources.groups.get(groupAlias);
		if (formDataSourceGroup == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据源组【%s】不存在", groupAlias));
		}
		return formDataSourceGroup.executeQuery(arg, queryObject, dataPaging, startIndex, pageSize, fromFirst);
	}

	/**
	 * Accepts dot-separated Java identifiers such as a.b_c. split with limit -1 keeps empty
	 * segments, so a.., .a and a. are rejected, as are 1a and a-b. doLookup calls it before
	 * writing field names into HQL text.
	 */
	private static boolean isPropertyPath(String name) {
		if (StringUtils.isBlank(name)) {
			return false;
		}
		for (String part : name.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Takes the text between the first SELECT and the first FROM and splits it on commas, so
	 * SELECT t.a, t.b FROM X gives [t.a, t.b]. Returns null for the #null# marker or when either
	 * keyword is missing.
	 */
	private ArrayList<String> getResultAliasList(String sql) {
		if ("#null#".equals(sql)) {
			// 无QueryTable
			return null;
		}

		int from = sql.indexOf("SELECT");
		int to = sql.indexOf("FROM");
		if (from == -1 || to == -1) {
			return null;
		}
		// from + 6 skips the six letters of SELECT itself.
		sql = sql.substring(from + 6, to);
		String[] ds = sql.split(",");
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < ds.length; i++) {
			list.add(ds[i].trim());
		}
		return list;
	}

	/**
	 * 刷新下拉数据
	 * 
	 * @param arg
	 * @param baseTableName
	 * @param baseRecord
	 * @param filterFieldName
	 * @param baseFilter
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Object doLookupRefresh(CommandArg arg, String groupAlias, String fieldName, String baseTableName,
			Object baseRecord, String filterFieldName, String baseFilter, QueryTable queryTable, boolean dataPaging,
			int pageSize) {
		// Turns the client's base record map into a record of the layer table class named by
		// baseTableName. It then prefers a form method lookupRefresh(CommandArg, String,
		// DravedorRecord, String, String, QueryTable). Without that public method the group
		// handles the refresh, or null is returned when there is no group alias.
		logInfo("doLookupRefresh", groupAlias, filterFieldName, null, null);
		DravedorRecord record;
		if (baseRecord == null) {
			record = null;
		} else {
			// The Table layer class decides the record type, so baseTableName must name a table
			// the LayerClassLocator knows.
			@SuppressWarnings("unchecked")
			Class<? extends DravedorRecord> cls = (Class<? extends DravedorRecord>) ObjectContainer
					.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, baseTableName);
			record = DravedorRecordHelper.castRecord((Map) baseRecord, cls);
		}
		try {
			Method method = this.getClass().getMethod("lookupRefresh", CommandArg.class, String.class,
					DravedorRecord.class, String.class, String.class, QueryTable.class);
			try {
				return method.invoke(this, arg, baseTableName, record, filterFieldName, baseFilter, queryTable);
			} catch (Exception e) {
				if (e instanceof ERPException) {
					throw (ERPException) e;
				} else {
					throw new ERPException(e);
				}
			}
		} catch (NoSuchMethodException e) {
			if (groupAlias == null) {
				return null;
			} else {
				return formDataSources.groups.get(groupAlias).doLookupRefresh(arg, baseTableName, record,
						filterFieldName, baseFilter, queryTable, fieldName, dataPaging, pageSize);
			}
		}
	}

	/**
	 * 执行下拉查询
	 * 
	 * @param arg
	 * @param groupAlias
	 * @param fieldName
	 * @param filterFieldName
	 * @param baseFilter
	 * @param baseRecord
	 * @param queryObject
	 * @return
	 */
	public final FormDataSourceGroupResult doLookup(CommandArg arg, String groupAlias, String fieldName,
			String filterFieldName, String baseFilter, Object baseRecord, Object queryObject, boolean dataPaging,
			int startIndex, int pageSize, boolean fromFirst) {
		// Without a group alias the lookup runs on the form itself. The client query object
		// becomes a QueryTable, and LookupEditorEvent listeners and an optional
		// lookup_<filterFieldName> method may adjust it or fill the result. Otherwise the page
		// holding baseFilter is located and the query is executed. With an alias the whole request
		// goes to the group.
		logInfo("doLookup", groupAlias, filterFieldName, null, null);
		if (groupAlias == null) {
			// 动态生成QueryHqlObject，调用executeQuery进行查询
			Method method = null;
			try {
				// The same QueryTable instance is passed to the event, the lookup_ method and
				// createQueryHqlObject, so changes made by either of the first two shape the final
				// query.
				QueryTable qt = QueryBuilder.getQueryTableFromObject(queryObject);
				FormDataSourceGroupResult result = new FormDataSourceGroupResult();
				// 调用扩展editor事件
				Map<String, Object> mapEditors = null;
				if (arg != null) {
					mapEditors = arg.mapEditors;
				}
				ApplicationEventHelper
						.publishApplicationEvent(new LookupEditorEvent(formId, filterFieldName, mapEditors, qt, arg));
				try {
					method = this.getClass().getMethod(
							new StringBuilder("lookup_").append(filterFieldName).toString(), CommandArg.class,
							String.class, QueryTable.class, FormDataSourceGroupResult.class);
				} catch (NoSuchMethodException e1) {
				}
				// The lookup_ method receives the result object and can skip the query by setting
				// dataResult.
				if (method != null) {
					method.invoke(this, arg, baseFilter, qt, result);
				}
				// 不为空则直接返回
				if (result.dataResult != null) {
					return result;
				}
				// 根据baseFilter定位到下拉数据应该出现的第几页
				if (startIndex == 0 && StringUtils.isNotBlank(baseFilter)) {
					// Locating runs only on the first request (startIndex 0) with a non-blank
					// baseFilter, so pages the client asks for later are served as requested.
					try {
						// 存在连接或多个Where条件时不进行定位计算
						if (qt.queryJoins.isEmpty() && (qt.queryWhere.isEmpty() || qt.queryWhere.size() == 1)
								&& isPropertyPath(filterFieldName)) {
							// Only plain queries are located: no joins, at most one where
							// condition, and a filter field that passes isPropertyPath, because
							// the name is written into the HQL text.
							String hql = String.format("select RecId from %s t  where t.%s=?",
									MappingUtils.getMappingEntityName(qt.tableName), filterFieldName);
							List<Object> params = new ArrayList<Object>();
							params.add(baseFilter);
							// A null RecId means no row has baseFilter in that field, so paging
							// stays at the start.
							Long recId = (Long) DAOHelper.getUniqueResult(hql, params.toArray());
							if (recId != null) {
								// 查询表内所有记录的RecId
								hql = String.format("select t.RecId from %s as t ",
										MappingUtils.getMappingEntityName(qt.tableName), filterFieldName);
								StringBuffer orderByBuffer = new StringBuffer();
								// Order-by fields are checked like the filter field and copied
								// into the RecId query; without any order-by item, RecId ascending
								// is used. The RecId list covers the whole table, without the
								// query's where condition.
								for (QueryOrderByItem orderByItem : qt.queryOrderBy) {
									if (!isPropertyPath(orderByItem.fieldName)) {
										throw new ERPException(ERPExceptionType.ERROR,
												String.format("无效的排序字段【%s】", orderByItem.fieldName));
									}
									orderByBuffer.append(",").append(orderByItem.fieldName).append(" ")
											.append(orderByItem.orderBy.name());
								}
								if (orderByBuffer.length() > 0) {
									hql += " order by " + orderByBuffer.substring(1);
								} else {
									hql += " order by RecId asc";
								}
								// Worked example: with pageSize 20 and the record at index 45,
								// pageIndex is 45/20 = 2 and startIndex becomes 40. If the RecId
								// is absent from the list, indexOf gives -1 and -1/20 is 0, so the
								// first page is kept.
								List<Long> rowIds = DAOHelper.getPropertiesList(hql, new Object[0]);
								// 定位
								long rowIndex = rowIds.indexOf(recId);
								// 计算下拉应该出现在第几页
								long pageIndex = rowIndex / pageSize;
								// 重写起始数据行
								startIndex = (int) pageIndex * pageSize;
							}
						}
					} catch (Exception e) {
						// Any failure in locating, including a pageSize of 0 dividing by zero, is
						// only logged at debug level, and the original startIndex stays.
						log.debug("自动下拉画面定位数据所在数据页失败", e);
					}
				}
				// When createQueryHqlObject returns null, the empty result is returned as is.
				QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
				if (qho != null) {
					String hql = qho.hql;
					// 查询表的别名，因为hql已完成sql转换所以别名在此传递
					result.groupAlias = qt.aliasName;
					// 查询的字段别名用于整合数据
					result.aliasList = getResultAliasList(hql);
					// The alias is copied to the result here because the HQL has already been
					// converted. The column list is used to assemble the returned data.
					boolean isDistinct = false;
					// A single column starting with "DISTINCT ", such as DISTINCT t.code, marks
					// the query as distinct for fillResultByExecuteQuery.
					if (result.aliasList.size() == 1 && result.aliasList.get(0).indexOf("DISTINCT ") == 0) {
						isDistinct = true;
					}
					result.fillResultByExecuteQuery(qho, dataPaging, startIndex, pageSize, fromFirst, isDistinct);
				}
				return result;
			} catch (Exception e) {
				if (e instanceof ERPException) {
					throw (ERPException) e;
				}
				// invoke wraps handler exceptions in InvocationTargetException, so the target is
				// extracted; an ERPException raised by a handler reaches the client unchanged.
				if (e instanceof InvocationTargetException) {
					InvocationTargetException ite = (InvocationTargetException) e;
					Throwable t = ite.getTargetException();
					if (t instanceof ERPException) {
						throw (ERPException) t;
					} else {
						throw new ERPException(t);
					}
				}
				throw new ERPException("lookup时出现错误", e);
			}
		} else {
			return formDataSources.groups.get(groupAlias).doLookup(arg, fieldName, filterFieldName, baseFilter,
					baseRecord, queryObject, dataPaging, startIndex, pageSize, fromFirst);
		}
	}

	public final CommandResult doFormClosing(CommandArg arg) {
		logInfo("doFormClosing", null, null, null, null);
		return formClosing(arg);
	}

	public final void doFormClosed(CommandArg arg) {
		logInfo("doFormClosed", null, null, null, null);
		formClosed(arg);
	}

	/**
	 * Looks for a handler in three places and stops at the first one found. First the form's
	 * buttonOK_<buttonName>(CommandArg). Then, for a plg-layer button on an app-layer form, the
	 * plugin proxy's buttonOK_<plugin>$<button>. Last, any registered dynamic form item method of
	 * that name taking one CommandArg. Returns null when none exists.
	 */
	public final CommandResult doButtonOK(String buttonName, CommandArg arg) {
		logInfo("doButtonOK", null, null, buttonName, null);
		try {
			Method method = this.getClass().getMethod(new StringBuilder("buttonOK_").append(buttonName).toString(),
					CommandArg.class);
			return (CommandResult) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			// 没有找到Form子类对应的函数处理，如果是方案的Form
			GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
			FormItem buttonFormItem = formEntity.getFormDesign().getFormItemByName(buttonName);
			if ("app".equals(formEntity.getCreatedLayer())
					&& (buttonFormItem != null && "plg".equals(buttonFormItem.getCreatedLayer()))) {
				// The owning plugin comes from the namespace of the button item's id and must be a
				// key of solutionPluginForms.
				String solutionPluginName = GOTDom4jUtils.getNamespaceById(buttonFormItem.getId());
				if (solutionPluginName != null && solutionPluginForms.containsKey(solutionPluginName)) {
					DravedorForm solutionPluginForm = solutionPluginForms.get(solutionPluginName);
					try {
						// Plugin handler names replace dots in the plugin name and join the
						// button's simple name with $, so plugin p1.q and button Save give
						// buttonOK_p1_q$Save. If the plugin lacks the method, the search moves on
						// to dynamic form items.
						Method buttonOKMethod = solutionPluginForm.getClass().getMethod(
								String.format("buttonOK_%s$%s", solutionPluginName.replace(".", "_"),
										GOTDom4jUtils.getSimpleValue(buttonFormItem.getName())),
								CommandArg.class);
						// 重新进入方案插件实例方法
						return (CommandResult) buttonOKMethod.invoke(solutionPluginForm, arg);
					} catch (NoSuchMethodException e2) {
						// 无当前方案处理逻辑
					} catch (Exception ex) {
						if (ex instanceof ERPException) {
							throw (ERPException) ex;
						}
						if (ex instanceof InvocationTargetException) {
							InvocationTargetException ite = (InvocationTargetException) ex;
							Throwable t = ite.getTargetException();
							if (t instanceof ERPException) {
								throw (ERPException) t;
							} else {
								throw new ERPException(t);
							}
						}
						throw new ERPException("调用按钮时出错", ex);
					}
				}
			}
			// A copy of the registered definitions serves as a queue. Each polled definition
			// appends its children at the tail, so items are searched breadth-first and the
			// registry's list is left unchanged.
			@SuppressWarnings("rawtypes")
			LinkedList<FormItemDefinition> formItemDefinitions = new LinkedList<FormItemDefinition>(
					ObjectContainer.getInstance(FormItemRegistry.class).getFormItems(formId));
			FormItemDefinition formItemDefinition;
			while ((formItemDefinition = formItemDefinitions.poll()) != null) {
				List<FormItemMethod> formItemMethods = formItemDefinition.getFormItemMethods();
				formItemDefinitions.addAll(formItemDefinition.getChildFormItemDefinitions());
				for (FormItemMethod formItemMethod : formItemMethods) {
					if (formItemMethod.getMethodName().equals(new StringBuilder("buttonOK_").append(buttonName).toString())) {
						@SuppressWarnings("rawtypes")
						Class[] parameterTypes = formItemMethod.getParameterTypes();
						// Only a method whose sole parameter is CommandArg matches; other methods
						// with the same name are passed over.
						if (parameterTypes != null && parameterTypes.length == 1
								&& parameterTypes[0] == CommandArg.class) {
							try {
								return (CommandResult) formItemMethod.invoke(arg);
							} catch (Exception ex) {
								if (ex instanceof ERPException) {
									throw (ERPException) ex;
								}
								if (ex instanceof InvocationTargetException) {
									InvocationTargetException ite = (InvocationTargetException) ex;
									Throwable t = ite.getTargetException();
									if (t instanceof ERPException) {
										throw (ERPException) t;
									} else {
										throw new ERPException(t);
									}
								}
								throw new ERPException("调用按钮时出错", ex);
							}
						}
					}
				}
			}
			// 未找到处理方法时返回null
			return null;
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				} else {
					throw new ERPException(t);
				}
			}
			throw new ERPException("调用按钮时出错", e);
		}
	}

	/**
	 * Calls tabPageChanged_<tabPageName>(CommandArg). A missing handler returns null, so the
	 * caller gets no result object.
	 */
	public final CommandResult doTabPageChanged(String tabPageName, CommandArg arg) {
		logInfo("doTabPageChanged", null, null, tabPageName, null);
		try {
			Method method = this.getClass().getMethod(new StringBuilder("tabPageChanged_").append(tabPageName).toString(),
					CommandArg.class);
			return (CommandResult) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			// 没找到就返回空
			return null;
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				} else {
					throw new ERPException(t);
				}
			}
			throw new ERPException("响应Tab页切换事件的逻辑出现错误", e);
		}
	}

	/**
	 * Not passed through logInfo. A subclass method pluginRadioItemSelect_<name>(CommandArg) is
	 * used when it is public and returns exactly CommandResult. Otherwise the default path
	 * rewrites the current query of the radio's data source group and runs it again.
	 */
	public final CommandResult doPluginRadioItemSelect(String pluginRadioName, CommandArg arg) {
		CommandResult result = new CommandResult();

		Method pluginRadioItemSelectMethod = null;
		try {
			// 查找子类的个性化处理方法
			pluginRadioItemSelectMethod = this.getClass().getMethod(String.format("pluginRadioItemSelect_%s", pluginRadioName),
					CommandArg.class);
		} catch (NoSuchMethodException e) {
			// 缺省无处理
		}
		// A handler with any other declared return type, even a subclass of CommandResult, is
		// ignored and the default path runs.
		if (pluginRadioItemSelectMethod != null && pluginRadioItemSelectMethod.getReturnType() == CommandResult.class) {
			try {
				return (CommandResult) pluginRadioItemSelectMethod.invoke(this, arg);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// Handler failures are reported with the WARN type, not ERROR.
				throw new ERPException(ERPExceptionType.WARN, String.format("响应Radio切换事件错误：%s", pluginRadioName), e);
			}
		} else {
			// The name must belong to a FormItem_Plugin. A radio not bound to an enum column falls
			// through to an empty result.
			GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
			FormItem formItem = formNode.getFormDesign().getFormItemByName(pluginRadioName);
			if (formItem == null || !(formItem instanceof FormItem_Plugin)) {
				throw new ERPException(ERPExceptionType.WARN, String.format("响应Radio切换错误，无效的的Radio名称%s", pluginRadioName));
			}
			FormItem_Plugin radioPluginFormItem = (FormItem_Plugin) formItem;
			GOT_Form.FormDataSource dataSource = radioPluginFormItem.getRefDataSource();
			TableField dataColumn = radioPluginFormItem.getDataColumnRefTableField();
			if (dataSource != null && dataColumn != null && dataColumn instanceof TableFieldEnum) {
				// The QueryTable comes from the client's group info for the data source name, so
				// the change applies to the query the client currently shows.
				QueryTable queryTable = arg.getGroupInfo(dataSource.getName()).getFormQuery();
				// 00000 removes the where item of the enum column. Any other value is treated as
				// an enum item id, and the item's value becomes the filter as an Integer; an item
				// whose value is 2 sets the filter to 2. An unknown id leaves the filter as it
				// was, but the query is still executed again.
				if ("00000".equals(arg.argObject)) {
					QueryWhereItem whereItem = queryTable.findWhereItem(dataColumn.getName());
					if (whereItem != null) {
						queryTable.queryWhere.remove(whereItem);
					}
				} else {
					GOT_Enum enumEntity = (GOT_Enum) dataColumn.getExtendsEntity();
					GOT_EnumItem enumItem = enumEntity.getEnumItem((String) arg.argObject);
					if (enumItem != null) {
						QueryWhereItem whereItem = queryTable.findOrCreateWhereItem(dataColumn.getName());
						whereItem.setValue(Integer.valueOf(enumItem.getValue()));
					}
				}
				// The query-update task is added before the execute task.
				result.updateCurrentQuery(queryTable);
				result.executeQuery();
			}
			return result;
		}
	}

	/**
	 * 对话框控件值修改时，校验并格式化引用字段的值
	 * 
	 * @param editorType
	 *            用于界面上显示的控件类型
	 * @param oldValue
	 *            原字段值
	 * @param newValue
	 *            新字段值
	 * @param dataTypeId
	 *            与实际拥有的数据类型类型
	 * @param arg
	 * @return
	 */
	public final Object doDialogModifiedEditor(String editorType, Object oldValue, Object newValue, String dataTypeId,
			CommandArg arg) {
		// 服务端处理对话框的数据转换
		GOT_DataType extendsEntity = ObjectContainer.getInstance(GOTManager.class).getDataType(dataTypeId);
		// For a data type id naming a string type with a relation, the value must match a
		// referenced record or an ERPException is thrown, and the record's referenced-field value
		// is returned. Other data types return newValue unchanged. No logInfo call is made on this
		// path.
		if (extendsEntity instanceof GOT_DataTypeString) {
			GOT_DataTypeString dataTypeString = (GOT_DataTypeString) extendsEntity;
			if (dataTypeString.getDataTypeRelation() != null) {
				// 要求，必须完整才能填充
				newValue = checkAndFormatLookupField(dataTypeString, (String) newValue, true, true);
			}
		}
		return newValue;
	}

	/**
	 * 窗体修改
	 *
	 * @param editorName
	 *            控件名称
	 * @param oldValue
	 *            原来的值
	 * @param newValue
	 *            新值
	 * @return
	 */
	public final CommandResult doModifiedEditor(String editorName, Object oldValue, Object newValue, CommandArg arg) {
		// Steps in order: convert old and new values with the editor's data type, check and
		// reformat lookup string editors, publish ModifiedEditorEvent, call
		// modifiedEditor_<editorName>(CommandArg, Object, Object), and finally add a write-back
		// task when formatting changed the typed value.
		logInfo("doModifiedEditor", null, null, editorName, null);
		DravedorDataType type = mapEditorType.get(editorName);
		if (type != null) {
			// Values of typed editors must arrive as strings, because they are cast before
			// conversion.
			oldValue = DataTypeHelper.cast(type, (String) oldValue, false, true);
			newValue = DataTypeHelper.cast(type, (String) newValue, false, true);
		}

		String origNewValue = null;

		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		FormItem formItem = form.getFormDesign().getFormItemByName(editorName);
		if (formItem instanceof FormItem_Editor) {
			FormItem_Editor formItemEditor = (FormItem_Editor) formItem;
			GOT_Entity extendsEntity = ObjectContainer.getInstance(GOTManager.class)
					.getEntity(formItemEditor.getExtendsRefEntityId());
			if (extendsEntity instanceof GOT_DataTypeString) {
				GOT_DataTypeString dataTypeString = (GOT_DataTypeString) extendsEntity;
				if (dataTypeString.getDataTypeRelation() != null) {
					// 要求，必须完整才能填充
					origNewValue = (String) newValue;
					// The typed text was kept before formatting, so it can be compared with the
					// formatted value and handed to the event.
					if (lookupNotValidate.contains(editorName)) {
						// 放过验证
						newValue = checkAndFormatLookupField(dataTypeString, (String) newValue, true, false);
					} else {
						// 验证
						newValue = checkAndFormatLookupField(dataTypeString, (String) newValue, true, true);
					}
				}
			}
		}

		// 核心框架级别的扩展
		ModifiedEditorEvent modifiedEditorEvent = new ModifiedEditorEvent(formId, editorName, oldValue, origNewValue,
				arg);
		// The event receives origNewValue, the text as typed, which is null for editors that are
		// not lookup strings. It does not receive the converted newValue.
		ApplicationEventHelper.publishApplicationEvent(modifiedEditorEvent);
		CommandResult result = modifiedEditorEvent.getCommandResult();

		try {
			Method method = this.getClass().getMethod(new StringBuilder("modifiedEditor_").append(editorName).toString(),
					CommandArg.class, Object.class, Object.class);
			// The handler receives the converted and formatted values, and its tasks are appended
			// after the event's tasks.
			CommandResult methodResult = (CommandResult) method.invoke(this, arg, oldValue, newValue);
			if (methodResult != null) {
				result.tasks.addAll(methodResult.tasks);
			}
		} catch (NoSuchMethodException e) {
			// 方法未找到时不处理
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				// For an InvocationTargetException, getCause returns the same throwable as
				// getTargetException.
				Throwable t = ite.getCause();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				} else {
					throw new ERPException("修改值时出现错误", t);
				}
			}
			throw new ERPException("修改值时出现错误", e);
		}

		if (result == null) {
			result = new CommandResult();
		}
		// When formatting changed the value, for example typed c001 while the referenced field
		// holds C001, a task writes C001 back. adjustTasks moves that task ahead of the event and
		// handler tasks; when it is the only task it stays as is.
		if (origNewValue != null && !origNewValue.equals(newValue)) {
			result.doWriteEditor(editorName, newValue);
			// 把写值任务移到最前面
			adjustTasks(result, 1);
		}
		return result;
	}

	/**
	 * 检查一个字符串类型字段值是否能够匹配到主表记录，并将其返回
	 * 
	 * @param dataType
	 *            字段的数据类型
	 * @param fieldValue
	 *            字段值
	 * @param isFormat
	 *            是否需要格式化
	 * @param isCheck
	 *            是否需要验证
	 * @return
	 */
	private static String checkAndFormatLookupField(GOT_DataTypeString dataType, String fieldValue, boolean isFormat,
			boolean isCheck) {
		// Null or blank input becomes an empty string without any query. Otherwise the trimmed
		// value is looked up. A missing record throws when isCheck is set, or returns the trimmed
		// text when it is not. With isFormat, the found record's value of the referenced field
		// replaces the input.
		if (fieldValue == null) {
			return "";
		}
		fieldValue = fieldValue.trim();
		if ("".equals(fieldValue)) {
			return "";
		}
		DravedorRecord lookupRecord = getLookupRecord(dataType, fieldValue);
		if (lookupRecord == null) {
			if (isCheck) {
				throw new ERPException("引用的数据不存在");
			} else {
				return fieldValue;
			}
		}

		if (isFormat) {
			Object value = DravedorRecordHelper.getFieldValue(lookupRecord, dataType.getRefField().getName());
			return (String) value;
		}

		return fieldValue;
	}

	/**
	 * 查询字段值引用的记录
	 * 
	 * @param dataType
	 *            数据类型
	 * @param fieldValue
	 *            字段值
	 * @return 返回GongqiRecord或者null
	 */
	private static DravedorRecord getLookupRecord(GOT_DataTypeString dataType, String fieldValue) {
		// Builds HQL over the data type's referenced table. The referenced field must equal the
		// value, bound as parameter autoFlag0, and each fixed relation item adds an equality on
		// its table field. Fixed values for Boolean, Long, Decimal and Enum fields go in
		// unchanged; others are quoted, so a String field Status with fixed value A adds AND
		// t.Status='A'.
		GOT_DataTypeString.DataTypeRelation dataTypeRelation = dataType.getDataTypeRelation();
		List<DataTypeRelationItemFixed> relationItems = dataTypeRelation.getRelationItems();
		String fixed = "";
		for (DataTypeRelationItemFixed dataTypeRelationItemFixed : relationItems) {
			String fixedFieldValue = dataTypeRelationItemFixed.getFixedValue();
			TableField refTableField = dataTypeRelationItemFixed.getRefTableField();
			if (refTableField.getDravedorDataType() != DravedorDataType.TypeBoolean
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeLong
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeDecimal
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeEnum) {
				fixedFieldValue = "'".concat(fixedFieldValue).concat("'");
			}
			String fixedFieldName = refTableField.getName();
			fixed += String.format(" AND t.%s=%s", fixedFieldName, fixedFieldValue);
		}

		String hql = String.format("from %s t where t.%s=:autoFlag0 %s",
				MappingUtils.getMappingEntityName(dataType.getRefTable().getName()), dataType.getRefField().getName(),
				fixed);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("autoFlag0", fieldValue);
		// Called with 0 and 1. Only a list of exactly one record yields a match; a null or empty
		// list gives null.
		List<DravedorRecord> list = DAOHelper.getRecordList(DravedorRecord.class, hql, params, 0, 1);
		DravedorRecord record = null;
		if (list != null && list.size() == 1) {
			record = list.get(0);
		}
		return record;
	}

	// 把最后n个任务移到任务列表最前面
	private void adjustTasks(CommandResult result, int n) {
		// Keeps the relative order of both parts: tasks [A, B, C] with n 1 become [C, A, B].
		// Nothing changes when result or its task list is null, when n is zero or negative, or
		// when the list holds n tasks or fewer.
		if (result == null) {
			return;
		}
		if (n <= 0) {
			return;
		}
		if (result.tasks == null) {
			return;
		}
		int size = result.tasks.size();
		if (size <= n) {
			return;
		}
		List<CommandTask> list = new ArrayList<>();
		for (int i = size - n; i < size; i++) {
			list.add(result.tasks.get(i));
		}
		for (int i = 0; i < size - n; i++) {
			list.add(result.tasks.get(i));
		}
		// A new list replaces result.tasks instead of reordering in place.
		result.tasks = list;
	}

	/**
	 * Returns null for an unknown alias. Otherwise ActiveRecordEvent tasks come first, then the
	 * main data source's activeRecord, then each plugin data source whose class overrides
	 * activeRecord. An override is detected by comparing the declaring class with FormDataSource.
	 */
	public final CommandResult doActiveRecord(String groupAlias, CommandArg arg) {
		logInfo("doActiveRecord", groupAlias, null, null, null);
		FormDataSourceGroup group = formDataSources.groups.get(groupAlias);
		if (group == null) {
			return null;
		}

		// 框架扩展
		ActiveRecordEvent event = new ActiveRecordEvent(formId, group.mainSource.id, arg);
		ApplicationEventHelper.publishApplicationEvent(event);
		CommandResult commandResult = event.getCommandResult();

		CommandResult activeRecordCommandResult = group.mainSource.activeRecord(arg);
		if (activeRecordCommandResult != null) {
			commandResult.tasks.addAll(activeRecordCommandResult.tasks);
		}

		// Plugin data sources come from the main source. An invocation failure ends the loop with
		// an ERPException naming the plugin and the data source.
		group.mainSource.getSolutionPluginFormDataSources().entrySet().forEach(entry -> {
			try {
				Method activeRecordMethod = entry.getValue().getClass().getMethod("activeRecord", CommandArg.class);
				// 注意：正常情况下，父类Form如果没有activeRecord的实现，
				// Method.getDeclaringClass是FormDataSource
				// 否则，activeRecord方法由更高一层的实现覆盖
				if (activeRecordMethod.getDeclaringClass() != FormDataSource.class) {
					try {
						commandResult.appendCommandResult((CommandResult) activeRecordMethod.invoke(entry.getValue(), arg));
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						throw new ERPException(ERPExceptionType.ERROR,
								String.format("方案插件【%s】Form【%s】数据源【%s】activeRecord方法执行错误", entry.getKey(), formId,
										group.mainSource.id),
								e);
					}
				}
			} catch (NoSuchMethodException | SecurityException e) {
				// 缺省无处理
			}
		});

		return commandResult;
	}

	/**
	 * A method qualifies when its modifier bits are exactly PUBLIC or exactly PROTECTED, so one
	 * that is also static, final or synchronized is left out. It must also have a CommandArg
	 * parameter in any position.
	 */
	private boolean isCmdMethod(Method method) {
		if (method == null) {
			return false;
		}
		if ((method.getModifiers() != Modifier.PUBLIC) && (method.getModifiers() != Modifier.PROTECTED)) {
			return false;
		}
		Class<?>[] parameterTypes = method.getParameterTypes();
		boolean hasArg = false;
		for (Class<?> parm : parameterTypes) {
			if (parm.equals(CommandArg.class)) {
				hasArg = true;
				break;
			}
		}
		if (!hasArg) {
			return false;
		}
		return true;
	}

	/**
	 * For each data source group, registers in order: the main data source's own qualifying
	 * methods, those of its layer superclasses, plugin modifiedField handlers, and auto-default
	 * entries named <alias>.<event>. Auto-defaults are added only when no entry of that name
	 * exists, so a real handler registered earlier takes precedence.
	 */
	private void initListMethods_FormDataSources() {
		if (formDataSources != null) {
			for (FormDataSourceGroup group : formDataSources.groups.values()) {
				// 加入主表(mainSource)的处理方法
				for (Method method : group.mainSource.getClass().getDeclaredMethods()) {
					if (isCmdMethod(method)) {
						CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
						methodInfo.setInfo(group.mainSource, method);
						listMethods.add(methodInfo);
					}
				}

				// super
				initListMethods_super(listMethods, group.mainSource, group.mainSource.getClass());

				group.mainSource.getSolutionPluginFormDataSources().entrySet().forEach(entry -> {
					String solutionPluginName = entry.getKey();
					Class<? extends FormDataSource> solutionPluginFormClass = entry.getValue().getClass();
					Method[] declaredMethods = solutionPluginFormClass.getDeclaredMethods();
					if (declaredMethods == null || declaredMethods.length <= 0) {
						return;
					}
					for (Method method : declaredMethods) {
						if (!isCmdMethod(method)) {
							continue;
						}
						// The prefix ties a handler to its plugin: for plugin p1.q, only names
						// starting with modifiedField_p1_q$ pass.
						if (!method.getName().startsWith(
								String.format("modifiedField_%s$", entry.getKey().replace(".", "_")))) {
							// 只扫描属于当前方案插件的modifiedField方法（插件名与字段名以$分隔）
							continue;
						}
						Class<?>[] parameterTypes = method.getParameterTypes();
						// The six parameters must be exactly CommandArg, Object, Object,
						// DravedorRecord, DravedorRecord, CommandResult.
						if (parameterTypes == null || parameterTypes.length != 6) {
							continue;
						}
						if (!(parameterTypes[0] == CommandArg.class && parameterTypes[1] == Object.class
								&& parameterTypes[2] == Object.class && parameterTypes[3] == DravedorRecord.class
								&& parameterTypes[4] == DravedorRecord.class && parameterTypes[5] == CommandResult.class)) {
							continue;
						}
						// Rebuilds the data source field name from the plugin name and the text
						// after the first $. For example, modifiedField_p1_q$Amount in plugin p1.q
						// gives p1.q.Amount, which must be a plg-layer field of this data source.
						String formDataSourceFieldName = new StringBuilder(String.valueOf(entry.getKey())).append(".")
								.append(method.getName().substring(method.getName().indexOf("$") + 1)).toString();
						GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
						// 仅处理插件层创建的对应数据源字段
						GOT_Form.FormDataSource formDataSource = formEntity.getFormDataSource(group.mainSource.id);
						List<FormDataSourceField> formDataSourceFields = formDataSource.getDataSourceFields().stream()
								.filter(formDataSourceField -> formDataSourceField.getCreatedLayer()
										.equals("plg"))
								.filter(formDataSourceField -> formDataSourceField.getName()
										.equals(formDataSourceFieldName))
								.collect(Collectors.toList());
						if (formDataSourceFields.size() <= 0) {
							continue;
						}
						// If the main data source class has a public method with the same name and
						// parameters, the solution's own handler wins and only a warning is
						// logged.
						try {
							// 方案数据源存在同签名方法时，方案方法优先
							group.mainSource.getClass().getMethod(method.getName(), parameterTypes);
							log.warn(String.format(
									"方案Form【%s】modifiedField二次开发方法【%s】与插件【%s】方法签名冲突，方案方法优先", formId,
									method.getName(), entry.getKey()));
						} catch (NoSuchMethodException | SecurityException e) {
							// 方案数据源无同签名方法，加入插件方法
							CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
							// The plugin method is registered with the main data source instance
							// as its target.
							methodInfo.setInfo(group.mainSource, method);
							listMethods.add(methodInfo);
						}
					}
				});

				// 加入 linkActive
				if (!CommandArgMethodInfo.isInList(listMethods,
						new StringBuilder(String.valueOf(group.groupAlias)).append(".linkActive").toString())) {
					// Group-level entries are named with group.groupAlias, while the field events
					// further down use the main source's alias.
					CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = new StringBuilder(String.valueOf(group.groupAlias)).append(".linkActive")
							.toString();
					methodInfo.setAutoDefault(this);
					listMethods.add(methodInfo);
				}

				// 加入 lookupRefresh
				if (!CommandArgMethodInfo.isInList(listMethods,
						new StringBuilder(String.valueOf(group.groupAlias)).append(".lookupRefresh").toString())) {
					CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = new StringBuilder(String.valueOf(group.groupAlias)).append(".lookupRefresh")
							.toString();
					methodInfo.setAutoDefault(this);
					listMethods.add(methodInfo);
				}

				// 加入 executeQuery
				if (!CommandArgMethodInfo.isInList(listMethods,
						new StringBuilder(String.valueOf(group.groupAlias)).append(".executeQuery").toString())) {
					CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = new StringBuilder(String.valueOf(group.groupAlias)).append(".executeQuery")
							.toString();
					methodInfo.setAutoDefault(this);
					listMethods.add(methodInfo);
				}

				// 加入 clientActiveRecord CommandResult方法
				if (!CommandArgMethodInfo.isInList(listMethods,
						new StringBuilder(String.valueOf(group.groupAlias)).append(".clientActiveRecord").toString())) {
					CommandArgMethodInfo mi = new CommandArgMethodInfo();
					mi.methodName = new StringBuilder(String.valueOf(group.groupAlias)).append(".clientActiveRecord")
							.toString();
					mi.setAutoDefault(this);
					listMethods.add(mi);
				}

				// 加入 字段修改事件
				if (group.queryTable.queryJoins != null) {
					// Each output join's related field gets a modifiedField entry: alias so and
					// related field cust.id give so.modifiedField_cust_id.
					for (QueryTable qt : group.queryTable.queryJoins) {
						if (qt.output && qt.queryRelations != null) {
							for (QueryRelationItem qri : qt.queryRelations) {
								if (qri.relatedFieldName != null) {
									String _name = new StringBuilder(String.valueOf(group.mainSource.alias))
											.append(".modifiedField_")
											.append(qri.relatedFieldName.replaceAll("[.]", "_")).toString();
									if (!CommandArgMethodInfo.isInList(listMethods, _name)) {
										CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
										methodInfo.methodName = _name;
										methodInfo.setAutoDefault(this);
										listMethods.add(methodInfo);
									}
								}
							}
						}
					}
				}
				// Fields that have lookup queries on the main source get modifiedField entries
				// named the same way.
				if (group.mainSource.lookupQho != null) {
					Iterator<String> it = group.mainSource.lookupQho.keySet().iterator();
					while (it.hasNext()) {
						String fieldName = it.next();
						String _name = new StringBuilder(String.valueOf(group.mainSource.alias))
								.append(".modifiedField_").append(fieldName.replaceAll("[.]", "_")).toString();
						if (!CommandArgMethodInfo.isInList(listMethods, _name)) {
							CommandArgMethodInfo mi = new CommandArgMethodInfo();
							mi.methodName = _name;
							mi.setAutoDefault(this);
							listMethods.add(mi);
						}
					}
				}
				// Fields that have data tip queries get dataTip_ entries, with dots in the field
				// name turned into underscores.
				if (group.mainSource.dataTipQho != null) {
					Iterator<String> it = group.mainSource.dataTipQho.keySet().iterator();
					while (it.hasNext()) {
						String fieldName = it.next();
						String _name = new StringBuilder(String.valueOf(group.mainSource.alias)).append(".dataTip_")
								.append(fieldName.replaceAll("[.]", "_")).toString();
						if (!CommandArgMethodInfo.isInList(listMethods, _name)) {
							CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
							methodInfo.methodName = _name;
							methodInfo.setAutoDefault(this);
							listMethods.add(methodInfo);
						}
					}
				}
			}
		}
	}

	/**
	 * Walks up the superclass chain from cls and registers qualifying declared methods whose names
	 * are not yet in the list, so a method of a nearer class hides a same-named one further down.
	 * It stops at DravedorForm, FormDataSource or Object, and their methods are not registered.
	 */
	private void initListMethods_super(List<CommandArgMethodInfo> listMethods, Object instance, Class<?> cls) {
		Class<?> lowerLayerClass = cls.getSuperclass();
		// A superclass in a package ending with .base is stepped over: its methods are not
		// scanned, and its own superclass is examined instead.
		if (lowerLayerClass.getPackage().getName().endsWith(".base")) {
			lowerLayerClass = lowerLayerClass.getSuperclass();
		}
		if (lowerLayerClass.equals(DravedorForm.class) || lowerLayerClass.equals(FormDataSource.class)
				|| lowerLayerClass.equals(Object.class)) {
			// 底层的方法不包含
			return;
		}

		for (Method method : lowerLayerClass.getDeclaredMethods()) {
			if (!isCmdMethod(method)) {
				continue;
			}
			if (!CommandArgMethodInfo.isInList(listMethods, method.getName())) {
				// 加入方法
				CommandArgMethodInfo mi = new CommandArgMethodInfo();
				mi.setInfo(instance, method);
				listMethods.add(mi);
			}
		}

		// Recursion ends once the stop classes above are reached.
		initListMethods_super(listMethods, instance, lowerLayerClass);
	}

	/**
	 * Registration order decides which entry survives the isInList checks. The order is: the
	 * subclass's own methods, then inherited layer methods, auto-defaults for the standard hooks,
	 * dynamic form item methods, lookup-related events for string editors, plugin form methods,
	 * and finally the data source entries.
	 */
	private void initListMethods() {
		listMethods = new ArrayList<CommandArgMethodInfo>();

		// 获取GongqiForm子类的方法（即前端传递附加参数CommandArg）
		for (Method method : this.getClass().getDeclaredMethods()) {
			// Declared methods of the subclass are added without a name check, so overloads all
			// appear.
			if (isCmdMethod(method)) {
				CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
				methodInfo.setInfo(this, method);
				listMethods.add(methodInfo);
			}
		}

		// super
		initListMethods_super(listMethods, this, this.getClass());

		// 加入Form的特殊方法
		// beforeInit
		if (!CommandArgMethodInfo.isInList(listMethods, "beforeInit")) {
			// An auto-default entry is registered under the hook name only when no method of that
			// name was found in the steps above.
			CommandArgMethodInfo mi = new CommandArgMethodInfo();
			mi.methodName = "beforeInit";
			mi.setAutoDefault(this);
			listMethods.add(mi);
		}
		// afterInit
		if (!CommandArgMethodInfo.isInList(listMethods, "afterInit")) {
			CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
			methodInfo.methodName = "afterInit";
			methodInfo.setAutoDefault(this);
			listMethods.add(methodInfo);
		}
		// formClosing
		if (!CommandArgMethodInfo.isInList(listMethods, "formClosing")) {
			CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
			methodInfo.methodName = "formClosing";
			methodInfo.setAutoDefault(this);
			listMethods.add(methodInfo);
		}
		// formClosed
		if (!CommandArgMethodInfo.isInList(listMethods, "formClosed")) {
			CommandArgMethodInfo mi = new CommandArgMethodInfo();
			mi.methodName = "formClosed";
			mi.setAutoDefault(this);
			listMethods.add(mi);
		}
		// lookupRefresh
		if (!CommandArgMethodInfo.isInList(listMethods, "lookupRefresh")) {
			CommandArgMethodInfo mi = new CommandArgMethodInfo();
			mi.methodName = "lookupRefresh";
			mi.setAutoDefault(this);
			listMethods.add(mi);
		}

		// 加入动态注册控件（含子控件）的方法
		@SuppressWarnings("rawtypes")
		LinkedList<FormItemDefinition> formItemDefinitions = new LinkedList<FormItemDefinition>(
				ObjectContainer.getInstance(FormItemRegistry.class).getFormItems(formId));
		FormItemDefinition formItemDefinition;
		// Dynamic item methods are added without an isInList check and bound to this form.
		// Children are queued after their parent, so nested definitions at every depth are
		// covered.
		while ((formItemDefinition = formItemDefinitions.poll()) != null) {
			formItemDefinition.getFormItemMethods().forEach(formItemMethod -> {
				Method classMethod = formItemMethod.getClassMethod();
				CommandArgMethodInfo commandArgMethodInfo = new CommandArgMethodInfo();
				commandArgMethodInfo.setInfo(this, classMethod);
				listMethods.add(commandArgMethodInfo);
			});
			formItemDefinitions.addAll(formItemDefinition.getChildFormItemDefinitions());
		}

		// 加入下拉事件
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		List<FormItem_EditorString> formItemStringEditors = formEntity.getFormDesign()
				.getFormItemsByType(FormItem_EditorString.class);
		for (FormItem_EditorString formItemStringEditor : formItemStringEditors) {
			GOT_Entity refEntity = ObjectContainer.getInstance(GOTManager.class)
					.getEntity(formItemStringEditor.getExtendsRefEntityId());
			// Only editors that extend a string data type get the lookup_, modifiedEditor_ and
			// dataTip_ entries, each marked with fetchOption true and editors all.
			if (!(refEntity instanceof GOT_DataTypeString)) {
				continue;
			}
			// 加入lookup事件
			String formItemName = formItemStringEditor.getName();
			if (!CommandArgMethodInfo.isInList(listMethods, new StringBuilder("lookup_").append(formItemName).toString())) {
				CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
				methodInfo.methodName = new StringBuilder("lookup_").append(formItemName).toString();
				methodInfo.fetchOption = true;
				methodInfo.editors = "all";
				methodInfo.setAutoDefault(this);
				listMethods.add(methodInfo);
			}
			// 加入modifiedEditor事件
			if (!CommandArgMethodInfo.isInList(listMethods,
					new StringBuilder("modifiedEditor_").append(formItemName).toString())) {
				CommandArgMethodInfo mi = new CommandArgMethodInfo();
				mi.methodName = new StringBuilder("modifiedEditor_").append(formItemName).toString();
				mi.fetchOption = true;
				mi.editors = "all";
				mi.setAutoDefault(this);
				listMethods.add(mi);
			}
			// 加入dataTip事件
			if (!CommandArgMethodInfo.isInList(listMethods,
					new StringBuilder("dataTip_").append(formItemName).toString())) {
				CommandArgMethodInfo mi = new CommandArgMethodInfo();
				mi.methodName = new StringBuilder("dataTip_").append(formItemName).toString();
				mi.fetchOption = true;
				mi.editors = "all";
				mi.setAutoDefault(this);
				listMethods.add(mi);
			}
		}

		// 获取方案插件的方法
		if ("app".equals(formEntity.getCreatedLayer())) {
			// 仅App Layer的Form才处理方案插件的Form
			Class<?> solutionFormClass = ObjectContainer.getInstance(LayerClassLocator.class)
					.getLayerClass(LayerClassType.Form, formEntity.getName());
			// Plugin form classes are loaded again here, separately from initSolutionPluginForms.
			// A missing class is logged at debug level here, not as a warning.
			String solutionName = GOTDom4jUtils.getNamespaceById(formEntity.getId());
			List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
			for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
				// 如果方案插件存在与当前Form同id的Form，则处理该方案插件的Form
				File solutionEntityFile = solutionPluginDefinition.getEntityFile(formEntity.getId());
				if (solutionEntityFile == null || !solutionEntityFile.exists()) {
					continue;
				}
				Element solutionPluginFormEntityElement = FileUtils.readFileToDocument(solutionEntityFile)
						.getRootElement();
				String solutionPluginFormName = solutionPluginFormEntityElement.attributeValue("name");
				String solutionPluginFormClassName = String.format("%s.layers.plg.forms.%s.Form_%s",
						solutionPluginDefinition.getName(), GOTDom4jUtils.getSimpleValue(solutionPluginFormName),
						GOTDom4jUtils.getSimpleValue(solutionPluginFormName));
				try {
					LayerAppClassLoader solutionPluginClassLoader = ClassUtils
							.getSolutionPluginClassLoader(solutionPluginDefinition.getName());
					Class<?> solutionPluginFormClass = solutionPluginClassLoader.loadClass(solutionPluginFormClassName);
					Method[] declaredMethods = solutionPluginFormClass.getDeclaredMethods();
					if (declaredMethods == null || declaredMethods.length <= 0) {
						continue;
					}
					for (Method declaredMethod : declaredMethods) {
						// 方案Form已有同签名方法时不加入插件方法
						try {
							// A plugin method is skipped when the solution form class has a public
							// method with the same name and parameters. Otherwise a qualifying
							// method is registered with this form as its target.
							solutionFormClass.getMethod(declaredMethod.getName(), declaredMethod.getParameterTypes());
						} catch (NoSuchMethodException e) {
							if (isCmdMethod(declaredMethod)) {
								// 加入方法
								CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
								methodInfo.setInfo(this, declaredMethod);
								listMethods.add(methodInfo);
							}
						} catch (SecurityException e) {
							// 其他情况，直接忽略
						}
					}
				} catch (ClassNotFoundException e) {
					log.debug(String.format("插件【%s】Form【%s】对应Java类【%s】不存在",
							solutionPluginDefinition.getName(), formEntity.getName(), solutionPluginFormClassName), e);
				}
			}
		}

		// 初始化FormDataSources
		initListMethods_FormDataSources();
	}

	/**
	 * 执行Lookup窗口的打开处理
	 * 
	 * @param groupAlias
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	public final CommandResult doOpenLookup(String groupAlias, String fieldName, CommandArg arg) {
		// Without a group alias, openLookup requires an openLookup_<field> method; with an alias,
		// the group decides.
		logInfo("doOpenLookup", groupAlias, fieldName, null, null);
		if (groupAlias == null) {
			// 非分组窗体，调用openLookup_方法
			return openLookup(fieldName, arg);
		} else {
			// 分组窗体的值处理，调用分组的doOpenLookup事件
			return formDataSources.groups.get(groupAlias).doOpenLookup(fieldName, arg);
		}
	}

	/**
	 * 主表二次开发的窗体打开
	 * 
	 * @param groupAlias
	 *            组别名
	 * @param fieldName
	 *            字段名
	 * @param commandArg
	 *            上下文参数
	 * @param openMainFormArg
	 *            传入的指定窗体的参数
	 * @return
	 */
	public final OpenMainFormArg doMainForm(String groupAlias, String fieldName, CommandArg commandArg,
			OpenMainFormArg openMainFormArg) {
		// Without a group alias this calls mainForm_<field>(CommandArg, OpenMainFormArg), with
		// dots in the field replaced by underscores. The handler must return a non-null argument
		// whose menuItemId names an existing menu item, or an ERPException names the method. A
		// missing handler returns null.
		logInfo("doMainForm", groupAlias, fieldName, null, null);
		if (groupAlias == null) {
			// 非分组行为
			try {
				Method mainFormMethod = this.getClass().getMethod(
						new StringBuilder("mainForm_").append(fieldName.replace('.', '_')).toString(), CommandArg.class,
						OpenMainFormArg.class);
				OpenMainFormArg mainFormArg = (OpenMainFormArg) mainFormMethod.invoke(this, commandArg, openMainFormArg);
				if (mainFormArg == null) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("Form【%s】无数据源进入主表二开方法%s返回值不允许为空", formId, mainFormMethod.getName()));
				}
				if (ObjectContainer.getInstance(GOTManager.class).getMenuItem(mainFormArg.menuItemId) == null) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("Form【%s】无数据源进入主表二开方法%s返回的MenuItem【%s】不存在", formId,
									mainFormMethod.getName(), mainFormArg.menuItemId));
				}
				return mainFormArg;
			} catch (NoSuchMethodException e) {
				// 没找到
				return null;
			} catch (ERPException e) {
				// This clause precedes the generic catch, so ERPExceptions thrown above, including
				// the two checks on the returned argument, pass through unwrapped.
				throw e;
			} catch (Exception e) {
				if (e instanceof InvocationTargetException) {
					InvocationTargetException ite = (InvocationTargetException) e;
					Throwable t = ite.getTargetException();
					if (t instanceof ERPException) {
						throw (ERPException) t;
					} else {
						throw new ERPException(t);
					}
				}
				throw new ERPException("进入MainForm时出现错误", e);
			}
		} else {
			// 从分组中进入
			return formDataSources.groups.get(groupAlias).doMainForm(fieldName, commandArg, openMainFormArg);
		}
	}

	/**
	 * 下拉表格，返回时弹出数据处理
	 * 
	 * @param gridName
	 * @param arg
	 * @return
	 */
	public final CommandResult doLookupSelect(String gridName, CommandArg arg) {
		// Calls lookupSelect_<gridName>(CommandArg) and returns null when that method is absent.
		logInfo("doLookupSelect", null, null, gridName, null);
		try {
			Method method = this.getClass().getMethod(new StringBuilder("lookupSelect_").append(gridName).toString(),
					CommandArg.class);
			return (CommandResult) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			// 没找到就返回
			return null;
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				} else {
					// A handler failure that is not an ERPException is wrapped with a message
					// about the lookup grid, instead of being wrapped bare.
					throw new ERPException("下拉表格返回时出现错误", t);
				}
			}
			throw new ERPException("下拉表格返回时出现错误", e);
		}
	}

	public final CommandResult doAttachmentUpload(String groupAlias, CommandArg arg, String attachmentName) {
		// With a non-blank alias, the data source returned by formDataSource handles the upload;
		// the alias must resolve, because the result is dereferenced. A blank alias returns null.
		logInfo("doAttachmentUpload", groupAlias, null, null, null);
		if (StringUtils.isNotBlank(groupAlias)) {
			return formDataSource(groupAlias).attachmentUpload(arg, attachmentName);
		} else {
			// TODO：无数据源的附件处理
			return null;
		}
	}

	public final CommandResult doAttachmentDelete(String groupAlias, CommandArg arg, String attachmentName) {
		// Same resolution rule as doAttachmentUpload: the alias must name a data source, and a
		// blank alias returns null.
		logInfo("doAttachmentDelete", groupAlias, null, null, null);
		if (StringUtils.isNotBlank(groupAlias)) {
			return formDataSource(groupAlias).attachmentDelete(arg, attachmentName);
		} else {
			// TODO：无数据源的附件处理
			return null;
		}
	}

	public final CommandResult doAttachmentRename(String groupAlias, CommandArg arg, String originalName,
			String destName) {
		// The original and destination names are passed through unchanged to the resolved data
		// source.
		logInfo("doAttachmentRename", groupAlias, null, null, null);
		if (StringUtils.isNotBlank(groupAlias)) {
			return formDataSource(groupAlias).attachmentRename(arg, originalName, destName);
		} else {
			// TODO：无数据源的附件处理
			return null;
		}
	}

	public FormDataSource formDataSource(String alias) {
		// Returns null when the form has no data sources. Otherwise it returns whatever
		// getDataSourceByAlias finds for the alias.
		if (formDataSources == null) {
			return null;
		}
		return formDataSources.getDataSourceByAlias(alias);
	}

	public List<CommandArgMethodInfo> getListMethods() {
		// Returns the list object built by init, not a copy; null before init.
		return listMethods;
	}

	public List<FormItemPropertyArg> getListControlProperty() {
		// Returns the same list object on each call.
		return listControlProperty;
	}
}
