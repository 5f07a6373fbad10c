/*
 * Keeps extension definitions in an insertion-ordered map keyed by solution name. The map is
 * filled on first use by resolving every extension under the root directory given by
 * SolutionExtensionLocator, and later resolve and remove calls edit it. Every public method is
 * synchronized, which also guards the lazy fill.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 方案扩展定义的管理：首次使用时解析方案扩展根目录下的全部扩展
 */
public class SolutionExtensionDefinitionManagerImpl implements SolutionExtensionDefinitionManager {
	/**
	 * Null until the first public call, then holds the lazily built map.
	 */
	private Map<String, SolutionExtensionDefinition> solutionExtensions;

	private Map<String, SolutionExtensionDefinition> getSolutionExtensionMap() {
		// The map is assigned before parsing, so if parsing throws, the empty map stays and later
		// calls do not repeat the scan.
		if (solutionExtensions == null) {
			solutionExtensions = new LinkedHashMap<>();
			File solutionExtensionsRoot = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot();
			// A missing root directory leaves the map empty instead of failing.
			if (solutionExtensionsRoot.isDirectory()) {
				try {
					ObjectContainer.getInstance(SolutionExtensionResolver.class)
							.resolveSolutionExtensions(solutionExtensionsRoot.getAbsolutePath()).forEach(
									solutionExtension -> solutionExtensions.put(solutionExtension.getSolutionName(), solutionExtension));
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案扩展根目录%s时出现错误", solutionExtensionsRoot), e);
				}
			}
		}
		return solutionExtensions;
	}

	public synchronized SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		return getSolutionExtensionMap().get(solutionName);
	}

	public synchronized List<SolutionExtensionDefinition> getSolutionExtensions() {
		// Returns a copy, so callers can iterate while definitions are later added or removed.
		return new ArrayList<>(getSolutionExtensionMap().values());
	}

	public synchronized boolean solutionExtensionExists(String solutionName) {
		return getSolutionExtensionMap().containsKey(solutionName);
	}

	public synchronized SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionFile) {
		SolutionExtensionDefinition solutionExtension;
		try {
			solutionExtension = ObjectContainer.getInstance(SolutionExtensionResolver.class)
					.resolveSolutionExtension(solutionExtensionFile);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案扩展%s时出现错误", solutionExtensionFile), e);
		}
		// put replaces any existing definition with the same solution name, and that name keeps
		// its original position in the order.
		getSolutionExtensionMap().put(solutionExtension.getSolutionName(), solutionExtension);
		return solutionExtension;
	}

	public synchronized void removeSolutionExtension(String solutionName) {
		getSolutionExtensionMap().remove(solutionName);
	}
}
