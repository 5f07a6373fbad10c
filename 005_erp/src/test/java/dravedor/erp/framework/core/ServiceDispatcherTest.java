/*
 * Runs against a server started once for the class. Commands posted over HTTP come back as JSON,
 * and the tests check which answers are refused for lack of a licence and which are not. Other
 * tests call ServiceDispatcher.supplyService in-process to see the user session, the
 * DravedorSession and the data area that the code runs under, and to check the length limit on the
 * service id.
 */
package dravedor.erp.framework.core;

import static dravedor.erp.framework.core.RunningServer.DATA_AREA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.RunningServer.Answer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * 远程调用：经HTTP的每个命令都先经过许可检查而被拒绝；许可检查之后，supplyService以服务用户的身份运行代码
 */
public class ServiceDispatcherTest {

	@ClassRule
	public static final TestRule SERVER = RunningServer.forClass();

	private static Answer postCommand(String json) throws Exception {
		// Every command is posted as UTF-8 JSON with a JSON content type.
		return RunningServer.post("/erp/command", "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void aPostedCommandComesBackWithTheLicenceRefusal() throws Exception {
		// The command is well formed and names a real service method, so the 500 comes from the
		// licence check and not from parsing or dispatch.
		Answer answer = postCommand("{\"classType\":\"service\",\"className\":\"dravedor.erp.gotmodel.services.JobService\","
				+ "\"methodName\":\"jobs\",\"argType\":[],\"argValue\":[],\"returnType\":\"List\",\"requestUUID\":\"posted\"}");
		assertEquals(500, answer.status);
		JSONObject error = JSON.parseObject(answer.body);
		assertEquals(Boolean.FALSE, error.get("success"));
		assertEquals("ERROR", error.get("exceptionType"));
		assertEquals("未安装DravedorERP框架许可，拒绝提供服务", error.get("message"));
	}

	@Test
	public void supplyServiceRunsInADravedorSessionOfAServiceUserSession() {
		// The values are gathered inside the supplier because the session state exists only while
		// the call runs.
		List<Object> seen = ServiceDispatcher.supplyService(DATA_AREA, "dispatcher", () -> {
			List<Object> values = new ArrayList<>();
			UserSession session = UserSession.current();
			DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			values.add(session);
			// A missing DravedorSession is recorded as null, so the assertion below fails instead
			// of throwing inside the supplier.
			values.add(dravedorSession == null ? null : dravedorSession.getUserSessionId());
			values.add(DataAreaHelper.getCurrentDataArea());
			return values;
		});
		UserSession session = (UserSession) seen.get(0);
		assertNotNull(session);
		assertEquals(SessionType.Service, session.getSessionType());
		assertEquals("dispatcher", session.getUserId());
		// The DravedorSession carries the same id as the service user session.
		assertEquals(session.getUserSessionId(), seen.get(1));
		assertEquals(DATA_AREA, seen.get(2));
		// 服务会话随调用结束
		assertNull(ObjectContainer.getInstance(UserSessionManager.class, DATA_AREA).getSession(session.getUserSessionId()));
	}

	@Test
	public void serviceGuardRefusesAServiceIdLongerThanAUserId() {
		// "service_"加24个字符是允许的最长编号（32，模型中没有UserId数据类型时UserId的长度）
		assertEquals("ok", ServiceDispatcher.supplyService(DATA_AREA, "u".repeat(24), () -> "ok"));
		AtomicBoolean ran = new AtomicBoolean();
		try {
			// 25 characters plus the 8-character prefix make 33, so the id is refused before the
			// supplier runs.
			ServiceDispatcher.supplyService(DATA_AREA, "u".repeat(25), () -> {
				ran.set(true);
				return null;
			});
			fail("过长的服务编号被接受");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("长度不允许大于32"));
		}
		// The flag stays false, which shows the check happens before the code is called.
		assertFalse(ran.get());
	}

	@Test
	public void clientLogsAreWrittenWithoutTheLicenceAndTheirFaultsAreSwallowed() throws Exception {
		// The capture is on the behavior logger only, and it is detached in finally so it does not
		// collect lines for later tests.
		LogCapture behavior = LogCapture.attach(Logger.getLogger("dravedor.erp.framework.logging.Client.Behavior"));
		try {
			Answer logged = postCommand("{\"className\":\"dravedor.erp.framework.services.ClientLoggingService\","
					+ "\"methodName\":\"saveLog\",\"argValue\":[{\"operate\":[{\"action\":\"打开客户\"}]}]}");
			assertEquals(200, logged.status);
			// The 200 status and the body "null" show that saveLog skips the licence check and
			// that its empty result is sent as JSON null.
			assertEquals("null", logged.body);
			assertEquals(1, behavior.lines.size());
			assertTrue(behavior.lines.get(0), behavior.lines.get(0).contains("打开客户"));

			Answer malformed = postCommand("{\"className\":\"dravedor.erp.framework.services.ClientLoggingService\","
					+ "\"methodName\":\"saveLog\",\"argValue\":[\"不是日志\"]}");
			assertEquals(200, malformed.status);
			assertEquals("null", malformed.body);
		} finally {
			behavior.detach();
		}
	}

	@Test
	public void anUnreadableCommandComesBackAsAJsonError() throws Exception {
		// The JSON is cut off after the first key, so the command cannot be parsed.
		Answer answer = postCommand("{\"classType\":");
		assertEquals(500, answer.status);
		JSONObject error = JSON.parseObject(answer.body);
		assertEquals(Boolean.FALSE, error.get("success"));
		assertEquals("ERROR", error.get("exceptionType"));
		assertNotNull(error.get("message"));
	}
}
