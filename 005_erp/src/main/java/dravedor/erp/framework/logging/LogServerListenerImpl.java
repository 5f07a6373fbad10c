/*
 * Server listener that writes an info line with the server stat id when the server has started and
 * when it begins stopping.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerStat;

/**
 * 记录服务器的启动和停止
 */
public class LogServerListenerImpl implements ServerListener {
	private static Logger log = Logger.getLogger(LogServerListenerImpl.class);

	@Override
	public void serverStarted() {
		log.info(String.format("服务器【%s】已启动", ServerStat.getStat().getServerStatId()));
	}

	@Override
	public void serverStopping() {
		log.info(String.format("服务器【%s】正在停止", ServerStat.getStat().getServerStatId()));
	}
}
