/*
 * Supplies the plugin-specific parts to the shared lifecycle support: the kind label, the expected
 * type, and how to build an instance and find its class loader. Both come from the plugin's class
 * loader in ClassUtils and its definition.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLifecycleManagerSupport;
import dravedor.erp.framework.util.ClassUtils;

/**
 * 方案插件实现类实例的生命周期管理，调用实例时以插件的类加载器为线程上下文类加载器
 */
public class SolutionPluginManagerImpl extends SolutionLifecycleManagerSupport<SolutionPlugin> implements SolutionPluginManager {
	public SolutionPluginManagerImpl() {
		// Passes the label "方案插件" and SolutionPlugin.class to the support base class.
		super("方案插件", SolutionPlugin.class);
	}

	protected SolutionPlugin newInstance(String solutionPluginName) {
		// The plugin must be registered. For an unknown name getSolutionPlugin returns null, and
		// the next line then throws NullPointerException.
		SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
		// The class name is built from the definition, as
		// <name>.layers.plg.core.ApplicationPlugin.
		return newInstance(solutionPluginName, ClassUtils.getSolutionPluginClassLoader(solutionPluginName),
				solutionPluginDefinition.getSolutionPluginClass());
	}

	protected ClassLoader getClassLoader(String solutionPluginName, SolutionPlugin solutionPlugin) {
		return loaded(solutionPluginName, ClassUtils.getSolutionPluginClassLoader(solutionPluginName));
	}
}
