/*
 * Decimal column that stores a decimal count and a separate display precision, zero and
 * thousands-separator flags, currency type and symbol, and a percentage flag. It is right-aligned
 * with display length 11 and defaults to BigDecimal.ZERO.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

import java.math.BigDecimal;

public class DataColumnDecimal extends DataColumn {

	/**
	 * 是否显示零值
	 */
	private boolean showZero;
	/**
	 * 是否使用千分位
	 */
	private boolean thousandSeperator;

	/**
	 * Both counts start at the constructor argument but are set separately afterwards. For
	 * example, constructing with 4 and then calling setDisplayDecimals(2) leaves numOfDecimals at
	 * 4.
	 */
	private int numOfDecimals;
	private int displayDecimals;

	public enum CurrencySymbol {
		None, RMB, Dollar
	};

	public enum CurrencyType {
		None, Currency, Account
	};

	private CurrencyType currencyType = CurrencyType.None;
	private CurrencySymbol currencySymbol = CurrencySymbol.None;

	private boolean percentage = false;

	DataColumnDecimal(String name, int numOfDecimals) {
		super(name);
		
		// Zero decimals is allowed; a negative count throws an ERROR before any field is set.
		if (numOfDecimals < 0)
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的小数位数：%s", numOfDecimals));

		this.numOfDecimals = numOfDecimals;
		this.displayDecimals = numOfDecimals;

		// Starts true here, unlike DataColumnLong, where showZero keeps its false default.
		showZero = true;
		
		setAlignment(Alignment.Right);
		setDisplayLength(11);
	}

	public boolean isShowZero() {
		return showZero;
	}

	public void setShowZero(boolean showZero) {
		this.showZero = showZero;
	}

	public boolean isThousandSeperator() {
		return thousandSeperator;
	}

	public void setThousandSeperator(boolean thousandSeperator) {
		this.thousandSeperator = thousandSeperator;
	}

	public int getNumOfDecimals() {
		return numOfDecimals;
	}

	public void setNumOfDecimals(int numOfDecimals) {
		this.numOfDecimals = numOfDecimals;
	}

	public int getDisplayDecimals() {
		return displayDecimals;
	}

	public void setDisplayDecimals(int displayDecimals) {
		this.displayDecimals = displayDecimals;
	}

	public CurrencyType getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(CurrencyType currencyType) {
		this.currencyType = currencyType;
	}

	public CurrencySymbol getCurrencySymbol() {
		return currencySymbol;
	}

	public void setCurrencySymbol(CurrencySymbol currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public boolean isPercentage() {
		return percentage;
	}

	public void setPercentage(boolean percentage) {
		this.percentage = percentage;
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeDecimal;
	}

	@Override
	public Object getDefaultValue() {
		return BigDecimal.ZERO;
	}

}
