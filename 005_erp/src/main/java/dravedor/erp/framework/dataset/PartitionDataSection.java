/*
 * A section of a partitioned table through which callers define typed columns. Each create method
 * builds the column, sets its label and passes it to addDataColumn. addDataColumn throws
 * ERPException if the section already has that name; otherwise the new column is returned for
 * further setup. PartitionDataRow reads these columns when it fills its default cells.
 */
package dravedor.erp.framework.dataset;

import java.util.Map;

/**
 * 该类是数据表的一个数据区块（PartitionDataTable中）
 */

public class PartitionDataSection extends DataSection {

	PartitionDataSection(String name) {
		// The DataSection constructor enforces the name rules: the name must not be blank and must
		// not contain '$'.
		super(name);
	}

	public DataColumnString createStringDataColumn(String columnName, String label, int stringSize) {

		// The column is built before the duplicate check, so a rejected name simply discards it;
		// the other create methods follow the same order.
		DataColumnString dataColumn = new DataColumnString(columnName, stringSize);
		dataColumn.setLabel(label);

		this.addDataColumn(dataColumn);

		return dataColumn;
	}

	public DataColumnLong createLongDataColumn(String columnName, String label) {

		DataColumnLong dataColumn = new DataColumnLong(columnName);
		dataColumn.setLabel(label);

		this.addDataColumn(dataColumn);

		return dataColumn;
	}

	public DataColumnDecimal createDecimalDataColumn(String columnName, String label, int numOfDecimals) {

		// numOfDecimals passes to DataColumnDecimal without any check here.
		DataColumnDecimal dataColumn = new DataColumnDecimal(columnName, numOfDecimals);
		dataColumn.setLabel(label);

		this.addDataColumn(dataColumn);

		return dataColumn;
	}

	public DataColumnDate createDateDataColumn(String columnName, String label) {

		DataColumnDate dataColumn = new DataColumnDate(columnName);
		dataColumn.setLabel(label);

		this.addDataColumn(dataColumn);

		return dataColumn;
	}

	public DataColumnTime createTimeDataColumn(String columnName, String label) {

		DataColumnTime dataColumn = new DataColumnTime(columnName);
		dataColumn.setLabel(label);

		this.addDataColumn(dataColumn);

		return dataColumn;
	}

	public DataColumnDateTime createDateTimeDataColumn(String columnName, String label) {

		DataColumnDateTime dataColumn = new DataColumnDateTime(columnName);
		dataColumn.setLabel(label);

		this.addDataColumn(dataColumn);

		return dataColumn;
	}

	public DataColumnBoolean createBooleanDataColumn(String columnName, String label) {

		DataColumnBoolean dataColumn = new DataColumnBoolean(columnName);
		dataColumn.setLabel(label);

		this.addDataColumn(dataColumn);

		return dataColumn;
	}

	public DataColumnEnum createEnumDataColumn(String columnName, String label, Map<String, Integer> enumItems) {

		// enumItems passes to DataColumnEnum without any check here.
		DataColumnEnum dataColumn = new DataColumnEnum(columnName, enumItems);
		dataColumn.setLabel(label);

		this.addDataColumn(dataColumn);

		return dataColumn;
	}


}
