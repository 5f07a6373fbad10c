package dravedor.gdt.designer.service.modify;

/**
 * 升级差异的处理级别
 */
public enum ModifyLevel {
	/** 必须升级 */
	Must,
	/** 冲突，无法升级 */
	Cannot,
	/** 仅提示，不修改 */
	Notify
}
