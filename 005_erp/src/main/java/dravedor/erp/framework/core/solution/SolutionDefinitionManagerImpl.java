/*
 * Keeps solution definitions in an insertion-ordered map keyed by solution name. The map is filled
 * on first access from the resolver's scan of the locator's solutions root. Every public method is
 * synchronized and goes through getSolutionMap, so the first fill and later changes share this
 * instance's lock. getSolutions returns a copy.
 */
package dravedor.erp.framework.core.solution;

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
 * 方案定义的管理：首次使用时解析方案根目录下的全部方案
 */
public class SolutionDefinitionManagerImpl implements SolutionDefinitionManager {
	private Map<String, SolutionDefinition> solutions;

	private Map<String, SolutionDefinition> getSolutionMap() {
		if (solutions == null) {
			solutions = new LinkedHashMap<>();
			File solutionsRoot = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
			// A missing solutions root leaves the map empty.
			if (solutionsRoot.isDirectory()) {
				try {
					ObjectContainer.getInstance(SolutionResolver.class).resolveSolutions(solutionsRoot.getAbsolutePath())
							.forEach(solution -> solutions.put(solution.getSolutionName(), solution));
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案根目录%s时出现错误", solutionsRoot), e);
				}
			}
		}
		return solutions;
	}

	public synchronized SolutionDefinition getSolution(String solutionName) {
		return getSolutionMap().get(solutionName);
	}

	public synchronized List<SolutionDefinition> getSolutions() {
		return new ArrayList<>(getSolutionMap().values());
	}

	public synchronized boolean solutionExists(String solutionName) {
		return getSolutionMap().containsKey(solutionName);
	}

	public synchronized SolutionDefinition resolveSolution(File solutionFile) {
		SolutionDefinition solution;
		try {
			solution = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(solutionFile);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案%s时出现错误", solutionFile), e);
		}
		// Replaces any solution of the same name, keeping that solution's original position in the
		// map.
		getSolutionMap().put(solution.getSolutionName(), solution);
		return solution;
	}

	public synchronized void removeSolution(String solutionName) {
		// Plugins attached to the solution are untouched here.
		// SolutionPluginDefinitionManager.removeSolutions removes those separately.
		getSolutionMap().remove(solutionName);
	}
}
