/*
 * Zips a plugin's source root folder, located by solution and plugin name, into <folder
 * name>-source.jar in the target folder.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.LayerProjectHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;

import java.io.File;
import java.util.Collections;

public class SolutionPluginSourcePackerImpl implements SolutionPluginSourcePacker {

	@Override
	public void packSolutionPluginSource(String solutionName, String solutionPluginName, File targetDir) {
		File sourceRootDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceRootDir(solutionName,
				solutionPluginName);
		// A missing source root is skipped without error, so a plugin can still be packed without
		// sources.
		if (sourceRootDir.isDirectory()) {
			LayerProjectHelper.zip(new File(targetDir, sourceRootDir.getName() + "-source.jar"), Collections.singletonMap("", sourceRootDir));
		}
	}
}
