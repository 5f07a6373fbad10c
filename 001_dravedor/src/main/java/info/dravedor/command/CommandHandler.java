package info.dravedor.command;

/**
 * 命令处理器
 */
public interface CommandHandler {
	/**
	 * @return 是否处理成功
	 */
	boolean handle(Command command);
}
