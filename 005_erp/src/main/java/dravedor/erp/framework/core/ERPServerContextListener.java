/*
 * Ties the server lifecycle to the servlet container: context start hands the ServletContext to
 * ERPServer.start, and context shutdown calls ERPServer.stop.
 */
package dravedor.erp.framework.core;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Web应用启动时启动DravedorERP，关闭时停止
 */
public class ERPServerContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ERPServer.start(sce.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		ERPServer.stop();
	}
}
