/*
 * Reads dataArea.dev.xml under g3.dir once, when the class is loaded, and takes the URL, user and
 * password from its Hibernate session-factory properties. g3.dir must therefore be set before
 * first use, and later changes to it do not affect these values. Connections go straight through
 * the MySQL driver. Methods built on them run SQL, create the sample tables from the SQL script,
 * and create or sync tables from GOT XML through MergeDatabaseFactory.
 */
package dravedor.erp.framework.core;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 测试用：样例数据区dev的MariaDB（库与用户取自dataArea.dev.xml），其样例表，及样例层与测试资源中的GOT实体XML
 */
public final class SampleDatabase {
	private static final String DATA_AREA_DIR = "Project/Server/DravedorERP/WEB-INF/config/dataArea";
	/**
	 * Static fields initialise in source order, so SESSION_FACTORY has to come before the three
	 * properties that read it.
	 */
	private static final Element SESSION_FACTORY = sessionFactory();
	public static final String URL = property("hibernate.connection.url");
	public static final String USER = property("hibernate.connection.username");
	public static final String PASSWORD = property("hibernate.connection.password");

	private static Element sessionFactory() {
		try {
			return new SAXReader().read(new File(System.getProperty("g3.dir"), DATA_AREA_DIR + "/dataArea.dev.xml")).getRootElement()
					.element("hibernate-configuration").element("session-factory");
		} catch (DocumentException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String property(String name) {
		// The property is selected by its name attribute; if it is missing, the cast gives null
		// and getTextTrim throws, which fails class loading.
		return ((Element) SESSION_FACTORY.selectSingleNode(String.format("property[@name='%s']", name))).getTextTrim();
	}

	public static Connection connection() throws SQLException {
		// 服务器停止时注销了MySQL驱动（DatabaseManager.contextDestroyed），直接使用驱动连接
		Properties properties = new Properties();
		properties.setProperty("user", USER);
		properties.setProperty("password", PASSWORD);
		return new com.mysql.cj.jdbc.Driver().connect(URL, properties);
	}

	public static void execute(String sql) throws SQLException {
		// Each call opens its own connection and closes it, even when the statement fails.
		try (Connection connection = connection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	/**
	 * 按当前g3.dir下样例Web应用的dataArea.dev.sql建立样例表（已存在时不变）
	 */
	public static void createSampleTables() throws Exception {
		String sql = new String(Files.readAllBytes(new File(System.getProperty("g3.dir"), DATA_AREA_DIR + "/dataArea.dev.sql").toPath()),
				StandardCharsets.UTF_8);
		// Lines that start with "--" are removed, and the rest is split at every semicolon, so the
		// script must not contain a semicolon inside a statement.
		for (String part : sql.replaceAll("(?m)^--.*$", "").split(";")) {
			// Blank pieces, such as the one after the final semicolon, are skipped.
			if (!part.trim().isEmpty()) {
				execute(part);
			}
		}
	}

	/**
	 * 删除客户编号以prefix开头的客户（各测试自有的记录）
	 */
	public static void deleteCustomers(String prefix) throws SQLException {
		// The prefix is followed by %, so for example "svc" matches every account number that
		// starts with "svc"; % or _ inside the prefix also act as wildcards.
		execute("DELETE FROM Customer WHERE AccountNum LIKE '" + prefix + "%'");
	}

	public static Database database() {
		return database(Collections.emptyList());
	}

	/**
	 * @param ignoreRegexs 读取全部表时忽略的表名正则
	 */
	public static Database database(List<String> ignoreRegexs) {
		// The caller owns the returned Database and must close it, as syncTable does.
		return DatabaseFactory.createDatabase(URL, USER, PASSWORD, ignoreRegexs);
	}

	/**
	 * @return 样例层sys的GOT实体XML（webapp中的model/got/datadictionary/&lt;dir&gt;/&lt;name&gt;.xml）
	 */
	public static String sampleXml(String dir, String name) throws IOException {
		File file = new File(System.getProperty("g3.dir"),
				"Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/datadictionary/" + dir + "/" + name + ".xml");
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * @return 测试资源中的XML
	 */
	public static String resource(String path) throws IOException {
		try (InputStream in = SampleDatabase.class.getResourceAsStream(path)) {
			// The path is resolved against the class path, so it needs a leading slash to be
			// absolute.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * 通过006的MergeDatabase在MariaDB中按表XML建立（或同步）表
	 */
	public static void syncTable(String tableXml, String tableName) {
		MemoryDatadictionary datadictionary = new MemoryDatadictionary();
		datadictionary.addTableDocuments(tableXml);
		syncTable(datadictionary, tableName);
	}

	private static void syncTable(MemoryDatadictionary datadictionary, String tableName) {
		Database database = database();
		try {
			// The table definition is read from the in-memory dictionary by name and applied to a
			// fresh Database, which is closed even if syncing fails.
			MergeDatabaseFactory.getInstance().syncDatabaseTable(datadictionary.readerTable(tableName), database);
		} finally {
			database.close();
		}
	}

	/**
	 * 通过006的MergeDatabase建立（或同步）样例表Customer（数据字典含其枚举与数据类型）
	 */
	public static void syncCustomer() throws IOException {
		MemoryDatadictionary datadictionary = new MemoryDatadictionary();
		// The enum and data-type documents are loaded into the same dictionary as the Customer
		// table document.
		datadictionary.addEnumDocuments(sampleXml("enums", "CustType"));
		datadictionary.addDataTypeDocuments(sampleXml("datatypes", "CustAccount"));
		datadictionary.addTableDocuments(sampleXml("tables", "Customer"));
		syncTable(datadictionary, "Customer");
	}
}
