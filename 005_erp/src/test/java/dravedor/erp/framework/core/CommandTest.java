package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.UserSessionService;

import org.junit.Test;

/**
 * The command type decides which checks ServiceDispatcher makes: only login and the data-area list run without a user session
 */
public class CommandTest {

	private static CommandType typeOf(Class<?> cls, String methodName) {
		Command command = new Command();
		command.classType = "service";
		command.className = cls.getName();
		command.methodName = methodName;
		return command.getCommandType();
	}

	@Test
	public void typeFollowsTheCalledClassAndMethod() {
		assertEquals(CommandType.Login, typeOf(UserSessionService.class, "login"));
		assertEquals(CommandType.GetDataAreas, typeOf(UserSessionService.class, "getDataAreas"));
		assertEquals(CommandType.Service, typeOf(UserSessionService.class, "getCurrentUserSession"));
		assertEquals(CommandType.ClientLogging, typeOf(ClientLoggingService.class, "saveLog"));
		assertEquals(CommandType.Service, typeOf(Object.class, "login"));
	}
}
