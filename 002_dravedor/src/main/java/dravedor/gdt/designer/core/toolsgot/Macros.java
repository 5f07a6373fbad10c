/*
 * Holds user-facing message strings as static fields. Each error, warning and info text is passed
 * through ML.convert once, when the class is initialized, and three plain status strings sit
 * alongside them.
 */
package dravedor.gdt.designer.core.toolsgot;

/**错误信息常量*/
public class Macros {
	
	public static String ERROR_VALUE_UNLAWFUL = ML.convert("值非法");
	public static String WARNING_DATA_INVALID = ML.convert("数据已失效");
	public static String WARNING_NODE_UNSELECTED = ML.convert("请选中节点再进行操作");
	public static String ERROR_VALUE_NONUNIQUE = ML.convert("重名验证未通过");
	public static String ERROR_VALUE_VALUENOTINLIST = ML.convert("值不在列表中");
	public static String INFO_VALUE_MODIFIEDSUCCESS = ML.convert("修改成功");
	public static String INFO_VALUE_NOTCHANGED = ML.convert("值未改变");
	public static String WARNING_DATA_UNSAVED = ML.convert("数据未保存");
	public static String WARNING_VERSION_ZERO = ML.convert("未能提交：当前版本为0");
	public static String WARNING_PROPERTIES_INVALID = ML.convert("属性值存在错误");
	public static String ERROR_PROPERTIES_NULL = ML.convert("不能为空");
	public static String ERROR_DRAG_COMPONENT = ML.convert("不允许拖入Component类型的节点");
	
	/**信息状态常量*/
	public static String INFO_TRUE = "true";
	/**
	 * These status values are literals that are not run through ML.convert, so code comparing
	 * against them always sees exactly this text.
	 */
	public static String INFO_FALSE = "false";
	public static String INFO_ERROR = "Error";
	
	/**
	 * Operation results and refusals to edit a node, again converted once at class initialization.
	 */
	public static String INFO_OPR_SUCCESS = ML.convert("操作成功");
	public static String INFO_OPR_FAIL = ML.convert("操作失败");
	public static String INFO_OPR_NOT_ALLOW = ML.convert("该节点不允许被编辑");
	public static String INFO_OPR_LAYERLOCK_NOT_ALLOW = ML.convert("该节点已被下层锁定 不能编辑");
	public static String INFO_OPR_LAYERBINARAY_NOT_ALLOW = ML.convert("该层为二进制层 不允许编辑");
}
