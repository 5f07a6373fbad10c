package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层定位器
 */
public interface LayerLocator {
	/**
	 * @return 层的部署根目录，其下为各层目录（或.lyr层包）以及app、plg、ext目录
	 */
	File getLayersRoot();
}
