/*
 * Drives the server lifecycle through static calls. Start prepares a fresh temporary directory and
 * lets the framework, server and model managers register their objects. It then initializes those
 * managers in the same order before bringing up data areas and the web layer, and finally marks
 * the server started and publishes events. Stop publishes a stopped event and tears things down in
 * roughly the reverse order. Reload tears down only data areas, the model and server-manager
 * resources.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.ServerStoppedEvent;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;

public class ERPServer {
   private static Logger log = Logger.getLogger(ERPServer.class);

   /**
    * Returns false instead of throwing: any Throwable from a step is logged and skips the
    * remaining steps. All three registerObjects calls finish before any init call, and System.gc
    * in the finally block runs on success and on failure alike.
    */
   public static boolean start(ServletContext servletContext) {
      boolean started;
      try {
         log.info("DravedorERP开始启动...");
         prepareStart();
         FrameworkManager.registerObjects();
         ERPServerManager.registerObjects(servletContext);
         GOTModelManager.registerObjects();
         FrameworkManager.init();
         ERPServerManager.init();
         GOTModelManager.init();
         ERPServerManager.initializeDataAreas();
         ERPServerManager.initializeWeb();
         finishStart();
         log.info("DravedorERP启动成功!");
         return true;
      } catch (Throwable e) {
         log.error("DravedorERP启动错误", e);
         started = false;
      } finally {
         System.gc();
      }

      return started;
   }

   private static void prepareStart() {
      System.setProperty("druid.mysql.usePingMethod", "false");
      File tempDir = new File(System.getProperty("java.io.tmpdir"), "DravedorERP");

      try {
         // A directory left from an earlier run is deleted. If deletion fails, a randomly named
         // directory under java.io.tmpdir is used instead for this run.
         if (tempDir.exists()) {
            FileUtils.deleteDirectory(tempDir);
         }
      } catch (IOException e) {
         File newTempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
         log.warn(String.format("创建工作目录%s出现错误，临时重定向工作目录位置%s", tempDir.getAbsolutePath(), newTempDir.getAbsolutePath()), e);
         tempDir = newTempDir;
      }

      // Whichever directory was chosen is created and then registered with FileUtils as the
      // temporary directory.
      tempDir.mkdirs();
      FileUtils.setTempDirectory(tempDir);
   }

   private static void finishStart() {
      // The start time must be set before logServerStartup, which reads it for both of its log
      // records.
      ServerStat.getStat().setStarted(true);
      ServerStat.getStat().setServerStartedTime(new Date(System.currentTimeMillis()));
      logServerStartup();
      // One SolutionLoadedEvent is published per registered solution, and all of them go out
      // before the single ServerStartedEvent.
      ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream().forEach((solutionDefinition) -> {
         ApplicationEventHelper.publishApplicationEvent(new SolutionLoadedEvent(solutionDefinition.getSolutionName()));
      });
      ApplicationEventHelper.publishApplicationEvent(new ServerStartedEvent());
   }

   private static void logServerStartup() {
      String iPAddress;
      String hostName;
      try {
         InetAddress inetAddress = InetAddress.getLocalHost();
         iPAddress = inetAddress.getHostAddress();
         hostName = inetAddress.getHostName();
      } catch (UnknownHostException e) {
         // Both fields fall back to the same placeholder when the local host cannot be resolved,
         // so startup logging never fails on this.
         iPAddress = "unknown host";
         hostName = "unknown host";
      }

      String separator = "|";
      StringBuilder logMessageBuilder = new StringBuilder();
      // Builds one pipe-separated line: stat id, start time to the millisecond, framework version,
      // debug flag, IP address, host name, then OS name and version joined by a space.
      logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator).append(DateTimeUtils.formatToMillisecond(ServerStat.getStat().getServerStartedTime())).append(separator).append(FrameworkVersion.getInstance().getVersion()).append(separator).append(FrameworkEnvironment.isDebug()).append(separator).append(iPAddress).append(separator).append(hostName).append(separator).append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"));
      Logger.getLogger("dravedor.erp.framework.logging.Startup").info(logMessageBuilder.toString());
      Properties props = System.getProperties();
      String operationSystem = (new StringBuilder(String.valueOf(props.getProperty("os.name")))).append("/").append(props.getProperty("os.version")).toString();
      Log.logServerStart(ServerStat.getStat().getServerStatId(), FrameworkVersion.getInstance().getVersion(), FrameworkEnvironment.isDebug(), false, ServerStat.getStat().getServerStartedTime(), iPAddress, hostName, operationSystem, "");
   }

   public static void stop() {
      // Listeners receive the stopped event while the web layer, data areas and managers are all
      // still up.
      ApplicationEventHelper.publishApplicationEvent(new ServerStoppedEvent());
      ERPServerManager.destroyWeb();
      ERPServerManager.destroyDataAreas();
      GOTModelManager.destroyModel();
      ERPServerManager.destroy();
      FrameworkManager.destroy();
      log.info("DravedorERP关闭");
   }

   public static void reload() {
      // Leaves the web layer and FrameworkManager in place and restarts nothing by itself.
      ERPServerManager.destroyDataAreas();
      GOTModelManager.destroyModel();
      ERPServerManager.destroy();
   }
}
