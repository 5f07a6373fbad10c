/*
 * Timestamp helpers: the current time, parsing through DataTypeHelper, an immutable
 * empty-timestamp sentinel whose getTime is -1, and millisecond offsets applied through Calendar.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;

import java.sql.Timestamp;
import java.util.Calendar;

public class SysDateTimeHelper {

	private static final class DatetTimeNull extends Timestamp {
		public static final DatetTimeNull INSTANCE = new DatetTimeNull();
		private static final long time = -1L;

		private DatetTimeNull() {
			super(1970, 1, 1, 0, 0, 0, 0);
			// super.setTime skips the throwing override so the sentinel can hold -1.
			super.setTime(time);
		}

		@Override
		public final long getTime() {
			return time;
		}

		@Override
		public final void setTime(long time) {
			throw new ERPException("DateTimeNull不允许设置时间");
		}

		@Override
		public String toString() {
			return "";
		}
	}
	
	/**
	 * 系统当前时间
	 */
	public static Timestamp dateTimeNow() {
		return new Timestamp(System.currentTimeMillis());
	}
	
	/**
	 * 日期时间为空
	 */
	public static Timestamp dateTimeNull(){
		return DatetTimeNull.INSTANCE;
	}
	
	/**
	 * 字符串转时间戳
	 */
	public static Timestamp valueOf(String value) {
		return DataTypeHelper.castDateTime(value);
	}
	
	/**
	 * 增减日期
	 */
	public static Timestamp add(Timestamp timestamp, long timeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp.getTime());
		// Whole days go through DAY_OF_MONTH so daylight-saving changes keep the wall-clock time;
		// the remainder is added as exact millis. E.g. 1.5 days gives days 1 and 43,200,000 ms;
		// negative input yields negative parts.
		int days = (int)(timeMillis / (24 * 60 * 60 * 1000L));
		int millisecondOfDay = (int)(timeMillis % (24 * 60 * 60 * 1000L));
		calendar.add(Calendar.MILLISECOND, millisecondOfDay);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return new Timestamp(calendar.getTime().getTime());
	}
	
}
