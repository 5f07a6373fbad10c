/*
 * Holds the DravedorRecord about to be initialised as its source, which getRecord returns cast
 * back to DravedorRecord.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录初始化前事件
 */
public class DravedorRecordBeforeInitEvent extends ApplicationEvent {
	public DravedorRecordBeforeInitEvent(DravedorRecord record) {
		super(record);
	}

	public DravedorRecord getRecord() {
		return (DravedorRecord) getSource();
	}
}
