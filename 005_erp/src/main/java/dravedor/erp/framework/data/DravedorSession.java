/*
 * Wraps a Hibernate Session and a StatelessSession, each opened on first use from the current data
 * area's DravedorHibernateSessionFactory, and layers a nesting counter over one real transaction
 * on the stateless session. The static ttsbegin, ttscommit and ttsrollback look up the current
 * DravedorSession through DravedorSessionFactory and delegate to beginTransaction,
 * commitTransaction and rollbackTransaction. Those keep ttsLevel and tts in step: 0 and null when
 * idle, positive and non-null inside a transaction. Raw Hibernate access needs the package key,
 * which getQuery and getSQLQuery pass themselves, and most methods touching this state are
 * synchronized on the instance.
 */
package dravedor.erp.framework.data;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.proxy.jdbc.ConnectionProxyImpl;
import com.mchange.v2.c3p0.impl.NewProxyConnection;
import com.mysql.cj.jdbc.ConnectionImpl;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;
import dravedor.erp.framework.util.ReflectUtils;

import java.sql.Connection;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionImplementor;

public abstract class DravedorSession {

	/*
	 * 不允许框架外的代码直接访问Session，所以直接使用了包级修饰符，不对外公开
	 */
	String getId() {
		return id;
	}

	/*
	 * set操作是通过SessionFactory来设置的，不应被外部调用
	 */
	void setId(String id) {
		this.id = id;
	}
	
	public String getUserSessionId() {
		return userSessionId;
	}

