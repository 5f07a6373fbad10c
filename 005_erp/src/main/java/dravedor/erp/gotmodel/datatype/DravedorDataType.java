/*
 * Lists the field data types, each paired with its type name in the GOT model, and maps a name
 * back to its constant.
 */
package dravedor.erp.gotmodel.datatype;

/**
 * 字段数据类型，值为GOT模型中TableField的type属性
 */
public enum DravedorDataType {
	TypeString("String"), TypeLong("Long"), TypeDecimal("Decimal"), TypeDate("Date"), TypeTime("Time"),
	TypeDateTime("DateTime"), TypeBoolean("Boolean"), TypeEnum("Enum"), TypeClob("Clob"), TypeBlob("Blob"),
	TypeComponent("Component");

	private final String value;

	DravedorDataType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 根据GOT模型中的类型名称获取数据类型，未知类型返回null
	 */
	public static DravedorDataType getEnum(String value) {
		for (DravedorDataType dataType : values()) {
			// Matching is exact and case-sensitive, so a null, unknown or differently cased name
			// yields null.
			if (dataType.value.equals(value)) {
				return dataType;
			}
		}
		return null;
	}
}
