/*
 * Long integer column, right-aligned with display length 8, carrying show-zero and
 * thousands-separator flags that both start false.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnLong extends DataColumn {

	/**
	 * 是否显示零值
	 */
	private boolean showZero;
	/**
	 * 是否使用千分位
	 */
	private boolean thousandSeperator;

	DataColumnLong(String name) {
		super(name);
		
		setAlignment(Alignment.Right);
		setDisplayLength(8);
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

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeLong;
	}

	@Override
	public Object getDefaultValue() {
		// The literal 0 is boxed as an Integer.
		return 0;
	}


}
