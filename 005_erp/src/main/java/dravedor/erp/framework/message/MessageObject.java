/*
 * A mutable, serializable holder that pairs a message type string with content of any type.
 */
package dravedor.erp.framework.message;

import java.io.Serializable;

/**
 * 客户端与服务端之间传递的消息
 */
public class MessageObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 消息类型 */
	public String type;
	/** 消息内容 */
	public Object content;
}
