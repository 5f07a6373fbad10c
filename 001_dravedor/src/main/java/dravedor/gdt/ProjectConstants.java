/*
 * Holds preference key names and resolves the base directory; isDebug returns false, so
 * getBasePath always takes the else branch.
 */
package dravedor.gdt;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public final class ProjectConstants {
	public static final String PREFERENCE_STORE_KEY_DEBUGUSER_ENABLE = "DebugUserEnable";
	public static final String PREFERENCE_STORE_KEY_DEBUGUSERID = "DebugUserId";

	public static boolean isDebug() {
		return false;
	}

	public static File getBasePath() {
		if (isDebug()) {
			return new File("D:\\Gongqi\\PJ\\Test2");
		} else {
			// The file part of the Eclipse install location's URL is the install folder, and its
			// parent folder is returned.
			File eclipseHomeDir = new File(
					Platform.getInstallLocation().getURL().getFile());
			return eclipseHomeDir.getParentFile();
		}
	}
}
