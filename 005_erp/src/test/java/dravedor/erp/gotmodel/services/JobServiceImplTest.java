/*
 * Tests listing, describing and running jobs through the job service on a running server. The jobs
 * used are the sample jobs in the sys jobs package: EchoJob, HiddenTestJob, NotATestJob and
 * FailingTestJob. Every call goes through call(), which sets the thread's context class loader and
 * then runs the supplier in the data area under the service name "jobs". jobService() is only
 * called inside that supplier, so the JobService is taken from the container within the dispatched
 * work.
 */
package dravedor.erp.gotmodel.services;

import static dravedor.erp.framework.core.RunningServer.DATA_AREA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * 各层的Job：在许可检查之后调用JobService，列出、描述并执行
 */
public class JobServiceImplTest {

	/**
	 * This class rule wraps all tests in this class; call() uses its DATA_AREA with the
	 * dispatcher.
	 */
	@ClassRule
	public static final TestRule SERVER = RunningServer.forClass();

	/** 以服务的方式调用登记的JobService，线程的类加载器如调度器所设为当前层的类加载器 */
	private static <T> T call(Supplier<T> supplier) {
		// The loader stays set on the test thread after the call returns, because nothing resets
		// it.
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		return ServiceDispatcher.supplyService(DATA_AREA, "jobs", supplier);
	}

	private static JobService jobService() {
		return ObjectContainer.getInstance(JobService.class);
	}

	@Test
	public void theSampleJobIsListedDescribedAndExecutedWithAString() {
		// The expected entry must match on exactly these two keys, since HashMap equality fails if
		// the listing carries any extra key.
		List<Map<String, String>> jobs = call(() -> jobService().jobs());
		Map<String, String> echo = new HashMap<>();
		echo.put("jobName", "sys.EchoJob");
		echo.put("jobDescription", "回显传入的文字");
		assertTrue(jobs.toString(), jobs.contains(echo));

		Map<String, Object> declaration = call(() -> jobService().jobDeclaration("sys.EchoJob"));
		assertEquals("回显传入的文字", declaration.get("jobDescription"));
		assertEquals("任意文字", declaration.get("paramDescription"));
		assertEquals("传入的文字", declaration.get("returnDescription"));
		// Boolean.FALSE is compared, so the value must be a Boolean object, not the text "false".
		assertEquals(Boolean.FALSE, declaration.get("paramClipboard"));
		assertEquals("String", declaration.get("paramType"));
		assertEquals("String", declaration.get("returnType"));

		// The arguments are the job name, the parameter type name and the argument; the echo job
		// returns the text unchanged.
		assertEquals("你好", call(() -> jobService().execute("sys.EchoJob", "String", "你好")));
	}

	@Test
	public void onlyVisibleDravedorJobsAreListedOrExecuted() {
		// The names are collected into a list so that a failure message shows every listed job.
		List<String> names = call(() -> jobService().jobs()).stream().map(job -> job.get("jobName"))
				.collect(Collectors.toList());
		assertFalse(names.toString(), names.contains("sys.HiddenTestJob"));
		assertFalse(names.toString(), names.contains("sys.NotATestJob"));
		// A class in the jobs package that lacks DravedorJob gives an empty declaration instead of
		// an exception, but executing it must throw ERPException.
		assertEquals(Collections.emptyMap(), call(() -> jobService().jobDeclaration("sys.NotATestJob")));
		try {
			call(() -> jobService().execute("sys.NotATestJob", "String", "x"));
			fail("执行了不是DravedorJob的类");
		} catch (ERPException expected) {
		}
	}

	@Test
	public void aNonStringParameterIsDeclaredAsClipboardWhenTheJobTakesItFromTheClipboard() {
		// FailingTestJob takes a Map and reports paramClipboard true, so its parameter is declared
		// as clipboard rather than Map.
		Map<String, Object> declaration = call(() -> jobService().jobDeclaration("sys.FailingTestJob"));
		assertEquals("clipboard", declaration.get("paramType"));
		assertEquals("Object", declaration.get("returnType"));
	}

	@Test
	public void aJobsERPExceptionReachesTheCallerAsItIsAndOtherFaultsAsErrors() {
		try {
			// With kind "warn" the job throws its own WARN exception, which must arrive with the
			// same type and message.
			call(() -> jobService().execute("sys.FailingTestJob", "Map", Collections.singletonMap("kind", "warn")));
			fail();
		} catch (ERPException e) {
			assertSame(ERPExceptionType.WARN, e.getExceptionType());
			assertEquals("数据不完整", e.getMessage());
		}
		try {
			// With kind "other" the job throws IllegalStateException, which must reach the caller
			// as an ERPException of type ERROR.
			call(() -> jobService().execute("sys.FailingTestJob", "Map", Collections.singletonMap("kind", "other")));
			fail();
		} catch (ERPException e) {
			assertSame(ERPExceptionType.ERROR, e.getExceptionType());
		}
	}
}
