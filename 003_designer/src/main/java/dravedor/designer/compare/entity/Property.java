/*
 * Immutable record of one Property child: its name, its text value and its own XML attributes,
 * with a first-match lookup by attribute key.
 */
package dravedor.designer.compare.entity;

import java.util.List;

/**
 * 节点的属性Properties/Property：名称、值及refentityid、refinnerid等XML属性
 */
public class Property {
	private final String name;
	private final String value;
	/**
	 * Stores the list reference passed in, so a null list makes getAttribute throw.
	 */
	private final List<Attribute> attributes;

	public Property(String name, String value, List<Attribute> attributes) {
		this.name = name;
		this.value = value;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * @return 指定的XML属性，不存在时返回null
	 */
	public Attribute getAttribute(String key) {
		return attributes.stream().filter(attribute -> attribute.getKey().equals(key)).findFirst().orElse(null);
	}
}
