/*
 * Reads and writes name/value property children of one configuration element in place.
 */
package dravedor.erp.framework.configuration;

import org.dom4j.Element;

/**
 * 配置节：由&lt;property name="..."&gt;值&lt;/property&gt;组成的XML元素
 */
public class ConfigurationSection {
	private final Element element;

	ConfigurationSection(Element element) {
		this.element = element;
	}

	/**
	 * @return 属性值，未配置时为null
	 */
	public String getProperty(String name) {
		Element property = findProperty(name);
		// Values are trimmed, so an empty property element gives an empty string rather than null.
		return property == null ? null : property.getTextTrim();
	}

	public void setProperty(String name, String value) {
		Element property = findProperty(name);
		// A missing property is appended at the end. An existing one keeps its position, and only
		// its text is replaced.
		if (property == null) {
			property = element.addElement("property").addAttribute("name", name);
		}
		property.setText(value);
	}

	Element getElement() {
		return element;
	}

	@SuppressWarnings("unchecked")
	private Element findProperty(String name) {
		// When names repeat, the first matching property is the one read or updated.
		for (Element property : (Iterable<Element>) element.elements("property")) {
			if (name.equals(property.attributeValue("name"))) {
				return property;
			}
		}
		return null;
	}
}
