package dravedor.gdt.code;

/**
 * 代码提示时方法调用的接收者类型
 */
public enum InvokeType {
	/** 层级类的实例，如newInstance()的结果或层级类型的变量 */
	Instance,
	/** 层级类的工具对象，即util()的结果 */
	Util,
	/** 其它 */
	Other
}
