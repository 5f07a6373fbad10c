/*
 * Changes how duplicate request mappings register when layerOverride is on. If the existing
 * handler's class is a superclass of the new one, the old mapping is removed and the subclass
 * registers. If the new handler's class is the superclass, it is skipped. Unrelated classes fall
 * through to normal registration and its conflict check.
 */
package dravedor.erp.framework.spring;

import java.lang.reflect.Method;

import org.springframework.util.ClassUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 请求映射：允许上层控制器覆盖下层控制器。两个处理器映射相同时，若一个的类继承另一个的类，保留子类（上层）的处理器，
 * 而不是报映射冲突
 */
public class WebMvcRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
	private final boolean layerOverride;

	/**
	 * @param layerOverride 是否允许上层控制器覆盖下层控制器的映射
	 */
	public WebMvcRequestMappingHandlerMapping(boolean layerOverride) {
		this.layerOverride = layerOverride;
	}

	@Override
	protected void registerHandlerMethod(Object handler, Method method, RequestMappingInfo mapping) {
		if (layerOverride) {
			HandlerMethod existing = getHandlerMethods().get(mapping);
			// A handler may arrive as a bean name, so its type is looked up in the application
			// context. getUserClass strips CGLIB proxy subclasses before the comparison. For
			// example, if BaseController and CustomController extends BaseController both map /x,
			// CustomController wins in either registration order.
			Class<?> handlerType = handler instanceof String ? obtainApplicationContext().getType((String) handler)
					: handler.getClass();
			if (existing != null && handlerType != null) {
				Class<?> userType = ClassUtils.getUserClass(handlerType);
				if (existing.getBeanType() != userType && existing.getBeanType().isAssignableFrom(userType)) {
					unregisterMapping(mapping);
				} else if (existing.getBeanType() != userType && userType.isAssignableFrom(existing.getBeanType())) {
					return;
				}
			}
		}
		super.registerHandlerMethod(handler, method, mapping);
	}
}
