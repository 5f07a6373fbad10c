/*
 * Keeps user sessions as Java-serialized values under string keys in Redis, through one static
 * client that initialize opens and destroy closes, shared by all instances. Registering stores a
 * session only when its key is absent and then notifies listeners. Reading extends the expiry of
 * non-service sessions. Removing notifies listeners only when a key was actually deleted.
 * initialize must run before any session call, since every call goes through the static client.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.RedisClient;
import redis.clients.jedis.params.SetParams;

/**
 * 保存在Redis中的用户会话，供多台服务器共享。会话键带过期时间（会话超时时间），每次读取会话时延长，
 * 超时的会话由Redis删除；服务会话不过期，由服务结束时移除。Redis连接取session-configuration配置节中dravedor.framework.security.session.redis.
 * 开头的host、port、password、database
 */
public class RedisSessionManager implements UserSessionManager {
	private static Logger log = Logger.getLogger(RedisSessionManager.class);

	private static final String PROPERTY_PREFIX = "dravedor.framework.security.session.redis.";
	private static final String KEY_PREFIX = "DravedorERP:UserSession:";

	private static RedisClient connection;

	/**
	 * 连接Redis，并登记各数据区的会话管理
	 */
	public static synchronized void initialize() {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("session-configuration");
		String host = getProperty(section, "host", "127.0.0.1");
		int port = Integer.parseInt(getProperty(section, "port", "6379"));
		connection = RedisClient.builder().hostAndPort(host, port).clientConfig(DefaultJedisClientConfig.builder()
				.password(getProperty(section, "password", null))
				.database(Integer.parseInt(getProperty(section, "database", "0"))).build()).build();
		// The ping makes initialization fail at once when Redis cannot be reached, instead of
		// failing at the first login.
		connection.ping();
		DataAreaObjectContainer.registerMultiDataAreaObjects(UserSessionManager.class, RedisSessionManager.class);
		log.info(String.format("用户会话保存于Redis：%s:%s", host, port));
	}

	public static synchronized void destroy() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	private static String getProperty(ConfigurationSection section, String name, String defaultValue) {
		String value = section == null ? null : section.getProperty(PROPERTY_PREFIX + name);
		// A missing section, a missing property and a whitespace-only value all fall back to the
		// default; for example, a blank port gives 6379, and the password default is null.
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	@Override
	public UserSession getSession(String userSessionId) {
		if (userSessionId == null) {
			return null;
		}
		byte[] data = connection.get(key(userSessionId));
		if (data == null) {
			return null;
		}
		UserSession session = deserialize(data);
		// Each read resets the TTL to the full timeout; for example, a session read 20 minutes
		// into a 30-minute timeout again has 30 minutes left.
		if (session.getSessionType() != SessionType.Service) {
			connection.expire(key(userSessionId), timeoutSeconds());
		}
		return session;
	}

	@Override
	public void registerNewSession(UserSession session) {
		// NX makes the write fail when the key already exists, and set then returns null, so a
		// duplicate id raises the error and listeners are not told.
		SetParams params = SetParams.setParams().nx();
		if (session.getSessionType() != SessionType.Service) {
			params.ex(timeoutSeconds());
		}
		if (connection.set(key(session.getUserSessionId()), serialize(session), params) == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("用户会话【%s】已存在", session.getUserSessionId()));
		}
		ObjectContainer.getInstance(SessionListenerManager.class).sessionCreated(session);
	}

	@Override
	public void removeSession(UserSession session) {
		// del returns the number of keys deleted, so a session that has already expired or been
		// removed fires no sessionDestroyed.
		if (connection.del(key(session.getUserSessionId())) > 0) {
			ObjectContainer.getInstance(SessionListenerManager.class).sessionDestroyed(session);
		}
	}

	/**
	 * 会话键的过期时间即会话超时时间，超时的会话已由Redis删除，这里不需扫描
	 */
	@Override
	public void removeExpiredSessions(long timeoutMillis) {
	}

	private static long timeoutSeconds() {
		// Converts milliseconds to whole seconds by integer division; for example, 1800000 ms
		// gives 1800 s.
		return UserSessionManager.getSessionTimeout() / 1000;
	}

	private static byte[] key(String userSessionId) {
		return (KEY_PREFIX + userSessionId).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] serialize(UserSession session) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before toByteArray, so its buffered data has been flushed into
		// bytes.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(session);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("序列化用户会话【%s】错误", session.getUserSessionId()), e);
		}
		return bytes.toByteArray();
	}

	private static UserSession deserialize(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// The filter has to be set before readObject. It accepts classes directly in the three
			// listed packages, and !* rejects every other class.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("dravedor.erp.framework.security.*;java.util.*;java.lang.*;!*"));
			return (UserSession) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new ERPException(ERPExceptionType.ERROR, "读取Redis中的用户会话错误", e);
		}
	}
}
