/*
 * A named group of columns inside a partitioned table. The constructor fixes the name, rejecting
 * blank names and names that contain '$', and sets the label to the name until setLabel changes
 * it. Subclasses add columns through addDataColumn, which keeps names unique. Callers look columns
 * up by name or read them as a read-only list.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * 该类是数据集合的一个区块，它包括多个不同的数据字段（DataColumn）
 */

public class DataSection {

	private String name;   //数据区块名称
	private String label;  //数据区块显示名称
	
	private List<DataColumn> dataColumns = new ArrayList<DataColumn>();  //数据区块的数据字段
	
	/**
	 * 数据区块的构造函数
	 * @param name
	 */
	DataSection(String name) {
		//数据区块的名称不允许为空
		if(StringUtils.isBlank(name)) {
			throw new ERPException(ERPExceptionType.ERROR, "数据区块名称不允许为空");
		}
		
		//数据区块名称中不包含$字符
		if(name.contains("$")) {
			// Keeping '$' out means a key such as "head$qty" from PartitionDataRow.getCellValues
			// splits at its first '$' into the section and the column.
			throw new ERPException(ERPExceptionType.ERROR, "数据区块名称不允许包含$字符");
		}
		
		this.name = name;
		this.label = name;
	}
	
	/**
	 * 获取数据区块名称
	 * @return String
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * 获取数据区块显示名称
	 * @return String
	 */
	public String getLabel() {
		return this.label;
	}
	
	/**
	 * 设置数据区块显示名称
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * 根据数据字段名称获取数据区块中的数据字段
	 * @param columnName
	 * @return Optional<DataColumn>
	 */
	public Optional<DataColumn> getDataColumn(String columnName) {
		// Linear scan with case-sensitive equals; the first match wins, though addDataColumn keeps
		// names unique.
		return dataColumns.stream()
					.filter(dataColumn -> dataColumn.getName().equals(columnName)).findFirst();
	}
	
	/**
	 * 获取数据区块中的所有数据字段
	 * @return List<DataColumn>
	 */
	public List<DataColumn> getDataColumns() {
		// Read-only view, so callers see later additions but cannot add columns through it.
		return Collections.unmodifiableList(dataColumns);
	}
	
	/**
	 * 添加数据区块中的数据字段
	 * @param dataColumn
	 */
	protected void addDataColumn(DataColumn dataColumn) {
		//数据区块中已存在名称相同的数据字段
		if(getDataColumn(dataColumn.getName()).isPresent()) {
			// The duplicate check runs before the add, so a rejected column leaves the list
			// unchanged.
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), dataColumn.getName()));
		}
		
		this.dataColumns.add(dataColumn);
	}
	
	
}
