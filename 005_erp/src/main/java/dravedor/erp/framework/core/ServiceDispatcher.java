/*
 * Turns a client Command into a reflective method call and returns its result. Client-logging
 * commands go straight to ClientLoggingService. For all other commands the public callWithCommand
 * prepares the thread (layer class loader, request id, trace id), validates the license and
 * maintenance mode, and requires a current UserSession except for data-area lookups and logins.
 * getResult then resolves the target class and instance from classType, converts the JSON argument
 * values to the declared parameter types, checks the declared return type and invokes the method,
 * for every command except GetDataAreas inside DravedorSessionTemplate. Exceptions reaching the
 * public entry go to ExceptionPolicy and yield null. The runService and supplyService family runs
 * server-side work under a policy guard, then removes the thread's current session, if any, and
 * clears thread-local state.
 */
package dravedor.erp.framework.core;

import com.alibaba.fastjson.JSONArray;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSessionCallBack;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class ServiceDispatcher {
	/**
	 * Used for the dispatcher's own debug and error output; call records in logCallOut go to a
	 * separately named logger.
	 */
	private static Logger log = Logger.getLogger(ServiceDispatcher.class);

	/**
	 * 异常时的处理,包括设用户Session的当前服务执行结束时间和分析通讯数据包，抛出特定的异常等。
	 *
	 */
	private static void handleException(Exception e) {
		// Stamps the session's end time before handing off to the policy, so the call is marked
		// finished whatever the policy does next.
		setSessionLastCallSuffix();
		SysDebugHelper.getInstance().clientCallOut(e);
		ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
	}

	/**
	 * 客户端日志打印
	 * @param command
	 */
	private static void clientLogging(Command command){
		//只处理保存日志的调用，不验证环境
		if(command.methodName.equals("saveLog")){
			// The first argument must be a map keyed by log category; a missing key passes null to
			// the matching ClientLoggingService method.
			Map<String, JSONArray> clientLogs =  (Map<String, JSONArray>) command.argValue.get(0);
			ObjectContainer.getInstance(ClientLoggingService.class).clientBehavior(clientLogs.get("operate"));
			ObjectContainer.getInstance(ClientLoggingService.class).clientException(clientLogs.get("errorInfo"));
            // Successful and failed RPC records both go through clientNetworkRequest.
            ObjectContainer.getInstance(ClientLoggingService.class).clientNetworkRequest(clientLogs.get("rpcCall"));
            ObjectContainer.getInstance(ClientLoggingService.class).clientNetworkRequest(clientLogs.get("rpcCallError"));
            ObjectContainer.getInstance(ClientLoggingService.class).clientPerformanceTiming(clientLogs.get("PerformanceTiming"));
            ObjectContainer.getInstance(ClientLoggingService.class).clientPerformanceMemory(clientLogs.get("PerformanceMemory"));
            ObjectContainer.getInstance(ClientLoggingService.class).clientPerformanceXmlHttpRequest(clientLogs.get("PerformanceXmlHttpRequest"));
		}
	}
	/**
	 * 执行RPC调用
	 *
	 * @param command
	 *            调用Command
	 * @return 结果
	 */
	public static final Object callWithCommand(Command command) {

		log.debug(String.format("进入public callWithCommand，调用方法为:" + command.classType + "," + command.className + ","
				+ command.methodName));
		// Client logging skips the license, maintenance and session checks; any failure is logged
		// and swallowed, and the result is always null.
		if(command.getCommandType() == CommandType.ClientLogging ){
			try{
				clientLogging(command);
			}catch (Throwable e){
				log.error("客户端日志记录异常", e);
			}
			return null;
		}
		try {
			// Only GetDataAreas runs without a DravedorSession wrapper; Login ignores the flag
			// because getResult always wraps it.
			if (command.getCommandType() == CommandType.GetDataAreas)
				return callWithCommand(command, false);
			else
				return callWithCommand(command, true);
		} catch (Exception e) {
			// When the policy returns instead of throwing, the caller receives null.
			handleException(e);
			return null;
		}
	}

	/**
	 * 以异步方式启动一个线程，用户可在线程中自由操作各类框架对象。此方式多用于耗时操作，且不会阻塞主线程。
	 *
	 * @param dataArea
	 *            数据区
	 * @param userId
	 *            启动异步服务的用户Id
	 * @param runnable
	 *            要执行的内容
	 * @return 异步执行的对象，可用于检查状态及结果
	 */
	public static CompletableFuture<Void> runAsyncService(String dataArea, String userId, Runnable runnable) {
		// Runs on CompletableFuture's default executor; an exception from runService completes the
		// future exceptionally.
		return CompletableFuture.runAsync(() -> {
			runService(dataArea, userId, runnable);
		});
	}

	public static void runService(String dataArea, String userId, Runnable runnable) {
		try {
			// 控制是否允许执行服务
			String serviceId = "service_" + userId;
			// The guard key is built from the user id, e.g. userId "u1" gives "service_u1"; a
			// rejection skips the runnable but still runs the finally block.
			ServiceGuard.ensureFrameworkPolicy(serviceId, dataArea);
			DravedorSessionTemplate.run(runnable);
		}
		catch (Throwable e) {
			// ERPExceptions pass through unchanged; any other Throwable is wrapped, so callers see
			// only ERPException.
			if(e instanceof ERPException) {
				throw e;
			}
			else {
				throw new ERPException(e);	
			}
		}
		finally {
			// 清除会话信息
			UserSessionManager sessionManager = (UserSessionManager) ObjectContainer.getInstance(UserSessionManager.class, dataArea);
			UserSession session = sessionManager.getCurrentSession();
			if (session != null) {
				sessionManager.removeSession(session);
			}
			// 清空当前线程状态
			ThreadLocalManager.clear();
		}
	}
	public static <T> CompletableFuture<T> supplyAsyncService(String dataArea, String userId, Supplier<T> supplier) {
		return CompletableFuture.supplyAsync(() -> {
			// Same guard, wrapping and cleanup as runAsyncService, but the future completes with
			// the supplier's value.
			return supplyService(dataArea, userId, supplier);
		});
	}

	public static <T> T supplyService(String dataArea, String userId, Supplier<T> supplier) {
		try {
			// 控制是否允许执行服务
			String serviceId = "service_" + userId;
			ServiceGuard.ensureFrameworkPolicy(serviceId, dataArea);
			return DravedorSessionTemplate.run(supplier);
		}
		catch(Throwable e){
			if (e instanceof ERPException) {
				throw e;
			}
			else {
				throw new ERPException(e);
			}
		}
		finally {
			// 清除会话信息
			UserSessionManager sessionManager = (UserSessionManager) ObjectContainer.getInstance(UserSessionManager.class, dataArea);
			UserSession session = sessionManager.getCurrentSession();
			if (session != null) {
				sessionManager.removeSession(session);
			}
			// 清空当前线程状态
			ThreadLocalManager.clear();
		}
	}

	/**
	 * A client-supplied request id is kept for correlating logs; otherwise a random one is
	 * generated for this call.
	 */
	private static String getRequestUUID(Command command) {
		if (command.requestUUID != null) {
			return command.requestUUID;
		} else {
			return UUID.randomUUID().toString();
		}
	}

	private static final Object callWithCommand(final Command command, boolean autoCreateDravedorSession) throws Exception {
		// Reset current thread classloader
		final LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
		final Thread thread = Thread.currentThread();
		// getClass and getInstance load "service", "job" and "new" classes through the context
		// class loader, so it must be the layer loader before they run.
		thread.setContextClassLoader(classLoader);
		final HttpSession httpSession = HttpContext.current().getSession();
		log.debug("HttpSession Id from ServiceDispatcher:" + (httpSession == null ? "" : httpSession.getId()));
		final String requestUUID = getRequestUUID(command);
		ThreadLocalManager.setProperty("Goongqi_Client_Request_Id", requestUUID);
		// A fresh id per call serves as both the trace id and the Dravedor session id.
		String traceId = UUID.randomUUID().toString();
		ThreadLocalManager.setTraceId(traceId);
		ThreadLocalManager.setDravedorSessionId(traceId);
		SysDebugHelper.getInstance().clientCallIn(command, autoCreateDravedorSession);
		// Start time that logCallOut uses to compute the duration.
		long startTimeMills = System.currentTimeMillis();

		// Checked on every non-logging call, including GetDataAreas and Login.
		LicenseManager.getFrameworkLicense().validate();

		if (FrameworkEnvironment.isMaintenance()) {
			// Rejects only calls with a current User-type session lacking the "admin" group;
			// data-area lookups and UserSessionService.getCurrentUserSession stay allowed. Calls
			// with no session pass here and are handled below.
			if ( UserSession.current() != null
					&& UserSession.current().getSessionType() == SessionType.User
					&& !UserSession.current().getUserGroups().contains("admin")
					&& command.getCommandType() != CommandType.GetDataAreas
					&& !(command.className.equals(UserSessionService.class.getName()) && "getCurrentUserSession".equals(command.methodName))) {
				ERPException exception = new ERPException("系统维护中...");
				exception.setErrorCode("SystemMaintenance");
				throw exception;
			}
		}
		Object result = null;
		// Data-area lookups get no session check, no call timestamps and no logCallOut record.
		if (command.getCommandType() == CommandType.GetDataAreas) {
			result = getResult(command, autoCreateDravedorSession);
		} else if (command.getCommandType() == CommandType.Login) {
			try{
				// Login needs no prior session; the end time is stamped only on success, while
				// logCallOut runs in finally even on failure.
				result = getResult(command, autoCreateDravedorSession);
				setSessionLastCallSuffix();
			}
			finally{
				logCallOut(requestUUID, startTimeMills, command);
			}
		} else {
			if (UserSession.current() == null) {
				HttpServletRequest request = HttpContext.current().getRequest();
				// getSession(false) does not create a session; both branches carry the same error
				// code and differ only in the message.
				if (request != null && request.getSession(false) != null) {
					ERPException e = new ERPException(ERPExceptionType.DEBUG,
							"UserSession.current()为null，但HttpSession不为null, httpSessionId为" + request.getSession(false).getId());
					//可以通过重新登录可以重试的异常
					e.setErrorCode(ExceptionConstants.USER_SESSION_NOT_EXISTS_ERROR_CODE);
					throw e;
				}
				else {
					ERPException e = new ERPException(ERPExceptionType.DEBUG,
							"用户尚未登录或Session已过期，请重新登录后重试！");
					//可以通过重新登录可以重试的异常
					e.setErrorCode(ExceptionConstants.USER_SESSION_NOT_EXISTS_ERROR_CODE);
					throw e;
				}
			}
			try {
				// The start time is stamped before the call and the end time only on success; on
				// failure handleException stamps it.
				setSessionLastCallPrefix();
				result = getResult(command, autoCreateDravedorSession);
				setSessionLastCallSuffix();
			} finally {
				logCallOut(requestUUID, startTimeMills, command);
			}
		}
		// Only successful results reach the debug helper; failures were reported through
		// handleException.
		SysDebugHelper.getInstance().clientCallOut(result);
		return result;
	}

	/**
	 * 设置用户Session当前服务开始执行时间
	 */
	private static void setSessionLastCallPrefix() {
		UserSession currentSession = UserSession.current();
		if (currentSession != null) {
			currentSession.setLastCallPrefix(System.currentTimeMillis());
		}
	}

	/**
	 * 设置用户Session当前服务结束执行时间
	 */
	private static void setSessionLastCallSuffix(){
			UserSession currentSession = UserSession.current();
			if(currentSession != null){
				currentSession.setLastCallSuffix(System.currentTimeMillis());
		}
	}
	/**
	 * 获取调用执行结果
	 *
	 * @param command
	 *            命令
	 * @return 执行结果
	 * @throws Exception
	 *             出错
	 */
	private static Object getResult(Command command, boolean autoCreateDravedorSession) throws Exception {
		Class<?> cls = null;
		Object instance;
		// A caller-supplied instance bypasses classType resolution entirely; otherwise the class
		// and the instance are resolved separately.
		if (command.instance != null) {
			instance = command.instance;
			cls = instance.getClass();
		} else {
			cls = getClass(command.classType, command.className);
			instance = getInstance(command.classType, command.className, command.instanceType, command.instanceId);
		}
		int argCount;
		// A null argType means a no-argument call.
		if (command.argType == null) {
			argCount = 0;
		} else {
			argCount = command.argType.size();
		}
		Class<?>[] argClass = new Class[argCount];
		final Object[] argValue = new Object[argCount];

		// argType and argValue are paired by index, so argValue needs at least argCount entries;
		// each type name is mapped by CommandHelper and each value converted by getArgObject.
		for (int i = 0; i < argCount; i++) {
			argClass[i] = CommandHelper.getClass(command.argType.get(i));
			argValue[i] = getArgObject(argClass[i], command.argValue.get(i));
		}

		// getMethod matches only public methods, inherited ones included, with these exact
		// parameter types, and throws NoSuchMethodException otherwise.
		final Method method = cls.getMethod(command.methodName, argClass);
		// A public method declared in a non-public class still needs setAccessible for invoke to
		// succeed.
		if (!(Modifier.isPublic(method.getModifiers())
				&& Modifier.isPublic(method.getDeclaringClass().getModifiers()))
				&& !method.isAccessible()) {
			method.setAccessible(true);
		}
		// The client may give the simple or the fully qualified name, e.g. a method returning
		// java.util.List accepts "List" or "java.util.List".
		if (!method.getReturnType().getSimpleName().equals(command.returnType)
				&& !method.getReturnType().getName().equals(command.returnType)) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format(
							"returnType error type='%s' name='%s' instanceType='%s' instanceId='%s' methodName='%s' returnType='%s'",
							command.classType, command.className, command.instanceType, command.instanceId,
							command.methodName, command.returnType));
		}

		final Object[] callArgs = argValue;

		if (command.getCommandType() == CommandType.Login) {
			// Login methods must take the data area as their last, String argument, e.g.
			// login(user, pwd, "DA1") reads "DA1". It is stored under a key that is the current
			// value of the DRAVEDOR_SESSION_ID property.
			String dataArea = (String) callArgs[callArgs.length - 1];
			ThreadLocalManager.setProperty((String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID),
					dataArea);
			Object result = DravedorSessionTemplate.run(new DravedorSessionCallBack() {
				@Override
				public Object execute() throws Throwable {
					// Every failure becomes a LoginFailException: an existing one, including one
					// thrown by the called method, passes through; anything else is wrapped, with
					// InvocationTargetException unwrapped first.
					try {
						return method.invoke(instance, callArgs);
					} catch (Throwable e) {
						if (e instanceof LoginFailException)
							throw e;

						if (e instanceof IllegalArgumentException) {
							throw new LoginFailException("IllegalArgumentException", e);
						}
						if (e instanceof IllegalAccessException) {
							throw new LoginFailException("IllegalAccessException", e);
						}
						if (e instanceof InvocationTargetException) { // 被调用方法抛出的异常包装在InvocationTargetException中
							Throwable t = (Throwable) ((InvocationTargetException) e).getTargetException();
							if (t instanceof LoginFailException)
								throw t;
							else
								throw new LoginFailException(t);
						}
						throw new LoginFailException(e);
					}
				}
			});
			return result;
		} else {
			Object result = null;
			// Reflection errors are wrapped in ERPException, while InvocationTargetException is
			// unwrapped so callers see the service's own exception.
			if (autoCreateDravedorSession) {
				result = DravedorSessionTemplate.run(new DravedorSessionCallBack() {
					@Override
					public Object execute() throws Throwable {
						try {
							final Object result = method.invoke(instance, callArgs);
							return result;
						} catch (IllegalArgumentException e) {
							throw new ERPException("IllegalArgumentException", e);
						} catch (IllegalAccessException e) {
							throw new ERPException("IllegalAccessException", e);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				});
			} else {
				// Without the wrapper, a failure in the called method reaches handleException
				// still wrapped in InvocationTargetException.
				result = method.invoke(instance, argValue);
			}
			return result;
		}
	}

	private static Object getInstance(String classType, String className, String instanceType, String instanceId)
			throws Exception {
		// Services come from ObjectContainer, while reports, jobs and "new" classes get a fresh
		// instance on each call.
		if ("service".equals(classType)) {
			final Class<?> cls = Thread.currentThread().getContextClassLoader().loadClass(className);
			return ObjectContainer.getInstance(cls);
		} else if ("layerForm".equals(classType)) {
			// Unlike getClass, this cuts the first five characters without checking, so className
			// is expected to begin with Form_, e.g. "Form_Order" gives "Order".
			String formName = className.substring("Form_".length());
			return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormByName(formName);
		} else if ("layerReport".equals(classType)) {
			Class<?> cls = getClass(classType, className);
			return ObjectContainer.newLayeredInstance(cls);
		} else if ("job".equals(classType)) {
			return getClass(classType, className).newInstance();
		} else if ("new".equals(classType)) {
			return getClass(classType, className).newInstance();
		} else {
			// getResult calls getClass first, and it throws an ERROR-level exception for the same
			// case, so this branch is reached only through getInvokeMethod's identical order.
			throw new ERPException(ERPExceptionType.WARN, "调用的对象类型未定义：" + classType);
		}
	}

	/**
	 * 获取调用的类
	 *
	 * @param classType
	 *            类型
	 * @param className
	 *            类名
	 * @return 类
	 * @throws ClassNotFoundException
	 *             类型不存在
	 */
	private static Class<?> getClass(String classType, String className) throws ClassNotFoundException {
		// Looked up on every call, even for types that never use the locator.
		final LayerClassLocator layerClassLocator = ObjectContainer.getInstance(LayerClassLocator.class);
		if ("service".equals(classType)) {
			final Class<?> cls = Thread.currentThread().getContextClassLoader().loadClass(className);
			return cls;
		} else if ("layerForm".equals(classType)) {
			String entityName = className;
			if (entityName.startsWith("Form_")) {
				entityName = entityName.substring("Form_".length());
			}
			return layerClassLocator.getLayerClass(LayerClassType.Form, entityName);
		} else if ("layerReport".equals(classType)) {
			String entityName = className;
			if (entityName.startsWith("Report_")) {
				entityName = entityName.substring("Report_".length());
			}
			return layerClassLocator.getLayerClass(LayerClassType.Report, entityName);
		} else if ("job".equals(classType)) {
			final String classFullName;
			// A bare name such as "CloseMonth" becomes dravedor.erp.layers.<current
			// layer>.jobs.CloseMonth; a dotted name such as "abc.jobs.X" becomes
			// dravedor.erp.layers.abc.jobs.X.
			if (className.indexOf('.') == -1) { // 如果不包含.，则认为不是完全限定名称，则拼接包名
				classFullName = String.format("dravedor.erp.layers.%s.jobs.%s", ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName(), className);
			} else {
				classFullName = String.format("dravedor.erp.layers.%s", className);
			}
			return Thread.currentThread().getContextClassLoader().loadClass(classFullName);
		} else if ("new".equals(classType)) {
			// Requires ".layers." followed by exactly three lowercase letters and a dot, e.g.
			// "dravedor.erp.layers.abc.model.Foo" passes and "dravedor.erp.layers.ab.Foo" does
			// not.
			if (!className.matches("^.+\\.layers\\.[a-z]{3}\\..+$")) { // 只创建层中的类
				throw new ERPException(ERPExceptionType.WARN, "只能创建层中的类：" + className);
			}
			return Thread.currentThread().getContextClassLoader().loadClass(className);
		} else {
			throw new ERPException(ERPExceptionType.ERROR, "调用的对象类型未定义：" + classType);
		}
	}

	/**
	 * 记录日志
	 *
	 * @param requestUUID
	 *            跟踪号
	 * @param startTimeMills
	 *            开始时间
	 * @param command
	 *            调用命令
	 */
	private static void logCallOut(String requestUUID, long startTimeMills, Command command) {

		// The first record is a pipe-separated line; null fields print as "null", and any failure
		// while building it is logged at debug level and suppressed.
		try {
			long duration = System.currentTimeMillis() - startTimeMills;
			String dataArea = DataAreaHelper.getCurrentDataArea();
			String clientSessionId = null;
			String userId = null;
			String userName = null;

			UserSession userSession = UserSession.current();
			if (userSession != null) {
				clientSessionId = userSession.getUserSessionId();
				userId = userSession.getUserId();
				userName = userSession.getUserName();
			}
			String separator = "|";
			StringBuilder logMessageBuilder = new StringBuilder();
			logMessageBuilder.append(ServerStat.getStat().getServerStatId())
					.append(separator)
					.append(dataArea)
					.append(separator)
					.append(clientSessionId)
					.append(separator)
					.append(userId)
					.append(separator)
					.append(userName)
					.append(separator)
					.append(ThreadLocalManager.getTraceId())
					.append(separator)
					.append(requestUUID)
					.append(separator)
					.append(DateTimeUtils.formatToMillisecond(new Date(startTimeMills)))
					.append(separator)
					.append(duration)
					.append(separator);
					// getInvokeMethod returns null on failure; the resulting NullPointerException
					// here ends in the catch below.
					Method invokeMethod = getInvokeMethod(command);
					if (command.instance == null) {
						logMessageBuilder.append(invokeMethod.getDeclaringClass().getName()).append(separator);
					} else {
						logMessageBuilder.append(command.instance.getClass().getName()).append(separator);
					}
					logMessageBuilder.append(ReflectionUtils.getMethodSign(invokeMethod));
			Logger.getLogger("dravedor.erp.framework.logging.ServiceDispatcher").info(logMessageBuilder.toString());
		} catch (Throwable e) {
			log.debug("ServiceDispatch日志记录错误", e);
		}

		// The second record recomputes the same values and goes through Log.logServiceDispatcher;
		// it sits outside the try, so its exceptions are not suppressed.
		long duration = System.currentTimeMillis() - startTimeMills;
		String dataArea = DataAreaHelper.getCurrentDataArea();
		UserSession userSession = UserSession.current();
		String userId = null;
		String userName = null;
		String clientSessionId = null;
		if (userSession != null) {
			userId = userSession.getUserId();
			userName = userSession.getUserName();
			clientSessionId = userSession.getUserSessionId();
		}
		Log.logServiceDispatcher(ServerStat.getStat().getServerStatId(), dataArea, userId, userName, clientSessionId,
				requestUUID, new Date(startTimeMills), duration, getInvokeMethod(command), command.instance,
				null);

	}

	/**
	 * 通过Command获取调用方法，支持简单的params类型，用于记录日志
	 *
	 * @param command
	 * @return
	 */
	private static Method getInvokeMethod(Command command) {
		// Resolves the method again for logging; for layerReport, job and new types getInstance
		// builds another instance that is never used.
		try {
			Class<?> cls = null;
			Object instance;
			if (command.instance != null) {
				instance = command.instance;
				cls = instance.getClass();
			} else {
				cls = getClass(command.classType, command.className);
				instance = getInstance(command.classType, command.className, command.instanceType,
						command.instanceId);
			}
			int argCount;
			if (command.argType == null) {
				argCount = 0;
			} else {
				argCount = command.argType.size();
			}
			Class<?>[] argClass = new Class[argCount];
			for (int i = 0; i < argCount; i++) {
				argClass[i] = CommandHelper.getClass(command.argType.get(i));
			}
			return cls.getMethod(command.methodName, argClass);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * 数据转换
	 *
	 * @param cls
	 *            需要的类
	 * @param obj
	 *            转换前的数据
	 * @return 转换后的数据
	 */
	private static Object getArgObject(Class<?> cls, Object obj) {
		// Null stays null; a primitive parameter given null then fails when the method is invoked.
		if (obj == null)
			return null;
		// Long stays as is, Integer is widened and a String is parsed, e.g. "42" gives 42L; a
		// Double is rejected, and a malformed string throws NumberFormatException unwrapped.
		if (cls.equals(Long.TYPE)) {
			if (obj instanceof Long) {
				return obj;
			}
			if (obj instanceof Integer) {
				return ((Integer) obj).longValue();
			}
			if (obj instanceof String) {
				return Long.parseLong((String) obj);
			}
			throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：long->" + obj.toString());
		}
		// A non-String value here throws ClassCastException.
		if (cls.equals(String.class)) {
			return (String) obj;
		}
		if (cls.equals(Boolean.TYPE)) {
			if (obj instanceof Boolean) {
				return obj;
			}
			if (obj instanceof String) {
				// Any string other than "true", ignoring case, becomes false.
				return Boolean.parseBoolean((String) obj);
			}
			throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：boolean->" + obj.toString());
		}

		if (cls.equals(Double.TYPE)) {
			if (obj instanceof Double) {
				return obj;
			}
			// Any Number is accepted for double, unlike the long and int branches.
			if (obj instanceof Number) {
				return ((Number) obj).doubleValue();
			}
			if (obj instanceof String) {
				return Double.parseDouble((String) obj);
			}
			throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：double->" + obj.toString());
		}

		// Only Integer or a String is accepted, so a Long value is rejected.
		if (cls.equals(Integer.TYPE)) {
			if (obj instanceof Integer) {
				return obj;
			}
			if (obj instanceof String) {
				return Integer.parseInt((String) obj);
			}
			throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：int->" + obj.toString());
		}
		// Primitive elements are converted recursively, e.g. long[] from [1,"2"] gives {1L,2L};
		// reference elements are cast as is, so a mismatched element throws ClassCastException.
		if (cls.isArray() && obj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) obj;
			int size = jsonArray.size();
			Class<?> componentType = cls.getComponentType();
			Object objs = Array.newInstance(componentType, size);
			for (int i = 0; i < size; i++) {
				Array.set(objs, i, componentType.isPrimitive() ? getArgObject(componentType, jsonArray.get(i))
						: componentType.cast(jsonArray.get(i)));
			}
			return objs;
		}
		// Every other type, including boxed parameters and maps, passes unchanged, leaving invoke
		// to reject mismatches.
		return obj;
	}

}
