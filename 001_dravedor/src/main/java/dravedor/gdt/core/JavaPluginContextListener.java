/*
 * Prepares the plugin's runtime environment when start is called. It first points the JVM temp
 * directory at Eclipse/temp under the base path and hands a fresh JDT subdirectory to FileUtils.
 * It then builds a log4j setup in memory, loads conf/environment.cfg, registers the GDT objects,
 * asks the container for the current layer and starts the file monitor controller. Any Throwable
 * in this sequence is logged and shown in an error dialog instead of escaping start, so a failed
 * step skips all steps after it. stop does nothing.
 */
package dravedor.gdt.core;

import core.util.file.FileUtil;

import dravedor.designer.rmi.CodeOperation;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;

import info.dravedor.cfg.Configuration;
import info.dravedor.file.monitor.MonitorController;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;

public class JavaPluginContextListener {

	private static Logger log = Logger.getLogger(JavaPluginContextListener.class);

	private static CodeOperation operation;

	public void start(BundleContext context) throws Exception {
		try {
			System.setProperty("swt.autoScale", "exact");

			{
				// 重新设置临时目录。修改临时目录为${dravedor_basedir}/Eclipse/temp/JDT
				File tempDir = new File(ProjectConstants.getBasePath(), "Eclipse/temp");
				// Set first in the start sequence, so every later step runs with the temp root
				// already under the base path.
				System.setProperty("java.io.tmpdir", tempDir.getAbsolutePath());

				File jdtTempDir = new File(tempDir, "JDT");
				// Any existing JDT directory is deleted to start empty. If it still exists after
				// deletion, or deletion throws, a directory with a random UUID name under the same
				// temp root is used instead.
				try {
					// 清空已有的目录
					if (jdtTempDir.exists())
						FileUtil.deleteDirectory(jdtTempDir);

					// 目录仍然存在时使用新名字的目录
					if (jdtTempDir.exists())
						jdtTempDir = new File(tempDir, UUID.randomUUID().toString());
				} catch (Exception e) {
					log.warn(String.format("清理临时目录异常：%s", jdtTempDir), e);
					jdtTempDir = new File(tempDir, UUID.randomUUID().toString());
				} finally {
					// Runs on both paths so that whichever directory was chosen exists before
					// FileUtils receives it. The mkdirs result is not checked.
					if (!jdtTempDir.exists())
						jdtTempDir.mkdirs();
				}

				FileUtils.setTempDirectory(jdtTempDir);
			}

			Properties logConfig = new Properties();
			// Debug mode logs everything at debug to the console with the pattern "%c %m%n"
			// (logger name and message). The framework core is limited to info and the two Spring
			// JDBC classes to warn.
			if (ProjectConstants.isDebug()) {
				logConfig.put("log4j.rootLogger", "debug, console");
				logConfig.put("log4j.logger.dravedor.erp.framework.core", "info");
				logConfig.put("log4j.logger.org.springframework.jdbc.datasource.DataSourceUtils", "warn");
				logConfig.put("log4j.logger.org.springframework.jdbc.core.StatementCreatorUtils", "warn");
				logConfig.put("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
				logConfig.put("log4j.appender.console.layout", "org.apache.log4j.PatternLayout");
				logConfig.put("log4j.appender.console.layout.ConversionPattern", "%c %m%n");
			} else {
				// Non-debug mode appends UTF-8 lines to logs/JDTUI/error.log through a daily
				// rolling appender. The framework core is raised to warn, while com.mchange and
				// the Spring JDBC classes stay at debug.
				logConfig.put("log4j.rootLogger", "debug, file");
				logConfig.put("log4j.logger.dravedor.erp.framework.core", "warn");
				logConfig.put("log4j.logger.com.mchange", "debug");
				logConfig.put("log4j.logger.org.springframework.jdbc.datasource.DataSourceUtils", "debug");
				logConfig.put("log4j.logger.org.springframework.jdbc.core.StatementCreatorUtils", "debug");
				logConfig.put("log4j.appender.file", "org.apache.log4j.DailyRollingFileAppender");
				logConfig.put("log4j.appender.file.File",
						new File(ProjectConstants.getBasePath(), "logs/JDTUI/error.log").getAbsolutePath());
				logConfig.put("log4j.appender.file.Append", "true");
				logConfig.put("log4j.appender.file.Encoding", "UTF-8");
				logConfig.put("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
				logConfig.put("log4j.appender.file.layout.ConversionPattern", "%p %c %-d{yyyy-MM-dd HH:mm:ss} %m%n");
			}
			// Applied from the Properties object, so no log4j file on disk is read. The static log
			// field picks up these appenders because log4j resolves loggers by name.
			PropertyConfigurator.configure(logConfig);

			Configuration
					.initConfiguration(new File(ProjectConstants.getBasePath(), "conf/environment.cfg"));

			log.debug(new StringBuilder("DravedorDir：").append(Configuration.getBasePath()).toString());

			// Registration runs before the container lookup below. The getCurrentLayer result is
			// discarded, and only the call itself is made.
			GDTManager.registerObjects();

			((LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class))
					.getCurrentLayer();

			MonitorController.startMf();

			log.info("启动成功");
		} catch (Throwable e) {
			log.error("JavaPlugin启动失败", e);
			MessageDialog.openError(Display.getDefault().getActiveShell(), "提醒",
					new StringBuilder("插件启动失败：【").append(e.getMessage()).append("】").toString());
		}

	}

	public void stop(BundleContext context) throws Exception {

	}

}
