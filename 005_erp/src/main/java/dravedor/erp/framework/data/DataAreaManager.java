/*
 * Contract for loading the configured data areas, starting and stopping their data access, looking
 * one up by name, and reading the current thread's data area.
 */
package dravedor.erp.framework.data;

import java.util.Collection;

/**
 * 数据区管理：读取config/DataArea.xml中登记的数据区，并初始化、销毁各数据区的数据访问组件
 */
public interface DataAreaManager {

	void initDataAreas();

	void destroyDataAreas();

	/**
	 * @throws dravedor.erp.framework.exception.ERPException 数据区不存在
	 */
	DataArea getDataArea(String name);

	Collection<DataArea> getDataAreas();

	/**
	 * @return 当前线程使用的数据区，没有时为null
	 */
	default String getCurrentDataArea() {
		return DataAreaHelper.getCurrentDataArea();
	}
}
