/*
 * Issues process-unique string ids from one shared atomic counter.
 */
package info.dravedor.got.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 树节点编号：同一GOT节点在各个树界面中的TreeItem共用一个编号（TreeItem的"id"数据，TreeUi.itemsMap的键）
 */
public class NumCore {
	/**
	 * Starts at the start-up time in milliseconds; the first id is one higher.
	 */
	private static final AtomicLong seq = new AtomicLong(System.currentTimeMillis());

	/**
	 * @return 本进程内不重复的节点编号
	 */
	public static String getId() {
		return Long.toString(seq.incrementAndGet());
	}
}
