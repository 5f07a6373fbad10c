/*
 * Declares uploading a solution or solution plugin file, with version notes, to the application
 * market.
 */
package dravedor.gdt.core;

import java.io.File;

/**
 * @Description: 应用市场服务
 */
public interface AppMarketService {
	void uploadSolution(File file, String versionLines, boolean release);
	void uploadSolutionPlugin(File file, String versionLines, boolean release);
}
