/*
 * Writes the extension definition file into an extension root folder.
 */
package dravedor.designer.core.extension;

import java.io.File;

/**
 * 方案扩展定义器：输出扩展定义文件Extension.xml
 */
public interface SolutionExtensionDefiner {
	void defineSolutionExtension(File solutionExtensionRootDir, String solutionName, String version);
}
