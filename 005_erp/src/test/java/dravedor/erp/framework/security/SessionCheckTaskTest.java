/*
 * Runs the sample server once for the class and works with the dev data area's session manager.
 * Logins are made with SignInStandIn accounts. A request proxy backed by real container
 * HttpSessions is put on the thread, so that login and the session check can work with HTTP
 * sessions. Session ages are moved into the past by changing their private creation time through
 * reflection. SessionCheckTask is then run through the TaskManager to decide which sessions are
 * removed. Each test clears HttpContext afterwards.
 */
package dravedor.erp.framework.security;

import static dravedor.erp.framework.core.RunningServer.DATA_AREA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.task.TaskManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import signin.SignInStandIn;

/**
 * 登录（在许可检查之后）：登录的用户会话登记在数据区的会话管理中，是其线程的当前会话；空闲超过会话超时后由会话检查移除
 */
public class SessionCheckTaskTest {

	@ClassRule
	public static final TestRule SERVER = RunningServer.forClass();

	@After
	public void clearThread() {
		HttpContext.clear();
	}

	private static UserSessionManager sessions() {
		return ObjectContainer.getInstance(UserSessionManager.class, DATA_AREA);
	}

	/** 像登录那样登记的用户会话 */
	private static UserSession loggedIn(SessionType type) {
		// A random id per session keeps sessions from different tests from colliding in the shared
		// manager.
		UserSession session = new UserSession(type, "check-" + UUID.randomUUID(), "lisi");
		session.setProperty(UserSession.DATA_AREA_PROPERTY, DATA_AREA);
		sessions().registerNewSession(session);
		return session;
	}

	/** 把会话的创建时间提前给定的毫秒数 */
	private static void createdAgo(UserSession session, long millis) throws Exception {
		// createdTime has no setter, so reflection is used to back-date it.
		Field createdTime = UserSession.class.getDeclaredField("createdTime");
		createdTime.setAccessible(true);
		createdTime.setLong(session, System.currentTimeMillis() - millis);
	}

	/** 像服务器的任务那样在数据区中运行会话检查 */
	private static void runSessionCheck() {
		ObjectContainer.getInstance(TaskManager.class, DATA_AREA).runTask(DATA_AREA, SessionCheckTask.class);
	}

	private static boolean registered(UserSession session) {
		// A session counts as registered while the manager still returns it by its id.
		return sessions().getSession(session.getUserSessionId()) != null;
	}

	/** 一个新HttpSession的请求，如同命令控制器为Login命令所设置的；会话失效后getSession(true)如容器那样给出新会话 */
	private static HttpSession inARequest() {
		// A one-element array, so the proxy's handler can replace the session after it is
		// invalidated.
		org.apache.catalina.Session[] httpSession = { RunningServer.context().getManager().createSession(null) };
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SessionCheckTaskTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					// Every request method other than getSession returns null.
					if (!"getSession".equals(method.getName())) {
						return null;
					}
					// For getSession(true) on an invalidated session, a new container session is
					// created, as the container would do.
					if (!httpSession[0].isValid() && args != null && Boolean.TRUE.equals(args[0])) {
						httpSession[0] = RunningServer.context().getManager().createSession(null);
					}
					// getSession(false) on an invalidated session returns null.
					return httpSession[0].isValid() ? httpSession[0].getSession() : null;
				});
		HttpContext.setCurrent(request);
		return httpSession[0].getSession();
	}

	@Test
	public void aLoginIsCurrentInItsThreadAndItsHttpSessionUntilTheSessionCheckRemovesItIdle() throws Exception {
		assertTrue(sessions() instanceof H5SessionManagerImpl);
		SignInStandIn.addAccount(DATA_AREA, "lisi", "lisi-password", "admin");
		HttpSession preLogin = inARequest();
		UserSession session = ObjectContainer.getInstance(UserSessionService.class).login("lisi", "lisi-password", DATA_AREA);
		assertSame(session, UserSession.current());
		assertSame(session, sessions().getSession(session.getUserSessionId()));
		HttpSession httpSession = HttpContext.current().getSession();
		// After login the request's HTTP session has a different id from the one that existed
		// before login.
		assertNotEquals(preLogin.getId(), httpSession.getId());
		assertSame(session, httpSession.getAttribute(ThreadConstants.USER_SESSION));
		assertEquals(Arrays.asList("admin"), session.getUserGroups());

		// Moving creation back by the timeout plus 60 s makes the session idle for the session
		// check.
		createdAgo(session, UserSessionManager.getSessionTimeout() + 60000);
		runSessionCheck();
		assertNull(sessions().getSession(session.getUserSessionId()));
		// Once the check removes the session, the thread has no current session either.
		assertNull(UserSession.current());
	}

	@Test
	public void aLoginWithAWrongPasswordOrToAnUnknownDataAreaCreatesNoSession() {
		SignInStandIn.addAccount(DATA_AREA, "refused", "right");
		HttpSession httpSession = inARequest();
		// One case is a wrong password on dev. The other is the unknown data area "nowhere". Each
		// must throw ERPException.
		for (String dataArea : new String[] { DATA_AREA, "nowhere" }) {
			try {
				ObjectContainer.getInstance(UserSessionService.class).login("refused", "wrong", dataArea);
				fail("登录被接受：" + dataArea);
			} catch (ERPException expected) {
			}
		}
		// Neither refused login leaves a user session on the HTTP session or the thread.
		assertNull(httpSession.getAttribute(ThreadConstants.USER_SESSION));
		assertNull(UserSession.current());
	}

	@Test
	public void idleTimeCountsFromTheLastFinishedCallAndNeitherServiceSessionsNorRunningCallsExpire() throws Exception {
		long timeout = UserSessionManager.getSessionTimeout();
		// One minute past the timeout.
		long longAgo = timeout + 60000;
		UserSession fresh = loggedIn(SessionType.User);
		UserSession recentlyCalled = loggedIn(SessionType.User);
		createdAgo(recentlyCalled, longAgo);
		// Created long ago, but its last call finished just now, so it is not idle.
		recentlyCalled.setLastCallSuffix(System.currentTimeMillis());
		UserSession inACall = loggedIn(SessionType.User);
		createdAgo(inACall, longAgo);
		// Its last call finished long ago, but a newer call started 1 s ago and has not finished,
		// so it counts as running.
		inACall.setLastCallSuffix(System.currentTimeMillis() - longAgo);
		inACall.setLastCallPrefix(System.currentTimeMillis() - 1000);
		UserSession service = loggedIn(SessionType.Service);
		createdAgo(service, longAgo);
		UserSession idle = loggedIn(SessionType.User);
		createdAgo(idle, longAgo);
		// Its last call finished 1 s beyond the timeout, so of the five sessions only this one is
		// removed.
		idle.setLastCallSuffix(System.currentTimeMillis() - timeout - 1000);

		runSessionCheck();
		assertEquals("新建", true, registered(fresh));
		assertEquals("刚调用过", true, registered(recentlyCalled));
		assertEquals("调用中", true, registered(inACall));
		assertEquals("服务会话", true, registered(service));
		assertEquals("空闲", false, registered(idle));
		// The four sessions that survive are removed by hand, so they do not stay in the shared
		// manager.
		for (UserSession session : new UserSession[] { fresh, recentlyCalled, inACall, service }) {
			sessions().removeSession(session);
		}
	}
}
