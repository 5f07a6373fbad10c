/*
 * Spring MVC interceptor that sets the incoming request as the thread's HttpContext before the
 * handler runs and clears it when the request completes.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.HttpContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 把Web请求及其HttpSession中登录的用户会话绑定到处理线程，请求结束后清除
 */
public class WebAuthorizeInterceptor implements HandlerInterceptor {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		HttpContext.setCurrent(request);
		// Always returns true, so every request continues to its handler.
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) {
		// Spring calls afterCompletion even when the handler threw, so a pooled thread does not
		// keep a stale request context.
		HttpContext.clear();
	}
}
