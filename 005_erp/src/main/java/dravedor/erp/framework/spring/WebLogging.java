/*
 * Times each Spring MVC request and logs one pipe-separated line. preHandle stamps the start time
 * as a request attribute, and afterCompletion reads it back.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 记录Web请求：方法|路径|状态|耗时（毫秒）|处理器，写入日志dravedor.erp.framework.logging.Web
 */
public class WebLogging implements HandlerInterceptor {
	private static Logger log = Logger.getLogger("dravedor.erp.framework.logging.Web");
	/**
	 * The attribute name is qualified with the class name so it does not collide with other
	 * request attributes.
	 */
	private static final String START_TIME = WebLogging.class.getName() + ".startTime";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		request.setAttribute(START_TIME, System.currentTimeMillis());
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) {
		Long startTime = (Long) request.getAttribute(START_TIME);
		// A request stamped at 1000 and completed at 1250 logs 250. A missing start attribute logs
		// -1.
		long duration = startTime == null ? -1 : System.currentTimeMillis() - startTime;
		log.info(String.format("%s|%s|%s|%s|%s", request.getMethod(), request.getRequestURI(), response.getStatus(),
				duration, handler));
	}
}
