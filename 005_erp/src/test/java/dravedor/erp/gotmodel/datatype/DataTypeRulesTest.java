/*
 * Checks the value rules of field types. DravedorString.formatValue applies a string field's Trim,
 * ChangeCase and StringSize properties, DravedorDecimal rounds to its number of decimals, and
 * DataTypeHelper.cast turns strings into typed values or type defaults. The string fields are
 * built from inline table XML by Dom4jTableParser, so the properties under test go through the
 * same parsing as model files.
 */
package dravedor.erp.gotmodel.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.Dom4jTableParser;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * 字段值的规范化与字符串转换规则
 */
public class DataTypeRulesTest {

	/**
	 * Wraps the extra Property elements in a table with exactly one String field, parses it, and
	 * returns that field cast to TableFieldString; the caller's properties follow AllowEdit inside
	 * the field's Properties.
	 */
	private static TableFieldString stringField(String properties) throws Exception {
		String xml = "<Table id=\"30004009\" name=\"RulesTable\"><Properties><Property><Name>RecordCM</Name><Value>None</Value></Property>"
				+ "<Property><Name>TableType</Name><Value>Normal</Value></Property></Properties><TableFields>"
				+ "<TableField id=\"3\" name=\"Code\" type=\"String\"><Properties><Property><Name>AllowEdit</Name><Value>Yes</Value></Property>"
				+ properties + "</Properties></TableField></TableFields></Table>";
		GOT_Table table = new Dom4jTableParser().parser(DocumentHelper.parseText(xml).getRootElement());
		return (TableFieldString) table.getTableFields().get(0);
	}

	private static String property(String name, String value) {
		// The name and value are inserted without escaping, so they must not contain XML markup.
		return "<Property><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	@Test
	public void stringIsTrimmedAndCasedBeforeItsSizeIsChecked() throws Exception {
		// The order is trim, then upper-case, then the size check: " abcde " trims to 5
		// characters, equal to the limit of 5, and passes, while "abcdef" has 6 and is refused.
		TableFieldString upper = stringField(property("StringSize", "5") + property("Trim", "true") + property("ChangeCase", "Upper"));
		assertEquals("AB1", DravedorString.formatValue(upper, "  ab1  "));
		assertEquals("ABCDE", DravedorString.formatValue(upper, " abcde "));
		assertThrows(ERPException.class, () -> DravedorString.formatValue(upper, "abcdef"));
		// A null value becomes an empty string, not null.
		assertEquals("", DravedorString.formatValue(upper, null));

		// Without Trim, leading spaces stay and count toward the size: " ab" is 3 characters and
		// passes at the limit of 3, while " abc" is 4 and fails with both lengths in the message.
		TableFieldString plain = stringField(property("StringSize", "3"));
		assertEquals(" ab", DravedorString.formatValue(plain, " ab"));
		ERPException e = assertThrows(ERPException.class, () -> DravedorString.formatValue(plain, " abc"));
		assertEquals("值【 abc】长度4超过最大长度3", e.getMessage());
	}

	@Test
	public void decimalRoundsHalfUpToItsDecimalsAndEmptyIsZero() {
		// HALF_UP rounding turns 2.345 into 2.35, where HALF_EVEN would give 2.34. Because
		// BigDecimal.equals compares scale, these asserts also check that null becomes 0.00 at
		// scale 2 and that an empty decimals string keeps the value's own scale of 3.
		assertEquals(new BigDecimal("2.35"), new DravedorDecimal(new BigDecimal("2.345"), "2").getValue());
		assertEquals(new BigDecimal("0.00"), new DravedorDecimal(null, "2").getValue());
		assertEquals(new BigDecimal("2.345"), new DravedorDecimal(new BigDecimal("2.345"), "").getValue());
	}

	@Test
	public void castFromStringGivesTypeDefaultsForEmptyAndRefusesBadValues() {
		// A blank " " counts as empty and gives the type default, 0L for Long and BigDecimal.ZERO
		// for Decimal.
		assertEquals(0L, DataTypeHelper.cast(DravedorDataType.TypeLong, " ", true, true));
		assertEquals(BigDecimal.ZERO, DataTypeHelper.cast(DravedorDataType.TypeDecimal, null, true, true));
		// assertSame requires the empty date to be the very dateNull instance, so callers may test
		// for an empty date by identity.
		assertSame(SysDateHelper.dateNull(), DataTypeHelper.cast(DravedorDataType.TypeDate, "", true, true));
		assertEquals(true, DataTypeHelper.cast(DravedorDataType.TypeBoolean, "1", true, true));
		// Surrounding spaces are ignored when parsing numbers: " 12 " gives 12L.
		assertEquals(12L, DataTypeHelper.cast(DravedorDataType.TypeLong, " 12 ", true, true));
		assertEquals(Date.valueOf("2024-02-29"), DataTypeHelper.cast(DravedorDataType.TypeDate, "2024-02-29", true, true));
		assertEquals(Timestamp.valueOf("2024-02-29 13:45:10"), DataTypeHelper.cast(DravedorDataType.TypeDateTime, "2024-02-29 13:45:10", true, true));

		// With the last flag false, an unparsable value falls back to the type default; with it
		// true, the same input throws an ERPException that names the value and the target type.
		assertEquals(0L, DataTypeHelper.cast(DravedorDataType.TypeLong, "abc", true, false));
		ERPException e = assertThrows(ERPException.class, () -> DataTypeHelper.cast(DravedorDataType.TypeLong, "abc", true, true));
		assertEquals("值【abc】不能转换为Long类型", e.getMessage());
		// 不存在的日期不顺延为其他日期
		assertThrows(ERPException.class, () -> DataTypeHelper.cast(DravedorDataType.TypeDate, "2023-02-29", true, true));
		// Time fields out of range (hour 25, minute 61) are refused rather than rolled into the
		// next day.
		assertThrows(ERPException.class, () -> DataTypeHelper.cast(DravedorDataType.TypeDateTime, "2024-01-05 25:61:00", true, true));
	}
}
