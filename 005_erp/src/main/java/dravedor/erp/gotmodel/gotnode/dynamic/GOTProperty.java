/*
 * Mutable name/value pair for a dynamic node property. The name is fixed when the pair is built,
 * and only the value can be replaced.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

/**
 * 动态GOT节点的属性（对应Properties/Property的Name、Value）
 */
public class GOTProperty {
	private final String name;
	private String value;

	public GOTProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
