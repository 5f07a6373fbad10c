package dravedor.erp.framework.core.plugin;

/**
 * 方案插件类库的加载
 */
public interface SolutionPluginLibraryLoader {
	/**
	 * 以插件binary目录下的classes目录和lib目录中的jar包，在方案插件层类加载器下创建插件的类加载器
	 */
	void loadSolutionPluginJARs(String solutionPluginName);
}
