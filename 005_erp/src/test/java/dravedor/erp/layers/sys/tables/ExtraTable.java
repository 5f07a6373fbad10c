/*
 * Record class for the ExtraTable test table, with a string Code and a decimal Qty. Each setter
 * stores whatever the base record's format method returns for that field-name constant and value.
 */
package dravedor.erp.layers.sys.tables;

import java.math.BigDecimal;

/**
 * 测试表ExtraTable（test resources got/ExtraTable.xml）的记录类，如设计器生成
 */
public class ExtraTable extends dravedor.erp.gotmodel.table.DravedorRecord {
	private String code;
	private BigDecimal qty;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = this.doFormat_String(_Code, code);
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = this.doFormat_Decimal(_Qty, qty);
	}

	final public static String __EntityName = "ExtraTable";
	final public static String _Code = "Code";
	final public static String _Qty = "Qty";
}
