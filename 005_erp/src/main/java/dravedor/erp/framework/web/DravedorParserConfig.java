/*
 * A fastjson ParserConfig that maps java.sql Date, Time and Timestamp to a shared deserializer.
 * That deserializer parses the next value, takes its string form and passes it to the matching
 * helper's valueOf.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Type;
import java.util.function.Function;

/**
 * 反序列化配置：日期、时间、日期时间由字符串转换，空字符串转换为对应的空值
 */
public class DravedorParserConfig extends ParserConfig {

	public DravedorParserConfig() {
		// Registration happens in the constructor, so every instance of this config carries all
		// three mappings.
		putDeserializer(java.sql.Date.class, new StringValueDeserializer(SysDateHelper::valueOf));
		putDeserializer(java.sql.Time.class, new StringValueDeserializer(SysTimeHelper::valueOf));
		putDeserializer(java.sql.Timestamp.class, new StringValueDeserializer(SysDateTimeHelper::valueOf));
	}

	/**
	 * Adapts one string-to-object function into a fastjson ObjectDeserializer.
	 */
	private static class StringValueDeserializer implements ObjectDeserializer {
		private final Function<String, Object> converter;

		StringValueDeserializer(Function<String, Object> converter) {
			this.converter = converter;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
			// parse() reads a value of any JSON type, so a number token such as 5 reaches the
			// converter as "5".
			Object value = parser.parse();
			// JSON null returns null without calling the converter.
			return value == null ? null : (T) converter.apply(value.toString());
		}

		@Override
		public int getFastMatchToken() {
			// Tells fastjson a string literal is the expected first token for these types.
			return JSONToken.LITERAL_STRING;
		}
	}
}
