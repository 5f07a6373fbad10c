/*
 * Receives batches of client-reported log entries as JSON arrays, one method per kind of log.
 */
package dravedor.erp.framework.services;

import com.alibaba.fastjson.JSONArray;

/**
 * 记录客户端上报的日志
 */
public interface ClientLoggingService {
	/** 用户操作 */
	void clientBehavior(JSONArray logs);

	/** 客户端异常 */
	void clientException(JSONArray logs);

	/** 网络请求 */
	void clientNetworkRequest(JSONArray logs);

	void clientPerformanceMemory(JSONArray logs);

	void clientPerformanceTiming(JSONArray logs);

	void clientPerformanceXmlHttpRequest(JSONArray logs);
}
