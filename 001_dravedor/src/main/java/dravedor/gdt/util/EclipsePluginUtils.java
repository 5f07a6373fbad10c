/*
 * Reads and toggles the workspace auto-build setting. The setter fetches the workspace
 * description, changes the flag and writes it back, logging failures instead of throwing, so a
 * caller can read isAutomaticallyBuild first and restore that state afterwards.
 */
package dravedor.gdt.util;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * 工作空间设置：打包期间关闭自动构建，以免构建器改写正在打包的类文件
 */
public final class EclipsePluginUtils {
	private static Logger log = Logger.getLogger(EclipsePluginUtils.class);

	public static boolean isAutomaticallyBuild() {
		return ResourcesPlugin.getWorkspace().isAutoBuilding();
	}

	public static void disableAutomaticallyBuild() {
		setAutomaticallyBuild(false);
	}

	public static void enableAutomaticallyBuild() {
		setAutomaticallyBuild(true);
	}

	private static void setAutomaticallyBuild(boolean autoBuilding) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(autoBuilding);
		try {
			// Changing the description has no effect until it is set back on the workspace.
			workspace.setDescription(description);
		} catch (CoreException e) {
			log.error(String.format("设置工作空间自动构建为%s错误", autoBuilding), e);
		}
	}
}
