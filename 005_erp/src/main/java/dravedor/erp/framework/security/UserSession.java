/*
 * Holds one login's identity, group list, string properties and call timestamps, and is serialized
 * whole when stored in Redis. current() finds the thread's session through the current data area's
 * manager. bindToCurrentThread works the other way: it switches the thread to the session's data
 * area and records the session ID. isExpired combines the creation time with the start and end of
 * the latest call to decide whether the session is idle.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户会话
 */
public class UserSession implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 会话所属数据区的属性名 */
	public static final String DATA_AREA_PROPERTY = "Dravedor_ERP_Data_Area";

	private final SessionType sessionType;
	private final String userSessionId;
	private final String userId;
	private String userName;
	/**
	 * The setter replaces the list reference and the getter returns the live list, so a caller
	 * that mutates it changes the session.
	 */
	private List<String> userGroups = new ArrayList<>();
	/**
	 * Keyed by property name; DATA_AREA_PROPERTY is one of the keys read here.
	 */
	private final Map<String, String> properties = new HashMap<>();
	/**
	 * Set once at construction, so the idle clock runs from creation until the first call
	 * finishes.
	 */
	private final long createdTime = System.currentTimeMillis();
	/**
	 * A call is in progress while the prefix timestamp is later than the suffix; both fields start
	 * at 0.
	 */
	private long lastCallPrefix;
	private long lastCallSuffix;

	/**
	 * The data area is not a constructor argument; it is set separately through setProperty.
	 */
	public UserSession(SessionType sessionType, String userSessionId, String userId) {
		this.sessionType = sessionType;
		this.userSessionId = userSessionId;
		this.userId = userId;
	}

	/**
	 * 当前线程的用户会话：由当前数据区的会话管理按线程上的会话标识查找，没有时为null
	 */
	public static UserSession current() {
		UserSessionManager sessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		return sessionManager == null ? null : sessionManager.getCurrentSession();
	}

	/**
	 * 当前线程开始使用会话所属的数据区，并把本会话设为线程的会话
	 *
	 * @throws dravedor.erp.framework.exception.ERPException 数据区不存在或未初始化
	 */
	public void bindToCurrentThread() {
		// A session without the data-area property leaves the thread's data area unchanged and
		// only sets the session ID.
		String dataArea = getProperty(DATA_AREA_PROPERTY);
		if (dataArea != null) {
			ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcher.KEY).startUsingDataArea(dataArea);
		}
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, userSessionId);
	}

	/**
	 * 用户会话是否已超时：非服务会话，没有执行中的调用，且最近一次调用结束（或创建）后超过指定的时间
	 */
	public boolean isExpired(long timeoutMillis) {
		// For example, prefix 1000 and suffix 900 mean a call that started at 1000 has not ended,
		// so the session stays alive however long that call runs.
		if (sessionType == SessionType.Service || lastCallPrefix > lastCallSuffix) {
			return false;
		}
		// The max picks the later of creation and the last call's end. With timeout 1800000,
		// suffix 0 and creation at T, the session expires once now passes T + 1800000.
		return System.currentTimeMillis() - Math.max(createdTime, lastCallSuffix) > timeoutMillis;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getUserGroups() {
		return userGroups;
	}

	public void setUserGroups(List<String> userGroups) {
		this.userGroups = userGroups;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * 设置当前服务开始执行的时间
	 */
	public void setLastCallPrefix(long lastCallPrefix) {
		this.lastCallPrefix = lastCallPrefix;
	}

	/**
	 * 设置当前服务结束执行的时间
	 */
	public void setLastCallSuffix(long lastCallSuffix) {
		this.lastCallSuffix = lastCallSuffix;
	}
}
