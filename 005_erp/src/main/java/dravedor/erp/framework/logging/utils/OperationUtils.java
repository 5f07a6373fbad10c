/*
 * Translates form-operation identifiers such as doRecordSave into Chinese display names for
 * logging. The lookup table is filled once by the static initializer when the class loads. After
 * that it is only read, so concurrent calls to getOperationName see the complete table.
 */
package dravedor.erp.framework.logging.utils;

import java.util.HashMap;
import java.util.Map;

public final class OperationUtils {
	/**
	 * Keys are operation IDs and values are display names; the map is written only during class
	 * initialization.
	 */
	private static final Map<String, String> operationNames = new HashMap<>();

	static {
		operationNames.put("doBeforeInit", "表单初始化前");
		operationNames.put("doAfterInit", "表单初始化后");
		operationNames.put("doRecordNew", "新建记录");
		operationNames.put("doRecordSave", "保存记录");
		operationNames.put("doRecordDelete", "删除记录");
		operationNames.put("doRecordRestore", "还原记录");
		operationNames.put("doFieldModified", "修改字段");
		operationNames.put("doExecuteQuery", "查询");
		operationNames.put("doLookup", "查找");
		operationNames.put("doLookupRefresh", "刷新查找");
		operationNames.put("doLookupSelect", "查找选择");
		operationNames.put("doOpenLookup", "打开查找");
		operationNames.put("doButtonOK", "按钮确定");
		operationNames.put("doDialog", "对话框");
		operationNames.put("doTabPageChanged", "切换标签页");
		operationNames.put("doModifiedEditor", "修改编辑器");
		operationNames.put("doActiveRecord", "激活记录");
		operationNames.put("doMainForm", "打开主表单");
		operationNames.put("doAttachmentUpload", "上传附件");
		operationNames.put("doAttachmentDelete", "删除附件");
		operationNames.put("doAttachmentRename", "重命名附件");
		operationNames.put("doDataTip", "数据提示");
		operationNames.put("doFormClosing", "表单关闭前");
		operationNames.put("doFormClosed", "表单关闭后");
	}

	/**
	 * 表单操作的中文名称，未知操作返回操作ID本身
	 */
	public static String getOperationName(String operationId) {
		// An unknown ID falls back to the ID itself, so "doCustomAction" returns "doCustomAction".
		// A null ID yields null, because HashMap accepts a null key lookup.
		return operationNames.getOrDefault(operationId, operationId);
	}
}
