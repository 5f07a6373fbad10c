/*
 * Starts the designer once for the class on a sample directory, then checks its state and the GOT
 * model's error lists as the Customer form file is broken and restored. The static fields hold the
 * directory, the form file and the form's original XML. Each test that edits the file writes the
 * original back, so the next test again finds a started server with no errors. The last test runs
 * two threads against the shared GOTManager to show that a read blocks while a removal is under
 * way and then succeeds.
 */
package dravedor.designer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefErrorItemVO;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 设计器在样例工启根目录上启动，GOT模型的错误与重新加载
 */
public class DesignerServerTest {
	private static File dir;
	private static File form;
	/**
	 * Original form text, from which the broken variants are derived and which restores the file
	 * afterwards.
	 */
	private static String formXml;

	@BeforeClass
	public static void start() throws Exception {
		dir = SampleDravedorDir.create();
		form = new File(SampleDravedorDir.sysLayer(dir), "model/got/forms/Customer.xml");
		formXml = SampleDravedorDir.read(form);
		// One start serves all tests; the malformed-XML test leaves the server failed and restarts
		// it itself.
		DesignerServer.start(dir);
	}

	@AfterClass
	public static void clean() {
		SampleDravedorDir.deleteQuietly(dir);
	}

	@Test
	public void startReachesStartedWithoutErrors() {
		assertEquals(DesignerServer.State.STARTED, DesignerServer.getState());
		assertNoErrors();
		assertNotNull("样例表未加载", ObjectContainer.getInstance(GOTManager.class).getEntity("30000001"));
		// 编号不属于任何实体类型
		assertNull(ObjectContainer.getInstance(GOTManager.class).getEntity("X1"));
	}

	@Test
	public void reloadListsABrokenReferenceAndReloadsTheMendedModel() throws Exception {
		// 窗体数据源字段Name引用表Customer中不存在的内部节点99
		write(formXml.replace("refentityid=\"30000001\" refinnerid=\"4\"><Name>Field</Name>",
				"refentityid=\"30000001\" refinnerid=\"99\"><Name>Field</Name>"));
		DesignerServer.reloadGOT();
		List<RefErrorItemVO> ref = (List<RefErrorItemVO>) DesignerServer.getErrors().get("ref");
		// Exactly one error is expected, because only the form's Field data source field carries
		// the changed refinnerid; the list's text serves as the failure message.
		assertEquals(ref.toString(), 1, ref.size());
		assertEquals("40000001", ref.get(0).getEntityId());
		assertEquals("Field", ref.get(0).getPropertyName());
		assertTrue(ref.get(0).getErrorInfo(), ref.get(0).getErrorInfo().contains("关联节点不存在"));
		// 移除引用它的窗体后重新校验，错误不再列出
		ObjectContainer.getInstance(GOTManager.class).removeEntitys(Collections.singleton("40000001"));
		// The form was the only referrer, so checking again after its removal must give empty
		// lists, with safe mode off.
		assertNoErrors();
		assertFalse(ObjectContainer.getInstance(GOTManager.class).hasSafeMode());

		write(formXml);
		DesignerServer.reloadGOT();
		assertNoErrors();
	}

	@Test
	public void malformedEntityXmlFailsTheReloadUntilRestart() throws Exception {
		// Cutting the text before <FormDataSources> leaves the root element unclosed, so loading
		// this entity must fail.
		write(formXml.substring(0, formXml.indexOf("<FormDataSources>")));
		try {
			DesignerServer.reloadGOT();
			fail("残缺的实体XML被加载");
		} catch (ERPException e) {
			// The broken file's path may sit anywhere in the cause chain, hence the full stack
			// trace rather than the message.
			assertTrue(ExceptionUtils.getFullStackTrace(e), ExceptionUtils.getFullStackTrace(e).contains(form.getAbsolutePath()));
		}
		assertEquals(DesignerServer.State.FAILED, DesignerServer.getState());
		try {
			DesignerServer.getErrors();
			fail("未加载的GOT模型给出了错误列表");
		} catch (ERPException e) {
			// 设计器未启动
		}

		write(formXml);
		DesignerServer.start(dir);
		assertEquals(DesignerServer.State.STARTED, DesignerServer.getState());
		assertNoErrors();
	}

	@Test
	public void aReadDuringARemoveWaitsAndThenReads() throws Exception {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		CountDownLatch removing = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The overridden forEach never runs its action, so no id is removed. It only signals that
		// removal has begun and then blocks until released, which holds the remover inside
		// removeEntitys whenever that method iterates the ids this way.
		Set<String> ids = new HashSet<String>() {
			@Override
			public void forEach(Consumer<? super String> action) {
				removing.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		Thread remover = new Thread(() -> gotManager.removeEntitys(ids));
		remover.start();
		removing.await();
		AtomicReference<Object> read = new AtomicReference<>();
		Thread reader = new Thread(() -> {
			try {
				read.set(gotManager.getEntitys());
			} catch (RuntimeException e) {
				read.set(e);
			}
		});
		reader.start();
		// 读者在模型移除实体期间等待
		while (reader.getState() != Thread.State.WAITING) {
			Thread.yield();
		}
		// Releasing only once the reader is WAITING shows that the removal held the read back
		// rather than the read racing past it.
		release.countDown();
		remover.join();
		reader.join();
		// Since nothing was removed, the read must return the entity map still holding table
		// 30000001, not an exception.
		assertTrue(String.valueOf(read.get()), read.get() instanceof Map && ((Map<?, ?>) read.get()).containsKey("30000001"));
	}

	private static void write(String xml) throws Exception {
		FileUtils.writeStringToFile(form, xml, "UTF-8");
	}

	private static void assertNoErrors() {
		// The "ref" and "db" entries are collections and "duplicateId" is a map; all must be
		// empty, and the whole map is the failure message.
		Map<String, Object> errors = DesignerServer.getErrors();
		assertTrue(errors.toString(), ((Collection<?>) errors.get("ref")).isEmpty());
		assertTrue(errors.toString(), ((Collection<?>) errors.get("db")).isEmpty());
		assertTrue(errors.toString(), ((Map<?, ?>) errors.get("duplicateId")).isEmpty());
	}
}
