/*
 * A container of named tables, each unique by name within the set. Tables are only added through
 * the two create methods. Each one rejects a name already used by either kind of table, then
 * builds the table, appends it and returns it for further setup. Each set gets a random UUID
 * string as its id when it is constructed.
 */
package dravedor.erp.framework.dataset;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * 该类是数据集合，它包含多个不同的数据表（DataTable）
 */

public class DataSet {

	private String id; 			//数据集合的id

	private List<DataTable> dataTables = new ArrayList<DataTable>();  //数据集合中定义的数据表

	public DataSet() {
		this.id = UUID.randomUUID().toString();
	}

	/**
	 * 获取数据集合的id
	 * @return String
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * 获取数据集合中定义的所有数据表
	 * @return List<DataTable>
	 */
	public List<DataTable> getDataTables() {
		return Collections.unmodifiableList(dataTables);
	}

	/**
	 * 根据数据表的名称获取数据表
	 * @param dataTableName
	 * @return Optional<DataTable>
	 */
	public Optional<DataTable> getDataTable(String dataTableName) {
		// Searches both kinds of table by exact name and returns empty when no table matches.
		return dataTables.stream()
						.filter(dataTable -> dataTable.getName().equals(dataTableName)).findFirst();
	}

	/**
	 * 创建简单数据表（GeneralDataTable）
	 * @return GeneralDataTable
	 */
	public GeneralDataTable createSimpleDateTable(String dataTableName) {
		//不允许创建重复的数据表
		Optional<DataTable> optional = getDataTable(dataTableName);
		if(optional.isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据表【%s】已存在，不允许重复添加", dataTableName));
		}

		// The GeneralDataTable constructor throws ERPException for a blank name, so nothing is
		// added in that case.
		GeneralDataTable dataTable = new GeneralDataTable(dataTableName);
		this.dataTables.add(dataTable);

		return dataTable;
	}

	/**
	 * 创建拆分区块数据表（PartitionDataTable）
	 * @param dataTableName
	 * @return PartitionDataTable
	 */
	public PartitionDataTable createSimplePartitionDataTable(String dataTableName) {
		//不允许创建重复的数据表
		Optional<DataTable> optional = getDataTable(dataTableName);
		if(optional.isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据表【%s】已存在，不允许重复添加", dataTableName));
		}

		// Same order as above: duplicate check, then construction, then append.
		PartitionDataTable dataTable = new PartitionDataTable(dataTableName);
		this.dataTables.add(dataTable);

		return dataTable;
	}

}
