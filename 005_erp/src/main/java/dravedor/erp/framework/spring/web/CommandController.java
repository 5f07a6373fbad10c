package dravedor.erp.framework.spring.web;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.web.JSONUtils;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 远程调用：POST的JSON命令交{@link ServiceDispatcher}执行，以JSON回答结果。
 * HTTP上下文由{@link dravedor.erp.framework.spring.WebAuthorizeInterceptor}设置，出错时由
 * {@link dravedor.erp.framework.spring.WebExceptionResolver}以JSON回答错误
 */
@RestController
public class CommandController {

	@PostMapping(value = "/command", produces = "application/json;charset=UTF-8")
	public String call(@RequestBody String body) {
		// Parse errors and dispatch errors propagate to the exception resolver, which answers them
		// as JSON.
		Command command = JSONUtils.parseObject(body, Command.class);
		return JSONUtils.toJSONString(ServiceDispatcher.callWithCommand(command));
	}
}
