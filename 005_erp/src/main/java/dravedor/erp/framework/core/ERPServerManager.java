/*
 * Package-private helper that ERPServer calls at each lifecycle step. Registration puts
 * server-level services into ObjectContainer, wires business-log appenders and listeners,
 * registers per-data-area managers and then loads container extensions. Init pins the default time
 * zone, fills CommandHelper's name-to-class table and schedules the session and license tasks. The
 * remaining methods delegate data-area and web setup and teardown to managers looked up from the
 * container.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DatabaseManager;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorStatelessSessionFactoryImpl;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.license.LicenseReloadTask;
import dravedor.erp.framework.logging.BizLogAppenderChain;
import dravedor.erp.framework.logging.BizLogAppenderChainImpl;
import dravedor.erp.framework.logging.Log4jBizLogAppenderImpl;
import dravedor.erp.framework.logging.Log4jMultiDataAreaBizLogAppenderImpl;
import dravedor.erp.framework.logging.LogServerListenerImpl;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.message.MessageObject;
import dravedor.erp.framework.security.H5SessionManagerImpl;
import dravedor.erp.framework.security.RedisSessionManager;
import dravedor.erp.framework.security.SessionCheckTask;
import dravedor.erp.framework.security.SessionListenerManager;
import dravedor.erp.framework.security.SessionListenerManagerImpl;
import dravedor.erp.framework.security.SessionManagerType;
import dravedor.erp.framework.security.UserSessionCreatedLogging;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.ClientLoggingServiceImpl;
import dravedor.erp.framework.services.TaskService;
import dravedor.erp.framework.services.TaskServiceImpl;
import dravedor.erp.framework.spring.WebManager;
import dravedor.erp.framework.spring.WebManagerImpl;
import dravedor.erp.framework.task.TaskFactory;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.task.TaskManagerImpl;
import dravedor.erp.framework.task.TaskScope;
import dravedor.erp.framework.tools.io.FileUpLoadManager;
import dravedor.erp.framework.tools.io.FileUpLoadManagerImpl;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;

class ERPServerManager {
   private static Logger log = Logger.getLogger(ERPServerManager.class);

   public static void registerObjects(ServletContext servletContext) {
      // The chain is registered first because the next lines fetch it back from the container to
      // add appenders.
      ObjectContainer.registerInstance(BizLogAppenderChain.class, new BizLogAppenderChainImpl());
      ObjectContainer.getInstance(BizLogAppenderChain.class).addAppender(new Log4jBizLogAppenderImpl());
      // A single instance is added to the appender chain and to both the server and data-area
      // listener managers, so the same object serves all three roles.
      Log4jMultiDataAreaBizLogAppenderImpl multiDataAreaBizLogAppender = new Log4jMultiDataAreaBizLogAppenderImpl();
      ObjectContainer.getInstance(BizLogAppenderChain.class).addAppender(multiDataAreaBizLogAppender);
      ObjectContainer.registerInstance(ServerListenerManager.class, new ServerListenerManagerImpl());
      ObjectContainer.getInstance(ServerListenerManager.class).addListener(new LogServerListenerImpl());
      ObjectContainer.getInstance(ServerListenerManager.class).addListener(multiDataAreaBizLogAppender);
      // DataAreaListenerManager, and ApplicationEventManager below, are fetched rather than
      // registered here, so this method depends on both having been registered earlier.
      ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(multiDataAreaBizLogAppender);

      ObjectContainer.registerInstance(ServletContextManager.class, new ServletContextManagerImpl(servletContext));
      ObjectContainer.registerInstance(WebManager.class, new WebManagerImpl());
      ObjectContainer.registerInstance(SessionListenerManager.class, new SessionListenerManagerImpl());
      ObjectContainer.getInstance(ApplicationEventManager.class).addApplicationListener(new UserSessionCreatedLogging());
      ObjectContainer.registerInstance(LayerClassLocator.class, new LayerClassLocatorForSolutionsImpl());
      ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorStatelessSessionFactoryImpl());
      ObjectContainer.registerInstance(TaskService.class, new TaskServiceImpl());
      ObjectContainer.registerInstance(FileUpLoadManager.class, new FileUpLoadManagerImpl());
      ObjectContainer.registerInstance(ClientLoggingService.class, new ClientLoggingServiceImpl());
      ObjectContainer.registerInstance(FrontendDeployer.class, new FrontendDeployerImpl());
      // Container extensions load last, after every built-in object above and all the
      // per-data-area managers are registered.
      registerMultiDataAreaObjects();
      ObjectContainerExtensionLoader.loadERPContainerExtensions();
   }

   private static void registerMultiDataAreaObjects() {
      // With Redis sessions no per-data-area UserSessionManager is registered; RedisSessionManager
      // is initialized instead, and destroy tears it down under the same check. Task and WebSocket
      // managers are registered per data area in both cases.
      if (FrameworkEnvironment.getSessionType() == SessionManagerType.Redis) {
         RedisSessionManager.initialize();
      } else {
         DataAreaObjectContainer.registerMultiDataAreaObjects(UserSessionManager.class, H5SessionManagerImpl.class);
      }

      DataAreaObjectContainer.registerMultiDataAreaObjects(TaskManager.class, TaskManagerImpl.class);
      DataAreaObjectContainer.registerMultiDataAreaObjects(WebSocketManager.class, WebSocketManagerImpl.class);
   }

   public static void init() {
      TimeZone timeZone = TimeZone.getDefault();
      // Reads the JVM default zone and writes its ID into user.timezone, then sets the same zone
      // back as the default, so the property and the default agree from here on.
      System.setProperty("user.timezone", timeZone.getID());
      TimeZone.setDefault(timeZone);
      addCommandClassType();
      startSessionCheckTask();
      startLicenseCheckTask();
   }

   public static void initializeDataAreas() {
      // ERPServer.start calls this after the init steps and before the web layer is initialized.
      ObjectContainer.getInstance(DataAreaManager.class).initDataAreas();
   }

   public static void destroyDataAreas() {
      ObjectContainer.getInstance(DataAreaManager.class).destroyDataAreas();
   }

   public static void initializeWeb() {
      ObjectContainer.getInstance(WebManager.class).initialize();
   }

   public static void destroyWeb() {
      // ERPServer.stop calls this before destroying data areas, which is the reverse of the order
      // used in start.
      ObjectContainer.getInstance(WebManager.class).destroy();
   }

   private static void addCommandClassType() {
      // Maps type names to Class objects. Primitive names map to their primitive classes via TYPE,
      // so "int" gives int.class, not Integer.class, and names such as "int[]" map to array
      // classes.
      CommandHelper.addClassType("byte", Byte.TYPE);
      CommandHelper.addClassType("long", Long.TYPE);
      CommandHelper.addClassType("String", String.class);
      CommandHelper.addClassType("boolean", Boolean.TYPE);
      CommandHelper.addClassType("double", Double.TYPE);
      CommandHelper.addClassType("int", Integer.TYPE);
      CommandHelper.addClassType("Object", Object.class);
      CommandHelper.addClassType("byte[]", byte[].class);
      CommandHelper.addClassType("long[]", long[].class);
      CommandHelper.addClassType("String[]", String[].class);
      CommandHelper.addClassType("boolean[]", boolean[].class);
      CommandHelper.addClassType("double[]", double[].class);
      CommandHelper.addClassType("int[]", int[].class);
      CommandHelper.addClassType("Object[]", Object[].class);
      // Map and List are registered as the interface types themselves.
      CommandHelper.addClassType("Map", Map.class);
      CommandHelper.addClassType("List", List.class);
      CommandHelper.addClassType("MessageObject", MessageObject.class);
   }

   private static void startSessionCheckTask() {
      log.info("启动SessionCheck定时任务");
      TaskFactory taskFactory = ObjectContainer.getInstance(TaskFactory.class);
      // Uses the EveryDataArea scope, while the license task below uses the Global scope; both are
      // created through the container's TaskFactory.
      taskFactory.newTask(TaskScope.EveryDataArea, SessionCheckTask.class, 180000L, 60000L);
   }

   private static void startLicenseCheckTask() {
      log.info("启动LicenseCheck定时任务");
      TaskFactory taskFactory = ObjectContainer.getInstance(TaskFactory.class);
      taskFactory.newTask(TaskScope.Global, LicenseReloadTask.class, 1000L, 86400000L);
   }

   public static void destroy() {
      // Database context teardown always runs. The Redis session manager is destroyed only when
      // the session type is Redis, the same condition under which registerMultiDataAreaObjects
      // initialized it.
      DatabaseManager.contextDestroyed();
      if (FrameworkEnvironment.getSessionType() == SessionManagerType.Redis) {
         RedisSessionManager.destroy();
      }

   }
}
