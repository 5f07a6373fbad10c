/*
 * Contract for looking up, listing, adding and removing extension definitions, one per solution
 * name; resolving a new file replaces any definition with the same name.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.List;

/**
 * 方案扩展定义的管理（以方案名区分）
 */
public interface SolutionExtensionDefinitionManager {
	/**
	 * @return 方案的扩展定义，不存在时返回null
	 */
	SolutionExtensionDefinition getSolutionExtension(String solutionName);

	/**
	 * Returns the definitions currently known.
	 */
	List<SolutionExtensionDefinition> getSolutionExtensions();

	boolean solutionExtensionExists(String solutionName);

	/**
	 * 解析方案扩展目录或扩展包并登记（替换同一方案的扩展）
	 */
	SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionFile);

	void removeSolutionExtension(String solutionName);
}
