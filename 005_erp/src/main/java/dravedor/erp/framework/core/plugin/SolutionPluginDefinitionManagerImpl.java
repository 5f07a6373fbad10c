/*
 * Keeps plugin definitions in an insertion-ordered map keyed by plugin name. The map is built on
 * first access from what the resolver returns for the locator's plugins root. Every public method
 * is synchronized and goes through getSolutionPluginMap, so the first fill and all later changes
 * happen under this instance's lock. Resolving one plugin adds or replaces its entry, and removing
 * by solution name drops all plugins attached to that solution.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 方案插件定义的管理：首次使用时解析方案插件根目录下的全部插件
 */
public class SolutionPluginDefinitionManagerImpl implements SolutionPluginDefinitionManager {
	/**
	 * Stays null until the first call to getSolutionPluginMap. No code here sets it back to null.
	 */
	private Map<String, SolutionPluginDefinition> solutionPlugins;

	private Map<String, SolutionPluginDefinition> getSolutionPluginMap() {
		// Reached only from synchronized methods, which keeps the null check and the fill from
		// racing. If the root is not a directory, the map stays empty.
		if (solutionPlugins == null) {
			solutionPlugins = new LinkedHashMap<>();
			File solutionPluginsRoot = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot();
			if (solutionPluginsRoot.isDirectory()) {
				try {
					ObjectContainer.getInstance(SolutionPluginResolver.class)
							.resolveSolutionPlugins(solutionPluginsRoot.getAbsolutePath())
							.forEach(solutionPlugin -> solutionPlugins.put(solutionPlugin.getName(), solutionPlugin));
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案插件根目录%s时出现错误", solutionPluginsRoot), e);
				}
			}
		}
		return solutionPlugins;
	}

	public synchronized SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
		return getSolutionPluginMap().get(solutionPluginName);
	}

	public synchronized List<SolutionPluginDefinition> getSolutionPlugins() {
		// Returns a copy, so callers can iterate it after the lock is released.
		return new ArrayList<>(getSolutionPluginMap().values());
	}

	public synchronized List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		return getSolutionPluginMap().values().stream()
				.filter(solutionPlugin -> solutionPlugin.getSolutionName().equals(solutionName)).collect(Collectors.toList());
	}

	public synchronized boolean solutionPluginExists(String solutionPluginName) {
		return getSolutionPluginMap().containsKey(solutionPluginName);
	}

	public synchronized SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginFile) {
		SolutionPluginDefinition solutionPlugin;
		try {
			solutionPlugin = ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugin(solutionPluginFile);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案插件%s时出现错误", solutionPluginFile), e);
		}
		// Replaces any plugin of the same name, keeping that plugin's original position in the
		// map.
		getSolutionPluginMap().put(solutionPlugin.getName(), solutionPlugin);
		return solutionPlugin;
	}

	public synchronized Collection<SolutionPluginDefinition> removeSolutionPlugins(String solutionName) {
		// Collects the matches into a separate list first, so entries are removed without changing
		// the map while it is being streamed.
		List<SolutionPluginDefinition> removed = getSolutionPlugins(solutionName);
		removed.forEach(solutionPlugin -> getSolutionPluginMap().remove(solutionPlugin.getName()));
		return removed;
	}
}
