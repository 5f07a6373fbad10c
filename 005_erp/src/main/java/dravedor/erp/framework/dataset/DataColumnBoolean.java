/*
 * Boolean data column: centered, display length 6, fixed true and false labels, and a default
 * value of false.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnBoolean extends DataColumn {

	private final String textTrue = "是";
	private final String textFalse = "否";

	/**
	 * Package-private, so columns of this type are created only from inside this package.
	 */
	DataColumnBoolean(String name) {
		super(name);

		setAlignment(Alignment.Center);
		setDisplayLength(6);
	}

	public String getTextTrue() {
		return textTrue;
	}

	public String getTextFalse() {
		return textFalse;
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeBoolean;
	}

	@Override
	public Object getDefaultValue() {
		// Autoboxed to Boolean.FALSE.
		return false;
	}
}
