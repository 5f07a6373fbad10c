/*
 * Tests market uploads against a stub server run as a child process. The stub keeps each received
 * file, and the form fields in a .json file beside it, under storeDir. The stub is started and
 * confirmed listening before any test and destroyed after all of them. A JavaPlugin subclass
 * supplies an in-memory preference store that holds the account.
 */
package dravedor.gdt.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 方案包经AppMarketServiceImpl上传到本机的应用市场替身（stubs/appmarket/AppMarketStub.java，作为子进程运行在55008端口）。
 * 代码中的市场地址是 http://www.appmarket.example:55008/web，测试JVM以 -Djdk.net.hosts.file=stubs/appmarket/hosts 让该主机名指向本机；
 * 市场账号（偏好g3.market）在JDT UI插件的偏好存储中，这里代替Eclipse创建插件实例并给出内存中的偏好存储
 */
@SuppressWarnings("restriction")
public class AppMarketServiceImplTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by both tests. Each test sets g3.market itself before uploading.
	 */
	private static final PreferenceStore preferences = new PreferenceStore();

	private static File storeDir;
	private static Process market;

	@BeforeClass
	public static void startMarket() throws Exception {
		// Stops at once when the hosts file property is missing, because the market host name
		// would then not resolve to this machine.
		assertNotNull("测试JVM须以-Djdk.net.hosts.file=stubs/appmarket/hosts启动", System.getProperty("jdk.net.hosts.file"));
		storeDir = folder.newFolder("store");
		// Runs the stub as a single source file through the JDK's java launcher, with the port,
		// the store directory and the account it accepts.
		market = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=UTF-8",
				new File("../stubs/appmarket/AppMarketStub.java").getPath(), "55008", storeDir.getPath(), "developer", "secret")
				.redirectErrorStream(true).start();
		// Blocks until the stub prints its first line. stderr is merged in, so a start-up error
		// shows up in the assertion message.
		String line = new BufferedReader(new InputStreamReader(market.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue("应用市场替身未启动：" + line, line != null && line.startsWith("AppMarketStub listening on http://127.0.0.1:55008/web"));
		// Only constructed and never assigned here. AppMarketServiceImpl reads its preferences
		// through this overridden getPreferenceStore.
		new JavaPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		};
	}

	@AfterClass
	public static void stopMarket() throws Exception {
		// market stays null when the process failed to start.
		if (market != null) {
			// waitFor lets the child exit before the next test class runs.
			market.destroy();
			market.waitFor();
		}
	}

	@Test
	public void uploadsSolutionPackage() throws Exception {
		// The account is JSON with a username and a password.
		preferences.setValue("g3.market", "{\"username\":\"developer\",\"password\":\"secret\"}");
		File gpk = folder.newFile("gdtsol.gpk");
		byte[] content = "GPK包内容".getBytes(StandardCharsets.UTF_8);
		Files.write(gpk.toPath(), content);

		new AppMarketServiceImpl().uploadSolution(gpk, "修复了客户查询", false);

		// The stub kept the exact bytes under the original file name.
		assertArrayEquals(content, Files.readAllBytes(new File(storeDir, "gdtsol.gpk").toPath()));
		JSONObject form = JSONObject.parseObject(new String(Files.readAllBytes(new File(storeDir, "gdtsol.gpk.json").toPath()), StandardCharsets.UTF_8));
		// The form read back from the stub's .json file carries the account and the update note.
		assertEquals("developer", form.getString("account"));
		assertEquals(1, form.getIntValue("type"));
		assertEquals(0, form.getIntValue("appType"));
		assertEquals("修复了客户查询", form.getString("versionlines"));
	}

	@Test
	public void refusesWithoutPassword() throws Exception {
		File plugin = folder.newFile("refused.plugin");
		// With no password in the JSON, the upload must be refused.
		preferences.setValue("g3.market", "{\"username\":\"developer\"}");
		try {
			new AppMarketServiceImpl().uploadSolutionPlugin(plugin, "", true);
			fail("上传应被拒绝");
		} catch (RuntimeException e) {
			assertEquals("应用市场账号密码未设置", e.getMessage());
		}
		// Nothing was stored under the plugin file's name.
		assertFalse(new File(storeDir, plugin.getName()).exists());
	}
}
