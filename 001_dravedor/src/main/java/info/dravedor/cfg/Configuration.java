/*
 * Holds development environment settings read from an XML config file into static fields.
 * initConfiguration must run before any getter; each getter checks basePath and throws while it is
 * still null. A failed initialization stores nothing, so any earlier settings stay in place.
 */
package info.dravedor.cfg;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 开发环境配置：读取&lt;工启根目录&gt;/conf/environment.cfg中的Property（PortPrefix、RMIHost）
 */
public final class Configuration {

	/** 未配置RMIHost时开发工具在本机绑定RMI服务 */
	private static final String DEFAULT_RMI_HOST = "127.0.0.1";

	private static File basePath;
	private static String portPrefix;
	private static String rmiHost;

	/**
	 * @param configFile &lt;工启根目录&gt;/conf/environment.cfg
	 */
	public static synchronized void initConfiguration(File configFile) {
		Element root = FileUtils.readFileToDocument(configFile).getRootElement();
		String prefix = getProperty(root, "PortPrefix");
		// The prefix must be non-blank and digits only, e.g. "12"; otherwise the exception leaves
		// every field unchanged.
		if (StringUtils.isBlank(prefix) || !StringUtils.isNumeric(prefix)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("开发环境配置的端口前缀无效：%s", prefix));
		}
		portPrefix = prefix;
		rmiHost = StringUtils.defaultIfEmpty(getProperty(root, "RMIHost"), DEFAULT_RMI_HOST);
		// Set last, so a non-null basePath means every field is set; the root is the file's
		// grandparent, e.g. /opt/app/conf/environment.cfg gives /opt/app.
		basePath = configFile.getAbsoluteFile().getParentFile().getParentFile();
	}

	/**
	 * @return 工启根目录
	 */
	public static File getBasePath() {
		checkInitialized();
		return basePath;
	}

	/**
	 * @return 端口前缀，设计器与开发工具之间的RMI端口为PortPrefix*10+9
	 */
	public static String getPortPrefix() {
		checkInitialized();
		return portPrefix;
	}

	/**
	 * @return 开发工具绑定RMI服务的主机
	 */
	public static String getRMIHost() {
		checkInitialized();
		return rmiHost;
	}

	private static String getProperty(Element root, String name) {
		Element property = (Element) root.selectSingleNode(String.format("./Property[@name='%s']", name));
		// A missing Property yields null, and the text is trimmed, so a whitespace-only RMIHost
		// becomes empty and falls back to the default.
		return property == null ? null : property.getTextTrim();
	}

	private static void checkInitialized() {
		if (basePath == null) {
			throw new ERPException(ERPExceptionType.ERROR, "开发环境配置尚未初始化");
		}
	}
}
