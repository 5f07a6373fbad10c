/*
 * A periodic job that asks the current data area's session manager to drop sessions idle longer
 * than the configured timeout.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.data.DataAreaObjectContainer;

/**
 * 定时任务：移除当前数据区中超时的用户会话
 */
public class SessionCheckTask implements Runnable {

	@Override
	public void run() {
		DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class)
				.removeExpiredSessions(UserSessionManager.getSessionTimeout());
	}
}
