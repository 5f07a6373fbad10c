/*
 * AtomicLong starts at 0, so ids run -1, -2 and so on, and concurrent callers never share one.
 */
package dravedor.erp.gotmodel.table;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 临时表记录的RecId生成：每个数据区一个实例，从-1起递减，不与数据库生成的RecId（正数）重复
 */
public class RecIdManagerForTmp {

	private final AtomicLong lastRecId = new AtomicLong();

	public long getNextRecId() {
		return lastRecId.decrementAndGet();
	}
}
