/*
 * Creates the ValuesTable table and loads its entity into the running sample server. It then
 * writes one fully filled record and one empty record inside a dev transaction. It reads them back
 * twice: with plain JDBC to see the stored column values, and through DAOHelper to see the mapped
 * Java values. Empty date, time and timestamp fields are stored as NULL. On reading they come back
 * as the shared empty-value objects of the Sys helpers.
 */
package dravedor.erp.framework.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.SampleDatabase;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;
import dravedor.erp.layers.sys.tables.ValuesTable;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 表字段映射（MappingUtils及usertype）：每种数据类型的值经Hibernate写入MariaDB并读回；空日期、时间、日期时间存为NULL
 */
public class MappingValuesTest {
	@BeforeClass
	public static void start() throws Exception {
		SampleDatabase.syncCustomer();
		String xml = SampleDatabase.resource("/got/ValuesTable.xml");
		// Drops any leftover table, so syncTable builds it from the current model.
		SampleDatabase.execute("DROP TABLE IF EXISTS ValuesTable");
		SampleDatabase.syncTable(xml, "ValuesTable");
		RunningServer.start();
		// The entity is loaded after the server starts, so the running data area gets its mapping.
		ObjectContainer.getInstance(GOTManager.class).loadEntitys(Collections.singletonList(xml));
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningServer.stop();
		SampleDatabase.execute("DROP TABLE IF EXISTS ValuesTable");
	}

	/**
	 * Each record is initialized before its code is set. Fields a test does not set keep whatever
	 * init gives them.
	 */
	private static ValuesTable record(String code) {
		ValuesTable record = ObjectContainer.newLayeredInstance(ValuesTable.class);
		record.init();
		record.setCode(code);
		return record;
	}

	@Test
	public void everyDataTypeRoundTripsThroughMariaDB() throws Exception {
		// The bytes include 0 and 0xFF, so a change in how binary data is encoded would show up in
		// the comparison.
		byte[] picture = { 0, 1, (byte) 0xFF, 42 };
		// 2 characters repeated 5000 times gives a memo of 10000 characters.
		String memo = "备注".repeat(5000);
		// Runs inside the dev data area and returns the RecIds assigned on insert, for the
		// read-back further down.
		long[] recIds = ServiceDispatcher.supplyService(RunningServer.DATA_AREA, "test", () -> {
			DravedorSession.ttsbegin();
			ValuesTable full = record("FULL");
			full.setAmount(new BigDecimal("12.345"));
			full.setDocDate(Date.valueOf("2024-02-29"));
			full.setDocTime(Time.valueOf("13:45:10"));
			full.setStamp(Timestamp.valueOf("2024-02-29 13:45:10"));
			full.setActive(true);
			full.setKind(1);
			full.setMemo(memo);
			full.setPicture(picture);
			// 9000000000 is above Integer.MAX_VALUE (2147483647), so the column must keep a full
			// long.
			full.setCounter(9_000_000_000L);
			full.insert();
			ValuesTable empty = record("EMPTY");
			empty.insert();
			DravedorSession.ttscommit();
			return new long[] { full.getRecId(), empty.getRecId() };
		});

		try (Connection connection = SampleDatabase.connection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT * FROM ValuesTable ORDER BY RecId")) {
			assertTrue(rs.next());
			// 12.345 is stored as 12.35, rounded to two decimals.
			assertEquals(new BigDecimal("12.35"), rs.getBigDecimal("Amount"));
			assertEquals("2024-02-29", rs.getString("DocDate"));
			assertEquals("13:45:10", rs.getString("DocTime"));
			assertEquals("2024-02-29 13:45:10", rs.getString("Stamp"));
			assertTrue(rs.getBoolean("Active"));
			assertEquals(1, rs.getInt("Kind"));
			assertEquals(memo, rs.getString("Memo"));
			assertArrayEquals(picture, rs.getBytes("Picture"));
			assertEquals(9_000_000_000L, rs.getLong("Counter"));
			assertTrue(rs.next());
			assertNull(rs.getString("DocDate"));
			assertNull(rs.getString("DocTime"));
			assertNull(rs.getString("Stamp"));
			// The unset memo is stored as an empty string, not as NULL.
			assertEquals("", rs.getString("Memo"));
		}

		ServiceDispatcher.supplyService(RunningServer.DATA_AREA, "test", () -> {
			ValuesTable full = DAOHelper.findByRecId(ValuesTable.class, recIds[0]);
			assertEquals("FULL", full.getCode());
			assertEquals(new BigDecimal("12.35"), full.getAmount());
			assertEquals(Date.valueOf("2024-02-29"), full.getDocDate());
			assertEquals(Time.valueOf("13:45:10"), full.getDocTime());
			assertEquals(Timestamp.valueOf("2024-02-29 13:45:10"), full.getStamp());
			assertTrue(full.getActive());
			assertEquals(1, full.getKind());
			assertEquals(memo, full.getMemo());
			assertArrayEquals(picture, full.getPicture());
			assertEquals(9_000_000_000L, full.getCounter());
			ValuesTable empty = DAOHelper.findByRecId(ValuesTable.class, recIds[1]);
			// assertSame requires the exact empty-value object, not just an equal value.
			assertSame(SysDateHelper.dateNull(), empty.getDocDate());
			assertSame(SysTimeHelper.timeNull(), empty.getDocTime());
			assertSame(SysDateTimeHelper.dateTimeNull(), empty.getStamp());
			assertFalse(empty.getActive());
			// An unset picture reads back as a byte array with no content.
			assertEquals(0, new String(empty.getPicture(), StandardCharsets.UTF_8).length());
			return null;
		});
	}
}
