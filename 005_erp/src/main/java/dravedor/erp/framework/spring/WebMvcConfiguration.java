/*
 * Adjusts Spring MVC on top of the delegating configuration: redirect views skip the context path,
 * WebExceptionResolver goes first among exception resolvers, and an authorization interceptor and
 * a logging interceptor cover every path. A UTF-8 string converter goes ahead of the defaults, the
 * project's own request-mapping subclass is used, and uploads use lazy multipart parsing. The
 * @Import adds the web component classes chosen by WebMvcImportSelector.
 */
package dravedor.erp.framework.spring;

import java.nio.charset.Charset;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.DelegatingWebMvcConfiguration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.handler.MappedInterceptor;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

@Configuration
@Import(WebMvcImportSelector.class)
public class WebMvcConfiguration extends DelegatingWebMvcConfiguration {

	/**
	 * 注册{@link InternalResourceViewResolver}，重定向不使用上下文相对路径
	 */
	@Override
	public void configureViewResolvers(ViewResolverRegistry registry) {
		InternalResourceViewResolver viewResolver = new InternalResourceViewResolver();
		// With this off, "redirect:/x" goes to "/x" instead of "/context/x". Calling super
		// afterwards lets delegate configurers add their view resolvers after this one.
		viewResolver.setRedirectContextRelative(false);
		registry.viewResolver(viewResolver);
		super.configureViewResolvers(registry);
	}

	public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
		// Index 0 makes it the first resolver consulted. Because the list is then non-empty,
		// Spring does not add its default exception resolvers.
		exceptionResolvers.add(0, new WebExceptionResolver());
	}

	protected void addInterceptors(InterceptorRegistry registry) {
		WebAuthorizeInterceptor authorizeInterceptor = new WebAuthorizeInterceptor();
		registry.addInterceptor(new MappedInterceptor(new String[] { "/**" }, authorizeInterceptor));
		registry.addInterceptor(new MappedInterceptor(new String[] { "/**" }, new WebLogging()));
	}

	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		// 优先走这个UTF-8的字符串转换器
		StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter(Charset.forName("UTF-8"));
		// extendMessageConverters runs after the defaults are in the list, so index 0 puts this
		// converter ahead of the default string converter, whose default charset is ISO-8859-1.
		converters.add(0, stringHttpMessageConverter);
		super.extendMessageConverters(converters);
	}

	protected RequestMappingHandlerMapping createRequestMappingHandlerMapping() {
		// Replaces Spring's default handler mapping, with the constructor flag passed as given.
		return new WebMvcRequestMappingHandlerMapping(true);
	}

	/**
	 * The bean name "multipartResolver" is what DispatcherServlet looks up to find the resolver.
	 */
	@Bean
	public MultipartResolver multipartResolver() {
		// 延迟解析：上传由FileUpLoadManager自行读取请求内容
		StandardServletMultipartResolver multipartResolver = new StandardServletMultipartResolver();
		multipartResolver.setResolveLazily(true);
		return multipartResolver;
	}
}
