/*
 * Gives access to the web application's ServletContext.
 */
package dravedor.erp.framework.core;

import javax.servlet.ServletContext;

/**
 * 持有Web应用的ServletContext
 */
public interface ServletContextManager {
	ServletContext getServletContext();
}
