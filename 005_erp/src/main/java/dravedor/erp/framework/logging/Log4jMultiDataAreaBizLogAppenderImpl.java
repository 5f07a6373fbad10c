/*
 * Routes business log entries to per-data-area log4j loggers, but only for areas it has been told
 * are initialized. The set of such areas grows and shrinks through the DataAreaListener callbacks.
 * Server start and stop add one line to each of those areas' Server log.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按数据区分开的业务日志：运行中的数据区的日志写入log4j日志dravedor.erp.framework.logging.DataAreaBizLog.数据区.日志名，
 * 服务器启动和停止时在每个数据区的日志DataAreaBizLog.数据区.Server中记一行
 */
public class Log4jMultiDataAreaBizLogAppenderImpl implements BizLogAppender, ServerListener, DataAreaListener {
	private static final String LOGGER_PREFIX = "dravedor.erp.framework.logging.DataAreaBizLog.";

	/**
	 * A concurrent set, so it can be read while listener callbacks add or remove names.
	 */
	private final Set<String> dataAreas = ConcurrentHashMap.newKeySet();

	@Override
	public void append(String logName, String dataArea, String message) {
		// Entries with no data area, or for an area not initialized or already destroyed, are
		// dropped. Example: area main with log ServiceDispatcher goes to the logger ending in
		// DataAreaBizLog.main.ServiceDispatcher.
		if (dataArea != null && dataAreas.contains(dataArea)) {
			Logger.getLogger(LOGGER_PREFIX + dataArea + "." + logName).info(message);
		}
	}

	@Override
	public void dataAreaInitialized(DataArea dataArea) {
		dataAreas.add(dataArea.getName());
	}

	@Override
	public void dataAreaDestroyed(DataArea dataArea) {
		dataAreas.remove(dataArea.getName());
	}

	@Override
	public void serverStarted() {
		for (String dataArea : dataAreas) {
			// The line is the server stat id followed by |started; for example, id s1 gives
			// s1|started.
			append("Server", dataArea, String.format("%s|started", ServerStat.getStat().getServerStatId()));
		}
	}

	@Override
	public void serverStopping() {
		for (String dataArea : dataAreas) {
			append("Server", dataArea, String.format("%s|stopping", ServerStat.getStat().getServerStatId()));
		}
	}
}
