/*
 * Log4j appender attached to one logger, the root logger by default. Each event becomes one
 * "loggerName|message" line in lines, and the messages of any attached throwable and each of its
 * causes go to errors. Copy-on-write lists let server threads append while a test thread reads.
 */
package dravedor.erp.framework.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 测试用：挂在日志（默认根日志）上，收集"日志名|消息"及所附异常各层原因的消息
 */
public final class LogCapture extends AppenderSkeleton {
	public final List<String> lines = new CopyOnWriteArrayList<>();
	public final List<String> errors = new CopyOnWriteArrayList<>();
	private final Logger logger;

	private LogCapture(Logger logger) {
		this.logger = logger;
	}

	public static LogCapture attach() {
		return attach(Logger.getRootLogger());
	}

	public static LogCapture attach(Logger logger) {
		LogCapture capture = new LogCapture(logger);
		// The capture stays on the logger until detach is called; tests that attach to a named
		// logger detach in finally.
		logger.addAppender(capture);
		return capture;
	}

	public void detach() {
		logger.removeAppender(this);
	}

	@Override
	protected void append(LoggingEvent event) {
		lines.add(event.getLoggerName() + "|" + event.getRenderedMessage());
		if (event.getThrowableInformation() != null) {
			// The loop follows getCause until it returns null, adding one message per level; a
			// null message is added as null.
			for (Throwable e = event.getThrowableInformation().getThrowable(); e != null; e = e.getCause()) {
				errors.add(e.getMessage());
			}
		}
	}

	public boolean contains(String text) {
		// The match is a substring match on any line, so the logger name can be part of the text.
		return lines.stream().anyMatch(line -> line.contains(text));
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		// No layout is needed, because append uses the rendered message directly.
		return false;
	}
}
