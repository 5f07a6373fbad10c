package dravedor.erp.framework.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户会话
 */
public class UserSession {
	private final SessionType sessionType;
	private final String userSessionId;
	private final String userId;
	private String userName;
	private List<String> userGroups = new ArrayList<>();
	private final Map<String, String> properties = new HashMap<>();

	public UserSession(SessionType sessionType, String userSessionId, String userId) {
		this.sessionType = sessionType;
		this.userSessionId = userSessionId;
		this.userId = userId;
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

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}
}
