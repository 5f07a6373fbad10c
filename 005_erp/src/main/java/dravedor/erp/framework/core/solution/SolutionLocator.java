package dravedor.erp.framework.core.solution;

import java.io.File;

/**
 * 方案定位器
 *
 */
public interface SolutionLocator {
    /**
     * 获取方案部署根目录
     *
     * @return
     */
    File getSolutionsRoot();

    /**
     * 获取指定方案的根目录
     *
     * @return
     */
    File getSolutionRootDir(String solutionDir);

    /**
     * 获取方案部署文件
     *
     * @param solutionName
     *            方案命名空间
     * @return 如果方案以Source部署将返回方案根目录，否则返回方案部署文件
     */
    File getSolutionFile(String solutionName);

    /**
     * 获取模型目录
     *
     * @param solutionDir
     * @return
     */
    File getSolutionModelDir(String solutionDir);

    /**
     * 获取二进制目录
     *
     * @param solutionDir
     * @return
     */

    File getSolutionBinaryDir(String solutionDir);

    /**
     * 获取GOT包文件所在的目录，位于模型目录下，如：got
     *
     * @param solutionDir
     * @return
     */
    File getSolutionGOTDir(String solutionDir);

    /**
     * 获取方案的资源目录，位于模型目录下，如：resource
     *
     * @param solutionDir
     * @return
     */
    File getSolutionResourceDir(String solutionDir);

    /**
     * 获取方案源代码根目录
     *
     * @param solutionDir
     * @return
     */
    File getSolutionSourceRootDir(String solutionDir);

    /**
     * 获取方案源代码目录
     *
     * @param solutionDir
     * @return
     */
    File getSolutionSourceDir(String solutionDir);

    /**
     * 获取客户端方案源代码根目录
     *
     * @param solutionDir
     * @return
     */
    File getSolutionClientSourceRootDir(String solutionDir);

    /**
     * 获取客户端方案源代码目录
     *
     * @param solutionDir
     * @return
     */
    File getSolutionClientSourceDir(String solutionDir);

    /**
     * 获取方案源代码编译后类文件所在的目录
     *
     * @param solutionDir
     * @return
     */
    File getSolutionClassesDir(String solutionDir);

    /**
     * 获取方案依赖的第三方库所在的目录
     *
     * @param solutionDir
     * @return
     */
    File getSolutionLibDir(String solutionDir);
}
