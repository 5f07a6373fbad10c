/*
 * Holds the server's answer for one data source group and fills it by running an HQL query, with
 * optional paging. fillResultByExecuteQuery first gets the total row count. It uses a count query
 * built by getCountHql when it can, and otherwise loads rows and counts them. It then works out
 * the page window and stores the page rows, the page size and the total.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据源组操作结果
 */
public class FormDataSourceGroupResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public String groupAlias;
	/** 结果中各列（或Object[]各元素）对应的数据源别名 */
	public ArrayList<String> aliasList;
	/** 记录或记录列表 */
	public Object dataResult;
	public int recordCounts;
	/** 查询的总记录数 */
	public int maxCounts;
	public boolean autoSaveRecord = true;
	public CommandResult commandResult = new CommandResult();
	/** 行列转置的动态列：数据源别名 -&gt; 聚集列 -&gt; 动态列 */
	public Map<String, Map<String, List<Map<String, Object>>>> dynamicColumns = new HashMap<>();

	/**
	 * 执行查询并填充结果
	 *
	 * @param dataPaging 是否分页
	 * @param startIndex 分页起始行：fromFirst为true时从第一行起算，否则从最后一行倒数
	 * @param isDistinct 查询是否为SELECT DISTINCT，总记录数按DISTINCT计数
	 */
	public void fillResultByExecuteQuery(QueryHqlObject queryObject, boolean dataPaging, int startIndex, int pageSize,
			boolean fromFirst, boolean isDistinct) {
		// The NULL_HQL marker yields an empty list and zero counts without touching the DAO.
		if (QueryHqlObject.NULL_HQL.equals(queryObject.hql)) {
			dataResult = new ArrayList<Object>();
			recordCounts = 0;
			maxCounts = 0;
			return;
		}
		DAO dao = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class);
		int maxListSize = DAOHelper.getMaxListSize();
		String countHql = getCountHql(queryObject.hql, isDistinct);
		List<?> list = null;
		int total;
		if (countHql != null) {
			total = ((Number) DAOHelper.getUniqueResult(countHql, queryObject.params)).intValue();
		} else {
			// 分组查询无法直接计数，取全部结果
			list = dao.getList(queryObject.hql, queryObject.params, 0, maxListSize + 1);
			total = list.size();
		}
		int first = 0;
		int max = total;
		if (dataPaging) {
			// When fromFirst is false, the page counts back from the end. With total 100,
			// startIndex 0 and pageSize 20, first is 80 and max is min(20, 100 - 80) = 20, which
			// gives rows 80 to 99. When fromFirst is true, with total 50, startIndex 40 and
			// pageSize 20, first is 40 and max is min(20, 10) = 10.
			first = fromFirst ? startIndex : Math.max(total - startIndex - pageSize, 0);
			max = Math.max(Math.min(pageSize, (fromFirst ? total : total - startIndex) - first), 0);
		} else if (total > maxListSize) {
			throw new ERPException(ERPExceptionType.WARN, String.format("查询数据记录数【%d】超出限制【%d】", total, maxListSize));
		}
		if (list == null) {
			list = max > 0 ? dao.getList(queryObject.hql, queryObject.params, first, max) : new ArrayList<Object>();
		} else {
			// Both bounds are clamped to total so subList stays valid when the window runs past
			// the rows already loaded.
			list = list.subList(Math.min(first, total), Math.min(first + max, total));
		}
		dataResult = new ArrayList<Object>(list);
		recordCounts = list.size();
		maxCounts = total;
	}

	/**
	 * @return 计数HQL，分组查询或非QueryBuilder生成的HQL返回null
	 */
	private static String getCountHql(String hql, boolean isDistinct) {
		// Returns null for grouped queries and for HQL not shaped as "SELECT … FROM …"; the caller
		// then counts by loading rows. For "SELECT DISTINCT a FROM T a ORDER BY a.x" with
		// isDistinct set, this builds "SELECT count(DISTINCT a) FROM T a". The last ORDER BY is
		// dropped, and without isDistinct the count is count(*).
		int from = hql.indexOf(" FROM ");
		if (!hql.startsWith("SELECT ") || from < 0 || hql.contains(" GROUP BY ")) {
			return null;
		}
		String body = hql.substring(from);
		int orderBy = body.lastIndexOf(" ORDER BY ");
		if (orderBy >= 0) {
			body = body.substring(0, orderBy);
		}
		String select = hql.substring("SELECT ".length(), from).trim();
		return "SELECT count(" + (isDistinct ? select : "*") + ")" + body;
	}
}
