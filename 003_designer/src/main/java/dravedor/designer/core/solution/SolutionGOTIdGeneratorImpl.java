/*
 * Locates the solution's got/Ids.xml through SolutionLocator and delegates the allocation to
 * GOTIdsFile.nextId.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.GOTIdsFile;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

public class SolutionGOTIdGeneratorImpl implements SolutionGOTIdGenerator {

	@Override
	public String getId(String solutionName, EntityType type) {
		File idsFile = new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(solutionName), "Ids.xml");
		// For solution dravedor.demo the label passed on is "dravedor.demo方案", and the solution
		// name is the last argument.
		return GOTIdsFile.nextId(idsFile, type, String.format("%s方案", solutionName), solutionName);
	}
}
