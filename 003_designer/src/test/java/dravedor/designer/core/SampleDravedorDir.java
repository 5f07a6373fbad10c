/*
 * Builds a sample root directory in a new temporary folder by copying conf/environment.cfg and the
 * sample web app, then runs dataArea.dev.sql against the database. Connection settings are read
 * once, when the class loads, from the session-factory element of dataArea.dev.xml. Each helper
 * opens a new connection per call and closes it, and the query helpers read information_schema for
 * the current schema, DATABASE().
 */
package dravedor.designer.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 测试用：临时目录下的样例工启根目录（conf/environment.cfg与样例Web应用Project/Server/DravedorERP），
 * 以及样例数据区dev的MariaDB（连接取自dataArea.dev.xml，样例表取自dataArea.dev.sql）
 */
public final class SampleDravedorDir {
	public static final String WEB_APP = "Project/Server/DravedorERP";
	/**
	 * The path is relative, so it resolves against the working directory of the test run.
	 */
	private static final File SAMPLE_WEB_APP = new File("../005_erp/src/main/webapp");
	private static final String DATA_AREA_DIR = "WEB-INF/config/dataArea";
	/**
	 * Static fields initialize in order, so SESSION_FACTORY must come before the three property
	 * calls that read it.
	 */
	private static final Element SESSION_FACTORY = sessionFactory();
	private static final String URL = property("hibernate.connection.url");
	private static final String USER = property("hibernate.connection.username");
	private static final String PASSWORD = property("hibernate.connection.password");

	private SampleDravedorDir() {
	}

	/**
	 * 在临时目录下建立样例工启根目录，并建立样例表（已存在时不变）
	 */
	public static File create() throws Exception {
		// Each call makes a new temporary directory; callers remove it with deleteQuietly.
		File dir = Files.createTempDirectory("dravedor").toFile();
		FileUtils.copyFile(new File("src/test/resources/dravedor/conf/environment.cfg"), new File(dir, "conf/environment.cfg"));
		FileUtils.copyDirectory(SAMPLE_WEB_APP, new File(dir, WEB_APP));
		String sql = new String(Files.readAllBytes(new File(SAMPLE_WEB_APP, DATA_AREA_DIR + "/dataArea.dev.sql").toPath()), StandardCharsets.UTF_8);
		// (?m) makes ^ and $ match per line, so whole "--" comment lines are removed before
		// splitting on semicolons. Pieces left blank, such as after the last semicolon, are
		// skipped.
		for (String part : sql.replaceAll("(?m)^--.*$", "").split(";")) {
			if (!part.trim().isEmpty()) {
				execute(part);
			}
		}
		return dir;
	}

	/**
	 * 样例层sys的目录
	 */
	public static File sysLayer(File dir) {
		return new File(dir, WEB_APP + "/WEB-INF/layers/sys");
	}

	/**
	 * A DocumentException becomes an IllegalStateException raised during class initialization, so
	 * no helper of this class can run without the sample XML.
	 */
	private static Element sessionFactory() {
		try {
			return new SAXReader().read(new File(SAMPLE_WEB_APP, DATA_AREA_DIR + "/dataArea.dev.xml")).getRootElement()
					.element("hibernate-configuration").element("session-factory");
		} catch (DocumentException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String property(String name) {
		// The XPath is relative to the session-factory element, and getTextTrim drops whitespace
		// around the value.
		return ((Element) SESSION_FACTORY.selectSingleNode(String.format("property[@name='%s']", name))).getTextTrim();
	}

	public static Connection connection() throws SQLException {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	public static void execute(String sql) throws SQLException {
		// try-with-resources closes the statement and then the connection, even when execute
		// throws.
		try (Connection connection = connection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	public static void dropTable(String table) throws SQLException {
		// IF EXISTS makes dropping a missing table a no-op; backticks quote the table name.
		execute("DROP TABLE IF EXISTS `" + table + "`");
	}

	public static boolean tableExists(String table) throws SQLException {
		// An empty result means the table is missing from the current schema.
		return !query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?", table).isEmpty();
	}

	/**
	 * @return 表的列名（按列序）
	 */
	public static List<String> columns(String table) throws SQLException {
		return query("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", table);
	}

	/**
	 * @return 列的字符长度
	 */
	public static String columnLength(String table, String column) throws SQLException {
		// get(0) throws IndexOutOfBoundsException when the column does not exist; a VARCHAR(50)
		// column gives "50".
		return query("SELECT CHARACTER_MAXIMUM_LENGTH FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = '"
				+ column + "'", table).get(0);
	}

	/**
	 * @return 表的索引名（不含主键）
	 */
	public static List<String> indexes(String table) throws SQLException {
		// STATISTICS has one row per indexed column, so DISTINCT gives each index name once.
		return query("SELECT DISTINCT INDEX_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND INDEX_NAME <> 'PRIMARY' ORDER BY INDEX_NAME", table);
	}

	/**
	 * Binds the single string parameter and collects the first column of every row as a string, in
	 * result order.
	 */
	private static List<String> query(String sql, String parameter) throws SQLException {
		List<String> values = new ArrayList<>();
		try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, parameter);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getString(1));
				}
			}
		}
		return values;
	}

	public static void deleteQuietly(File dir) {
		// Null is ignored, so cleanup works even when create failed before a directory was
		// returned.
		if (dir != null) {
			FileUtils.deleteQuietly(dir);
		}
	}

	public static String read(File file) throws IOException {
		// The file is read as UTF-8, matching how the tests write it back.
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}
}
