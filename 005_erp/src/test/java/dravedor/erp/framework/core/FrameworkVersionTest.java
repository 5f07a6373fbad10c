/*
 * Each case writes version.txt into its own temporary folder and loads FrameworkVersion again in a
 * fresh class loader. That loader's URLs are the folder first, then the framework's and log4j's
 * code locations, and its parent is the platform loader. As a result, the newly loaded singleton
 * reads the file written by the test. Its getInstance and getVersion methods are called by
 * reflection because the class is not the one this test was compiled against.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 启动日志中的版本来自类路径上的/dravedor/erp/version.txt；缺少version或date时读取失败（启动因此失败）。
 * 每种内容在单独的类加载器中读取，使该version.txt先于框架自带的被找到
 */
public class FrameworkVersionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Object readVersion(String dir, String content) throws Throwable {
		File root = folder.newFolder(dir);
		FileUtils.write(new File(root, "dravedor/erp/version.txt"), content, StandardCharsets.UTF_8);
		// Listing the folder first makes its version.txt the one found before the framework's own
		// copy.
		URL[] urls = { root.toURI().toURL(), FrameworkVersion.class.getProtectionDomain().getCodeSource().getLocation(),
				org.apache.log4j.Logger.class.getProtectionDomain().getCodeSource().getLocation() };
		// The platform parent does not see the application class path, so FrameworkVersion is
		// defined again here instead of being reused from the test's loader.
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			Class<?> versionClass = loader.loadClass(FrameworkVersion.class.getName());
			Object version = versionClass.getMethod("getInstance").invoke(null);
			return versionClass.getMethod("getVersion").invoke(version);
		} catch (InvocationTargetException e) {
			// The exception thrown inside getInstance or getVersion is unwrapped, so callers see
			// ERPException itself.
			throw e.getCause();
		}
	}

	@Test
	public void readsVersionAndRefusesIncompleteFile() throws Throwable {
		assertEquals("2.3.4", readVersion("complete", "product=P\nversion=2.3.4\nurl=http://localhost\ndate=2026-01-02\n"));

		Throwable noDate = assertThrows(Throwable.class,
				() -> readVersion("noDate", "product=P\nversion=2.3.4\nurl=http://localhost\n"));
		// Class names are compared because the ERPException thrown by the other loader is a
		// different Class object from the one imported here.
		assertEquals(ERPException.class.getName(), noDate.getClass().getName());
		Throwable noVersion = assertThrows(Throwable.class,
				() -> readVersion("noVersion", "product=P\nurl=http://localhost\ndate=2026-01-02\n"));
		assertEquals(ERPException.class.getName(), noVersion.getClass().getName());
	}
}
