/*
 * Extends the session with two concurrent sets: table types that require locked reads, and keys of
 * records already read with a lock. DAOHelper.findByRecId consults isTypeForUpdate when it decides
 * whether to lock, and shouldInstanceForUpdate combines both sets to allow an update.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DravedorSession;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.StatelessSession;

/**
 * GOT模型使用的DravedorSession：登记需加排他锁查询的表类型，及已加锁读取、允许更新的记录
 */
public class GOTDravedorSession extends DravedorSession {

	private final Set<Class<?>> typesForUpdate = ConcurrentHashMap.newKeySet();

	private final Set<String> instancesForUpdate = ConcurrentHashMap.newKeySet();

	public GOTDravedorSession() {
	}

	/**
	 * 登记表类型：此后该类型的记录需加排他锁读取后才允许更新、删除
	 */
	public void registerTypeForUpdate(Class<?> type) {
		typesForUpdate.add(type);
	}

	public void unregisterTypeForUpdate(Class<?> type) {
		typesForUpdate.remove(type);
	}

	/**
	 * @return 表类型（或其父类）是否已登记为需加锁读取
	 */
	public boolean isTypeForUpdate(Class<?> type) {
		// Subclasses match too, so registering a base table class covers every subtype.
		return typesForUpdate.stream().anyMatch(registered -> registered.isAssignableFrom(type));
	}

	/**
	 * 登记已加排他锁读取的记录
	 */
	public void registerInstanceForUpdate(DravedorRecord record) {
		instancesForUpdate.add(instanceKey(record));
	}

	/**
	 * @return 记录是否允许更新：所属类型未登记加锁读取，或记录已加锁读取
	 */
	public boolean shouldInstanceForUpdate(DravedorRecord record) {
		return !isTypeForUpdate(record.getClass()) || instancesForUpdate.contains(instanceKey(record));
	}

	/**
	 * 数据访问对象使用的Hibernate StatelessSession
	 */
	StatelessSession statelessSession() {
		return getHibernateStatelessSession();
	}

	private static String instanceKey(DravedorRecord record) {
		// Class name plus RecId, e.g. a.b.Customer#42, so equal ids in different tables never
		// collide.
		return record.getClass().getName() + "#" + record.getRecId();
	}
}
