/*
 * Static helpers that run HQL through the thread's GOT session, which DAOImpl.currentSession
 * returns or throws for when none is bound. findByRecId reads one record by id, locking it with
 * UPGRADE when the caller asks or the session lists its type, and then marks it updatable. The
 * list, property and single-result helpers build their queries through the two createQuery
 * overloads, which bind positional or named parameters. getRecordList instead hands paging to the
 * current data area's DAO. The list size limit is read from configuration once and cached.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.hibernate.MappingUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.LockMode;
import org.hibernate.Query;

/**
 * 在当前DravedorSession中执行HQL查询的辅助方法
 */
public final class DAOHelper {
	/**
	 * Null until getMaxListSize first reads the configuration; the synchronized getter keeps that
	 * read to once.
	 */
	private static Integer maxListSize;

	/**
	 * @return 一次查询返回的最大行数：general-configuration的dravedor.framework.query.max_list_size，默认10000
	 */
	public static synchronized int getMaxListSize() {
		if (maxListSize == null) {
			String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("general-configuration")
					.getProperty("dravedor.framework.query.max_list_size");
			// A blank or missing property gives 10000, and " 500 " gives 500 after trim. A
			// non-numeric value throws from Integer.valueOf and leaves the cache null, so the next
			// call reads it again.
			maxListSize = StringUtils.isNotBlank(value) ? Integer.valueOf(value.trim()) : 10000;
		}
		return maxListSize;
	}

	public static <T extends DravedorRecord> T findByRecId(Class<?> tableClass, long recId) {
		return findByRecId(tableClass, recId, false);
	}

	/**
	 * 按RecId读取记录
	 * 
	 * @param forUpdate 是否加排他锁读取（所属类型已登记加锁读取时总是加锁），加锁读取的记录允许更新
	 * @return 记录，不存在时为null
	 */
	@SuppressWarnings("unchecked")
	public static <T extends DravedorRecord> T findByRecId(Class<?> tableClass, long recId, boolean forUpdate) {
		GOTDravedorSession session = DAOImpl.currentSession();
		// Locking is forced when the type or a registered supertype is on the session's list, so
		// such records are never read unlocked here.
		boolean lock = forUpdate || session.isTypeForUpdate(tableClass);
		Query query = session.getQuery(String.format("from %s t where t.RecId = :recId",
				MappingUtils.getMappingEntityName((Class<? extends DravedorRecord>) tableClass)));
		query.setLong("recId", recId);
		if (lock) {
			query.setLockMode("t", LockMode.UPGRADE);
		}
		T record = (T) query.uniqueResult();
		// Only a record read under a lock is flagged updatable; an id with no row returns null
		// without the flag.
		if (record != null && lock) {
			record.enableForUpdate();
		}
		return record;
	}

	public static <T> List<T> getRecordList(Class<?> tableClass, String hql) {
		return getRecordList(tableClass, hql, new HashMap<>(), 0, 0);
	}

	/**
	 * @param tableClass 记录类型，用于调用方确定返回的元素类型
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getRecordList(Class<?> tableClass, String hql, Map<String, Object> params, int firstResult, int maxResults) {
		return (List<T>) DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(hql, params, firstResult, maxResults);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> getPropertiesList(String hql, Object[] params) {
		return createQuery(hql, params).list();
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> getPropertiesList(String hql, Map<String, Object> params) {
		return createQuery(hql, params).list();
	}

	/**
	 * @return 第一行结果，没有结果时为null
	 */
	public static Object getFirstResult(String hql, Map<String, Object> params) {
		// Capped at one row, so unlike getUniqueResult several matches are not an error and the
		// first row in HQL order is returned.
		List<?> list = createQuery(hql, params).setMaxResults(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	public static Object getUniqueResult(String hql, Object[] params) {
		return createQuery(hql, params).uniqueResult();
	}

	public static Object getUniqueResult(String hql, Map<String, Object> params) {
		return createQuery(hql, params).uniqueResult();
	}

	/**
	 * 创建带位置参数（?）的查询
	 */
	static Query createQuery(String hql, Object[] params) {
		Query query = DAOImpl.currentSession().getQuery(hql);
		// Parameters bind from position 0 in array order; a null array binds nothing.
		for (int i = 0; params != null && i < params.length; i++) {
			query.setParameter(i, params[i]);
		}
		return query;
	}

	/**
	 * 创建带命名参数的查询，集合或数组参数按列表参数设置
	 */
	static Query createQuery(String hql, Map<String, Object> params) {
		Query query = DAOImpl.currentSession().getQuery(hql);
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				Object value = param.getValue();
				// Collections and arrays go through setParameterList so that an HQL in (:ids)
				// expands to every element; a null value falls through to setParameter.
				if (value instanceof Collection) {
					query.setParameterList(param.getKey(), (Collection<?>) value);
				} else if (value instanceof Object[]) {
					query.setParameterList(param.getKey(), (Object[]) value);
				} else {
					query.setParameter(param.getKey(), value);
				}
			}
		}
		return query;
	}
}
