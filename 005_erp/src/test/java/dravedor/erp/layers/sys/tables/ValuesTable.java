/*
 * Record class for the ValuesTable test table, with one field for each kind of value: string,
 * decimal, date, time, timestamp, boolean, int, clob text, blob bytes and long. Setters for the
 * object-typed fields store what the base record's doFormat_ method returns. Only Code and Amount
 * pass a field-name constant, and the others pass just the value. The boolean, int and long
 * setters store the value exactly as given.
 */
package dravedor.erp.layers.sys.tables;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * 测试表ValuesTable（test resources got/ValuesTable.xml）的记录类，如设计器生成
 */
public class ValuesTable extends dravedor.erp.gotmodel.table.DravedorRecord {
	private String code;
	private BigDecimal amount;
	private Date docDate;
	private Time docTime;
	private Timestamp stamp;
	private boolean active;
	private int kind;
	private String memo;
	/**
	 * getPicture returns the stored array itself, not a copy, so changes made by a caller reach
	 * the record.
	 */
	private byte[] picture;
	private long counter;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = this.doFormat_String(_Code, code);
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = this.doFormat_Decimal(_Amount, amount);
	}

	public Date getDocDate() {
		return docDate;
	}

	public void setDocDate(Date docDate) {
		this.docDate = this.doFormat_Date(docDate);
	}

	public Time getDocTime() {
		return docTime;
	}

	public void setDocTime(Time docTime) {
		this.docTime = this.doFormat_Time(docTime);
	}

	public Timestamp getStamp() {
		return stamp;
	}

	public void setStamp(Timestamp stamp) {
		this.stamp = this.doFormat_DateTime(stamp);
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = this.doFormat_Clob(memo);
	}

	public byte[] getPicture() {
		return picture;
	}

	public void setPicture(byte[] picture) {
		this.picture = this.doFormat_Blob(picture);
	}

	public long getCounter() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	/**
	 * These are the entity and field names used as keys; Active, Kind and Counter have no constant
	 * here.
	 */
	final public static String __EntityName = "ValuesTable";
	final public static String _Code = "Code";
	final public static String _Amount = "Amount";
	final public static String _DocDate = "DocDate";
	final public static String _DocTime = "DocTime";
	final public static String _Stamp = "Stamp";
	final public static String _Memo = "Memo";
	final public static String _Picture = "Picture";
}
