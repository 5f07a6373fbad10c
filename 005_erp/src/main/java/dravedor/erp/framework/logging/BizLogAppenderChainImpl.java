/*
 * Hands each entry to every appender in the order they were added. An appender that throws is
 * logged and skipped, so the others still receive the entry.
 */
package dravedor.erp.framework.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BizLogAppenderChainImpl implements BizLogAppenderChain {
	private static Logger log = Logger.getLogger(BizLogAppenderChainImpl.class);

	/**
	 * Copy-on-write, so appenders can be added while an entry is being delivered.
	 */
	private final List<BizLogAppender> appenders = new CopyOnWriteArrayList<>();

	@Override
	public void addAppender(BizLogAppender appender) {
		appenders.add(appender);
	}

	@Override
	public void append(String logName, String dataArea, String message) {
		for (BizLogAppender appender : appenders) {
			try {
				appender.append(logName, dataArea, message);
			} catch (Throwable e) {
				log.warn(String.format("业务日志输出%s错误", appender.getClass().getName()), e);
			}
		}
	}
}
