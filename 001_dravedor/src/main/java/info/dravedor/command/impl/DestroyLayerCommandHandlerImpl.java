/*
 * Undoes a layer's wiring in the layers source project. It edits the project's .classpath and
 * .project files directly on disk and removes the matching user library. It then refreshes the
 * project so the workspace rereads the edited files. The project-side name is the layer name
 * prefixed with layer_, and every lookup below uses that prefixed form.
 */
package info.dravedor.command.impl;

import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.command.Command;
import info.dravedor.command.CommandHandler;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.internal.core.JavaModelManager;

/**
 * 销毁层：从层源码工程中移除该层的源码目录、类文件链接与用户库（源码目录本身保留）
 */
@SuppressWarnings("restriction")
public class DestroyLayerCommandHandlerImpl implements CommandHandler {
	private static Logger log = Logger.getLogger(DestroyLayerCommandHandlerImpl.class);

	@Override
	public boolean handle(Command command) {
		try {
			String projectLayerName = "layer_" + command.getRequiredParameter("layerName");
			log.info(String.format("层源码工程移除%s", projectLayerName));
			File layersSourceRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot();

			File classpathFile = new File(layersSourceRoot, ".classpath");
			Document classpath = FileUtils.readFileToDocument(classpathFile);
			// Detaches both the source entry whose path is the project layer name and the
			// container entry for its user library. For layer abc these are layer_abc and
			// org.eclipse.jdt.USER_LIBRARY/layer_abc.
			for (Object entry : classpath.selectNodes(String.format("/classpath/classpathentry[(@kind='src' and @path='%s') or (@kind='con' and @path='%s')]",
					projectLayerName, "org.eclipse.jdt.USER_LIBRARY/" + projectLayerName))) {
				((Node) entry).detach();
			}
			FileUtils.writeDocumentToFile(classpathFile, classpath);

			File projectFile = new File(layersSourceRoot, ".project");
			Document project = FileUtils.readFileToDocument(projectFile);
			// The class-file link is named after the project layer name plus _classes, e.g.
			// layer_abc_classes.
			for (Object link : project.selectNodes(String.format("//linkedResources/link[name='%s_classes']", projectLayerName))) {
				((Node) link).detach();
			}
			FileUtils.writeDocumentToFile(projectFile, project);

			// Removal only runs when a library of that name is registered.
			if (JavaModelManager.getUserLibraryManager().getUserLibrary(projectLayerName) != null) {
				JavaModelManager.getUserLibraryManager().removeUserLibrary(projectLayerName);
			}
			// The workspace project is looked up by the directory name of the layers source root.
			// The refresh comes after both file writes, so it picks up the edited versions.
			ResourcesPlugin.getWorkspace().getRoot().getProject(layersSourceRoot.getName()).refreshLocal(IResource.DEPTH_INFINITE, null);
			return true;
		} catch (Exception e) {
			log.error(String.format("处理命令错误：%s", command), e);
			return false;
		}
	}
}
