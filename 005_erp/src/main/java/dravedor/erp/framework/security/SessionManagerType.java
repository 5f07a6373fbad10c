/*
 * Only two storage choices exist, Local and Redis, declared in that order.
 */
package dravedor.erp.framework.security;

/**
 * 用户会话的保存方式：本机内存或Redis
 */
public enum SessionManagerType {
	Local, Redis
}
