/*
 * Classifies a changed attribute name or Property name as High, Low or Normal by checking it
 * against fixed name lists.
 */
package dravedor.designer.compare.result;

import java.util.Arrays;
import java.util.List;

/**
 * 变更的影响级别：High影响数据库结构、生成代码或引用关系，Low只是记录信息，其余为Normal
 */
public enum Grade {
	High, Normal, Low;

	private static final List<String> HIGH_ATTRIBUTES = Arrays.asList("id", "name", "type");
	private static final List<String> LOW_ATTRIBUTES = Arrays.asList("version", "nextInnerId", "createdLayer", "modifiedLayer");
	private static final List<String> HIGH_PROPERTIES = Arrays.asList("Extends", "Table", "Field", "FieldGroup",
			"RefDataType", "StringSize", "NumOfDecimals", "NotNull", "Unique", "ArrayItem", "DataSource", "TableType");
	private static final List<String> LOW_PROPERTIES = Arrays.asList("CreatedDate", "CreatedTime", "CreatedBy",
			"ModifiedDate", "ModifiedTime", "ModifiedBy", "Label", "HelpText");

	public static Grade getAttributeGrade(String key) {
		// The High list is checked first, so a name in both lists would come out High. Matching is
		// case-sensitive: "Label" is Low but "label" is Normal. A null name is Normal.
		return HIGH_ATTRIBUTES.contains(key) ? High : LOW_ATTRIBUTES.contains(key) ? Low : Normal;
	}

	public static Grade getPropertyGrade(String name) {
		return HIGH_PROPERTIES.contains(name) ? High : LOW_PROPERTIES.contains(name) ? Low : Normal;
	}
}
