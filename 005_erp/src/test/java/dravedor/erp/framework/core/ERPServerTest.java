/*
 * Class setup creates the sample tables, attaches a root-logger capture and starts the embedded
 * server, in that order, so the capture sees every startup line. The tests read that log, make one
 * HTTP request and query GOTManager for the sample entities. Teardown stops the server and checks
 * that the shutdown message was logged.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 服务经web.xml的监听器在Tomcat中启动和关闭；启动后GOTManager给出样例层的实体
 */
public class ERPServerTest {
	private static LogCapture log;

	@BeforeClass
	public static void startTomcat() throws Exception {
		SampleDatabase.createSampleTables();
		log = LogCapture.attach();
		RunningServer.start();
	}

	@AfterClass
	public static void stopTomcat() throws Exception {
		RunningServer.stop();
		assertTrue(log.contains("DravedorERP关闭"));
	}

	@Test
	public void startsInTomcatAndAnswersHttp() throws Exception {
		// The message argument is the whole captured log, so a failed start shows what the server
		// printed.
		assertTrue(log.lines.stream().collect(Collectors.joining("\n")), log.contains("DravedorERP启动成功!"));
		Properties version = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/dravedor/erp/version.txt")) {
			version.load(in);
		}
		// The expected version comes from the same version.txt that the server reads from the
		// class path, so the test holds for any version value.
		assertTrue(log.lines.stream().anyMatch(line -> line.startsWith("dravedor.erp.framework.logging.Startup|")
				&& line.contains("|" + version.getProperty("version") + "|")));

		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + RunningServer.port() + "/").openConnection();
		int status = connection.getResponseCode();
		// Any status below 500 is accepted; the check only shows that the server answers without
		// an internal error.
		assertTrue("HTTP " + status, status < 500);
	}

	@Test
	public void gotManagerAnswersSampleEntities() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);

		GOT_Enum custType = gotManager.getEnum("10000001");
		assertEquals("CustType", custType.getName());
		// Item key "2" maps to value 1, so an item's key and its value are not the same number.
		assertEquals(1, custType.getEnumItem("2").getValue());
		assertEquals("个人", custType.getEnumItem("1").getLabel());

		GOT_DataTypeString custAccount = (GOT_DataTypeString) gotManager.getDataType("20000001");
		assertEquals(20, custAccount.getStringSize());

		GOT_Table customer = gotManager.getTable("30000001");
		assertEquals("Customer", customer.getName());
		assertEquals(8, customer.getTableFields().size());
		assertEquals(DravedorDataType.TypeEnum, customer.getTableFieldByName("CustType").getDravedorDataType());
		assertEquals(DravedorDataType.TypeDecimal, customer.getTableFieldByName("CreditLimit").getDravedorDataType());
		assertEquals(20, ((GOT_Table.TableFieldString) customer.getTableFieldByName("AccountNum")).getStringSize());
		// The enum field's entity equals the object returned by getEnum, so the table refers to
		// the enum that the manager holds.
		assertEquals(custType, ((GOT_Table.TableFieldEnum) customer.getTableFieldByName("CustType")).getEnumEntity());

		GOT_Form form = gotManager.getForm("40000001");
		assertEquals(customer, form.getFormDataSourceByName("Customer").getRefTable());
		// The form's data source takes its table from the same Customer entity but exposes only
		// six fields.
		assertEquals(6, form.getFormDataSourceByName("Customer").getDataSourceFields().size());

		GOT_MenuItem menuItem = gotManager.getMenuItem("50000001");
		assertEquals("客户", menuItem.getLabel());
		// The menu is found by name, and its id is then checked against the model.
		GOT_Menu menu = gotManager.getEntityByName(GOT_Menu.class, "BaseData");
		assertNotNull(menu);
		assertEquals("60000001", menu.getId());
	}
}
