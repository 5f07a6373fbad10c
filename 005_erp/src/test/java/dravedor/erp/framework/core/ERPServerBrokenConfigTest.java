/*
 * Copies the sample web app into a temporary folder, which also points g3.dir at the copy. It then
 * overwrites the copy's Config.xml with an unclosed fragment and starts the server directly.
 * Captured log lines show that startup reported an error and not success.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Config.xml损坏时启动记录"DravedorERP启动错误"并返回false（在样例Web应用的副本上）
 */
public class ERPServerBrokenConfigTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void brokenConfigFailsStart() throws Exception {
		File containerDir = RunningServer.copyWebApp(folder.getRoot());
		// The XML is left unclosed, so reading the configuration cannot succeed.
		FileUtils.write(new File(containerDir, "WEB-INF/config/Config.xml"), "<configuration><general-configuration>",
				StandardCharsets.UTF_8);
		// The capture is attached before start so that the startup messages are collected.
		LogCapture log = LogCapture.attach();

		assertFalse(ERPServer.start(null));
		assertTrue(log.contains("ERPServer|DravedorERP启动错误"));
		assertFalse(log.contains("DravedorERP启动成功!"));
	}
}
