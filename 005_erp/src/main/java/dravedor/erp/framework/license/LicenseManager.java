/*
 * Holds one framework license, created lazily on the first request and replaced with a new
 * instance on every reload. Each reload also logs a warning, and both methods share the class
 * lock.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.logging.Logger;

/**
 * 框架许可管理
 */
public final class LicenseManager {
	private static Logger log = Logger.getLogger(LicenseManager.class);

	private static DravedorLicense frameworkLicense;

	public static synchronized DravedorLicense getFrameworkLicense() {
		if (frameworkLicense == null) {
			reloadFrameworkLicense();
		}
		return frameworkLicense;
	}

	/**
	 * 重新加载框架许可
	 */
	public static synchronized void reloadFrameworkLicense() {
		frameworkLicense = new DravedorLicense();
		log.warn("未找到DravedorERP框架许可");
	}
}
