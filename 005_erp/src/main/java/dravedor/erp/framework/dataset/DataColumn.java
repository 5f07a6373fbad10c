/*
 * Abstract base for a dataset column that holds its name and display metadata: label, visibility,
 * help text, display length, alignment, and table and data-source field ids. Each subclass
 * supplies the data type and default value, and sets its own alignment and display length in its
 * constructor.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

import org.apache.commons.lang.StringUtils;

public abstract class DataColumn {

	/**
	 * Fixed at construction, never blank, and has no setter.
	 */
	private String name;
	private String label;
	private boolean visible = true;
	private String helpText;
	/**
	 * Zero until a subclass constructor or a caller sets it.
	 */
	private int displayLength;
	/**
	 * Left unless a subclass changes it: date, date-time and enum columns are centered, while
	 * decimal and long columns are right-aligned.
	 */
	private Alignment alignment = Alignment.Left;
	private String tableFieldId;
	private String dataSourceFieldId;

	protected DataColumn(String name) {
		if(StringUtils.isBlank(name))
			throw new ERPException(ERPExceptionType.ERROR, "DataColumn名称不允许为空");
		
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}
	
	public int getDisplayLength() {
		return displayLength;
	}

	public void setDisplayLength(int displayLength) {
		this.displayLength = displayLength;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public String getTableFieldId() {
		return tableFieldId;
	}

	public void setTableFieldId(String tableFieldId) {
		this.tableFieldId = tableFieldId;
	}

	public String getDataSourceFieldId() {
		return dataSourceFieldId;
	}

	public void setDataSourceFieldId(String dataSourceFieldId) {
		this.dataSourceFieldId = dataSourceFieldId;
	}

	public abstract DravedorDataType getDataType();

	public abstract Object getDefaultValue();

}
