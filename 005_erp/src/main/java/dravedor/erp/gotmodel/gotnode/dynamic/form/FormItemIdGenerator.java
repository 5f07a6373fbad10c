/*
 * Hands out item IDs from one shared default instance, and each form ID counts up from 1 on its
 * own.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 动态FormItem的ID生成器，ID形如“FormId$序号”，不与Form中GOT节点的ID重复
 */
public class FormItemIdGenerator {
	private static final FormItemIdGenerator DEFAULT = new FormItemIdGenerator();

	private final Map<String, AtomicLong> sequences = new ConcurrentHashMap<>();

	public static FormItemIdGenerator getDefault() {
		return DEFAULT;
	}

	public String nextFormItemId(String formId) {
		// Example: the first two calls for form F give F$1 and F$2. computeIfAbsent with
		// incrementAndGet keeps concurrent calls from repeating a number.
		return String.format("%s$%d", formId, sequences.computeIfAbsent(formId, id -> new AtomicLong()).incrementAndGet());
	}
}
