package dravedor.erp.layers.sys.tables;

import java.math.BigDecimal;

/**
 * 测试表T4Extra（test resources got/T4Extra.xml）的记录类，如设计器生成
 */
public class T4Extra extends dravedor.erp.gotmodel.table.DravedorRecord {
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

	final public static String __EntityName = "T4Extra";
	final public static String _Code = "Code";
	final public static String _Qty = "Qty";
}
