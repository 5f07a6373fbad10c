/*
 * Unchecked exception carrying a message about a rejected node name.
 */
package dravedor.gdt.designer.core.got.node;

/**
 * 节点名称无效（格式不合法或属于关键字）
 */
public class NodeNameInvalidException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NodeNameInvalidException(String message) {
		super(message);
	}
}
