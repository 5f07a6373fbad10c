/*
 * Uses the DravedorRecord about to be updated as source; getRecord returns that object cast back
 * to DravedorRecord.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录更新前事件
 */
public class DravedorRecordBeforeUpdateEvent extends ApplicationEvent {
	public DravedorRecordBeforeUpdateEvent(DravedorRecord record) {
		super(record);
	}

	public DravedorRecord getRecord() {
		return (DravedorRecord) getSource();
	}
}
