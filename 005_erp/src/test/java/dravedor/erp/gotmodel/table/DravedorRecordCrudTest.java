/*
 * Inserts, updates and deletes Customer records inside dispatched service work against the sample
 * MariaDB, and checks the rows through a separate JDBC read. The Customer table is synced before
 * the server starts, and the server is stopped after the class. After each test every row whose
 * account starts with CRUD- is deleted, so tests must use that prefix for any row they create. The
 * tests cover the order of record events, not-null and length checks, nesting and rollback of
 * ttsbegin/ttscommit, version conflicts between stale copies, and number sequences.
 */
package dravedor.erp.gotmodel.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.SampleDatabase;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;
import dravedor.erp.layers.sys.tables.Customer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 在服务使用的工作单元（ServiceDispatcher.supplyService → DravedorSessionTemplate.run）中增删改样例表Customer的记录
 */
public class DravedorRecordCrudTest {
	/**
	 * Every account in these tests starts with this prefix; rows(), deleteRows() and the event
	 * recorder all filter on it.
	 */
	private static final String PREFIX = "CRUD-";
	@BeforeClass
	public static void start() throws Exception {
		SampleDatabase.syncCustomer();
		RunningServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningServer.stop();
	}

	@After
	public void deleteRows() throws Exception {
		SampleDatabase.deleteCustomers(PREFIX);
	}

