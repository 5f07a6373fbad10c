/*
 * Maps a solution name to its deployment and source locations. Deployed content lives under the
 * "app" folder of the layers root, which comes from the LayerLocator in ObjectContainer. Below it
 * sit model and binary subfolders, with GOT and resource folders under model and classes and lib
 * folders under binary. Source paths are built under the Dravedor directory taken from
 * DravedorEnvironment. Only getSolutionFile checks the file system; the other methods just compose
 * File objects that may not exist yet.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

public class SolutionLocatorImpl implements SolutionLocator {

    public File getSolutionsRoot() {
        return new File(ObjectContainer
                .getInstance(LayerLocator.class).getLayersRoot(), "app");
    }

    public File getSolutionRootDir(String solutionName) {
        return new File(getSolutionsRoot(), solutionName);
    }

    /**
     * Prefers a packaged <name>.app file over a source folder <name>, and each candidate must also
     * pass the SolutionResolver check. Null is returned when neither qualifies, so callers must
     * handle a missing solution.
     */
    public File getSolutionFile(String solutionName) {
        File solutionPackageFile = new File(getSolutionsRoot(), solutionName + ".app");
        if (solutionPackageFile.exists()
                && solutionPackageFile.isFile()
                && ObjectContainer.getInstance(SolutionResolver.class)
                        .isSolutionFile(solutionPackageFile)) {
            return solutionPackageFile;
        }
        File solutionSourceDir = new File(getSolutionsRoot(), solutionName);
        if (solutionSourceDir.exists()
                && solutionSourceDir.isDirectory()
                && ObjectContainer.getInstance(SolutionResolver.class)
                        .isSolutionDir(solutionSourceDir)) {
            return solutionSourceDir;
        }
        return null;
    }

    public File getSolutionModelDir(String solutionName) {
        return new File(getSolutionsRoot(), solutionName + "/" + "model");
    }

    public File getSolutionBinaryDir(String solutionName) {
        return new File(getSolutionsRoot(), solutionName + "/" + "binary");
    }

    /**
     * A leading slash in the child name still resolves beneath the parent, giving <model>/got.
     */
    public File getSolutionGOTDir(String solutionDir) {
        return new File(getSolutionModelDir(solutionDir), "/got");
    }

    public File getSolutionResourceDir(String solutionDir) {
        return new File(getSolutionModelDir(solutionDir), "/resource");
    }

    public File getSolutionSourceRootDir(String solutionDir) {
        return new File(ObjectContainer
                .getInstance(DravedorEnvironment.class).getDravedorDir(),
                String.format("/Project/Server/LayerProject/app_%s", solutionDir));
    }

    /**
     * Dots in the name become path separators, e.g. "a.b" gives
     * <dravedor>/Project/Server/LayerProject/app_a.b/a/b/layers/app on a system whose separator is
     * a slash.
     */
    public File getSolutionSourceDir(String solutionDir) {
        return new File(getSolutionSourceRootDir(solutionDir), String.format(
                "%s/layers/%s", solutionDir.replace(".", File.separator), "app"));
    }

    public File getSolutionClientSourceRootDir(String solutionDir) {
        return new File(ObjectContainer
                .getInstance(DravedorEnvironment.class).getDravedorDir(),
                String.format("/Project/Client/LayerProject/src/app_%s", solutionDir));
    }

    public File getSolutionClientSourceDir(String solutionDir) {
        // Uses the same package-style layout as the server source directory, but rooted at the
        // client project's src folder.
        return new File(getSolutionClientSourceRootDir(solutionDir), String.format(
                "/%s/layers/%s", solutionDir.replace(".", File.separator), "app"));
    }

    public File getSolutionClassesDir(String solutionDir) {
        return new File(getSolutionBinaryDir(solutionDir), "classes");
    }

    public File getSolutionLibDir(String solutionDir) {
        return new File(getSolutionBinaryDir(solutionDir), "/lib");
    }

}
