/*
 * Uses the deleted DravedorRecord as event source; getRecord casts the source back so listeners
 * get the typed record.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录删除后事件
 */
public class DravedorRecordAfterDeleteEvent extends ApplicationEvent {
	public DravedorRecordAfterDeleteEvent(DravedorRecord record) {
		super(record);
	}

	public DravedorRecord getRecord() {
		return (DravedorRecord) getSource();
	}
}
