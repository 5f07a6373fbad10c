/*
 * Chain that business log entries pass through, with appenders that can be added at runtime.
 */
package dravedor.erp.framework.logging;

/**
 * 业务日志输出链：{@link Log}的每条日志依次交给链上的每个输出
 */
public interface BizLogAppenderChain {
	void addAppender(BizLogAppender appender);

	void append(String logName, String dataArea, String message);
}
