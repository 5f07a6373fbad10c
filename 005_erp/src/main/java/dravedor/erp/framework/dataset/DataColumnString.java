/*
 * A text column that keeps its maximum string size, shows 20 characters wide by default and starts
 * every new cell as an empty string.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class DataColumnString extends DataColumn {

	private int stringSize;

	DataColumnString(String name, int stringSize) {
		super(name);
		this.stringSize = stringSize;
		this.setDisplayLength(20);
	}

	public int getStringSize() {
		return stringSize;
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeString;
	}

	@Override
	public Object getDefaultValue() {
		return "";
	}

}
