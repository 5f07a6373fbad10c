/*
 * Drives the sample Customer form through the same calls a client makes: opening (before and after
 * init), creating and saving records, paged queries, lookup and delete. It also checks that a save
 * with empty required fields is refused, and that a Radio plugin loaded from RadioForm.xml filters
 * by enum value. Every form call runs inside inService, a service session of the test data area.
 * Records the server returns are passed through wire before they are sent back, so the form
 * receives JSON just as a client would send it. All rows this class writes use the FORM prefix and
 * are deleted before the server starts and after it stops, so reruns start empty.
 */
package dravedor.erp.gotmodel.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.SampleDatabase;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.web.JSONUtils;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.event.form.AfterInitEvent;
import dravedor.erp.gotmodel.event.form.BeforeInitEvent;
import dravedor.erp.gotmodel.event.form.FormEvent;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryTable;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 示例Form Customer：按ServiceDispatcher创建layerForm的方式取得Form，在数据区dev的服务会话中（许可之后）调用客户端的各命令
 */
public class DravedorFormTest {
	/** 本测试自有记录的客户编号前缀 */
	private static final String PREFIX = "FORM";

	@BeforeClass
	public static void startServer() throws Exception {
		// The tables must exist and old FORM rows must be gone before the server starts, so that
		// ownAccounts and the record counts see only this run's data.
		SampleDatabase.createSampleTables();
		SampleDatabase.deleteCustomers(PREFIX);
		RunningServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SampleDatabase.deleteCustomers(PREFIX);
		RunningServer.stop();
	}

	/** 数据库中本测试的客户编号，按编号排序 */
	private static List<String> ownAccounts() {
		List<String> accounts = new ArrayList<>();
		// Reads straight from the database over JDBC rather than through the form, so the checks
		// see what was actually committed; LIKE 'FORM%' limits the rows to this class.
		try (Connection connection = SampleDatabase.connection();
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(
						"SELECT AccountNum FROM Customer WHERE AccountNum LIKE '" + PREFIX + "%' ORDER BY AccountNum")) {
			while (resultSet.next()) {
				accounts.add(resultSet.getString(1));
			}
		} catch (Exception e) {
			// Checked SQL exceptions are wrapped so that ownAccounts can be called inside the
			// supplier lambda.
			throw new IllegalStateException(e);
		}
		return accounts;
	}

	private static <T> T inService(Supplier<T> supplier) {
		// Returns the supplier's value; an ERPException thrown inside propagates to the caller,
		// which saveWithRequiredFieldsEmptyIsRefused relies on.
		return ServiceDispatcher.supplyService(RunningServer.DATA_AREA, "test", supplier);
	}

	/** 客户端按Form的数据源组提交的查询：本测试的记录，按客户编号排序 */
	private static JSONObject query() {
		// "FORM*" is a wildcard condition on AccountNum; the same JSON is parsed again on each
		// call, so every caller gets a fresh object.
		return JSON.parseObject("{\"tableName\":\"Customer\",\"aliasName\":\"Customer\",\"status\":\"Open\","
				+ "\"queryWhere\":[{\"fieldName\":\"AccountNum\",\"value\":\"" + PREFIX + "*\"}],"
				+ "\"queryOrderBy\":[{\"fieldName\":\"AccountNum\",\"orderBy\":\"ASC\"}]}");
	}

	private static CommandArg commandArg() {
		CommandArg arg = new CommandArg();
		CommandArg.GroupInfo groupInfo = new CommandArg.GroupInfo();
		// The query is registered under the group alias "Customer", the same alias that
		// executeQuery, doLookup and the record arguments use.
		groupInfo.formQuery = QueryBuilder.getQueryTableFromObject(query());
		arg.groups.put("Customer", groupInfo);
		return arg;
	}

	/** 服务端结果经JSON送到客户端后由客户端原样提交的对象 */
	private static JSONObject wire(Object value) {
		// Serialises with the server's JSONUtils and parses the text back, so values such as
		// decimals and dates take the form they have on the wire.
		return JSON.parseObject(JSONUtils.toJSONString(value));
	}

