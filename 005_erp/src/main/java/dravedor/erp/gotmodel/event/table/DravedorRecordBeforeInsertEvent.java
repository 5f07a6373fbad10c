/*
 * Wraps the DravedorRecord about to be inserted as the source, and getRecord casts it back for
 * listeners.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录插入前事件
 */
public class DravedorRecordBeforeInsertEvent extends ApplicationEvent {
	public DravedorRecordBeforeInsertEvent(DravedorRecord record) {
		super(record);
	}

	public DravedorRecord getRecord() {
		return (DravedorRecord) getSource();
	}
}
