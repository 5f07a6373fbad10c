package dravedor.erp.framework.data;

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
import java.util.Properties;

/**
 * 测试用：样例数据区dev的MariaDB（dataArea.dev.xml中的库与用户），及样例层的GOT实体XML
 */
public final class SampleDatabase {
	public static final String URL = "jdbc:mysql://localhost:3306/dravedor?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true";

	public static Database database() {
		return DatabaseFactory.createDatabase(URL, "dravedor", "dravedor", Collections.emptyList());
	}

	public static Connection connection() throws SQLException {
		// 服务器停止时注销了MySQL驱动（DatabaseManager.contextDestroyed），直接使用驱动连接
		Properties properties = new Properties();
		properties.setProperty("user", "dravedor");
		properties.setProperty("password", "dravedor");
		return new com.mysql.cj.jdbc.Driver().connect(URL, properties);
	}

	public static void execute(String sql) throws SQLException {
		try (Connection connection = connection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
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
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * @return 含样例表Customer及其枚举、数据类型的数据字典
	 */
	public static MemoryDatadictionary sampleDictionary() throws IOException {
		MemoryDatadictionary datadictionary = new MemoryDatadictionary();
		datadictionary.addEnumDocuments(sampleXml("enums", "CustType"));
		datadictionary.addDataTypeDocuments(sampleXml("datatypes", "CustAccount"));
		datadictionary.addTableDocuments(sampleXml("tables", "Customer"));
		return datadictionary;
	}

	/**
	 * 通过006的MergeDatabase在MariaDB中建立（或同步）样例表Customer
	 */
	public static void syncCustomer() throws IOException {
		Database database = database();
		try {
			MergeDatabaseFactory.getInstance().syncDatabaseTable(sampleDictionary().readerTable("Customer"), database);
		} finally {
			database.close();
		}
	}
}