	/** 客户端提交的数据源组参数：按行号的记录 */
	private static FormDataSourceGroupArg groupArg(List<?> records) {
		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
		arg.groupAlias = "Customer";
		// An ordered JSONObject with keys "0", "1", … keeps the records in list order, and
		// recordCounts matches the number of records.
		JSONObject map = new JSONObject(true);
		for (int i = 0; i < records.size(); i++) {
			map.put(String.valueOf(i), wire(records.get(i)));
		}
		arg.arg = map;
		arg.recordCounts = records.size();
		return arg;
	}

	private static DravedorForm openForm() {
		// 与ServiceDispatcher创建layerForm实例的方式相同
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormByName("Customer");
	}

	/** 新建记录并填写后保存，返回保存后的记录 */
	@SuppressWarnings("unchecked")
	private static Object newAndSave(DravedorForm form, CommandArg arg, String accountNum, String name) {
		// The new-record request carries only the group alias. The default record it returns is
		// filled in using the JSON field names, with creditLimit sent as a string as a client
		// would send it.
		FormDataSourceGroupArg newArg = new FormDataSourceGroupArg();
		newArg.groupAlias = "Customer";
		JSONObject record = wire(form.doRecordNew(arg, newArg).dataResult);
		record.put("accountNum", accountNum);
		record.put("name", name);
		record.put("custType", 1);
		record.put("creditLimit", "1000.50");
		FormDataSourceGroupResult saved = form.doRecordSave(arg, groupArg(List.of(record)));
		// The first element of the save result is the record in its saved state; the delete step
		// later sends these saved records back.
		return ((List<Object>) saved.dataResult).get(0);
	}

	private static List<String> accounts(FormDataSourceGroupResult result) {
		List<String> accounts = new ArrayList<>();
		for (Object record : (List<?>) result.dataResult) {
			accounts.add(wire(record).getString("accountNum"));
		}
		return accounts;
	}

	/**
	 * Each event adds a "fadeInfo" task whose name is the form id and whose argument is the event
	 * class's simple name. The test reads the first task of the command result to prove the event
	 * fired and that its task came back to the client. The two subclasses fix E to one concrete
	 * event type each.
	 */
	public static class InitListener<E extends FormEvent> implements ApplicationListener<E> {
		@Override
		public void onApplicationEvent(E event) {
			// The CommandTask arguments are cmd, name and arg, as the assertions on
			// tasks.get(0).name and .arg show.
			event.getCommandResult().tasks.add(new CommandTask("fadeInfo", event.getFormId(), event.getClass().getSimpleName()));
		}
	}

	public static class BeforeInitListener extends InitListener<BeforeInitEvent> {
	}

	public static class AfterInitListener extends InitListener<AfterInitEvent> {
	}

