/*
 * Turns any exception from a Spring MVC handler into a log entry and a JSON error body with HTTP
 * 500. Non-ERP exceptions are wrapped as ERROR-type ERPExceptions. ERROR-type failures log at
 * error level and all others at warn. The resolver writes the response itself and returns an empty
 * ModelAndView.
 */
package dravedor.erp.framework.spring;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Web请求处理出错时记录日志，并以JSON回答错误：{"success":false,"exceptionType":..,"errorCode":..,"message":..}
 */
public class WebExceptionResolver implements HandlerExceptionResolver {
	private static Logger log = Logger.getLogger(WebExceptionResolver.class);

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) {
		// The wrapper keeps the original exception as its cause and copies its message, which may
		// be null.
		ERPException exception = ex instanceof ERPException ? (ERPException) ex
				: new ERPException(ERPExceptionType.ERROR, ex.getMessage(), ex);
		String message = String.format("Web请求%s处理错误：%s", request.getRequestURI(), exception.getMessage());
		if (exception.getExceptionType() == ERPExceptionType.ERROR) {
			log.error(message, ex);
		} else {
			log.warn(message, ex);
		}
		// The true argument makes the JSONObject ordered, so fields serialize in insertion order:
		// success, exceptionType, errorCode, message.
		JSONObject error = new JSONObject(true);
		error.put("success", false);
		error.put("exceptionType", exception.getExceptionType().name());
		error.put("errorCode", exception.getErrorCode());
		error.put("message", exception.getMessage());
		try {
			// resetBuffer drops any partly written body. If the response is already committed it
			// throws IllegalStateException, which is caught below and only logged.
			response.resetBuffer();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(error.toJSONString());
		} catch (IOException | IllegalStateException e) {
			log.warn("回答Web请求错误信息失败", e);
		}
		// A non-null empty ModelAndView tells Spring the exception is handled and no view is
		// rendered.
		return new ModelAndView();
	}
}
