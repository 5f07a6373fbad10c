/*
 * Date column, centered with display length 12. Its display pattern starts as yyyy-MM-dd, and its
 * default value is SysDateHelper's null date.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysDateHelper;

public class DataColumnDate extends DataColumn {

	private String displayFormat = "yyyy-MM-dd";

	DataColumnDate(String name) {
		super(name);
		
		setAlignment(Alignment.Center);
		setDisplayLength(12);
	}

	public String getDisplayFormat() {
		return displayFormat;
	}

	public void setDisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeDate;
	}

	@Override
	public Object getDefaultValue() {
		return SysDateHelper.dateNull();
	}

}