	/*
	 * set操作是通过SessionFactory来设置的，不应被外部调用
	 */
	void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}

	/**
	 * Key under which the factory registers this session in its session map and later removes it.
	 */
	private String id;

	/*
	 * DravedorSession关联的用户会话ID，创建时若存在当前用户会话则关联，否则为空。
	 */
	private String userSessionId;

	/*
	 * 访问Hibernate会话时需传入的key，key不匹配时拒绝访问。
	 */
	static final String hibernateSessionKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

	/**
	 * Opened lazily by getHibernateSession; this class never begins a transaction on it.
	 */
	private Session hibernateSession;
	/**
	 * Opened lazily by getHibernateStatelessSession; every transaction, and every query from
	 * getQuery and getSQLQuery, runs on it.
	 */
	private StatelessSession hibernateStatelessSession;

	protected DravedorSession() {
	}

	/*
	 * 使用内部的sessionKey获取StatelessSession来创建HQL查询。
	 */
	public Query getQuery(String hql) {
		return getStatelessSession(DravedorSession.hibernateSessionKey).createQuery(hql);
	}
	
	/*
	 * 使用内部的sessionKey获取StatelessSession来创建SQL查询。
	 */
	public SQLQuery getSQLQuery(String sql) {
		return getStatelessSession(DravedorSession.hibernateSessionKey).createSQLQuery(sql);
	}

	protected Session getSession(String sessionKey) {
		// Only an exact, case-sensitive match passes; null or any other value goes on to the WARN
		// exception.
		if (DravedorSession.hibernateSessionKey.equals(sessionKey))
			return getHibernateSession();

		throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的Session！");
	}

	public StatelessSession getStatelessSession(String sessionKey) {
		if (DravedorSession.hibernateSessionKey.equals(sessionKey))
			return getHibernateStatelessSession();

		throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的StatelessSession！");		
	}

	protected synchronized Session getHibernateSession() {
		// Opened at the first call and then reused for the life of this object; synchronized so
		// two threads racing on the first call do not open two sessions.
		if (hibernateSession == null)
			hibernateSession = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class)
					.openSession();

		return hibernateSession;
	}

	protected synchronized StatelessSession getHibernateStatelessSession() {
		if (hibernateStatelessSession == null)
			hibernateStatelessSession = DataAreaObjectContainer
					.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openStatelessSession();

		return hibernateStatelessSession;
	}
	
	/**
	 * tts is the one real transaction and ttsLevel counts the open begin calls on it. For example,
	 * begin twice gives level 2; the first commit only lowers it to 1, and the second lowers it to
	 * 0 and really commits.
	 */
	private Transaction tts = null;
	private int ttsLevel = 0;

	protected synchronized int getTTSLevel() {
		return ttsLevel;
	}

	protected Transaction getTransaction() {
		return tts;
	}
	
	protected synchronized Transaction beginTransaction() {
		// Outermost begin. The level is raised only after Hibernate's beginTransaction succeeds,
		// so a failure leaves the idle state of 0 and null untouched.
		if (ttsLevel == 0 && tts == null) {
			try {
				tts = getHibernateStatelessSession().beginTransaction();
				ttsLevel += 1;
			} catch (Exception e) {
				throw new ERPException("开启事务失败", e);
			}
		}
		/*
		 * 事务执行中
		 */
		else if (ttsLevel > 0 && tts != null)
			ttsLevel += 1;
		/*
		 * 事务异常(ttsLevel和tts两个字段载体的数据不一致)
		 */
		else
			throw new ERPException(ERPExceptionType.ERROR, String
					.format("开启新事务或加入已有事务的调用(ttsbegin)违反设计规范：ttsLevel=%s, %s", ttsLevel, tts == null ? "tts=null" : "tts!=null"));

		return tts;
	}

	/**
	 * 获取Connection对象唯一标识（事务开启并且底层为MySQL连接时）
	 * 
	 * @return id，无法获取时返回null
	 */
	public synchronized String acquireConnectionId() {
		// Returns null unless a transaction is open, the stateless session is a
		// SessionImplementor, and the unwrapped connection is a MySQL ConnectionImpl.
		if (existsTransaction()) {
			/*
			 * 逐层剥离连接池的代理，取得原始的MySQL连接
			 */
			if (this.hibernateStatelessSession instanceof SessionImplementor) {
				SessionImplementor sessionImpl = (SessionImplementor) this.hibernateStatelessSession;
				java.sql.Connection conn = sessionImpl.getJDBCContext().connection();
				// c3p0 keeps the driver connection in its private field inner, read by reflection.
				// Druid wraps it in the pooled connection and possibly once more in
				// ConnectionProxyImpl.
				if (conn instanceof NewProxyConnection) {
					conn = (Connection) ReflectUtils.getField(NewProxyConnection.class, "inner", conn);
				} else if (conn instanceof DruidPooledConnection) {
					conn = (Connection) ((DruidPooledConnection) conn).getConnection();
					if (conn instanceof ConnectionProxyImpl)
						conn = (Connection) ((ConnectionProxyImpl) conn).getConnectionRaw();
				}
				if (conn instanceof ConnectionImpl) {
					ConnectionImpl conImpl = (ConnectionImpl) conn;
					return Long.toString(conImpl.getId());
				}
			}
		}
		return null;
	}

	protected synchronized Transaction commitTransaction() {
		// The real commit happens only at level 1. The committed Transaction is returned there,
		// while inner levels return null.
		if (ttsLevel == 1 && tts != null) {
			ttsLevel -= 1;
			Transaction ts = tts;
			tts.commit();
			tts = null;
			return ts;
		}
		/*
		 * 事务执行中
		 */
		else if (ttsLevel > 1 && tts != null)
			ttsLevel -= 1;
		/*
		 * 事务异常(ttsLevel和tts两个字段载体的数据不一致)
		 */
		else
			throw new ERPException(ERPExceptionType.WARN, String
					.format("提交事务的调用(ttscommit)违反设计规范：ttsLevel=%s, %s", ttsLevel, tts == null ? "tts=null" : "tts!=null"));

		return null;
	}

	/**
	 * 通过GongqiSessionFactory关闭GongqiSession对象
	 */
	synchronized void close() {
		ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(this);
	}
	
	protected synchronized void rollbackTransaction() {
		// A rollback at any depth discards the whole transaction and resets the level to 0.
		// Enclosing levels that call commit afterwards reach the else branch and throw.
		if (existsTransaction()) {
			tts.rollback();
			ttsLevel = 0;
			tts = null;
		}
		/*
		 * 事务相关的字段出现异常(ttsLevel和tts两个字段载体的数据不一致)
		 */
		else {
			throw new ERPException(ERPExceptionType.WARN, String
					.format("回滚事务的调用(ttsRollback)违反设计规范：ttsLevel=%s, %s", ttsLevel, tts == null ? "tts=null" : "tts!=null"));		
		}
	}
	
	public synchronized boolean existsTransaction() {
		return ttsLevel > 0 && tts != null ? true : false;
	}

	/**
	 * 开启事务的统一接口
	 */
	public static void ttsbegin() {
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (dravedorSession == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");

		dravedorSession.beginTransaction();
	}

	/**
	 * 提交事务的统一接口
	 */
	public static void ttscommit() {
		DravedorSession gogqiSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (gogqiSession == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");

		gogqiSession.commitTransaction();
	}

	/**
	 * 回滚事务的统一接口
	 * 
	 * @throws TransactionRollbackNotifyException
	 *             回滚完成后总是抛出，用于通知调用方事务已回滚
	 */
	public static void ttsrollback() throws TransactionRollbackNotifyException {
		DravedorSession gogqiSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (gogqiSession == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");

		gogqiSession.rollbackTransaction();
		
		throw new TransactionRollbackNotifyException();
	}

}
