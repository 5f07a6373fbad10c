/*
 * Wraps the root element of an XML configuration. getSection returns a ConfigurationSection view
 * over a named child, and the package-private getRoot gives ConfigurationWriter the tree to
 * serialize.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Element;

/**
 * XML配置：根元素下的每个子元素是一个配置节（如general-configuration）
 */
public class Configuration {
	private final Element root;

	/**
	 * 读取配置文件
	 */
	public Configuration(File file) {
		this.root = FileUtils.readFileToDocument(file).getRootElement();
	}

	/**
	 * 以配置节为根的配置（如将hibernate-configuration节作为完整的Hibernate配置）
	 */
	public Configuration(ConfigurationSection section) {
		this.root = section.getElement();
	}

	/**
	 * @return 指定名称的配置节，不存在时为null
	 */
	public ConfigurationSection getSection(String name) {
		Element element = root.element(name);
		// Each call wraps the live child element, so a setProperty call through the returned
		// section changes this configuration's tree.
		return element == null ? null : new ConfigurationSection(element);
	}

	Element getRoot() {
		return root;
	}
}
