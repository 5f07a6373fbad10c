/*
 * Data type with no properties of its own. Its DravedorDataType is whatever the parser stored, and
 * it is null until set.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * <p>描述：无特有属性的数据类型（Long、Date、Time、DateTime、Boolean、Enum、Clob、Blob），类型取自DataType的type属性</p>
 */
public class GOT_DataTypeSimple extends GOT_DataType {

	DravedorDataType dravedorDataType;

	@Override
	public DravedorDataType getDravedorDataType() {
		return dravedorDataType;
	}
}
