/*
 * Issues and takes back numbers for named sequences. Both public methods synchronize on the
 * per-data-area instance and run through execute. execute opens a separate stateless session,
 * creates the two tables on first use, and commits or rolls back its own transaction.
 * fetchNextNumSeq reuses the shortest released number first; otherwise it reads and advances the
 * sequence row under a row lock, then formats the number.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

/**
 * 号码序列：每个数据区一个实例，序列保存在数据库表SysNumSeq（NumSeqId、Format、NextNum）中，
 * 释放（未使用）的号码保存在SysNumSeqReleased中并优先复用。
 * 取号、释放在独立的事务中执行，不随业务事务回滚，未使用的号码须释放。
 * Format中连续的#替换为补零的序号（如SO-######），没有#时在末尾接序号，为空时即序号；
 * 首次使用的序列自动登记，Format为空，从1开始
 */
public class NumSeqManager {
	private static Logger log = Logger.getLogger(NumSeqManager.class);

	/**
	 * Set only after both create statements succeed, so a failure before that point makes the next
	 * call try them again.
	 */
	private boolean tablesChecked = false;

	public synchronized String fetchNextNumSeq(String numSeqId, DravedorRecord record) {
		String num = execute(session -> {
			// Ordering by length, then by text, sorts numbers naturally, e.g. SO-9 before SO-10,
			// and for update locks the chosen row against concurrent transactions.
			String released = (String) session.createSQLQuery(
					"select Num from SysNumSeqReleased where NumSeqId = ? order by length(Num), Num limit 1 for update")
					.setString(0, numSeqId).uniqueResult();
			if (released != null) {
				session.createSQLQuery("delete from SysNumSeqReleased where NumSeqId = ? and Num = ?")
						.setString(0, numSeqId).setString(1, released).executeUpdate();
				return released;
			}
			Object[] row = (Object[]) session.createSQLQuery("select Format, NextNum from SysNumSeq where NumSeqId = ? for update")
					.setString(0, numSeqId).uniqueResult();
			String format = row == null ? "" : (String) row[0];
			// A missing row means first use: the format is empty, numbering starts at 1, and the
			// insert below stores NextNum 2.
			long next = row == null ? 1L : ((Number) row[1]).longValue();
			session.createSQLQuery(row == null ? "insert into SysNumSeq (NextNum, NumSeqId, Format) values (?, ?, '')"
					: "update SysNumSeq set NextNum = ? where NumSeqId = ?").setLong(0, next + 1).setString(1, numSeqId).executeUpdate();
			return format(format, next);
		});
		log.debug(String.format("号码序列%s为%s取号：%s", numSeqId, record == null ? "" : record.getClass().getName(), num));
		return num;
	}

	public synchronized void releaseNumSeq(String numSeqId, DravedorRecord record, String releaseId) {
		// insert ignore skips a number that is already released, so releasing the same number
		// twice leaves one row.
		execute(session -> session.createSQLQuery("insert ignore into SysNumSeqReleased (NumSeqId, Num) values (?, ?)")
				.setString(0, numSeqId).setString(1, releaseId).executeUpdate());
		log.debug(String.format("号码序列%s释放%s的号码：%s", numSeqId, record == null ? "" : record.getClass().getName(), releaseId));
	}

	private static String format(String format, long num) {
		// Only the first run of # is replaced, padded with zeros to the run's width, e.g. SO-####
		// with 7 gives SO-0007. A longer number stays whole, so 12345 gives SO-12345.
		int begin = format.indexOf('#');
		if (begin < 0) {
			return format + num;
		}
		int end = begin;
		while (end < format.length() && format.charAt(end) == '#') {
			end++;
		}
		return format.substring(0, begin) + StringUtils.leftPad(String.valueOf(num), end - begin, '0') + format.substring(end);
	}

	/**
	 * 在当前数据区的独立会话及事务中执行
	 */
	private <T> T execute(Function<StatelessSession, T> work) {
		StatelessSession session = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class)
				.openStatelessSession();
		try {
			if (!tablesChecked) {
				session.createSQLQuery("create table if not exists SysNumSeq (NumSeqId varchar(100) not null primary key, "
						+ "Format varchar(100) not null default '', NextNum bigint not null)").executeUpdate();
				session.createSQLQuery("create table if not exists SysNumSeqReleased (NumSeqId varchar(100) not null, "
						+ "Num varchar(100) not null, primary key (NumSeqId, Num))").executeUpdate();
				tablesChecked = true;
			}
			Transaction transaction = session.beginTransaction();
			try {
				T result = work.apply(session);
				transaction.commit();
				return result;
			} catch (RuntimeException e) {
				transaction.rollback();
				throw e;
			}
		} catch (RuntimeException e) {
			// Any failure, including table creation, is wrapped as an error-level ERPException,
			// and finally still closes the session.
			throw new ERPException(ERPExceptionType.ERROR, "号码序列取号或释放错误", e);
		} finally {
			session.close();
		}
	}
}
