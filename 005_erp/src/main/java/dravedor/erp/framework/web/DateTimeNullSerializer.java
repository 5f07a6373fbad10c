/*
 * A fastjson serializer that writes an empty JSON string in place of whatever value it is given.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 空日期、空时间、空日期时间序列化为空字符串
 */
public class DateTimeNullSerializer implements ObjectSerializer {

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
			throws IOException {
		// The value itself is never inspected, so the output is always "".
		serializer.write("");
	}
}
