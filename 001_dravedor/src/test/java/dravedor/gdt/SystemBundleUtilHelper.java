/*
 * Answers every FrameworkUtil.getBundle lookup with the system bundle, and with an empty result
 * until EclipseRuntime.start sets it.
 */
package dravedor.gdt;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * 类路径中的类都算作系统包的类（FrameworkUtil.getBundle），Eclipse运行时的服务调用由此取得BundleContext；
 * 由META-INF/services登记，EclipseRuntime启动框架后生效
 */
public class SystemBundleUtilHelper implements FrameworkUtilHelper {
	/**
	 * Volatile so threads other than the one that set it see the value.
	 */
	static volatile Bundle systemBundle;

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		return Optional.ofNullable(systemBundle);
	}
}
