/*
 * Enumerates the data types that a GOT table field or Component item may have.
 */
package info.dravedor.got;

/**
 * GOT表字段的数据类型
 */
public enum GOTDataType {
	String, Long, Decimal, Date, Time, DateTime, Boolean, Enum, Clob, Blob, Component
}