	/**
	 * Appends the class name and message of the exception and of each cause, one per line.
	 * Assertions can then find text wrapped several levels deep, such as a
	 * StaleObjectStateException under an ERPException.
	 */
	private static String messages(Throwable e) {
		StringBuilder messages = new StringBuilder();
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			messages.append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage()).append("\n");
		}
		return messages.toString();
	}

	/**
	 * Runs work in the service unit of work for the data area; failures from the work or from
	 * closing the session reach the caller, and the assertThrows checks depend on that.
	 */
	private static <T> T service(java.util.function.Supplier<T> work) {
		return ServiceDispatcher.supplyService(RunningServer.DATA_AREA, "test", work);
	}

	/**
	 * init() runs before the account and name are set, so whatever it assigns cannot overwrite
	 * them.
	 */
	private static Customer customer(String account, String name) {
		Customer customer = Customer.newInstance();
		customer.init();
		customer.setAccountNum(account);
		customer.setName(name);
		return customer;
	}

	/**
	 * @return AccountNum → Name|CreditLimit（JDBC读取的MariaDB中的行）
	 */
	private static Map<String, String> rows() throws Exception {
		// LinkedHashMap keeps the ORDER BY order. Each value is Name|CreditLimit with the limit in
		// plain notation, for example 甲公司|100.01.
		Map<String, String> rows = new LinkedHashMap<>();
		try (Connection connection = SampleDatabase.connection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT AccountNum, Name, CreditLimit FROM Customer WHERE AccountNum LIKE ? ORDER BY AccountNum")) {
			// The pattern becomes CRUD-%, which limits the read to rows made by these tests.
			statement.setString(1, PREFIX + "%");
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					rows.put(rs.getString(1), rs.getString(2) + "|" + rs.getBigDecimal(3).toPlainString());
				}
			}
		}
		return rows;
	}

	@Test
	public void insertUpdateDeleteReachMariaDBAndFireRecordEvents() throws Exception {
		List<String> events = new ArrayList<>();
		ApplicationEventManager eventManager = ObjectContainer.getInstance(ApplicationEventManager.class);
		// This is a local generic listener, and each anonymous subclass below fixes E to one event
		// type. It records short names such as BeforeInsert CRUD-1 by removing DravedorRecord and
		// Event from the event's class name.
		class Recorder<E extends ApplicationEvent> implements ApplicationListener<E> {
			@Override
			public void onApplicationEvent(E event) {
				Customer customer = (Customer) event.getSource();
				if (customer.getAccountNum().startsWith(PREFIX)) {
					events.add(event.getClass().getSimpleName().replace("DravedorRecord", "").replace("Event", "") + " " + customer.getAccountNum());
				}
			}
		}
		// The empty bodies make anonymous subclasses, so each listener's concrete event type is
		// kept in its class signature.
		eventManager.addApplicationListener(new Recorder<DravedorRecordBeforeInsertEvent>() {});
		eventManager.addApplicationListener(new Recorder<DravedorRecordAfterInsertEvent>() {});
		eventManager.addApplicationListener(new Recorder<DravedorRecordBeforeUpdateEvent>() {});
		eventManager.addApplicationListener(new Recorder<DravedorRecordAfterUpdateEvent>() {});
		eventManager.addApplicationListener(new Recorder<DravedorRecordBeforeDeleteEvent>() {});
		eventManager.addApplicationListener(new Recorder<DravedorRecordAfterDeleteEvent>() {});

		// Everything runs in one transaction: insert two customers, update the first, delete the
		// second. The expected events follow this call order, with a before and an after for each
		// write.
		service(() -> {
			DravedorSession.ttsbegin();
			Customer first = customer(PREFIX + "1", "甲");
			// Three decimals go in and the row reads back as 100.01, so the stored value is
			// 100.005 rounded to two places.
			first.setCreditLimit(new BigDecimal("100.005"));
			first.insert();
			Customer second = customer(PREFIX + "2", "乙");
			second.insert();
			first.setName("甲公司");
			first.update();
			second.delete();
			DravedorSession.ttscommit();
			return null;
		});

		Map<String, String> expected = new LinkedHashMap<>();
		expected.put(PREFIX + "1", "甲公司|100.01");
		// Only CRUD-1 is left, because CRUD-2 was deleted in the same transaction.
		assertEquals(expected, rows());
		assertEquals(List.of("BeforeInsert CRUD-1", "AfterInsert CRUD-1", "BeforeInsert CRUD-2", "AfterInsert CRUD-2",
				"BeforeUpdate CRUD-1", "AfterUpdate CRUD-1", "BeforeDelete CRUD-2", "AfterDelete CRUD-2"), events);
	}

	@Test
	public void emptyNotNullFieldIsRefused() throws Exception {
		ERPException e = assertThrows(ERPException.class, () -> service(() -> {
			DravedorSession.ttsbegin();
			// An empty name is refused as empty for a not-null field, and the message gives the
			// table and field labels.
			customer(PREFIX + "3", "").insert();
			DravedorSession.ttscommit();
			return null;
		}));
		assertEquals("客户表字段值不允许为空:名称", e.getMessage());
		// The failed insert leaves no row behind.
		assertTrue(rows().isEmpty());
	}

	@Test
	public void rollbackLeavesNoRow() throws Exception {
		// ttsrollback reaches the caller as TransactionRollbackNotifyException, and the insert is
		// undone.
		assertThrows(TransactionRollbackNotifyException.class, () -> service(() -> {
			DravedorSession.ttsbegin();
			customer(PREFIX + "4", "丙").insert();
			DravedorSession.ttsrollback();
			return null;
		}));
		assertTrue(rows().isEmpty());
	}

	@Test
	public void nestedTransactionCommitsOnceAtTheOutermostCommit() throws Exception {
		List<Boolean> visible = new ArrayList<>();
		// Two ttsbegin calls need two ttscommit calls. The check between them reads through
		// SampleDatabase's own connection, not the session's.
		service(() -> {
			DravedorSession.ttsbegin();
			DravedorSession.ttsbegin();
			customer(PREFIX + "5", "丁").insert();
			DravedorSession.ttscommit();
			try {
				visible.add(!rows().isEmpty());
			} catch (Exception e) {
				// rows() throws checked exceptions, which a Supplier cannot throw, so they are
				// wrapped.
				throw new IllegalStateException(e);
			}
			DravedorSession.ttscommit();
			return null;
		});
		// A false value means the inner commit did not make the row visible.
		assertFalse("内层ttscommit不应提交", visible.get(0));
		assertEquals(1, rows().size());
	}

	@Test
	public void writesNeedATransactionAndNoTransactionIsLeftOpen() throws Exception {
		// Without ttsbegin the insert is refused outright.
		ERPException outside = assertThrows(ERPException.class, () -> service(() -> {
			customer(PREFIX + "6", "戊").insert();
			return null;
		}));
		assertEquals("数据更新须在事务(ttsbegin/ttscommit)中执行", outside.getMessage());
		// With ttsbegin but no commit, closing the session fails, and the pending insert never
		// reaches the table.
		ERPException open = assertThrows(ERPException.class, () -> service(() -> {
			DravedorSession.ttsbegin();
			customer(PREFIX + "6", "戊").insert();
			return null;
		}));
		assertEquals("关闭Session前，仍存在未提交事务！", open.getMessage());
		assertTrue(rows().isEmpty());
	}

	@Test
	public void valuesLongerThanTheFieldOrItsDataTypeAreRefused() throws Exception {
		ERPException name = assertThrows(ERPException.class, () -> service(() -> {
			DravedorSession.ttsbegin();
			// The name is 61 characters against a limit of 60. The error comes wrapped, so
			// messages() searches the whole cause chain.
			customer(PREFIX + "7", "名".repeat(61)).insert();
			DravedorSession.ttscommit();
			return null;
		}));
		assertTrue(messages(name), messages(name).contains("名称字段值错误：值【" + "名".repeat(61) + "】长度61超过最大长度60"));
		// AccountNum的长度取继承的数据类型CustAccount（20）
		ERPException account = assertThrows(ERPException.class, () -> service(() -> {
			DravedorSession.ttsbegin();
			// CRUD- plus sixteen sevens is 5 + 16 = 21 characters, one over the limit.
			customer(PREFIX + "7".repeat(16), "己").insert();
			DravedorSession.ttscommit();
			return null;
		}));
		assertTrue(messages(account), messages(account).contains("客户编号字段值错误：值【" + PREFIX + "7".repeat(16) + "】长度21超过最大长度20"));
		assertTrue(rows().isEmpty());
	}

	@Test
	public void staleCopyOfARecordDoesNotOverwriteANewerVersion() throws Exception {
		// The record is committed in one service call, and its RecId is carried into the next.
		long recId = service(() -> {
			DravedorSession.ttsbegin();
			Customer customer = customer(PREFIX + "8", "庚");
			customer.insert();
			DravedorSession.ttscommit();
			return customer.getRecId();
		});
		ERPException stale = assertThrows(ERPException.class, () -> service(() -> {
			// Two separate copies of the row are loaded before the transaction. The first update
			// changes the stored version, so the second copy is stale when it updates.
			Customer first = DAOHelper.findByRecId(Customer.class, recId);
			Customer second = DAOHelper.findByRecId(Customer.class, recId);
			DravedorSession.ttsbegin();
			first.setName("先");
			first.update();
			second.setName("后");
			second.update();
			DravedorSession.ttscommit();
			return null;
		}));
		assertTrue(messages(stale), messages(stale).contains("StaleObjectStateException"));
		// The whole transaction is undone, so the name is still 庚 and not 先.
		assertEquals(Map.of(PREFIX + "8", "庚|0.00"), rows());
	}

	@Test
	public void numberSequenceReusesReleasedNumbersAndIsNotRolledBack() throws Exception {
		// A fresh id on every run means the sequence always starts at 1.
		String seq = "TestSeq" + System.nanoTime();
		try {
			// Fetching gives 1 and then 2. After 1 is released, the next fetch reuses 1 and the
			// one after that continues with 3.
			assertEquals(List.of("1", "2", "1", "3"), service(() -> {
				List<String> numbers = new ArrayList<>();
				numbers.add(DravedorRecordHelper.fetchNextNumSeq(seq, null));
				numbers.add(DravedorRecordHelper.fetchNextNumSeq(seq, null));
				DravedorRecordHelper.releaseNumSeq(seq, null, "1");
				numbers.add(DravedorRecordHelper.fetchNextNumSeq(seq, null));
				numbers.add(DravedorRecordHelper.fetchNextNumSeq(seq, null));
				return numbers;
			}));
			// Number 4 is taken inside a transaction that is rolled back. The later fetch gives 5,
			// so the rollback does not return 4 to the sequence.
			assertThrows(TransactionRollbackNotifyException.class, () -> service(() -> {
				DravedorSession.ttsbegin();
				assertEquals("4", DravedorRecordHelper.fetchNextNumSeq(seq, null));
				DravedorSession.ttsrollback();
				return null;
			}));
			// The format SO-### pads the number to three digits, so 5 becomes SO-005.
			SampleDatabase.execute("UPDATE SysNumSeq SET Format = 'SO-###' WHERE NumSeqId = '" + seq + "'");
			assertEquals("SO-005", service(() -> DravedorRecordHelper.fetchNextNumSeq(seq, null)));
		} finally {
			// 号码序列表由NumSeqManager首次取号时建立
			SampleDatabase.execute("DELETE FROM SysNumSeq WHERE NumSeqId = '" + seq + "'");
			SampleDatabase.execute("DELETE FROM SysNumSeqReleased WHERE NumSeqId = '" + seq + "'");
		}
	}
}
