package dravedor.erp.framework.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 测试用：按样例数据区dev的配置建立样例表（dataArea.dev.sql），使服务启动时数据区可以初始化
 */
class SampleDatabase {

	static void createSampleTables(File containerDir) throws Exception {
		File dataAreaDir = new File(containerDir, "WEB-INF/config/dataArea");
		Element sessionFactory = new SAXReader().read(new File(dataAreaDir, "dataArea.dev.xml")).getRootElement()
				.element("hibernate-configuration").element("session-factory");
		try (Connection connection = DriverManager.getConnection(property(sessionFactory, "hibernate.connection.url"),
				property(sessionFactory, "hibernate.connection.username"),
				property(sessionFactory, "hibernate.connection.password"));
				Statement statement = connection.createStatement()) {
			String sql = new String(Files.readAllBytes(new File(dataAreaDir, "dataArea.dev.sql").toPath()), StandardCharsets.UTF_8);
			for (String part : sql.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!part.trim().isEmpty()) {
					statement.execute(part);
				}
			}
		}
	}

	private static String property(Element sessionFactory, String name) {
		return ((Element) sessionFactory.selectSingleNode(String.format("property[@name='%s']", name))).getTextTrim();
	}
}