	@Test
	public void openQueryAddSaveLookupDelete() {
		// The listeners go on the shared event manager and are removed in finally, so they cannot
		// add tasks to other tests in the same JVM even when an assertion fails.
		ApplicationEventManager eventManager = ObjectContainer.getInstance(ApplicationEventManager.class);
		BeforeInitListener beforeInitListener = new BeforeInitListener();
		AfterInitListener afterInitListener = new AfterInitListener();
		eventManager.addApplicationListener(beforeInitListener);
		eventManager.addApplicationListener(afterInitListener);
		try {
			inService(() -> {
				DravedorForm form = openForm();
				CommandArg arg = commandArg();

				// 打开：事件的客户端任务随结果返回
				CommandResult beforeInit = form.doBeforeInit(arg);
				assertEquals("BeforeInitEvent", beforeInit.tasks.get(0).arg);
				assertEquals(form.getFormId(), beforeInit.tasks.get(0).name);
				CommandResult afterInit = form.doAfterInit(arg);
				assertEquals("AfterInitEvent", afterInit.tasks.get(0).arg);

				// 新建并保存三条记录
				List<Object> saved = new ArrayList<>();
				// Creates FORM001 to FORM003 in ascending order, so both the database order and
				// the query order are known.
				for (int i = 1; i <= 3; i++) {
					saved.add(newAndSave(form, arg, PREFIX + "00" + i, "测试客户" + i));
				}
				assertEquals(List.of(PREFIX + "001", PREFIX + "002", PREFIX + "003"), ownAccounts());
				assertEquals("测试客户2", wire(saved.get(1)).getString("name"));

				// 分页查询
				FormDataSourceGroupResult page1 = form.executeQuery(arg, "Customer", query(), true, 0, 2, true);
				assertEquals(List.of(PREFIX + "001", PREFIX + "002"), accounts(page1));
				assertEquals(3, page1.maxCounts);
				assertEquals(List.of("Customer"), page1.aliasList);
				FormDataSourceGroupResult page2 = form.executeQuery(arg, "Customer", query(), true, 2, 2, true);
				assertEquals(List.of(PREFIX + "003"), accounts(page2));

				// 客户编号下拉：列出引用表的记录，定位到当前值所在页
				FormDataSourceGroupResult lookup = form.doLookup(arg, "Customer", "AccountNum", "AccountNum",
						PREFIX + "003", null, query(), true, 0, 2, true);
				assertEquals(List.of(PREFIX + "003"), accounts(lookup));
				assertEquals(3, lookup.maxCounts);

				// 删除
				FormDataSourceGroupResult deleted = form.doRecordDelete(arg, groupArg(saved));
				assertEquals(3, deleted.recordCounts);
				assertEquals(List.of(), ownAccounts());
				return null;
			});
		} finally {
			eventManager.removeApplicationListener(beforeInitListener);
			eventManager.removeApplicationListener(afterInitListener);
		}
	}

	@Test
	public void saveWithRequiredFieldsEmptyIsRefused() {
		try {
			// Empty account number and name must make the save throw; reaching fail means the form
			// accepted the record.
			inService(() -> newAndSave(openForm(), commandArg(), "", ""));
			fail("必填字段为空时不应保存");
		} catch (ERPException e) {
			// 客户编号字段无标题，取其数据类型CustAccount的标题
			assertEquals("客户表字段值不允许为空:客户编号|名称", e.getMessage());
		}
	}

	/**
	 * Radio插件绑定枚举字段：打开时给出枚举项，选中一项（按选项编号）后以该项的值筛选数据源
	 */
	@Test
	public void radioOnEnumFieldFiltersBySelectedItem() throws Exception {
		// The form model is loaded from a test resource next to this class into GOTManager, after
		// which LayeredGOTEntityManager can find it by name.
		String formXml = IOUtils.toString(getClass().getResourceAsStream("RadioForm.xml"), StandardCharsets.UTF_8);
		ObjectContainer.getInstance(GOTManager.class).loadEntitys(List.of(formXml));
		inService(() -> {
			DravedorForm form = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormByName("RadioForm");
			CommandArg arg = commandArg();
			// The first task of before-init refreshes the Radio plugin and carries the enum items
			// as maps; the id of the item named Company is kept for the selection below.
			CommandTask setData = form.doBeforeInit(arg).tasks.get(0);
			assertEquals("refreshPlugin_Radio", setData.cmd);
			String companyId = null;
			for (Object item : (List<?>) ((RadioRefreshArg) setData.arg).arg) {
				if ("Company".equals(((Map<?, ?>) item).get("name"))) {
					companyId = (String) ((Map<?, ?>) item).get("id");
				}
			}
			CommandTask selectFirst = form.doAfterInit(arg).tasks.get(0);
			// After init, the plugin is told to select an item.
			assertEquals(RadioRefreshArg.SELECT_ITEM, ((RadioRefreshArg) selectFirst.arg).opr);

			// A selection is sent as the item id in argObject. The plugin answers first with
			// updateQuery, holding a QueryTable filtered on CustType = 1, and then with
			// executeQuery, so the query is changed before it runs.
			arg.argObject = companyId;
			CommandResult selected = form.doPluginRadioItemSelect("CustTypeRadio", arg);
			assertEquals("updateQuery", selected.tasks.get(0).cmd);
			QueryTable query = (QueryTable) selected.tasks.get(0).arg;
			assertEquals(1, query.findWhereItem("CustType").getValue());
			assertEquals("executeQuery", selected.tasks.get(1).cmd);
			return null;
		});
	}
}
