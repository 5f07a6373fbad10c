/*
 * Holds a data area's name, its configuration file and its running status. The configuration is
 * parsed on the first getConfiguration call and reused afterwards.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;

import java.io.File;

/**
 * 数据区：一个独立的数据库，配置文件为config/dataArea/dataArea.&lt;名称&gt;.xml
 */
public class DataArea {
	private final String name;
	private final File configurationFile;
	private Configuration configuration;
	/**
	 * volatile, so a status set by one thread is seen by readers without locking. It starts as
	 * Uninitialized.
	 */
	private volatile DataAreaRunningStatus runningStatus = DataAreaRunningStatus.Uninitialized;

	DataArea(String name, File configurationFile) {
		this.name = name;
		this.configurationFile = configurationFile;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return 数据区配置，其hibernate-configuration节为完整的Hibernate配置
	 */
	public synchronized Configuration getConfiguration() {
		// The method is synchronized, so concurrent first calls build the Configuration only once.
		if (configuration == null) {
			configuration = new Configuration(configurationFile);
		}
		return configuration;
	}

	public DataAreaRunningStatus getRunningStatus() {
		return runningStatus;
	}

	void setRunningStatus(DataAreaRunningStatus runningStatus) {
		this.runningStatus = runningStatus;
	}
}
