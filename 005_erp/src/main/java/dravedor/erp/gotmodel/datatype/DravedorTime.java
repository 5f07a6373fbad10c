/*
 * Holds an immutable java.sql.Time, passing a non-null argument through SysTimeHelper.simpleTime
 * and replacing null with SysTimeHelper.timeNull().
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.Serializable;
import java.sql.Time;

/**
 * 时间类型值：只保留时间部分（去掉日期），空值为SysTimeHelper.timeNull()
 */
public class DravedorTime implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Time value;

	public DravedorTime(Time value) {
		this.value = value == null ? SysTimeHelper.timeNull() : SysTimeHelper.simpleTime(value.getTime());
	}

	public Time getValue() {
		return value;
	}
}
