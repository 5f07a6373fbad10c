/*
 * One row of a PartitionDataTable whose values are grouped by section. Each cell carries a section
 * name, a column name and a value, and all cells sit in one list. The constructor fills a default
 * cell for every column of every section, in section order and then column order. setCellValue
 * checks the section and the column against the table before updating or appending a cell, and
 * setCellValues applies a map through it. The two getCellValues variants copy values out into
 * ordered maps.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * 该类是数据表中的数据行，需配合其对应的PartitionDataTable一起使用
 */

public class PartitionDataRow implements DataRow {

	private PartitionDataTable dataTable;

	/**
	 * Cells hold names, not section or column objects, so they stay linked to the table only
	 * through those names.
	 */
	public class DataCell {
		String sectionName;  //数据区块名称
		String columnName;   //数据列名称
		Object value;        //单元格的数值

		DataCell(String sectionName, String columnName, Object value) {
			this.sectionName = sectionName;
			this.columnName = columnName;
			this.value = value;
		}

		public String getSectionName() {
			return sectionName;
		}

		public String getColumnName() {
			return columnName;
		}

		public Object getValue() {
			return value;
		}
	}

	private List<DataCell> rowData = new ArrayList<DataCell>();  //记录一行中各单元格的值

	PartitionDataRow(PartitionDataTable dataTable) {
		// A null table fails here with NullPointerException rather than later inside initDataRow.
		Objects.requireNonNull(dataTable, "数据表不允许为空");

		this.dataTable = dataTable;

		this.initDataRow();
	}

	/**
	 * 初始化数据行
	 */
	private void initDataRow() {
		//初始化各单元格默认值
		this.dataTable.getDataSections()
			.forEach(dataSection ->
				dataSection.getDataColumns()
				.forEach(dataColumn -> this.setCellValue(dataSection.getName(), dataColumn.getName(), dataColumn.getDefaultValue())));
	}

	/**
	 * 获取数据行中指定单元格的数值
	 * @param sectionName
	 * @param columnName
	 * @return Object
	 */
	public Object getCellValue(String sectionName, String columnName) {

		Optional<DataCell> optional = rowData.stream()
			.filter(cellValue -> {
				//该单元格为要查询的单元格
				if(cellValue.sectionName.equals(sectionName) && cellValue.columnName.equals(columnName)) {
					return true;
				}
				else {
					return false;
				}
			}).findFirst();

		// Returns null both for a missing cell and for a cell whose value is null; unlike
		// GeneralDataRow, no Optional is used.
		return optional.isPresent() ? optional.get().value : null;
	}

	/**
	 * 获取数据行中指定数据区块的数值
	 * @param sectionName
	 * @return LinkedHashMap<String, Object>
	 */
	public LinkedHashMap<String, Object> getCellValues(String sectionName) {
		// A new LinkedHashMap is built on each call and keeps the row's cell order; an unknown
		// section name gives an empty map rather than an error.
		LinkedHashMap<String, Object> cellValues = new LinkedHashMap<String, Object>();

		rowData.stream()
			.filter(cellValue -> cellValue.sectionName.equals(sectionName))
			.forEach(cellValue -> {
				cellValues.put(cellValue.columnName, cellValue.value);
			});

		return cellValues;
	}

	/**
	 * 获取数据行中所有区块的数值，键为"区块名称$数据列名称"
	 * @return LinkedHashMap<String, Object>
	 */
	public LinkedHashMap<String, Object> getCellValues() {
		LinkedHashMap<String, Object> cellValues = new LinkedHashMap<String, Object>();

		rowData.stream()
			.forEach(cellValue -> {
				// Example: section "head" and column "qty" become the key "head$qty"; section
				// names cannot contain '$', so the first '$' separates the two parts.
				cellValues.put(String.format("%s$%s", cellValue.sectionName, cellValue.columnName), cellValue.value);
			});

		return cellValues;
	}

	/**
	 * 根据数据区块和数据列的名称设置数据行中单元格的数值
	 * @param sectionName: 数据区块名称
	 * @param columnName: 数据列名称
	 * @param value: 要设置的数值
	 */
	public void setCellValue(String sectionName, String columnName, Object value) {
		//确定数据区块是否存在
		Optional<PartitionDataSection> dataSection = this.dataTable.getDataSection(sectionName);
		// The section is checked before the column, so an unknown section produces the section
		// message.
		if(!dataSection.isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据表【%s】不存在【%s】数据分区", this.dataTable.getLabel(), sectionName));
		}

		//确定当前单元格对应的数据列
		Optional<DataColumn> dataColumn = dataSection.get().getDataColumn(columnName);
		if(!dataColumn.isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据表【%s】数据分区【%s】中不存在【%s】列", this.dataTable.getLabel(), sectionName, columnName));
		}

		//该数据行中单元格之前是否已设置过值
		Optional<DataCell> optional = rowData.stream()
				.filter(cellValue -> {
					//该单元格为要查询的单元格
					if(cellValue.sectionName.equals(sectionName) && cellValue.columnName.equals(columnName)) {
						return true;
					}
					else {
						return false;
					}
				}).findFirst();

		//该数据行中单元格之前已设置值，则修改其对应值
		if(optional.isPresent()) {
			// Updating in place keeps at most one cell for each section and column pair.
			optional.get().value = value;
		}

		//该数据行中单元格之前未设置值，则新增单元格及对应值
		else {
			this.rowData.add(new DataCell(sectionName, columnName, value));
		}
	}

	/**
	 * 根据数据区块的名称设置数据行中多个单元格的数值
	 * @param sectionName: 数据区块名称
	 * @param columnValues: 要设置的数值
	 */
	public void setCellValues(String sectionName, Map<String, Object> columnValues) {
		//确定数据区块是否存在
		Optional<PartitionDataSection> dataSection = this.dataTable.getDataSection(sectionName);
		// The section is checked even when columnValues is null or empty, so an unknown section
		// always throws.
		if(!dataSection.isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据表【%s】不存在【%s】数据分区", this.dataTable.getLabel(), sectionName));
		}

		if(columnValues != null) {
			//循环设置多个单元格的值
			columnValues.entrySet().forEach(entry -> this.setCellValue(sectionName, entry.getKey(), entry.getValue()));
		}
	}
}
