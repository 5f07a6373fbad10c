package dravedor.erp.framework.security;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 保存在Redis中的用户会话，供多台服务器共享。会话键带过期时间（会话超时时间），每次读取会话时延长，
 * 超时的会话由Redis删除。Redis连接取session-configuration配置节中dravedor.framework.security.session.redis.
 * 开头的host、port、password、database
 */
public class RedisSessionManager implements UserSessionManager {
	private static Logger log = Logger.getLogger(RedisSessionManager.class);

	private static final String PROPERTY_PREFIX = "dravedor.framework.security.session.redis.";
	private static final String KEY_PREFIX = "DravedorERP:UserSession:";

	private static RedisConnection connection;

	/**
	 * 连接Redis，并登记各数据区的会话管理
	 */
	public static synchronized void initialize() {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("session-configuration");
		String host = getProperty(section, "host", "127.0.0.1");
		int port = Integer.parseInt(getProperty(section, "port", "6379"));
		connection = new RedisConnection(host, port, getProperty(section, "password", null),
				getProperty(section, "database", "0"));
		connection.execute("PING");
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
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	@Override
	public UserSession getSession(String userSessionId) {
		if (userSessionId == null) {
			return null;
		}
		byte[] data = (byte[]) connection.execute("GET", KEY_PREFIX + userSessionId);
		if (data == null) {
			return null;
		}
		connection.execute("EXPIRE", KEY_PREFIX + userSessionId, timeoutSeconds());
		return deserialize(data);
	}

	@Override
	public void registerNewSession(UserSession session) {
		if (connection.execute("SET", KEY_PREFIX + session.getUserSessionId(), serialize(session), "EX",
				timeoutSeconds(), "NX") == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("用户会话【%s】已存在", session.getUserSessionId()));
		}
		ObjectContainer.getInstance(SessionListenerManager.class).sessionCreated(session);
	}

	@Override
	public void removeSession(UserSession session) {
		if ((Long) connection.execute("DEL", KEY_PREFIX + session.getUserSessionId()) > 0) {
			ObjectContainer.getInstance(SessionListenerManager.class).sessionDestroyed(session);
		}
	}

	/**
	 * 会话键的过期时间即会话超时时间，超时的会话已由Redis删除，这里不需扫描
	 */
	@Override
	public void removeExpiredSessions(long timeoutMillis) {
	}

	private static String timeoutSeconds() {
		return String.valueOf(UserSessionManager.getSessionTimeout() / 1000);
	}

	private static byte[] serialize(UserSession session) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(session);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("序列化用户会话【%s】错误", session.getUserSessionId()), e);
		}
		return bytes.toByteArray();
	}

	private static UserSession deserialize(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("dravedor.erp.framework.security.*;java.util.*;java.lang.*;!*"));
			return (UserSession) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new ERPException(ERPExceptionType.ERROR, "读取Redis中的用户会话错误", e);
		}
	}

	/**
	 * 按RESP协议访问Redis的单个连接，连接断开时重连一次
	 */
	private static final class RedisConnection {
		private final String host;
		private final int port;
		private final String password;
		private final String database;
		private Socket socket;
		private InputStream in;
		private OutputStream out;

		RedisConnection(String host, int port, String password, String database) {
			this.host = host;
			this.port = port;
			this.password = password;
			this.database = database;
		}

		synchronized Object execute(Object... args) {
			try {
				return send(args);
			} catch (IOException e) {
				close();
				try {
					return send(args);
				} catch (IOException e1) {
					close();
					throw new ERPException(ERPExceptionType.ERROR, String.format("访问Redis【%s:%s】错误", host, port), e1);
				}
			}
		}

		synchronized void close() {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					log.debug("关闭Redis连接错误", e);
				}
				socket = null;
			}
		}

		private Object send(Object[] args) throws IOException {
			if (socket == null) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), 5000);
				socket.setSoTimeout(5000);
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
				if (password != null) {
					write("AUTH", password);
					read();
				}
				write("SELECT", database);
				read();
			}
			write(args);
			return read();
		}

		private void write(Object... args) throws IOException {
			out.write(("*" + args.length + "\r\n").getBytes(StandardCharsets.UTF_8));
			for (Object arg : args) {
				byte[] bytes = arg instanceof byte[] ? (byte[]) arg : arg.toString().getBytes(StandardCharsets.UTF_8);
				out.write(("$" + bytes.length + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(bytes);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
		}

		/**
		 * 读取一个应答：状态为String，整数为Long，字符串为byte[]（不存在时为null）
		 */
		private Object read() throws IOException {
			int type = in.read();
			String line = readLine();
			switch (type) {
			case '+':
				return line;
			case '-':
				throw new ERPException(ERPExceptionType.ERROR, String.format("Redis【%s:%s】返回错误：%s", host, port, line));
			case ':':
				return Long.valueOf(line);
			case '$':
				int length = Integer.parseInt(line);
				if (length < 0) {
					return null;
				}
				byte[] data = in.readNBytes(length);
				readLine();
				return data;
			default:
				throw new IOException(String.format("无效的Redis应答：%s", line));
			}
		}

		private String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != '\r') {
				if (b < 0) {
					throw new EOFException("Redis连接已断开");
				}
				line.write(b);
			}
			in.read();
			return line.toString(StandardCharsets.UTF_8);
		}
	}
}
