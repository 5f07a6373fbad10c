/*
 * Formats designer results: ERROR wraps an escaped message in an Error element, and FALSE prefixes
 * the message with false and a newline.
 */
package dravedor.designer.utils;

/**
 * 设计器操作结果的约定：成功时返回"true"或实体XML，
 * 错误返回&lt;Error&gt;错误信息&lt;/Error&gt;，校验不通过返回"false\n"开头的信息
 */
public final class ProjectConst {

	/**
	 * @return 错误结果&lt;Error&gt;message&lt;/Error&gt;，信息中的XML特殊字符已转义
	 */
	public static String ERROR(String message) {
		// The ampersand is replaced first so the entities added next are not escaped twice. For
		// example, a<b&c becomes a&lt;b&amp;c.
		String text = message == null ? "" : message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<Error>" + text + "</Error>";
	}

	/**
	 * @return 不通过的结果"false\nmessage"
	 */
	public static String FALSE(String message) {
		return "false\n" + message;
	}
}
