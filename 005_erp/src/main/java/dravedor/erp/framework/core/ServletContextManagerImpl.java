/*
 * Holds the ServletContext passed in at construction and returns it on every call.
 */
package dravedor.erp.framework.core;

import javax.servlet.ServletContext;

public class ServletContextManagerImpl implements ServletContextManager {
	private final ServletContext servletContext;

	public ServletContextManagerImpl(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}
}
