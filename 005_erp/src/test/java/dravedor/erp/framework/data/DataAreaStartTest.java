/*
 * Runs the sample server once per class and checks three things on the dev data area. Startup
 * gives a running data area whose Hibernate sessions query the Customer table. Loading and
 * unloading a table entity through GOTManager adds and removes its Hibernate mapping while the
 * server runs. DataAreaSwitcher nests a thread's use of a data area and restores it.
 * DataAreaHelper values live only while the thread is using a data area.
 */
package dravedor.erp.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.SampleDatabase;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.util.Collections;
import java.util.Set;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 服务器启动建立样例数据区dev，运行中增删表映射
 */
public class DataAreaStartTest {
	@BeforeClass
	public static void start() throws Exception {
		SampleDatabase.syncCustomer();
		RunningServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningServer.stop();
		// Removes the table that the mapping test creates in the database. Unloading its entity
		// only removes the mapping.
		SampleDatabase.execute("DROP TABLE IF EXISTS ExtraTable");
	}

	/**
	 * Looks the factory up on every call instead of keeping it in a field, so each assertion sees
	 * what the container holds at that moment.
	 */
	private static DravedorHibernateSessionFactory devSessionFactory() {
		return ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, RunningServer.DATA_AREA);
	}

	@Test
	public void startBuildsRunningDataAreaWhoseSessionsReachMariaDB() {
		assertEquals(DataAreaRunningStatus.Running, ObjectContainer.getInstance(DataAreaManager.class).getDataArea(RunningServer.DATA_AREA).getRunningStatus());
		Session session = devSessionFactory().openSession();
		try {
			// No customer has this account number, so the count is 0. A successful count shows
			// that the session reached the database and that Customer is mapped.
			Number count = (Number) session.createQuery("select count(*) from Customer where AccountNum = :a")
					.setString("a", "NoSuchAccount").uniqueResult();
			assertEquals(0, count.intValue());
		} finally {
			session.close();
		}
	}

	@Test
	public void tableMappingIsAddedAndRemovedWhileRunning() throws Exception {
		String xml = SampleDatabase.resource("/got/ExtraTable.xml");
		// The database table exists after this, but until the entity is loaded Hibernate has no
		// metadata for it.
		SampleDatabase.syncTable(xml, "ExtraTable");
		assertNull(devSessionFactory().getSessionFactory().getClassMetadata("ExtraTable"));

		// 设计器推送实体：GOTManager加载实体并刷新各运行中数据区的映射（new_refreshDynamicXML）
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		gotManager.loadEntitys(Collections.singletonList(xml));
		assertNotNull(devSessionFactory().getSessionFactory().getClassMetadata("ExtraTable"));
		Session session = devSessionFactory().openSession();
		try {
			// The table was just created, so the mapped query returns no rows.
			assertEquals(0, session.createQuery("from ExtraTable").list().size());
		} finally {
			session.close();
		}

		// 卸载实体：new_refreshDynamicRemoveXML
		gotManager.unloadEntitys(Collections.singletonMap(EntityType.Table, Set.of("30004001")));
		assertNull(devSessionFactory().getSessionFactory().getClassMetadata("ExtraTable"));
		Session after = devSessionFactory().openSession();
		try {
			// After unloading, the query on the unmapped entity name is expected to fail.
			assertThrows(RuntimeException.class, () -> after.createQuery("from ExtraTable").list());
		} finally {
			after.close();
		}
	}

	@Test
	public void switchingDataAreasNestsAndRestoresTheThreadsDataArea() {
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcher.KEY);
		try {
			assertNull(DataAreaHelper.getCurrentDataArea());
			// Putting a value while the thread uses no data area throws ERPException.
			assertThrows(ERPException.class, () -> DataAreaHelper.put("k", "v"));
			switcher.startUsingDataArea(RunningServer.DATA_AREA);
			// The data area is started twice. One end then still leaves dev as the current area
			// with "k" readable. Only the second end clears the current area and drops "k". A
			// third end throws because nothing is in use.
			switcher.startUsingDataArea(RunningServer.DATA_AREA);
			DataAreaHelper.put("k", "v");
			switcher.endUsingDataArea(RunningServer.DATA_AREA);
			assertEquals(RunningServer.DATA_AREA, DataAreaHelper.getCurrentDataArea());
			assertEquals("v", DataAreaHelper.get("k"));
			switcher.endUsingDataArea(RunningServer.DATA_AREA);
			assertNull(DataAreaHelper.getCurrentDataArea());
			assertNull(DataAreaHelper.get("k"));
			ERPException notInUse = assertThrows(ERPException.class, () -> switcher.endUsingDataArea(RunningServer.DATA_AREA));
			assertEquals("当前线程未使用数据区【dev】", notInUse.getMessage());
			ERPException unknown = assertThrows(ERPException.class, () -> switcher.startUsingDataArea("nope"));
			assertEquals("无效的数据区：nope", unknown.getMessage());

			// 线程上有Dravedor会话时（如ServiceGuard），会话固定使用开始使用的数据区
			ThreadLocalManager.setDravedorSessionId("dataarea-session");
			switcher.startUsingDataArea(RunningServer.DATA_AREA);
			switcher.endUsingDataArea(RunningServer.DATA_AREA);
			assertEquals(RunningServer.DATA_AREA, DataAreaHelper.getCurrentDataArea());
		} finally {
			// Clears the session id and thread state in every case, so later tests start without a
			// data area.
			ThreadLocalManager.clear();
		}
	}
}
