/*
 * Takes the next id from got/Ids.xml in the extension's model directory through GOTIdsFile, using
 * the solution name as the id prefix.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.GOTIdsFile;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

public class SolutionExtensionGOTIdGeneratorImpl implements SolutionExtensionGOTIdGenerator {

	@Override
	public String getId(String solutionName, EntityType type) {
		// Precondition: the solution's extension must already be registered, because its
		// definition is used without a null check.
		File idsFile = new File(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName)
				.getExtensionModelDir(), "got/Ids.xml");
		return GOTIdsFile.nextId(idsFile, type, String.format("%s方案扩展", solutionName), solutionName);
	}
}
