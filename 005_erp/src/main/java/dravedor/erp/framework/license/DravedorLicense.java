/*
 * License object whose type is always None and whose validate always throws an ERROR-level
 * ERPException.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 框架许可。当前运行环境没有安装许可：校验总是拒绝
 */
public final class DravedorLicense {

	/**
	 * Package-private, so instances come from LicenseManager.
	 */
	DravedorLicense() {
	}

	public LicenseType getLicenseType() {
		return LicenseType.None;
	}

	/**
	 * 校验许可，未通过时抛出异常
	 */
	public void validate() {
		throw new ERPException(ERPExceptionType.ERROR, "未安装DravedorERP框架许可，拒绝提供服务");
	}
}
