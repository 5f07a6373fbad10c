/*
 * Publishes a CodeOperationImpl over RMI when the workbench starts early, then keeps checking it.
 * initializedRMI sets the server hostname, creates a registry on the derived port and binds the
 * object under "/code" while the plugin's class loader is the context loader. A timer thread named
 * "RMI" repeats a lookup of the same URI every 10 seconds after a 10-second delay, and calls
 * initializedRMI again when the lookups fail. The static operation field holds the most recently
 * exported object.
 */
package dravedor.gdt.core;

import dravedor.designer.rmi.CodeOperation;
import dravedor.gdt.code.CodeOperationImpl;

import info.dravedor.cfg.Configuration;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.ui.IStartup;

public class StartupListener implements IStartup {

	private static Logger log = Logger.getLogger(StartupListener.class);

	private static CodeOperation operation;

	@Override
	public void earlyStartup() {
		log.info("JDTUI earlyStartup");
		System.setProperty("swt.autoScale", "exact");
		try {
			// 第一次初始化
			this.initializedRMI();
			// 10秒检查一次
			new Timer("RMI").schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						int errCount = 0;
						// Up to four lookups run back to back with no pause, and the first success
						// leaves the loop.
						while (errCount <= 3) {
							try {
								int port = Integer.parseInt(Configuration.getPortPrefix()) * 10 + 9;
								String baseURI = new StringBuilder("rmi://").append(Configuration.getRMIHost())
										.append(":").append(port).toString();
								// 从RMI服务端取服务
								Naming.lookup(new StringBuilder(baseURI).append("/code").toString());
								break;
							} catch (Exception e) {
								errCount++;
							}
						}

						// Reached only when all four lookups in this timer run threw.
						if (errCount > 3) {
							initializedRMI();
						}
					} catch (Exception e) {
						log.error("RMI初始化错误", e);
					}
				}
			}, 10 * 1000, 10 * 1000);
		} catch (Exception e) {
			log.warn("Code RMI初始化错误", e);
		}
	}

	private void initializedRMI() throws Exception {
		log.info("初始化远程对象");
		// RMI服务的主机名使用配置中的主机
		System.setProperty("java.rmi.server.hostname", Configuration.getRMIHost());
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// 使用插件的ClassLoader
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			int port = Integer.parseInt(Configuration.getPortPrefix()) * 10 + 9;
			String baseURI = new StringBuilder("rmi://").append(Configuration.getRMIHost()).append(":").append(port)
					.toString();
			// 启动RMI服务
			LocateRegistry.createRegistry(port);
			// 创建远程对象
			operation = new CodeOperationImpl();
			// 暴露服务
			Naming.bind(new StringBuilder(baseURI).append("/code").toString(), operation);
		} finally {
			// 回到原本的ClassLoader
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
	}
}
