/*
 * Represents a command as a type plus named parameters kept in order, with a one-line text form.
 * parse splits on whitespace, reads the first item as a CommandType enum name and each later item
 * as name=value. toString writes the same form back, so the text parses again to an equal command
 * when values are non-null and hold no whitespace.
 */
package info.dravedor.command;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 插件命令：命令类型及其参数；文本形式为“命令类型 参数名=参数值 ...”（参数值不含空白）
 */
public class Command {
	private final CommandType commandType;

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public Command(CommandType commandType) {
		this.commandType = commandType;
	}

	/**
	 * 解析文本形式的命令
	 */
	public static Command parse(String text) {
		// Splits on any whitespace and drops empty items; null input gives null.
		String[] items = StringUtils.split(text);
		if (items == null || items.length == 0) {
			throw new ERPException(ERPExceptionType.WARN, "命令为空");
		}
		Command command;
		try {
			// valueOf needs the exact, case-sensitive enum constant name.
			command = new Command(CommandType.valueOf(items[0]));
		} catch (IllegalArgumentException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无效的命令类型：%s", items[0]));
		}
		for (int i = 1; i < items.length; i++) {
			int index = items[i].indexOf('=');
			// Only the first '=' splits the item, so a=b=c gives a with value b=c and a= gives an
			// empty value, while x and =x are rejected.
			if (index <= 0) {
				throw new ERPException(ERPExceptionType.WARN, String.format("无效的命令参数：%s", items[i]));
			}
			// A repeated name replaces the earlier value but keeps its first position.
			command.setParameter(items[i].substring(0, index), items[i].substring(index + 1));
		}
		return command;
	}

	public CommandType getCommandType() {
		return commandType;
	}

	/**
	 * @return 参数值，未设置时返回null
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * @return 参数值，未设置或为空时抛出异常
	 */
	public String getRequiredParameter(String name) {
		String value = parameters.get(name);
		// Blank covers missing, empty and whitespace-only values; parse can produce an empty value
		// from a=.
		if (StringUtils.isBlank(value)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s命令缺少参数%s", commandType, name));
		}
		return value;
	}

	public Command setParameter(String name, String value) {
		parameters.put(name, value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(commandType.name());
		parameters.forEach((name, value) -> text.append(' ').append(name).append('=').append(value));
		return text.toString();
	}
}
