package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.core.WebSocketModel;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * 在Web应用中注册Spring MVC的DispatcherServlet（映射/erp/*，Web应用根目录下的前端文件仍由容器提供）和WebSocket端点。
 * DispatcherServlet不设multipart配置，上传请求的内容由FileUpLoadManager读取。
 * 须在Web应用启动过程中（ServletContextListener.contextInitialized内）调用
 */
public class WebManagerImpl implements WebManager {
	private static Logger log = Logger.getLogger(WebManagerImpl.class);

	private static final String SERVLET_NAME = "DravedorERP";
	private static final String SERVLET_MAPPING = "/erp/*";

	/**
	 * Kept so destroy can close it; it stays null when initialize returned early.
	 */
	private AnnotationConfigWebApplicationContext webApplicationContext;

	@Override
	public void initialize() {
		ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
		if (servletContext == null) {
			log.warn("没有Web应用，不启动Spring MVC和WebSocket");
			return;
		}
		webApplicationContext = new AnnotationConfigWebApplicationContext();
		// Bean and configuration classes are resolved through the current layer's class loader.
		webApplicationContext.setClassLoader(ClassUtils.getCurrentLayerClassLoader());
		webApplicationContext.setServletContext(servletContext);
		webApplicationContext.register(WebMvcConfiguration.class);
		// refresh creates the beans before the servlet is registered, so the DispatcherServlet
		// receives a context that has already started.
		webApplicationContext.refresh();

		ServletRegistration.Dynamic registration = servletContext.addServlet(SERVLET_NAME,
				new DispatcherServlet(webApplicationContext));
		// addServlet returns null when a servlet with this name already exists; the refreshed
		// context is then left without a mapping.
		if (registration == null) {
			log.warn(String.format("Web应用中已存在Servlet【%s】，未注册Spring MVC", SERVLET_NAME));
		} else {
			// Load-on-startup 1 makes the container initialize the servlet at deployment instead
			// of on the first request.
			registration.setLoadOnStartup(1);
			registration.addMapping(SERVLET_MAPPING);
			log.info(String.format("Spring MVC已注册：%s%s", servletContext.getContextPath(), SERVLET_MAPPING));
		}

		// The container's WebSocket ServerContainer is looked up under this attribute name. The
		// instanceof check also handles a null result.
		Object serverContainer = servletContext.getAttribute(ServerContainer.class.getName());
		if (serverContainer instanceof ServerContainer) {
			try {
				((ServerContainer) serverContainer).addEndpoint(WebSocketModel.class);
				log.info("WebSocket端点/websocket_erp已注册");
			} catch (DeploymentException e) {
				log.warn("注册WebSocket端点/websocket_erp错误", e);
			}
		} else {
			log.warn("Web容器不支持WebSocket，未注册/websocket_erp");
		}
	}

	@Override
	public void destroy() {
		if (webApplicationContext != null && webApplicationContext.isActive()) {
			webApplicationContext.close();
		}
		// Reset to null so a second destroy does nothing.
		webApplicationContext = null;
	}
}
