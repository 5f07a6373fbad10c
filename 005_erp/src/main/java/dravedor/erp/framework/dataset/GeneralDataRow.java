/*
 * One row of a GeneralDataTable, held as a list of cells keyed by column name. On construction it
 * writes each column's default value into a cell, in the table's column order. setCellValue later
 * overwrites a cell or appends one, and rejects names the table does not define. getCellValue
 * folds a missing cell and a null value into an empty Optional.
 */
package dravedor.erp.framework.dataset;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * 该类是数据表中的结构性数据行，需配合其对应的GeneralDataTable一起使用
 */

public class GeneralDataRow implements DataRow {
	
	private GeneralDataTable dataTable;
	
	/**
	 * A cell holds only the column name, so getDataColumn resolves the column against the table on
	 * each call and throws once the table no longer has that column.
	 */
	public class DataCell {
		private String columnName;  //数据列名称
		private Object value;       //单元格的数值
		
		private DataCell(String columnName, Object value) {
			this.columnName = columnName;
			this.value = value;
		}
		
		/**
		 * 获取单元格的数据列
		 * @return DataColumn
		 */
		public DataColumn getDataColumn() {
			Optional<DataColumn> dataColumn = GeneralDataRow.this.dataTable.getDataColumn(columnName);
			if(!dataColumn.isPresent()) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("数据表【%s】中不存在数据列【%s】", GeneralDataRow.this.dataTable.getLabel(), columnName));
			}
			
			return dataColumn.get();
		}
		
		/**
		 * 获取单元格的数值
		 * @return Object
		 */
		public Object getValue() {
			return value;
		}
	}
	
	private List<DataCell> rowData = new ArrayList<DataCell>();  //记录一行中各数据列的值

	GeneralDataRow(GeneralDataTable dataTable) {
		// setCellValue and DataCell.getDataColumn resolve names through this table, so a row
		// cannot exist without one.
		Objects.requireNonNull(dataTable, "数据行对应数据表不允许为空");
		
		this.dataTable = dataTable;
		
		this.initDataRow();
	}
	
	/**
	 * 初始化数据行
	 */
	private void initDataRow() {
		//初始化各单元格默认值
		dataTable.getDataColumns()
			.forEach(dataColumn -> this.setCellValue(dataColumn.getName(), dataColumn.getDefaultValue()) );
	}
	
	/**
	 * 获取数据行中单元格的数值
	 * @param columnName: 数据列名称
	 * @return Optional<Object>
	 */
	public Optional<Object> getCellValue(String columnName) {
		// Example: a cell set to null and a column added to the table after this row was built
		// both give Optional.empty().
		Optional<DataCell> optional = this.rowData.stream()
				.filter(cellValue -> ((DataCell)cellValue).columnName.equals(columnName)).findFirst();
		
		if(optional.isPresent()) {
			DataCell dataCell = optional.get();
			if(dataCell.getValue() != null)
				return Optional.of(dataCell.getValue());
		}
		
		return Optional.empty();
	}
	
	/**
	 * 获取数据行中的所有单元格
	 * @return List<DataCell>
	 */
	public List<DataCell> getDataCells() {
		return Collections.unmodifiableList(this.rowData);
	}
	
	/**
	 * 设置数据行中单元格的数值
	 * @param columnName: 数据列名称; value: 要设置的数值
	 */
	public void setCellValue(String columnName, Object value) {
		//确定当前单元格对应的数据列
		Optional<DataColumn> dataColumn = dataTable.getDataColumn(columnName);
		if(!dataColumn.isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("数据表【%s】中不存在数据列【%s】", this.dataTable.getLabel(), columnName));
		}		
		Optional<DataCell> optional = this.rowData.stream()
				.filter(cellValue -> ((DataCell)cellValue).columnName.equals(columnName)).findFirst();
		
		//该数据行中单元格之前已设置值，则修改其对应值
		if(optional.isPresent()) {
			// Cells are updated in place, so each column name appears at most once in rowData.
			optional.get().value = value;
		}
		
		//该数据行中单元格之前未设置值，则新增单元格及对应值
		else {
			this.rowData.add(new DataCell(columnName, value));
		}
		
	}
}
