/*
 * Implements DAO on the Hibernate stateless session of the thread's current GOT session. Insert,
 * update and delete reach the session through sessionForWrite, which also requires an open
 * transaction. getList builds its query with DAOHelper.createQuery and applies paging only for
 * positive values.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.List;
import java.util.Map;

import org.hibernate.Query;

/**
 * 基于当前DravedorSession的Hibernate StatelessSession的数据访问；增删改须在事务中执行
 */
public class DAOImpl implements DAO {

	@Override
	public void insertRecord(DravedorRecord record) {
		sessionForWrite().statelessSession().insert(record);
	}

	@Override
	public void updateRecord(DravedorRecord record) {
		sessionForWrite().statelessSession().update(record);
	}

	@Override
	public void deleteRecord(DravedorRecord record) {
		sessionForWrite().statelessSession().delete(record);
	}

	@Override
	public List<?> getList(String hql, Map<String, Object> params, int firstResult, int maxResults) {
		Query query = DAOHelper.createQuery(hql, params);
		// Zero or negative values leave Hibernate's defaults, so getList(hql, params, 0, 0)
		// returns every row.
		if (firstResult > 0) {
			query.setFirstResult(firstResult);
		}
		if (maxResults > 0) {
			query.setMaxResults(maxResults);
		}
		return query.list();
	}

	/**
	 * @return 当前会话，当前会话须已开启事务
	 */
	static GOTDravedorSession currentSession() {
		GOTDravedorSession session = (GOTDravedorSession) ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		// A missing session is reported as a warning-level ERPException here instead of failing
		// later on a null session.
		if (session == null) {
			throw new ERPException(ERPExceptionType.WARN, "当前线程没有DravedorSession，请在DravedorSessionTemplate中访问数据");
		}
		return session;
	}

	private static GOTDravedorSession sessionForWrite() {
		GOTDravedorSession session = currentSession();
		if (!session.existsTransaction()) {
			throw new ERPException(ERPExceptionType.WARN, "数据更新须在事务(ttsbegin/ttscommit)中执行");
		}
		return session;
	}
}
