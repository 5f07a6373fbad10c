/*
 * Registers the standard projects found under the Project folder of the Dravedor directory as
 * workspace projects. run checks four fixed subfolders, Client, Server/DravedorERP,
 * Server/LayerProject and Server/lib, and passes each existing one to importProject with its
 * workspace name. importProject skips a name the workspace already has, writes a minimal .project
 * file when the folder has none, then creates and opens the project at that folder. A failed
 * import is logged and shown on its own, and the remaining folders are still tried.
 */
package dravedor.gdt.actions;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.util.JavaElementHelp;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ImportProject implements IWorkbenchWindowActionDelegate {
  private static Logger log = Logger.getLogger(ImportProject.class);

  /**
   * The constructor.
   */
  public ImportProject() {
  }

  @Override
  public void run(IAction action) {
    // The base folder comes from the DravedorEnvironment held by ObjectContainer.
    File projectDir = new File(
		  ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Project");

    File projectPath = new File(projectDir, "Client");
    if (projectPath.exists()) {
      importProject(projectPath, "Client");
    }

    projectPath = new File(projectDir, "Server/DravedorERP");
    if (projectPath.exists()) {
      importProject(projectPath, "DravedorERP");
    }

    projectPath = new File(projectDir, "Server/LayerProject");
    if (projectPath.exists()) {
      importProject(projectPath, "LayerProject");
    }

    projectPath = new File(projectDir, "Server/lib");
    if (projectPath.exists()) {
      importProject(projectPath, "lib");
    }

    // This success message is shown even when no folder existed or an import failed.
    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "提示", "导入成功");
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
  }

  @Override
  public void dispose() {
  }

  @Override
  public void init(IWorkbenchWindow window) {
  }

  private void importProject(File projectPath, String projectName) {
    try {
    	// A project already present under this name is left as it is, so rerunning imports only
    	// the missing ones.
    	if(JavaElementHelp.existProject(projectName)) {
    		return;
    	}
    	
      if (!projectPath.exists()) {
        projectPath.mkdirs();
      }

      File projectDescription = new File(projectPath, ".project");
      // An existing .project file is kept; a new one holds only the name plus empty comment,
      // projects, buildSpec and natures elements.
      if (!projectDescription.exists()) {
        Document document = DocumentHelper
	  		            .createDocument();
        Element projectDescriptionElement = document.addElement("projectDescription");
        projectDescriptionElement.addElement("name").setText(projectName);
        projectDescriptionElement.addElement("comment");
        projectDescriptionElement.addElement("projects");
        projectDescriptionElement.addElement("buildSpec");
        projectDescriptionElement.addElement("natures");
        FileUtils.write(projectDescription, document.asXML(), "UTF-8");
      }

      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      IProject project = workspace.getRoot().getProject(projectName);
      IProjectDescription description = workspace
          .newProjectDescription(projectName);
      // The project is placed at the folder on disk, not in the default workspace location.
      description.setLocation(Path.fromOSString(projectPath.getAbsolutePath()));
      project.create(description, null);
      // The project is opened with BACKGROUND_REFRESH, so its files are refreshed in the
      // background.
      project.open(IResource.BACKGROUND_REFRESH, null);
    } catch (Exception e) {
      // Each failure logs the full path and opens its own error dialog naming the folder.
      log.error("导入失败:" + projectPath.getAbsolutePath(), e);
      MessageDialog.openError(Display.getCurrent().getActiveShell(), "错误提示",
          "导入失败：" + projectPath.getName());
    }
  }

}
