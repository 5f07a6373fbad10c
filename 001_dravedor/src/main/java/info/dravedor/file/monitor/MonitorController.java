/*
 * Watches designer files through one commons-io FileAlterationMonitor that polls every two
 * seconds. The static startMf and stopMf control it. startMf builds a single controller, calls
 * init to add three observers and then calls start. isStarted makes a repeated start or stop
 * return true without doing anything.
 */
package info.dravedor.file.monitor;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class MonitorController {
	private static ArrayList<MonitorController> array; // 监听实例

	private static boolean isStarted;

	public static boolean getIsStarted() {
		return isStarted;
	} // 监听是否已经启动

	public static boolean startMf() {
		if (isStarted) {
			// 已启动监听，不要再次启动
			return true;
		}
		array = new ArrayList<MonitorController>();
		MonitorController mc = new MonitorController();
		array.add(mc);
		// If init or start throws, false is returned and isStarted stays false, while array keeps
		// the failed controller.
		try {
			mc.init();
			mc.start();
			isStarted = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean stopMf() {
		if (!isStarted) {
			// 未启动监听，不要退出
			return true;
		}
		for (MonitorController mc : array) {
			try {
				mc.stop();
				mc = null;
			} catch (Exception e) {
				// A failed stop returns false at once and leaves isStarted true, so a later stopMf
				// tries again.
				return false;
			}
		}
		array = null;
		isStarted = false;
		return true;
	}

	/**
	 * Field initializers run in textual order, so interval already holds 2000 ms when monitor is
	 * built.
	 */
	private long interval = TimeUnit.SECONDS.toMillis(2);
	private FileAlterationMonitor monitor = new FileAlterationMonitor(interval);

	/** 监听路径 */
	public static String monitorPath;

	public void init() {
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		File codeListenerPath = new File(environment.getDravedorDir(),
				"Project/Server/DravedorERP/designer/tmp/codelistener");
		// Two observers watch the codelistener directory, each filtered to one file name; the
		// layers-root observer has no filter.
		FileAlterationObserver observer = new FileAlterationObserver(codeListenerPath.getAbsolutePath(), new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return "OprCommand.txt".equals(pathname.getName());
			}
		}, null);
		// OprCommand.txt新增、修改、删除监听器
		observer.addListener(new OprCommandChangeListener());
		monitor.addObserver(observer);

		// PluginListener.xml新增、修改、删除监听器
		observer = new FileAlterationObserver(codeListenerPath.getAbsolutePath(),
				file -> "PluginListener.xml".equals(file.getName()), null);
		observer.addListener(new CommandsListener());
		monitor.addObserver(observer);

		// Layers目录监听
		observer = new FileAlterationObserver(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot());
		observer.addListener(new LayersAlterationListener());
		monitor.addObserver(observer);
	}

	public void start() {
		try {
			monitor.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void stop() {
		try {
			monitor.stop();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
