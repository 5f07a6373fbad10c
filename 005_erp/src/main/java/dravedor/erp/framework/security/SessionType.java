/*
 * UserSession.isExpired never reports a Service session as expired; only User sessions time out.
 */
package dravedor.erp.framework.security;

/**
 * 会话类型：用户登录会话或服务调用会话
 */
public enum SessionType {
	User, Service
}
