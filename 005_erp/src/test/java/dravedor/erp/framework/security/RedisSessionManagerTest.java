/*
 * Runs a local redis-server on a free port and copies the web application, switching its session
 * type from Local to Redis on that port. The sample server is then started against it. One test
 * logs in and follows the session key's TTL and expiry through redis-cli; the other checks that a
 * service session's key has no expiry. stop ends the server before the Redis process.
 */
package dravedor.erp.framework.security;

import static dravedor.erp.framework.core.RunningServer.DATA_AREA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.services.UserSessionService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import signin.SignInStandIn;

/**
 * session.type为Redis时的登录：样例服务器运行在Web应用的副本上，副本配置为使用本测试自行启动的本机redis-server
 */
public class RedisSessionManagerTest {
	private static Process redis;
	private static int redisPort;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; the socket is then closed so that redis-server
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			redisPort = socket.getLocalPort();
		}
		// Snapshots and append-only logging are both off, and output goes to one log file per
		// port.
		redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(new File("target/redis-" + redisPort + ".log")).start();
		// Polls up to 100 times at 100 ms intervals, about 10 seconds, for the server to answer.
		for (int i = 0; i < 100 && !"PONG".equals(redisCli("PING")); i++) {
			Thread.sleep(100);
		}
		assertEquals("PONG", redisCli("PING"));

		File containerDir = RunningServer.copyWebApp(new File("target/redis-dravedor/" + redisPort).getAbsoluteFile());
		File config = new File(containerDir, "WEB-INF/config/Config.xml");
		String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).replace(
				"<property name=\"dravedor.framework.security.session.type\">Local</property>",
				"<property name=\"dravedor.framework.security.session.type\">Redis</property>"
						+ "<property name=\"dravedor.framework.security.session.redis.port\">" + redisPort + "</property>");
		Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		RunningServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			RunningServer.stop();
		} finally {
			if (redis != null) {
				redis.destroy();
			}
		}
	}

	private static String redisCli(String... command) throws Exception {
		String[] args = new String[command.length + 3];
		args[0] = "redis-cli";
		args[1] = "-p";
		args[2] = String.valueOf(redisPort);
		System.arraycopy(command, 0, args, 3, command.length);
		Process cli = new ProcessBuilder(args).redirectErrorStream(true).start();
		String output = new String(cli.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		cli.waitFor();
		return output;
	}

	@Test
	public void aLoginLivesInRedisUntilItsKeyExpires() throws Exception {
		assertTrue(ObjectContainer.getInstance(UserSessionManager.class, DATA_AREA) instanceof RedisSessionManager);
		SignInStandIn.addAccount(DATA_AREA, "张三", "redis-password");
		try {
			UserSession session = ObjectContainer.getInstance(UserSessionService.class).login("张三", "redis-password", DATA_AREA);
			String key = "DravedorERP:UserSession:" + session.getUserSessionId();
			// TTL reports the remaining seconds; a positive value no larger than the timeout shows
			// that the key was stored with the session timeout.
			long ttl = Long.parseLong(redisCli("TTL", key));
			assertTrue("TTL " + ttl, ttl > 0 && ttl <= UserSessionManager.getSessionTimeout() / 1000);
			UserSession current = UserSession.current();
			assertEquals(session.getUserSessionId(), current.getUserSessionId());
			assertEquals("张三", current.getUserName());
			assertEquals(DATA_AREA, current.getProperty(UserSession.DATA_AREA_PROPERTY));

			// A 1 ms expiry makes the key vanish almost at once instead of after the full timeout.
			redisCli("PEXPIRE", key, "1");
			// 等键过期后再读，读会话会顺延过期时间
			for (int i = 0; i < 100 && !"0".equals(redisCli("EXISTS", key)); i++) {
				Thread.sleep(100);
			}
			// With the key gone, the manager finds no session, so the current session is null.
			assertNull(UserSession.current());
		} finally {
			// Clears the thread-local session left by the login so that it cannot leak into other
			// tests.
			ThreadLocalManager.clear();
		}
	}

	@Test
	public void aServiceSessionKeyHasNoExpiry() {
		String ttl = ServiceDispatcher.supplyService(DATA_AREA, "redis", () -> {
			assertEquals(SessionType.Service, UserSession.current().getSessionType());
			try {
				return redisCli("TTL", "DravedorERP:UserSession:" + ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A TTL of -1 means the key exists with no expiry, whereas -2 would mean it is missing.
		assertEquals("-1", ttl);
	}
}
