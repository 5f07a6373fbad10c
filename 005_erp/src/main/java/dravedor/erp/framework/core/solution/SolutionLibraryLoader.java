package dravedor.erp.framework.core.solution;

/**
 * 方案类库的加载
 */
public interface SolutionLibraryLoader {
	/**
	 * 以方案binary目录下的classes目录和lib目录中的jar包，在方案层类加载器下创建方案的类加载器
	 */
	void loadSolutionJARs(String solutionName);
}
