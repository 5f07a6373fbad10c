/*
 * Receives batches of browser-side log records and writes each element as its own JSON line. The
 * logger is named by category, e.g. dravedor.erp.framework.logging.Client.Exception. The six entry
 * points differ only in the category name and in whether they log at warning level, which only
 * exceptions do.
 */
package dravedor.erp.framework.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import dravedor.erp.framework.logging.Logger;

/**
 * 客户端日志逐条写入名为dravedor.erp.framework.logging.Client.类别的日志，异常为警告级别，其余为信息级别
 */
public class ClientLoggingServiceImpl implements ClientLoggingService {

	@Override
	public void clientBehavior(JSONArray logs) {
		write("Behavior", logs, false);
	}

	@Override
	public void clientException(JSONArray logs) {
		write("Exception", logs, true);
	}

	@Override
	public void clientNetworkRequest(JSONArray logs) {
		write("NetworkRequest", logs, false);
	}

	@Override
	public void clientPerformanceMemory(JSONArray logs) {
		write("PerformanceMemory", logs, false);
	}

	@Override
	public void clientPerformanceTiming(JSONArray logs) {
		write("PerformanceTiming", logs, false);
	}

	@Override
	public void clientPerformanceXmlHttpRequest(JSONArray logs) {
		write("PerformanceXmlHttpRequest", logs, false);
	}

	private void write(String kind, JSONArray logs, boolean warn) {
		// A null batch writes nothing, and an empty batch also produces no lines.
		if (logs == null) {
			return;
		}
		Logger logger = Logger.getLogger("dravedor.erp.framework.logging.Client." + kind);
		for (Object item : logs) {
			// Each item is serialized again with fastjson, so a nested object appears as compact
			// JSON text.
			String line = JSON.toJSONString(item);
			if (warn) {
				logger.warn(line);
			} else {
				logger.info(line);
			}
		}
	}
}
