package dravedor.erp.framework.core.extension;

import java.util.List;

/**
 * 方案扩展定义的管理
 */
public interface SolutionExtensionDefinitionManager {
	List<SolutionExtensionDefinition> getSolutionExtensions();

	boolean solutionExtensionExists(String solutionName);
}
