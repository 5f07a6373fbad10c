/*
 * Builds a Database for a MySQL JDBC connection from one of three sources: an explicit URL with
 * credentials, the Hibernate session-factory settings of a named data area, or the data area files
 * of the development data area, read straight from the container's config directory. Both
 * config-based methods only extract url, username and password and pass them to createDatabase.
 * That method checks the URL prefix and loads the driver class before it constructs the
 * implementation.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

/**
 * 创建数据库结构访问对象（MySQL/MariaDB）
 */
public final class DatabaseFactory {
	private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

	/**
	 * @param ignoreRegexs 读取全部表时忽略的表名正则
	 */
	public static Database createDatabase(String url, String user, String password, List<String> ignoreRegexs) {
		// Only URLs starting with jdbc:mysql: are accepted; a null URL is rejected with the same
		// error.
		if (url == null || !url.startsWith("jdbc:mysql:")) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的数据库连接：%s", url));
		}
		try {
			// Loading the driver class here makes a missing driver fail with an error that names
			// the driver class.
			Class.forName(MYSQL_DRIVER);
		} catch (ClassNotFoundException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据库驱动%s不存在", MYSQL_DRIVER), e);
		}
		return new MySqlDatabaseImpl(url, user, password, ignoreRegexs);
	}

	/**
	 * 使用数据区Hibernate配置中的数据库连接
	 */
	public static Database createDatabaseFromDataArea(String dataAreaName, List<String> ignoreRegexs) {
		// The data area named dataAreaName must be known to the DataAreaManager; its configuration
		// is where the Hibernate section is looked up.
		Configuration dataAreaConfiguration = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataAreaName).getConfiguration();
		ConfigurationSection hibernateConfiguration = dataAreaConfiguration.getSection("hibernate-configuration");
		// The section is wrapped in a new Configuration to reach its session-factory child; a
		// missing hibernate-configuration section ends in the same error as a missing
		// session-factory.
		ConfigurationSection sessionFactory = hibernateConfiguration == null ? null
				: new Configuration(hibernateConfiguration).getSection("session-factory");
		if (sessionFactory == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区【%s】未配置hibernate-configuration/session-factory", dataAreaName));
		}
		return createDatabase(sessionFactory.getProperty("hibernate.connection.url"), sessionFactory.getProperty("hibernate.connection.username"),
				sessionFactory.getProperty("hibernate.connection.password"), ignoreRegexs);
	}

	/**
	 * 使用开发数据区的数据库连接：开发数据区取自容器WEB-INF/config/DataArea.xml的dravedor.framework.data.dev_data_area，
	 * 连接属性取自该数据区的配置文件dataArea/dataArea.&lt;数据区&gt;.xml（不需要启动数据区）
	 */
	public static Database createDatabaseByDevDataArea(List<String> ignoreRegexs) {
		File configDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config");
		// If an element or property along these XPath lookups is absent, selectSingleNode yields
		// null and the chained getText call throws a NullPointerException instead of an
		// ERPException.
		String devDataArea = FileUtils.readFileToDocument(new File(configDir, "DataArea.xml")).getRootElement()
				.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
		Element sessionFactory = (Element) FileUtils.readFileToDocument(new File(configDir, String.format("dataArea/dataArea.%s.xml", devDataArea)))
				.getRootElement().selectSingleNode("./hibernate-configuration/session-factory");
		// Template that selects a property element by its name attribute under session-factory.
		String format = "./property[@name='%s']";
		return createDatabase(sessionFactory.selectSingleNode(String.format(format, "hibernate.connection.url")).getText(),
				sessionFactory.selectSingleNode(String.format(format, "hibernate.connection.username")).getText(),
				sessionFactory.selectSingleNode(String.format(format, "hibernate.connection.password")).getText(), ignoreRegexs);
	}
}
