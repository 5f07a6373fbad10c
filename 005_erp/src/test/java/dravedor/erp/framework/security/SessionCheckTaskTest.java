package dravedor.erp.framework.security;

import static dravedor.erp.framework.core.RunningServer.DATA_AREA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.task.TaskManager;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * E12 behind the gate: a logged-in user session in the data area's session manager, current in its thread, removed
 * by the session check once idle longer than the session timeout
 */
public class SessionCheckTaskTest {

	@ClassRule
	public static final TestRule SERVER = RunningServer.forClass();

	@After
	public void clearThread() {
		ThreadLocalManager.clear();
	}

	private static UserSessionManager sessions() {
		return ObjectContainer.getInstance(UserSessionManager.class, DATA_AREA);
	}

	/** A user session as the login registers it */
	private static UserSession loggedIn(SessionType type) {
		UserSession session = new UserSession(type, "e12-" + UUID.randomUUID(), "e12");
		session.setProperty(UserSession.DATA_AREA_PROPERTY, DATA_AREA);
		sessions().registerNewSession(session);
		return session;
	}

	/** Moves the session's creation back by the given time */
	private static void createdAgo(UserSession session, long millis) throws Exception {
		Field createdTime = UserSession.class.getDeclaredField("createdTime");
		createdTime.setAccessible(true);
		createdTime.setLong(session, System.currentTimeMillis() - millis);
	}

	/** The session check as the server's task runs it in the data area */
	private static void runSessionCheck() {
		ObjectContainer.getInstance(TaskManager.class, DATA_AREA).runTask(DATA_AREA, SessionCheckTask.class);
	}

	private static boolean registered(UserSession session) {
		return sessions().getSession(session.getUserSessionId()) != null;
	}

	@Test
	public void aLoggedInSessionIsCurrentInItsThreadUntilTheSessionCheckRemovesItIdle() throws Exception {
		assertTrue(sessions() instanceof H5SessionManagerImpl);
		UserSession session = loggedIn(SessionType.User);
		session.bindToCurrentThread();
		assertSame(session, UserSession.current());

		createdAgo(session, UserSessionManager.getSessionTimeout() + 60000);
		runSessionCheck();
		assertNull(sessions().getSession(session.getUserSessionId()));
		assertNull(UserSession.current());
	}

	@Test
	public void idleTimeCountsFromTheLastFinishedCallAndNeitherServiceSessionsNorRunningCallsExpire() throws Exception {
		long timeout = UserSessionManager.getSessionTimeout();
		long longAgo = timeout + 60000;
		UserSession fresh = loggedIn(SessionType.User);
		UserSession recentlyCalled = loggedIn(SessionType.User);
		createdAgo(recentlyCalled, longAgo);
		recentlyCalled.setLastCallSuffix(System.currentTimeMillis());
		UserSession inACall = loggedIn(SessionType.User);
		createdAgo(inACall, longAgo);
		inACall.setLastCallSuffix(System.currentTimeMillis() - longAgo);
		inACall.setLastCallPrefix(System.currentTimeMillis() - 1000);
		UserSession service = loggedIn(SessionType.Service);
		createdAgo(service, longAgo);
		UserSession idle = loggedIn(SessionType.User);
		createdAgo(idle, longAgo);
		idle.setLastCallSuffix(System.currentTimeMillis() - timeout - 1000);

		runSessionCheck();
		assertEquals("fresh", true, registered(fresh));
		assertEquals("recently called", true, registered(recentlyCalled));
		assertEquals("in a call", true, registered(inACall));
		assertEquals("service", true, registered(service));
		assertEquals("idle", false, registered(idle));
		for (UserSession session : new UserSession[] { fresh, recentlyCalled, inACall, service }) {
			sessions().removeSession(session);
		}
	}
}
