/*
 * Time-of-day helpers over java.sql.Time: simpleTime strips the date from an instant, now applies
 * it to the current clock, and diff returns whole seconds; a sentinel with getTime -1 marks an
 * empty time.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;

import java.sql.Time;
import java.util.TimeZone;

public class SysTimeHelper {

	private static final class TimeNull extends Time {
		public static final TimeNull INSTANCE = new TimeNull();
		private static final long time = -1L;

		private TimeNull() {
			super(0, 0, 0);
			super.setTime(time);
		}

		@Override
		public final long getTime() {
			return time;
		}

		@Override
		public final void setTime(long date) {
			throw new ERPException("TimeNull不允许设置时间");
		}

		@Override
		public String toString() {
			return "";
		}
	}
	
	public static Time valueOf(String value) {
		return DataTypeHelper.castTime(value);
	}

	/**
	 * 简单时间
	 */
	public static Time simpleTime(long value) {
		if(value == timeNull().getTime()){
			return timeNull();
		}
		// Adding the local offset, then taking modulo a day, gives millis since local midnight;
		// subtracting the raw offset places that wall time on the epoch day. In UTC+8, 01:30 UTC
		// becomes 09:30 local, 34,200,000, then 5,400,000.
		value += TimeZone.getDefault().getOffset(value);
		value %= 24 * 60 * 60 * 1000L;
		value -= TimeZone.getDefault().getRawOffset();
		return new Time(value);
	}

	/**
	 * 时间为空
	 */
	public static Time timeNull() {
		return TimeNull.INSTANCE;
	}
	
	/**
	 * 系统当前时间
	 */
	public static Time now() {
		return simpleTime(System.currentTimeMillis());
	}
	

	/**
	 * 两个时间相差多少秒
	 */
	public static long diff(Time fromTime, Time toTime) {
		long from = fromTime.getTime();
		long to = toTime.getTime();
		long _diff = to - from;
		_diff = _diff / (1000L);

		return _diff;
	}
}
