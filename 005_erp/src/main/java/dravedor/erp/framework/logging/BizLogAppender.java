package dravedor.erp.framework.logging;

/**
 * 业务日志的输出
 */
public interface BizLogAppender {
	/**
	 * @param logName 日志名：ServerStart、ServiceDispatcher、DravedorForm
	 * @param dataArea 所属数据区，服务器级的日志为null
	 * @param message 以“|”分隔的日志内容
	 */
	void append(String logName, String dataArea, String message);
}
