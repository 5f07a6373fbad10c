/*
 * Date-time column, centered with display length 24. Its display pattern starts as yyyy-MM-dd
 * HH:mm:ss, and its default value is SysDateTimeHelper's null date-time.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;

public class DataColumnDateTime extends DataColumn {

	private String displayFormat = "yyyy-MM-dd HH:mm:ss";

	DataColumnDateTime(String name) {
		super(name);
		
		setAlignment(Alignment.Center);
		// The default pattern renders 19 characters, which fits within this width of 24.
		setDisplayLength(24);
	}

	public String getDisplayFormat() {
		return displayFormat;
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeDateTime;
	}

	public void setDisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}

	@Override
	public Object getDefaultValue() {
		return SysDateTimeHelper.dateTimeNull();
	}

}
