/*
 * 登录（用户认证）服务的替身（stub）：真正的用户和密码保存在框架以外的登录服务中，这里无法得到。
 * 作为对象容器扩展登记为UserSessionService，会话的创建由框架的UserSessionServiceImpl完成，
 * 它只认证用{@link #addAccount}登记过的账号；没有登记任何账号，所以任何登录都被拒绝。只有测试自己的调用登记账号。
 */
package signin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ObjectContainerExtensionLoader;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.services.UserSessionServiceImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignInStandIn extends UserSessionServiceImpl implements ObjectContainerExtensionLoader.Extension {
	private static final Map<String, String> passwords = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> userGroups = new ConcurrentHashMap<>();

	/**
	 * 登记数据区中的账号（只供测试调用）
	 */
	public static void addAccount(String dataArea, String userId, String password, String... groups) {
		passwords.put(dataArea + "/" + userId, password);
		userGroups.put(dataArea + "/" + userId, Arrays.asList(groups));
	}

	@Override
	public void registerObjects() {
		ObjectContainer.registerInstance(UserSessionService.class, this);
	}

	@Override
	protected List<String> signIn(String userId, String password, String dataArea) {
		String account = dataArea + "/" + userId;
		if (password == null || !password.equals(passwords.get(account))) {
			throw new LoginFailException(String.format("数据区【%s】中用户【%s】不存在或密码错误", dataArea, userId), null);
		}
		return userGroups.get(account);
	}
}
