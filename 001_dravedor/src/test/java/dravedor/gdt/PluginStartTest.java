package dravedor.gdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.designer.rmi.CodeOperation;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.core.StartupListener;

import info.dravedor.cfg.Configuration;

import java.io.File;
import java.rmi.Naming;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 插件的启动（README中的例子）：这里代替Eclipse做它的那一份——启动运行时（Eclipse安装目录为&lt;工启根目录&gt;/Eclipse）、
 * 以插件的Bundle-Activator启动插件（JavaPluginContextListener：读取conf/environment.cfg，GDTManager登记设计器与框架对象），
 * 工作台启动后调用org.eclipse.ui.startup的StartupListener，它在本机绑定RMI服务/code
 */
public class PluginStartTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File dravedorDir;

	@BeforeClass
	public static void startPlugin() throws Exception {
		dravedorDir = EclipseRuntime.sampleDravedorDir(folder.getRoot());
		new Activator().start(EclipseRuntime.start(dravedorDir));
		new StartupListener().earlyStartup();
	}

	@AfterClass
	public static void stopEclipse() throws Exception {
		EclipseRuntime.stop();
	}

	@Test
	public void pluginStartsOnTheDravedorDirAndBindsCodeOperation() throws Exception {
		assertEquals(dravedorDir.getCanonicalFile(), ProjectConstants.getBasePath().getCanonicalFile());
		assertEquals("sys", ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer().getLayerName());
		for (Class<?> type : new Class<?>[] { LayerService.class, LayerDefiner.class, IDEProjectManager.class }) {
			assertTrue(type.getSimpleName(), type.isInstance(ObjectContainer.getInstance(type)));
		}

		int port = Integer.parseInt(Configuration.getPortPrefix()) * 10 + 9;
		assertTrue(Naming.lookup(String.format("rmi://127.0.0.1:%d/code", port)) instanceof CodeOperation);
	}
}
