/*
 * Starts the server for the class. loggedIn registers a user session in data area dev, stores it
 * in a new server-side HttpSession, and returns that session's id. connect opens a client to
 * /websocket_erp and sends that id as the JSESSIONID cookie. The tests check the echoed heartbeat,
 * broadcasts to every client of the data area, and which sockets the data area's WebSocketManager
 * lists before and after a close.
 */
package dravedor.erp.framework.core;

import static dravedor.erp.framework.core.RunningServer.DATA_AREA;
import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * 推送通道/websocket_erp：HttpSession中保存了登录用户会话的客户端加入其数据区，心跳被回显，其他消息广播给数据区的各客户端
 */
public class WebSocketModelTest {

	@ClassRule
	public static final TestRule SERVER = RunningServer.forClass();

	/** 登录留下的状态：用户会话登记在数据区并保存在HttpSession中；返回HttpSession的编号 */
	private static String loggedIn(UserSession userSession) throws Exception {
		// The data area is set on the session before it is registered.
		userSession.setProperty(UserSession.DATA_AREA_PROPERTY, DATA_AREA);
		ObjectContainer.getInstance(UserSessionManager.class, DATA_AREA).registerNewSession(userSession);
		// A null id lets the Tomcat manager generate the session id that the cookie will carry.
		org.apache.catalina.Session httpSession = RunningServer.context().getManager().createSession(null);
		httpSession.getSession().setAttribute(ThreadConstants.USER_SESSION, userSession);
		return httpSession.getId();
	}

	private static final class Client extends Endpoint {
		/**
		 * Messages arrive on a WebSocket thread, so a blocking queue hands them over to the test
		 * thread.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		/**
		 * The session is assigned from connectToServer's return value; onOpen only adds the
		 * handler.
		 */
		Session session;

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
		}

		void send(String message) throws Exception {
			session.getBasicRemote().sendText(message);
		}

		String next() throws InterruptedException {
			// The wait is bounded at 10 seconds, and a missing reply comes back as null, so the
			// assertion fails instead of hanging.
			return received.poll(10, TimeUnit.SECONDS);
		}
	}

	private static Client connect(String httpSessionId) throws Exception {
		Client client = new Client();
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
			@Override
			public void beforeRequest(Map<String, List<String>> headers) {
				if (httpSessionId != null) {
					// With no id, no cookie is sent, and the connection has no HttpSession.
					headers.put("Cookie", Collections.singletonList("JSESSIONID=" + httpSessionId));
				}
			}
		}).build();
		client.session = ContainerProvider.getWebSocketContainer().connectToServer(client, config,
				new URI("ws://127.0.0.1:" + RunningServer.port() + "/websocket_erp"));
		return client;
	}

	private static Set<String> socketsOfDataArea() {
		// The data area's sockets are listed as their user session ids.
		return ObjectContainer.getInstance(WebSocketManager.class, DATA_AREA).getWebSocketSet().stream()
				.map(WebSocketModel::getUserSessionId).collect(Collectors.toSet());
	}

	@Test
	public void heartBeatIsEchoedAndOtherMessagesAreBroadcastToTheDataArea() throws Exception {
		UserSession userA = new UserSession(SessionType.User, "socket-" + UUID.randomUUID(), "userA");
		UserSession userB = new UserSession(SessionType.User, "socket-" + UUID.randomUUID(), "userB");
		Client a = connect(loggedIn(userA));
		Client b = connect(loggedIn(userB));
		try {
			// 回显也表明各连接在服务器上已打开
			a.send("HeartBeat");
			assertEquals("HeartBeat", a.next());
			b.send("HeartBeat");
			assertEquals("HeartBeat", b.next());

			a.send("库存已更新");
			// The sender receives its own broadcast as well as the other client.
			assertEquals("库存已更新", a.next());
			assertEquals("库存已更新", b.next());
		} finally {
			a.session.close();
			b.session.close();
		}
	}

	@Test
	public void onlySocketsWithAUserSessionJoinTheDataAreaAndLeaveOnClose() throws Exception {
		UserSession user = new UserSession(SessionType.User, "socket-" + UUID.randomUUID(), "userC");
		Client anonymous = connect(null);
		Client loggedIn = connect(loggedIn(user));
		anonymous.send("HeartBeat");
		assertEquals("HeartBeat", anonymous.next());
		loggedIn.send("HeartBeat");
		assertEquals("HeartBeat", loggedIn.next());
		// The anonymous socket answers heartbeats, yet only the logged-in socket appears in the
		// data area.
		assertEquals(Collections.singleton(user.getUserSessionId()), socketsOfDataArea());

		loggedIn.session.close();
		// Closing is handled on the server asynchronously, so the set is checked up to 100 times,
		// 100 ms apart, about 10 seconds in all.
		for (int i = 0; i < 100 && !socketsOfDataArea().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Collections.emptySet(), socketsOfDataArea());
		anonymous.session.close();
	}
}
