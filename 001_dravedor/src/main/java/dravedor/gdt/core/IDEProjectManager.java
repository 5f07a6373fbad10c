/*
 * Declares IDE operations run when a layer, solution, plugin or extension is created, or a
 * solution or plugin package is deployed.
 */
package dravedor.gdt.core;

public interface IDEProjectManager {
	void createLayer(String layerName);

	void createSolution(String solutionName);

	void createSolutionPlugin(String solutionName, String solutionPluginName);
	
	void createExtension(String solutionName);

	void deploymentSolution(String solutionName);

	void deploymentSolutionPlugin(String solutionName,
			String solutionPluginName);
}
