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

	/**
	 * @return 各层服务端源码工程的根目录：&lt;工启根目录&gt;/Project/Server/LayerProject
	 */
	File getLayersSourceRoot();

	/**
	 * @return 层的GOT模型目录：&lt;层模型目录&gt;/got
	 */
	File getLayerGOTDir(String layerName);

	/**
	 * @return 层的服务端源码根目录：&lt;层源码工程根目录&gt;/layer_&lt;层名&gt;
	 */
	File getLayerSourceRootDir(String layerName);

	/**
	 * @return 层的服务端源码目录（包dravedor.erp.layers.&lt;层名&gt;）
	 */
	File getLayerSourceDir(String layerName);

	/**
	 * @return 层的客户端源码根目录：&lt;工启根目录&gt;/Project/Client/LayerProject/src/layer_&lt;层名&gt;
	 */
	File getLayerClientSourceRootDir(String layerName);

	/**
	 * @return 层的客户端源码目录
	 */
	File getLayerClientSourceDir(String layerName);

	/**
	 * @return 层编译后的类文件目录：&lt;层二进制目录&gt;/classes
	 */
	File getLayerClassesDir(String layerName);

	/**
	 * @return 层依赖的第三方库目录：&lt;层二进制目录&gt;/lib
	 */
	File getLayerLibDir(String layerName);
}
