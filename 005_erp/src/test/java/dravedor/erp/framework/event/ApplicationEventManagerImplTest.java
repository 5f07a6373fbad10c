/*
 * Checks ApplicationEventManagerImpl's dispatch by event type, its listener removal, and how it
 * reports a failing listener. Each test creates a fresh manager and registers it in
 * ObjectContainer, so that the static ApplicationEventHelper publishes to it. Listeners record
 * what they receive in the shared list.
 */
package dravedor.erp.framework.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ApplicationEventManagerImplTest {
	/**
	 * JUnit creates a new test instance per test, so the list starts empty in each test.
	 */
	private final List<Object> received = new ArrayList<>();

	/**
	 * Inner classes, so both listeners can add to the enclosing test's list.
	 */
	private class DestroyListener implements ApplicationListener<DataAreaDestroy> {
		@Override
		public void onApplicationEvent(DataAreaDestroy event) {
			received.add(event.getDataArea());
		}
	}

	private class UnloadingListener implements ApplicationListener<SolutionUnLoadingEvent> {
		@Override
		public void onApplicationEvent(SolutionUnLoadingEvent event) {
			received.add(event);
		}
	}

	private ApplicationEventManagerImpl manager;

	@Before
	public void registerManager() {
		manager = new ApplicationEventManagerImpl();
		ObjectContainer.registerInstance(ApplicationEventManager.class, manager);
	}

	@Test
	public void typedListenerGetsOnlyItsEvent() {
		manager.addApplicationListener(new DestroyListener());
		manager.addApplicationListener(new UnloadingListener());

		// Publishing through the static helper only reaches this manager because of the
		// registration done before each test.
		ApplicationEventHelper.publishApplicationEvent(new DataAreaDestroy("dev"));

		assertEquals(1, received.size());
		// Only the destroy listener reacts. It records the data area name, not the event.
		assertEquals("dev", received.get(0));

		SolutionUnLoadingEvent unloading = new SolutionUnLoadingEvent("crm");
		ApplicationEventHelper.publishApplicationEvent(unloading);
		assertSame(unloading, received.get(1));
		assertEquals(2, received.size());
	}

	@Test
	public void removedListenersNoLongerReceive() {
		DestroyListener listener = new DestroyListener();
		manager.addApplicationListener(listener);
		manager.removeApplicationListener(listener);
		manager.addApplicationListener(new UnloadingListener());
		// Removes the listeners whose class comes from the test's class loader. The unloading
		// listener must then receive nothing from the publish that follows.
		manager.removeApplicationListeners(UnloadingListener.class.getClassLoader());

		manager.publishEvent(new DataAreaDestroy("dev"));
		manager.publishEvent(new SolutionUnLoadingEvent("crm"));

		assertTrue(received.isEmpty());
	}

	@Test
	public void failingListenerIsReportedAsERPException() {
		manager.addApplicationListener(new ApplicationListener<DataAreaDestroy>() {
			@Override
			public void onApplicationEvent(DataAreaDestroy event) {
				throw new IllegalStateException("boom");
			}
		});

		ERPException e = assertThrows(ERPException.class, () -> manager.publishEvent(new DataAreaDestroy("dev")));
		// The listener's IllegalStateException is kept as the cause of the ERPException.
		assertTrue(e.getCause() instanceof IllegalStateException);
	}
}
