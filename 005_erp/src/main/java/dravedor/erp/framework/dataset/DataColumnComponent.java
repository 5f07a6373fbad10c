/*
 * Column of component type that also records an array item name and a string size. It defaults to
 * an empty string and a display length of 20, and keeps the base Left alignment.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class DataColumnComponent extends DataColumn {

	private String arrayItemName;
	private int stringSize;

	DataColumnComponent(String columnName, String arrayItemName) {
		super(columnName);
		
		this.arrayItemName = arrayItemName;
		setDisplayLength(20);
	}

	public String getArrayItemName() {
		return arrayItemName;
	}

	public int getStringSize() {
		return stringSize;
	}

	public void setStringSize(int stringSize) {
		this.stringSize = stringSize;
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeComponent;
	}

	@Override
	public Object getDefaultValue() {
		return "";
	}

}
