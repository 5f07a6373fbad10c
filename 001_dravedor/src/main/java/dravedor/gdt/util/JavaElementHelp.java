/*
 * Looks up workspace projects by name through the workspace root. getProject returns a handle even
 * for a missing project, so existProject checks exists(), while getLayerProject wraps the
 * LayerProject handle as a Java project without such a check.
 */
package dravedor.gdt.util;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * 工作空间中的项目
 */
public final class JavaElementHelp {
	/** 层源码项目（&lt;工启根目录&gt;/Project/Server/LayerProject）在工作空间中的名称 */
	public static final String LAYER_PROJECT = "LayerProject";

	/**
	 * @return 工作空间中是否已有该名称的项目
	 */
	public static boolean existProject(String projectName) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).exists();
	}

	/**
	 * @return 层源码项目
	 */
	public static IJavaProject getLayerProject() {
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject(LAYER_PROJECT));
	}
}
