/*
 * Decimal data type whose decimal count may be inherited. getNumOfDecimals follows the Extends
 * chain while the value is -1: for example, -1 extending a decimal type with 4 returns 4. A -1
 * whose parent is not a decimal type is returned as is.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * <p>描述：小数数据类型</p>
 */
public class GOT_DataTypeDecimal extends GOT_DataType {

	/**
	 * 小数位数，-1表示取继承的数据类型的小数位数
	 */
	int numOfDecimals;

	GOT_Property_RoundOff roundOff;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeDecimal;
	}

	public int getNumOfDecimals() {
		if (numOfDecimals == -1 && getExtendsEntity() instanceof GOT_DataTypeDecimal) {
			return ((GOT_DataTypeDecimal) getExtendsEntity()).getNumOfDecimals();
		}
		return numOfDecimals;
	}
}
