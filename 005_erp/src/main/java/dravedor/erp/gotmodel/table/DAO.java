package dravedor.erp.gotmodel.table;

import java.util.List;
import java.util.Map;

/**
 * 表记录的数据访问，每个数据区一个实例；在当前DravedorSession中执行
 */
public interface DAO {

	void insertRecord(DravedorRecord record);

	void updateRecord(DravedorRecord record);

	void deleteRecord(DravedorRecord record);

	/**
	 * 执行HQL查询
	 * 
	 * @param params 命名参数
	 * @param firstResult 起始行（从0开始）
	 * @param maxResults 最多返回的行数，不大于0时不限制
	 */
	List<?> getList(String hql, Map<String, Object> params, int firstResult, int maxResults);
}
