/*
 * Gives the plugin's base working directory and its bundle version; since isDebug always returns
 * false, the base path is the parent folder of the Eclipse install location.
 */
package dravedor.gdt.designer;

import dravedor.gdt.designer.plugin.GOTPlugin;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public final class ProjectConstants {

    public static boolean isDebug() {
        return false;
    }

    public static File getBasePath() {
        if (isDebug()) {
            return new File("D:\\Gongqi\\PJ\\Test2");
        } else {
            File eclipseHomeDir = new File(Platform.getInstallLocation().getURL().getFile());
            return eclipseHomeDir.getParentFile();
        }
    }

    public static String getVersion() {
        return GOTPlugin.getDefault().getBundle().getVersion().toString();
    }

}
