/*
 * Holds one XML attribute as an immutable key/value pair, which Node and Property search by key.
 */
package dravedor.designer.compare.entity;

/**
 * 节点或Property的XML属性
 */
public class Attribute {
	private final String key;
	private final String value;

	public Attribute(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
