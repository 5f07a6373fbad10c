/*
 * Wraps fastjson with one shared parser config and one shared serializer config. The static block
 * gives the java.sql date, time and timestamp types fixed formats and sends BigDecimal to
 * DecimalSerializer. It sends the runtime classes of the three helpers' null date and time values
 * to DateTimeNullSerializer.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;

public abstract class JSONUtils {
	private final static DravedorParserConfig parserConfig = new DravedorParserConfig();
	
	private final static SerializeConfig serializeConfig = new SerializeConfig();
	
	static {
		serializeConfig.put(java.sql.Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
		serializeConfig.put(java.sql.Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
		serializeConfig.put(java.sql.Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
		serializeConfig.put(BigDecimal.class, new DecimalSerializer());
		// The key is the runtime class of the object the helper returns, so every instance of that
		// class gets the null serializer.
		serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
		serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
		serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());
	}

	 public static <T> T parseObject(String json, Class<T> type) {
		return JSONObject.parseObject(json, type, parserConfig);
	 } 
	
	 public static String toJSONString(Object obj) {
		 // Repeated references are written in full instead of as $ref, and null map values are
		 // kept in the output.
		 return JSONObject.toJSONString(obj, serializeConfig,  SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
	 }
	 
	 /**
	  * No SerializerFeature is passed here, so fastjson's defaults apply: null map values are
	  * dropped and circular-reference detection stays on.
	  */
	 public static String toJSONString(Object object, SerializeFilter[] serializeFilters) {
		 return JSONObject.toJSONString(object, serializeConfig, serializeFilters);
	 }
}
