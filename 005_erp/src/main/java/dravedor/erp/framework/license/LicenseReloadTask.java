/*
 * Runnable whose run reloads the framework license through LicenseManager.
 */
package dravedor.erp.framework.license;

/**
 * 定时重新加载框架许可
 */
public class LicenseReloadTask implements Runnable {

	@Override
	public void run() {
		LicenseManager.reloadFrameworkLicense();
	}
}
