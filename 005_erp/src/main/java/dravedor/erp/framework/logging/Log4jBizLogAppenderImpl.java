/*
 * Writes each entry at info level to a log4j logger named by the log name and ignores the data
 * area; for example, the log name ServerStart selects the logger ending in BizLog.ServerStart.
 */
package dravedor.erp.framework.logging;

/**
 * 业务日志写入log4j日志dravedor.erp.framework.logging.BizLog.日志名
 */
public class Log4jBizLogAppenderImpl implements BizLogAppender {

	@Override
	public void append(String logName, String dataArea, String message) {
		Logger.getLogger("dravedor.erp.framework.logging.BizLog." + logName).info(message);
	}
}
