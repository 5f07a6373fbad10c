/*
 * Zips an extension's source root folder into <folder name>-source.jar inside the target folder.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.LayerProjectHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;

import java.io.File;
import java.util.Collections;

public class SolutionExtensionSourcePackerImpl implements SolutionExtensionSourcePacker {

	@Override
	public void packSolutionExtensionSource(String solutionName, File targetDir) {
		File sourceRootDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceRootDir(solutionName);
		// When the source root is not a folder, nothing is written and no error is raised; a root
		// named src would give src-source.jar.
		if (sourceRootDir.isDirectory()) {
			LayerProjectHelper.zip(new File(targetDir, sourceRootDir.getName() + "-source.jar"), Collections.singletonMap("", sourceRootDir));
		}
	}
}
