package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.Collection;

/**
 * 方案插件定位器：插件放在&lt;方案插件根目录&gt;/&lt;方案名&gt;/下，为插件目录（源码部署）或.plugin插件包（打包部署）
 */
public interface SolutionPluginLocator {
	/**
	 * @return 方案插件根目录
	 */
	File getSolutionPluginsRoot();

	/**
	 * @return 挂在指定方案上的插件目录或插件包，同名时取插件包
	 */
	Collection<File> getSolutionPluginFiles(String solutionName);

	/**
	 * @return 方案插件目录：&lt;方案插件根目录&gt;/&lt;方案名&gt;/&lt;插件名&gt;
	 */
	File getSolutionPluginRootDir(String solutionName, String solutionPluginName);

	/**
	 * @return 方案插件的GOT模型目录
	 */
	File getSolutionPluginGOTDir(String solutionName, String solutionPluginName);

	/**
	 * @return 方案插件的服务端源码根目录：&lt;工启根目录&gt;/Project/Server/LayerProject/plg_&lt;插件名&gt;
	 */
	File getSolutionPluginSourceRootDir(String solutionName, String solutionPluginName);

	/**
	 * @return 方案插件的服务端源码目录（包&lt;插件名&gt;.layers.plg）
	 */
	File getSolutionPluginSourceDir(String solutionName, String solutionPluginName);

	/**
	 * @return 方案插件的客户端源码根目录
	 */
	File getSolutionPluginClientSourceRootDir(String solutionName, String solutionPluginName);

	/**
	 * @return 方案插件的客户端源码目录
	 */
	File getSolutionPluginClientSourceDir(String solutionName, String solutionPluginName);
}
