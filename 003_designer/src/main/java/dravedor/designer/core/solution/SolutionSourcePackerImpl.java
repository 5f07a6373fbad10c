/*
 * Zips a solution's source root directory into targetDir as <directory name>-source.jar. When the
 * directory does not exist, nothing is written and no error is raised.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.LayerProjectHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionLocator;

import java.io.File;
import java.util.Collections;

public class SolutionSourcePackerImpl implements SolutionSourcePacker {

	@Override
	public void packSolutionSource(String solutionName, File targetDir) {
		File sourceRootDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceRootDir(solutionName);
		if (sourceRootDir.isDirectory()) {
			// For a source directory named app_dravedor.demo, the jar is
			// app_dravedor.demo-source.jar.
			LayerProjectHelper.zip(new File(targetDir, sourceRootDir.getName() + "-source.jar"), Collections.singletonMap("", sourceRootDir));
		}
	}
}
