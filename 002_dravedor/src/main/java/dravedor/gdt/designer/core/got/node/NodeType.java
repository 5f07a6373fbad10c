/*
 * Holds root element name constants and cannot be instantiated.
 */
package dravedor.gdt.designer.core.got.node;

/**
 * GOT实体节点的名称（XML根元素名）
 */
public final class NodeType {

	public static final String REPORT = "Report";

	private NodeType() {
	}
}
