/*
 * Takes the next id from got/Ids.xml in the plugin's model directory through GOTIdsFile, using the
 * plugin name as the id prefix.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.GOTIdsFile;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

public class SolutionPluginGOTIdGeneratorImpl implements SolutionPluginGOTIdGenerator {

	@Override
	public String getId(String solutionPluginName, EntityType type) {
		// Precondition: the plugin must be registered, because its definition is used without a
		// null check.
		File idsFile = new File(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName)
				.getPluginModelDir(), "got/Ids.xml");
		return GOTIdsFile.nextId(idsFile, type, String.format("%s方案插件", solutionPluginName), solutionPluginName);
	}
}
