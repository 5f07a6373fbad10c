/*
 * A flat table made of an ordered list of typed columns and a list of rows built against them.
 * Each create...DataColumn method rejects a name already present, then constructs the column, sets
 * its label, appends it and returns it for further setup. createDataRow fills cells only from the
 * columns that exist at that moment. A row made earlier therefore has no cell for a later column
 * until setCellValue creates one. Each remove method changes only its own list. The id is a random
 * UUID.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * 该类是普通的数据表，其中的数据包含多个不同的数据列
 */

public final class GeneralDataTable implements DataTable {

	private String id; 			  //数据表的id
	private String name;		  //数据表名称
	private String label;		  //数据表显示名称

	private List<DataColumn> dataColumns = new ArrayList<DataColumn>();  //数据表中 的数据列

	private List<GeneralDataRow> dataRows = new ArrayList<GeneralDataRow>();  //数据表中 的数据行

	GeneralDataTable(String name) {
		//数据表名称不允许为空
		if(StringUtils.isBlank(name)) {
			// Only blankness is checked here; DataSet separately rejects duplicate table names.
			throw new ERPException(ERPExceptionType.ERROR, "数据表名称不允许为空");
		}

		this.id = UUID.randomUUID().toString();
		this.name = name;
		// The label starts equal to the name; setLabel changes only the displayed text, and
		// lookups keep using the name.
		this.label = name;
	}

	/**
	 * 获取数据表ID
	 * @return String
	 */
	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * 获取数据表名称
	 * @return String
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * 获取数据表显示名称
	 * @return String
	 */
	@Override
	public String getLabel() {
		return this.label;
	}

	/**
	 * 设置数据表显示名称
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 创建数据表中的数据列
	 * @param columnName
	 * @param label
	 * @param stringSize
	 * @return DataColumnString
	 */
	public DataColumnString createStringDataColumn(String columnName, String label, int stringSize) {
		//数据表中已存在名称相同的数据列
		if(getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}

		// The duplicate check runs first, so a rejected name creates no column; the create methods
		// below repeat this pattern with their own column type.
		DataColumnString dataColumn = new DataColumnString(columnName, stringSize);
		dataColumn.setLabel(label);

		this.dataColumns.add(dataColumn);

		return dataColumn;
	}

	public DataColumnLong createLongDataColumn(String columnName, String label) {
		//数据表中已存在名称相同的数据列
		if(getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}

		DataColumnLong dataColumn = new DataColumnLong(columnName);
		dataColumn.setLabel(label);

		this.dataColumns.add(dataColumn);

		return dataColumn;
	}

	public DataColumnDecimal createDecimalDataColumn(String columnName, String label, int numOfDecimals) {
		//数据表中已存在名称相同的数据列
		if(getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}

		// numOfDecimals passes to DataColumnDecimal without any check here.
		DataColumnDecimal dataColumn = new DataColumnDecimal(columnName, numOfDecimals);
		dataColumn.setLabel(label);

		this.dataColumns.add(dataColumn);

		return dataColumn;
	}

	public DataColumnDate createDateDataColumn(String columnName, String label) {
		//数据表中已存在名称相同的数据列
		if(getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}

		DataColumnDate dataColumn = new DataColumnDate(columnName);
		dataColumn.setLabel(label);

		this.dataColumns.add(dataColumn);

		return dataColumn;
	}

	public DataColumnTime createTimeDataColumn(String columnName, String label) {
		//数据表中已存在名称相同的数据列
		if(getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}

		// The DataColumnTime constructor itself centres the column and sets its display length to
		// 12.
		DataColumnTime dataColumn = new DataColumnTime(columnName);
		dataColumn.setLabel(label);

		this.dataColumns.add(dataColumn);

		return dataColumn;
	}


	public DataColumnDateTime createDateTimeDataColumn(String columnName, String label) {
		//数据表中已存在名称相同的数据列
		if(getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}

		DataColumnDateTime dataColumn = new DataColumnDateTime(columnName);
		dataColumn.setLabel(label);

		this.dataColumns.add(dataColumn);

		return dataColumn;
	}

	public DataColumnBoolean createBooleanDataColumn(String columnName, String label) {
		//数据表中已存在名称相同的数据列
		if(getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}

		DataColumnBoolean dataColumn = new DataColumnBoolean(columnName);
		dataColumn.setLabel(label);

		this.dataColumns.add(dataColumn);

		return dataColumn;
	}

	public DataColumnEnum createEnumDataColumn(String columnName, String label, Map<String, Integer> enumItems) {
		//数据表中已存在名称相同的数据列
		if(getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}

		// enumItems passes to DataColumnEnum without any check here.
		DataColumnEnum dataColumn = new DataColumnEnum(columnName, enumItems);
		dataColumn.setLabel(label);

		this.dataColumns.add(dataColumn);

		return dataColumn;
	}

	/**
	 * 根据数据列名称获取数据表中的数据列
	 * @param columnName
	 * @return Optional<DataColumn>
	 */
	public Optional<DataColumn> getDataColumn(String columnName) {
		// Case-sensitive linear scan; because the create methods keep names unique, at most one
		// column matches.
		return dataColumns.stream()
					.filter(dataColumn -> dataColumn.getName().equals(columnName)).findFirst();
	}

	/**
	 * 获取数据表中的所有数据列
	 * @return List<DataColumn>
	 */
	public List<DataColumn> getDataColumns() {
		// Read-only view, so callers see later additions but must add columns through the create
		// methods.
		return Collections.unmodifiableList(dataColumns);
	}


	public void removeDataColumn(String dataColumnName) {
		Optional<DataColumn> dataColumnOptional = this.getDataColumn(dataColumnName);
		if(dataColumnOptional.isPresent()) {
			DataColumn dataColumn = dataColumnOptional.get();
			// Only the column definition is removed. Rows already built keep their cell for it,
			// and DataCell.getDataColumn on that cell then throws ERPException. An unknown name is
			// ignored.
			dataColumns.remove(dataColumn);
		}
	}

	/**
	 * 获取数据表中的所有数据行
	 * @return List<GeneralDataRow>
	 */
	public List<GeneralDataRow> getDataRows() {
		return Collections.unmodifiableList(dataRows);
	}

	/**
	 * 创建默认数据行，在创建数据行时其各单元格将自动填充默认值
	 * @return GeneralDataRow
	 */
	public GeneralDataRow createDataRow() {
		//创建数据行
		GeneralDataRow dataRow = new GeneralDataRow(this);
		// The row's cells already hold the column defaults when it is appended.
		this.dataRows.add(dataRow);

		return dataRow;
	}

	/**
	 * 创建数据行，并同时设置对应数据列的值
	 * @param rowData
	 * @return GeneralDataRow
	 */
	public GeneralDataRow createDataRow(Map<String, Object> rowData) {
		//创建数据行
		GeneralDataRow dataRow = this.createDataRow();

		//设置数据列的值
		if(rowData != null) {
			// Example: {"qty": 5} overwrites the qty default with 5. An unknown key throws
			// ERPException after the row is already in dataRows, and entries applied before it
			// stay. A null map leaves only the defaults.
			rowData.entrySet().forEach(entry -> dataRow.setCellValue(entry.getKey(), entry.getValue()));
		}

		return dataRow;
	}

	public void removeDataRow(GeneralDataRow dataRow) {
		// Removes the first entry equal to dataRow and ignores a row that is not in the table.
		this.dataRows.remove(dataRow);
	}




}
