/*
 * A fastjson serializer that writes BigDecimal values as plain digits and writes null as JSON
 * null.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * 小数按普通数字格式序列化，不使用科学计数法
 */
public class DecimalSerializer implements ObjectSerializer {

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
			throws IOException {
		if (object == null) {
			serializer.writeNull();
		} else {
			// The digits go straight to the writer without quotes, so they stay a JSON number; for
			// example, 1E+3 is written as 1000. Any non-BigDecimal value throws
			// ClassCastException.
			serializer.getWriter().write(((BigDecimal) object).toPlainString());
		}
	}
}
