/*
 * Holds, for one form id, the results of commands prefetched when the form opens, keyed by command
 * name. The results map is a ConcurrentHashMap, so it can be shared across threads, but it rejects
 * null keys and null values.
 */
package dravedor.erp.gotmodel.form.load;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>描述：表单打开时预取的业务逻辑命令结果，按formId缓存，表单刷新时清除</p>
 */
public class FormPrefetchCommandResult {

	public final String formId;

	/** 命令名到结果 */
	public final Map<String, Object> results = new ConcurrentHashMap<String, Object>();

	public FormPrefetchCommandResult(String formId) {
		this.formId = formId;
	}
}
