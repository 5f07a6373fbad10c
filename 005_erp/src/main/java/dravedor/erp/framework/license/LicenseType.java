package dravedor.erp.framework.license;

/**
 * 许可类型
 */
public enum LicenseType {
	/** 未安装许可 */
	None,
	/** 开发许可 */
	Dev
}
