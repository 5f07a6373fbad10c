/*
 * Per-data-area Hibernate session factory. DataAreaManagerImpl registers one implementation under
 * each area's name when initializing the area, and calls close on it when destroying the area.
 */
package dravedor.erp.framework.data;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

/**
 * 数据区的Hibernate会话工厂，可在运行时增删表的映射
 */
public interface DravedorHibernateSessionFactory {

	/**
	 * 重新读取配置和全部表映射，重建SessionFactory
	 */
	void resetSessionFactory();

	void close();

	SessionFactory getSessionFactory();

	Session openSession();

	StatelessSession openStatelessSession();

	/**
	 * 增加或更新表的映射
	 * 
	 * @param tableEntityNames 表实体名称
	 */
	List<String> new_refreshDynamicXML(List<String> tableEntityNames);

	/**
	 * 移除表的映射
	 * 
	 * @param tableEntityNames 表实体名称
	 */
	List<String> new_refreshDynamicRemoveXML(List<String> tableEntityNames);
}
