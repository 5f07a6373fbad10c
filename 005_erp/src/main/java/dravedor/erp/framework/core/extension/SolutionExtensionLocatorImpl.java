/*
 * Maps a solution name to the paths of its extension. Package, model and binary paths sit under
 * the layers root's "ext" directory, and server and client source trees sit under the Dravedor
 * directory's Project folder. Only getSolutionExtensionFile touches the file system. The other
 * methods just build File objects whether or not the paths exist.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

public class SolutionExtensionLocatorImpl implements SolutionExtensionLocator {

	public File getSolutionExtensionsRoot() {
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "ext");
	}

	public File getSolutionExtensionRoot(String solutionName) {
		return new File(getSolutionExtensionsRoot(), solutionName);
	}

	public File getSolutionExtensionFile(String solutionName) {
		// A packaged "<name>.app.ext" file is preferred when it exists and the resolver accepts
		// it. Otherwise an unpacked "<name>" directory is used if the resolver accepts it, and
		// null is returned when neither qualifies.
		File solutionExtensionPackageFile = new File(getSolutionExtensionsRoot(), solutionName + SolutionExtensionConstants.SOLUTION_EXTENSION_PACKAGE_SUFFIX);
		if (solutionExtensionPackageFile.exists() && solutionExtensionPackageFile.isFile()
				&& ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionFile(solutionExtensionPackageFile)) {
			return solutionExtensionPackageFile;
		}

		File solutionExtensionSourceDir = new File(getSolutionExtensionsRoot(), solutionName);
		if (solutionExtensionSourceDir.exists() && solutionExtensionSourceDir.isDirectory()
				&& ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionDir(solutionExtensionSourceDir)) {
			return solutionExtensionSourceDir;
		}

		return null;
	}

	public File getSolutionExtensionModelDir(String solutionName) {
		// For example, "crm" resolves to <layersRoot>/ext/crm/model.
		return new File(getSolutionExtensionsRoot(), solutionName + "/" + SolutionExtensionConstants.EXTENSION_MODEL_DIR_NAME);
	}

	public File getSolutionExtensionBinaryDir(String solutionName) {
		return new File(getSolutionExtensionsRoot(), solutionName + "/" + SolutionExtensionConstants.EXTENSION_BINARY_DIR_NAME);
	}

	public File getSolutionExtensionGOTDir(String solutionName) {
		// The leading slash in the child name still gives a path inside the model directory,
		// because the parent File is prepended.
		return new File(getSolutionExtensionModelDir(solutionName), "/got");
	}

	public File getSolutionExtensionResourceDir(String solutionName) {
		return new File(getSolutionExtensionModelDir(solutionName), "/resource");
	}

	@Override
	public File getSolutionExtensionSourceRootDir(String solutionName) {
		// 约定此目录为扩展项目根目录名
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				String.format("/Project/Server/LayerProject/ext_%s", solutionName));
	}

	@Override
	public File getSolutionExtensionSourceDir(String solutionName) {
		// Dots in the solution name become directory levels, so "a.b" gives
		// <sourceRoot>/a/b/layers/ext.
		return new File(getSolutionExtensionSourceRootDir(solutionName),
				String.format("%s/layers/%s", solutionName.replace(".", File.separator), "ext"));
	}

	@Override
	public File getSolutionExtensionClientSourceRootDir(String solutionName) {
		// 约定此目录为客户端扩展项目根目录名
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				String.format("/Project/Client/LayerProject/src/ext_%s", solutionName));
	}

	@Override
	public File getSolutionExtensionClientSourceDir(String solutionName) {
		return new File(getSolutionExtensionClientSourceRootDir(solutionName),
				String.format("/%s/layers/%s", solutionName.replace(".", File.separator), "ext"));
	}

	public File getSolutionExtensionClassesDir(String solutionName) {
		// Compiled classes and library jars (below) both sit under the binary directory.
		return new File(getSolutionExtensionBinaryDir(solutionName), "/classes");
	}

	@Override
	public File getSolutionExtensionLibDir(String solutionName) {
		return new File(getSolutionExtensionBinaryDir(solutionName), "/lib");
	}

}
