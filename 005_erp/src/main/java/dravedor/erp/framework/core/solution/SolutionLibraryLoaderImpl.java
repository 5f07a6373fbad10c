/*
 * Loads one solution's binaries. It adds the solution's binary directory as an app class loader,
 * keyed by solution name, inside the class loader of the SOLUTION_LAYER layer.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

public class SolutionLibraryLoaderImpl implements SolutionLibraryLoader {
	private static Logger log = Logger.getLogger(SolutionLibraryLoaderImpl.class);

	public void loadSolutionJARs(String solutionName) {
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		// An unknown name fails with ERPException before anything is logged or added to a class
		// loader.
		if (solution == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的方案名称：%s", solutionName));
		}
		log.info(String.format("加载方案%s的类库：%s", solutionName, solution.getSolutionBinaryDir()));
		// The solution name is the key passed with the binary directory.
		ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(LayerConstants.SOLUTION_LAYER)
				.addAppClassLoader(solutionName, new File(solution.getSolutionBinaryDir()));
	}
}
