/*
 * Looks up a solution's extension definition and adds a class loader for its binary directory to
 * the ext layer's class loader, under the solution name. An unknown solution name raises an error.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

public class SolutionExtensionLibraryLoaderImpl implements SolutionExtensionLibraryLoader {
	private static Logger log = Logger.getLogger(SolutionExtensionLibraryLoaderImpl.class);

	public void loadSolutionExtensionJARs(String solutionName) {
		SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension(solutionName);
		if (solutionExtension == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s不存在方案扩展", solutionName));
		}
		log.info(String.format("加载方案扩展%s的类库：%s", solutionName, solutionExtension.getExtensionBinaryDir()));
		// The binary directory comes from the definition, where the resolver sets it to the binary
		// subfolder of the extension directory.
		ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(LayerConstants.SOLUTION_EXTENSION_LAYER)
				.addAppClassLoader(solutionName, new File(solutionExtension.getExtensionBinaryDir()));
	}
}
