/*
 * Turns the control values a dialog submits into an insertion-ordered map from control name to
 * value. Values that come with a dataType and a string value are converted through DataTypeHelper.
 */
package dravedor.erp.gotmodel.form.dialog;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 对话框提交的控件值。客户端提交控件名称到值的Map，或{name, value, dataType}的列表；
 * 带dataType（String、Long、Decimal、Date等）的字符串值转换为对应类型
 */
public class DialogValues {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DialogValues(Object argObject) {
		if (argObject instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) argObject).entrySet()) {
				Object value = entry.getValue();
				// Keys become strings through String.valueOf; a value that is itself a Map goes
				// through typedValue.
				values.put(String.valueOf(entry.getKey()), value instanceof Map ? typedValue((Map<?, ?>) value) : value);
			}
		} else if (argObject instanceof Collection) {
			for (Object item : (Collection<?>) argObject) {
				// Every list item must be a Map with a non-null "name". If a name repeats, the
				// later item overwrites the earlier one.
				if (!(item instanceof Map) || ((Map<?, ?>) item).get("name") == null) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("无效的对话框控件值：%s", item));
				}
				values.put(String.valueOf(((Map<?, ?>) item).get("name")), typedValue((Map<?, ?>) item));
			}
		} else if (argObject != null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的对话框值：%s", argObject));
		}
	}

	/**
	 * A map without a "value" key is returned whole. Non-string values, and values whose dataType
	 * is missing or gives no enum, are returned unchanged. Only a string or null value with a
	 * known dataType is cast.
	 */
	private static Object typedValue(Map<?, ?> item) {
		if (!item.containsKey("value")) {
			return item;
		}
		Object value = item.get("value");
		DravedorDataType dataType = item.get("dataType") == null ? null : DravedorDataType.getEnum(String.valueOf(item.get("dataType")));
		if (dataType == null || !(value == null || value instanceof String)) {
			return value;
		}
		return DataTypeHelper.cast(dataType, (String) value, false, true);
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
