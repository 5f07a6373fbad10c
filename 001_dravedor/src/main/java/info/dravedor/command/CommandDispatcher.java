/*
 * Routes each Command to a handler chosen by the name of its command type. The handler map is
 * filled once, in the static initializer, so each handler instance is created at class load and
 * shared by every dispatch. getDefault returns one dispatcher, created on its first call.
 * dispatcher logs the command, looks up the handler and returns that handler's boolean result, or
 * false when no handler is registered for the type.
 */
package info.dravedor.command;

import info.dravedor.command.impl.CreateLayerCommandHandlerImpl;
import info.dravedor.command.impl.DeleteEntityCommandHandlerImpl;
import info.dravedor.command.impl.DestroyLayerCommandHandlerImpl;
import info.dravedor.command.impl.OverrideMethodCommandHandlerImpl;
import info.dravedor.command.impl.PromoteEntityCommandHandlerImpl;
import info.dravedor.command.impl.ReverEntityCommandHandlerImpl;
import info.dravedor.command.impl.SaveEntityCommandHandlerImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * @Description 命令处理调度器
 * 
 */
public class CommandDispatcher {
	private static Logger log = Logger.getLogger(CommandDispatcher.class);

	// 注册命令处理器
	private static Map<String, CommandHandler> handlers;

	static {
		// If registration throws, the RuntimeException escapes class initialization, so the JVM
		// raises ExceptionInInitializerError and every later use of the class fails.
		try {
			registerHandler();
		} catch (Exception e) {
			log.error("注册CommandHandler异常", e);
			throw new RuntimeException("注册CommanHandler异常");
		}
	}

	private static CommandDispatcher defaultCommand;

	/**
	 * 获得CommandDispatcher实例
	 * 
	 * @return
	 */
	public static CommandDispatcher getDefault() {
		if (defaultCommand == null) {
			defaultCommand = new CommandDispatcher();
		}
		return defaultCommand;
	}

	/**
	 * 调度处理命令
	 * 
	 * @param command
	 * @return
	 */
	public boolean dispatcher(Command command) {
		log.debug(new StringBuilder("handler Command:").append(command.toString()).toString());
		CommandHandler handler = getHandler(command);
		if (handler == null) {
			log.error(new StringBuilder("未注册处理器：").append(command).toString());
			return false;
		}
		return handler.handle(command);
	}

	/**
	 * 注册命令处理器
	 */
	private static void registerHandler() {
		// Keys are enum constant names, so a CommandType without an entry here makes dispatcher
		// return false. A second put under the same name would replace the earlier handler.
		handlers = new HashMap<String, CommandHandler>();
		handlers.put(CommandType.CreateLayer.name(), new CreateLayerCommandHandlerImpl());
		handlers.put(CommandType.DeleteEntity.name(), new DeleteEntityCommandHandlerImpl());
		handlers.put(CommandType.DestroyLayer.name(), new DestroyLayerCommandHandlerImpl());
		handlers.put(CommandType.PromoteEntity.name(), new PromoteEntityCommandHandlerImpl());
		handlers.put(CommandType.ReverEntity.name(), new ReverEntityCommandHandlerImpl());
		handlers.put(CommandType.SaveEntity.name(), new SaveEntityCommandHandlerImpl());
		handlers.put(CommandType.OverrideMethod.name(), new OverrideMethodCommandHandlerImpl());
	}

	/**
	 * 获得命令处理器
	 * 
	 * @param command
	 * @return
	 */
	private CommandHandler getHandler(Command command) {
		return handlers.get(command.getCommandType().name());
	}
}
