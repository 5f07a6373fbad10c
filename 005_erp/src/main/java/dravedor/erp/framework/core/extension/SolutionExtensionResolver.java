/*
 * Contract for turning extension directories and packages on disk into definitions; the two
 * predicates tell which files qualify.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 方案扩展解析器：扩展定义文件Extension.xml（solutionName、version、frameworkVersion）位于扩展目录或其model目录（model目录下的.got包）中
 */
public interface SolutionExtensionResolver {
	/**
	 * 解析方案扩展根目录下的全部扩展
	 */
	List<SolutionExtensionDefinition> resolveSolutionExtensions(String solutionExtensionsPath) throws IOException;

	/**
	 * 解析一个扩展目录或扩展包
	 */
	SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionFile) throws IOException;

	boolean isExtensionDir(File file);

	boolean isExtensionFile(File file);
}
