package dravedor.erp.framework.tools;

import org.apache.commons.lang.StringUtils;

public final class StringHelper {

	public static String lowerFirst(String value) {
		return StringUtils.uncapitalize(value);
	}

	public static String upperFirst(String value) {
		return StringUtils.capitalize(value);
	}
}
