package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;

import java.io.File;

/**
 * 运行环境：工启目录结构与主配置
 */
public interface DravedorEnvironment {
	/**
	 * @return 工启根目录
	 */
	File getDravedorDir();

	/**
	 * @return Web应用目录
	 */
	File getContainerDir();

	/**
	 * @return Web应用的WEB-INF目录
	 */
	File getBaseDir();

	/**
	 * @return 资源目录
	 */
	File getResourceDir();

	/**
	 * @return 临时目录
	 */
	File getTmpDir();

	/**
	 * @return 服务端公共库目录
	 */
	File getLibDir();

	/**
	 * @return 主配置（config/Config.xml）
	 */
	Configuration getConfiguration();
}
