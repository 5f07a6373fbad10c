package dravedor.erp.framework.core.extension;

import java.io.File;

/**
 * 方案扩展包定位器
 *
 */
public interface SolutionExtensionLocator {

	/**
	 * 获取方案扩展包所在的根目录
	 *
	 * @return 方案扩展包所在的根目录
	 */
	File getSolutionExtensionsRoot();

	/**
	 * 获取方案扩展目录，目录名为方案层名
	 *
	 * @param solutionName
	 * @return 方案扩展目录
	 */
	File getSolutionExtensionRoot(String solutionName);

	/**
	 * 获取指定名称的方案扩展包文件，包文件以.app.ext后缀名
	 *
	 * @param solutionName 方案层名
	 * @return 方案扩展包文件
	 */
	File getSolutionExtensionFile(String solutionName);

	/**
	 * 获取指定方案扩展模型文件目录，扩展目录下有model和binary目录
	 *
	 * @param solutionName 方案层名称
	 * @return 指定方案扩展模型文件目录
	 */
	File getSolutionExtensionModelDir(String solutionName);

	/**
	 * 获取指定方案扩展二进制文件目录，扩展目录下有model和binary目录
	 *
	 * @param solutionName 方案层名称
	 * @return 指定的方案扩展二进制文件目录
	 */
	File getSolutionExtensionBinaryDir(String solutionName);

	/**
	 * 获取指定方案扩展GOT扩展模型定义文件的目录
	 *
	 * @param solutionName 方案层名
	 * @return 指定方案扩展GOT扩展模型定义文件的目录
	 */
	File getSolutionExtensionGOTDir(String solutionName);

	/**
	 * 方案扩展资源目录
	 *
	 * @param solutionName 方案层名称
	 * @return 方案扩展资源目录
	 */
	File getSolutionExtensionResourceDir(String solutionName);

	/**
	 * 获取扩展工程源码根目录，以方案名区分
	 *
	 * @param solutionName 方案层名称
	 * @return 扩展工程源码根目录，以方案名区分
	 */
	File getSolutionExtensionSourceRootDir(String solutionName);

	/**
	 * 获取扩展工程源码目录，以方案名区分
	 *
	 * @param solutionName 方案层名称
	 * @return 扩展工程源码目录，以方案名区分
	 */
	File getSolutionExtensionSourceDir(String solutionName);

	/**
	 * 获取客户端扩展工程源码根目录，以方案名区分
	 *
	 * @param solutionName 方案层名称
	 * @return 客户端扩展工程源码根目录
	 */
	File getSolutionExtensionClientSourceRootDir(String solutionName);

	/**
	 * 获取客户端扩展工程源码目录，以方案名区分，方便客户端工程复制源码文件
	 *
	 * @param solutionName 方案层名称
	 * @return 客户端扩展工程源码目录
	 */
	File getSolutionExtensionClientSourceDir(String solutionName);

	/**
	 * 获取方案扩展类库Class目录
	 *
	 * @param solutionName 方案层名称
	 * @return 方案扩展类库Class目录
	 */
	File getSolutionExtensionClassesDir(String solutionName);

	/**
	 * 获取方案扩展类库目录
	 *
	 * @param solutionName 方案层名称
	 * @return 方案扩展类库目录
	 */
	File getSolutionExtensionLibDir(String solutionName);

}
