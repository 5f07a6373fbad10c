package info.dravedor.file.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.utils.PluginListenerUtils;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.command.impl.SaveEntityCommandHandlerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * G10：设计器（PluginListenerUtils）追加到codelistener/PluginListener.xml的SaveEntity命令由MonitorController的监听读取，
 * 经CommandDispatcher到达SaveEntityCommandHandlerImpl。没有Eclipse工作空间（刷新不能进行），从处理器的日志看它收到的命令和它要刷新的目录。
 * 工启根目录为样例Web应用（005）的副本，sys层的源码（005的dravedor.erp.layers.sys）放在层源码工程LayerProject/layer_sys中
 */
public class MonitorControllerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final List<String> handled = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startMonitor() throws Exception {
		File dravedorDir = folder.getRoot();
		FileUtils.copyDirectory(new File("../005_erp/src/main/webapp"), new File(dravedorDir, "Project/Server/DravedorERP"));
		FileUtils.copyDirectory(new File("../005_erp/src/main/java/dravedor/erp/layers/sys"),
				new File(dravedorDir, "Project/Server/LayerProject/layer_sys/dravedor/erp/layers/sys"));
		System.setProperty("g3.dir", dravedorDir.getAbsolutePath());
		FrameworkManager.registerObjects();

		Logger handlerLog = Logger.getLogger(SaveEntityCommandHandlerImpl.class);
		handlerLog.setLevel(Level.INFO);
		handlerLog.addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				handled.add(event.getRenderedMessage());
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		});
		assertTrue(MonitorController.startMf());
	}

	@AfterClass
	public static void stopMonitor() {
		assertTrue(MonitorController.stopMf());
	}

	@Test
	public void savedEntityCommandReachesHandler() throws Exception {
		PluginListenerUtils.appendSaveEntityCommand("Table", "Customer");

		LayerLocator locator = ObjectContainer.getInstance(LayerLocator.class);
		assertEquals("保存Table实体Customer，刷新目录：" + Arrays.asList(new File(locator.getLayerGOTDir("sys"), "datadictionary/tables"),
				new File(locator.getLayerSourceDir("sys"), "tables")), awaitHandled("Customer"));
	}

	@Test
	public void dispatchesOnlyNewCommandsAndEachOnce() throws Exception {
		// 监听开始前写入的命令
		File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
				"designer/tmp/codelistener/PluginListener.xml");
		Document document = file.isFile() ? FileUtils.readFileToDocument(file) : DocumentHelper.createDocument(DocumentHelper.createElement("Commands"));
		document.getRootElement().addElement("Command").addAttribute("type", "SaveEntity").addAttribute("entityType", "Table")
				.addAttribute("entityName", "Stale").addAttribute("time", "1");
		FileIOXML.saveDocument(file.getAbsolutePath(), document);
		PluginListenerUtils.appendSaveEntityCommand("Enum", "Fresh");
		awaitHandled("Fresh");

		PluginListenerUtils.appendSaveEntityCommand("Enum", "Again");
		awaitHandled("Again");
		assertEquals(1, handled.stream().filter(message -> message.contains("实体Fresh")).count());
		assertEquals(0, handled.stream().filter(message -> message.contains("实体Stale")).count());
	}

	/**
	 * @return 处理器对该实体的首条日志，监听每2秒检查一次，最多等30秒
	 */
	private static String awaitHandled(String entityName) throws InterruptedException {
		for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < deadline; Thread.sleep(100)) {
			for (String message : handled) {
				if (message.contains("实体" + entityName + "，")) {
					return message;
				}
			}
		}
		fail(String.format("处理器未收到实体%s的命令，日志：%s", entityName, handled));
		return null;
	}
}
