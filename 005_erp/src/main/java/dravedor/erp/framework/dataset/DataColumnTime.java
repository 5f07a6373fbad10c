/*
 * A time-of-day column that centres its values, gives them a display length of 12, formats them
 * with a pattern the caller can replace, and fills new cells with SysTimeHelper.timeNull().
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysTimeHelper;

public class DataColumnTime extends DataColumn {
	/**
	 * The setter accepts any pattern without checking it.
	 */
	private String displayFormat = "HH:mm:ss";  //数据显示格式

	DataColumnTime(String name) {
		super(name);
		this.setAlignment(Alignment.Center);
		this.setDisplayLength(12);
	}

	public String getDisplayFormat() {
		return displayFormat;
	}

	public void setDisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeTime;
	}

	@Override
	public Object getDefaultValue() {
		return SysTimeHelper.timeNull();
	}

}
