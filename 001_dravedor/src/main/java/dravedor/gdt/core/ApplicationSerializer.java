package dravedor.gdt.core;

import java.io.File;

/**
 * @Description: 打包服务
 */
public interface ApplicationSerializer {

	/**
	 * 固化应用程序包，并确保依赖的方案也打包
	 * @param appId
	 * @param appVersion
	 * @return 打包获得的文件
	 */
	File packApplication(String appId, String appVersion);
}
