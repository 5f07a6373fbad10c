/*
 * Wraps the updated DravedorRecord as the event source, and getRecord returns it cast back for
 * listeners to read.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录更新后事件
 */
public class DravedorRecordAfterUpdateEvent extends ApplicationEvent {
	public DravedorRecordAfterUpdateEvent(DravedorRecord record) {
		super(record);
	}

	public DravedorRecord getRecord() {
		return (DravedorRecord) getSource();
	}
}
