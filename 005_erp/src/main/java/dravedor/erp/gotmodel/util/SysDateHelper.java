/*
 * Date-only helpers over java.sql.Date in the JVM default time zone: truncation to local midnight,
 * month and year boundaries, day arithmetic, day differences and field extraction. A shared
 * DateNull sentinel with getTime of -1 stands for an empty date; valueOf and simpleDate return it,
 * while the boundary methods and add return null for null input. The previous and next month
 * methods chain beginMth, endMth and add.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class SysDateHelper {

	/**
	 * Immutable empty-date sentinel: getTime is fixed at -1, setTime throws and toString is empty.
	 */
	private static final class DateNull extends Date {
		public static final DateNull INSTANCE = new DateNull();
		private static final long time = -1L;

		private DateNull() {
			super(1970, 1, 1);
			// super.setTime bypasses the throwing override to set the inherited field once.
			super.setTime(time);
		}

		@Override
		public final long getTime() {
			return time;
		}

		@Override
		public final void setTime(long date) {
			throw new ERPException("DateNull不允许设置时间");
		}

		@Override
		public String toString() {
			return "";
		}
	}
	
	public static Date valueOf(String value) {
		// Null or whitespace-only text gives the sentinel, not null.
		if (StringUtils.isBlank(value)) {
			return dateNull();
		} else {
			return DataTypeHelper.castDate(value);
		}
	}

	/**
	 * 简单日期
	 */
	public static Date simpleDate(long value) {
		if (value == dateNull().getTime()) {
			return dateNull();
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		// Zeroing the time fields keeps the local day, e.g. 14:35:20.123 becomes 00:00:00.000 the
		// same day.
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * 今天日期
	 */
	public static Date today() {
		return simpleDate(System.currentTimeMillis());
	}

	/**
	 * 当个日期为空
	 */
	public static Date dateNull() {
		return DateNull.INSTANCE;
	}

	/**
	 * 本月起始日期
	 */
	public static Date beginMth(Date baseDate) {
		if (baseDate == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		Calendar calBegin = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
		return new Date(calBegin.getTimeInMillis());
	}

	/**
	 * 本月结束日期
	 */
	public static Date endMth(Date baseDate) {
		if (baseDate == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		// getActualMaximum gives the real month length, e.g. 29 for a leap-year February; the time
		// is that day's midnight, not its end.
		Calendar calEnd = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new Date(calEnd.getTimeInMillis());
	}

	/**
	 * 今年起始日期
	 */
	public static Date beginYear(Date baseDate) {
		if (baseDate == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		Calendar calBegin = new GregorianCalendar(cal.get(Calendar.YEAR), 0, 1);
		return new Date(calBegin.getTimeInMillis());
	}

	/**
	 * 今年结束日期
	 */
	public static Date endYear(Date baseDate) {
		if (baseDate == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		Calendar calBegin = new GregorianCalendar(cal.get(Calendar.YEAR), 11, 31);
		return new Date(calBegin.getTimeInMillis());
	}

	/**
	 * 上个月起始日期
	 */
	public static Date beginPrevMth(Date baseDate) {
		// Any January day gives 1 January, then the prior 31 December, then 1 December.
		return beginMth(endPrevMth(baseDate));
	}

	/**
	 * 上个月结束日期
	 */
	public static Date endPrevMth(Date baseDate) {
		return add(beginMth(baseDate), -1);
	}

	/**
	 * 下个月起始日期
	 */
	public static Date beginNextMth(Date baseDate) {
		return add(endMth(baseDate), 1);
	}

	/**
	 * 下个月结束日期
	 */
	public static Date endNextMth(Date baseDate) {
		return endMth(beginNextMth(baseDate));
	}

	/**
	 * 增减日期
	 */
	public static Date add(Date baseDate, int days) {
		if (baseDate == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		// Calendar.add rolls over month and year ends and keeps the local time of day.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * 两个日期相差多少天
	 */
	public static long diff(Date fromDate, Date toDate) {
		long from = fromDate.getTime();
		long to = toDate.getTime();
		// Adding each instant's zone offset yields local wall-clock millis, so a daylight-saving
		// day still counts as one.
		from += TimeZone.getDefault().getOffset(from);
		to += TimeZone.getDefault().getOffset(to);
		long _diff = to - from;
		// Division truncates: 09:00 to 17:00 the next day is 32 hours, giving 1; an earlier toDate
		// gives a negative result.
		_diff = _diff / (24 * 60 * 60 * 1000L);

		return _diff;
	}

	/**
	 * 取得某一日期的年
	 */
	public static int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}

	/**
	 * 取得某一日期的月
	 */
	public static int getMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.MONTH) + 1;
	}

	/**
	 * 取得某一日期的日
	 */
	public static int getDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 取得某一日期的星期（星期一为1，星期日为7）
	 */
	public static int getWeekDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7; minus one makes Monday 1 and Sunday 0, which is
		// remapped to 7.
		int weekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (weekDay == 0) {
			weekDay = 7;
		}
		return weekDay;
	}

	/**
	 * SimpleDateFormat
	 */
	public static String simpleDateFormat(Date date, String pattern) {
		// A new formatter per call avoids sharing the non-thread-safe SimpleDateFormat.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}
	
}
