package dravedor.erp.framework.dataset;

/**
 * 该类是数据表（共有的方法和属性）
 */

public interface DataTable {

	/**
	 * 获取数据表ID
	 * @return String
	 */
	public String getId();

	/**
	 * 获取数据表名称
	 * @return String
	 */
	public String getName();

	/**
	 * 获取数据表显示名称
	 * @return String
	 */
	public String getLabel();
}
