/*
 * Packs a source-deployed solution extension into a versioned archive.
 */
package dravedor.designer.core.extension;

/**
 * 方案扩展序列化：把源码形式部署的方案扩展打成&lt;工启根目录&gt;/BakProject/&lt;方案名&gt;.app.ext
 */
public interface SolutionExtensionSerializer {
	void packSolutionExtension(String solutionName, String version);
}
