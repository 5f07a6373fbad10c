/*
 * Holds an immutable java.sql.Date, passing a non-null argument through SysDateHelper.simpleDate
 * and replacing null with SysDateHelper.dateNull().
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.gotmodel.util.SysDateHelper;

import java.io.Serializable;
import java.sql.Date;

/**
 * 日期类型值：只保留日期部分（时分秒清零），空值为SysDateHelper.dateNull()
 */
public class DravedorDate implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Date value;

	public DravedorDate(Date value) {
		this.value = value == null ? SysDateHelper.dateNull() : SysDateHelper.simpleDate(value.getTime());
	}

	public Date getValue() {
		return value;
	}
}
