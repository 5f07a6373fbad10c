package dravedor.designer.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.SampleDravedorDir;
import dravedor.designer.services.CodeService;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D7：开发工具未绑定RMI代码服务时，CodeService按其代码应答
 */
public class CodeServiceImplTest {
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = SampleDravedorDir.create();
		// RMI端口（PortPrefix*10+9）取一个无人监听的端口，以免碰上同时运行的开发工具测试
		File cfg = new File(dir, "conf/environment.cfg");
		FileUtils.writeStringToFile(cfg, SampleDravedorDir.read(cfg).replaceFirst("<Property name=\"PortPrefix\">\\d+<",
				"<Property name=\"PortPrefix\">" + freePortPrefix() + "<"), "UTF-8");
		DesignerServer.start(dir);
	}

	@AfterClass
	public static void clean() {
		SampleDravedorDir.deleteQuietly(dir);
	}

	@Test
	public void answersAsItsCodeSaysWithoutTheRmiServer() {
		CodeService codeService = ObjectContainer.getInstance(CodeService.class);
		assertTrue(codeService.addMethod("30000001"));
		assertTrue(codeService.editMethod("30000001", "insert", ""));
		assertTrue(codeService.deleteMethod("30000001", "insert", ""));
		assertTrue(codeService.overrideMethod("30000001", "insert", "dravedor.erp.gotmodel.table.DravedorRecord", ""));
		assertEquals(Collections.emptyList(), codeService.getMethodsCanbeOverride("40000001-Form", "dravedor.erp.gotmodel.form.DravedorForm"));
		assertEquals(Collections.emptyList(), codeService.getMethodsImplemented("40000001-Form", ""));
	}

	private static int freePortPrefix() throws IOException {
		for (int prefix = 5000;; prefix++) {
			try (ServerSocket socket = new ServerSocket(prefix * 10 + 9, 1, InetAddress.getLoopbackAddress())) {
				return prefix;
			} catch (IOException e) {
				// 端口已被占用
			}
		}
	}
}
