package dravedor.erp.framework.core.extension;

/**
 * 方案扩展类库的加载
 */
public interface SolutionExtensionLibraryLoader {
	/**
	 * 以扩展binary目录下的classes目录和lib目录中的jar包，在方案扩展层类加载器下创建扩展的类加载器
	 */
	void loadSolutionExtensionJARs(String solutionName);
}
