package dravedor.erp.framework.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 测试用：挂在根日志上，收集"日志名|消息"
 */
class LogCapture extends AppenderSkeleton {
	final List<String> lines = new CopyOnWriteArrayList<>();

	static LogCapture attach() {
		LogCapture capture = new LogCapture();
		Logger.getRootLogger().addAppender(capture);
		return capture;
	}

	@Override
	protected void append(LoggingEvent event) {
		lines.add(event.getLoggerName() + "|" + event.getRenderedMessage());
	}

	boolean contains(String text) {
		return lines.stream().anyMatch(line -> line.contains(text));
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
