/*
 * Runs an HQL syntax check over Java sources picked in a workbench tree and flags failures as
 * markers. run reads the first selected element: a project named LayerProject contributes all its
 * package fragment roots, a single package fragment root contributes itself, and anything else
 * gets a notice. getCompilationUnits collects units package by package, skipping packages whose
 * names match fixed endings. The collected list is checked in a cancellable progress dialog, one
 * unit at a time, through the public single-unit check. That check clears old HQL markers, builds
 * an HQLStatement for each non-blank HQL node found by ASTHelper, and marks each node whose check
 * throws.
 */
package dravedor.gdt.actions;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Hql校验
 * 
 * 
 */
public class HqlCheckAction extends WorkbenchWindowActionDelegateAdapter {
  private static Logger log = Logger.getLogger(HqlCheckAction.class);

  @Override
  public void run(IAction action) {
    List<ICompilationUnit> compilationUnits = new ArrayList<ICompilationUnit>();

    // If the selection is not a tree selection, nothing is collected and run ends without any
    // message.
    final ISelection selection = PlatformUI.getWorkbench()
        .getActiveWorkbenchWindow().getSelectionService().getSelection();// 获取当前选中的资源
    if (selection instanceof ITreeSelection) {
      Object element = ((ITreeSelection) selection).getFirstElement();
      // Projects go to the else branch, a package fragment root is handled here, and any other
      // element is refused.
      if (!(element instanceof IJavaProject) && !(element instanceof IProject)) {
        if (!(element instanceof IPackageFragmentRoot)) {
          MessageDialog.openInformation(Display.getDefault().getActiveShell(),
              "提示", "仅支持对LayerProject项目源文件根目录执行HQL检查");
          return;
        }

        IPackageFragmentRoot packageFragmentRoot = (IPackageFragmentRoot) element;

        // A failure reading the root is only logged; the list stays empty, so no check runs.
        try {
          compilationUnits.addAll(getCompilationUnits(packageFragmentRoot));
        } catch (JavaModelException e) {
          log.warn("HQL语法检查错误，无法获取选中包编译单元："
              + packageFragmentRoot.getPath(), e);
        }
      } else {
        IJavaProject javaProject = null;
        if (element instanceof IJavaProject) {
          javaProject = (IJavaProject) element;
        } else if (element instanceof IProject) {
          javaProject = JavaCore.create((IProject) element);
        }

        // Both element kinds reach this name check, and only a project named exactly LayerProject
        // is accepted.
        if (!"LayerProject".equals(javaProject.getProject().getName())) {
          MessageDialog.openInformation(Display.getDefault().getActiveShell(),
              "提示", "仅支持对LayerProject项目执行HQL检查");
          return;
        }

        // One failing root ends the loop, but units already added from earlier roots are still
        // checked.
        try {
          IPackageFragmentRoot[] packageFragmentRoots = javaProject
              .getAllPackageFragmentRoots();
          if (packageFragmentRoots != null && packageFragmentRoots.length > 0) {
            for (IPackageFragmentRoot packageFragmentRoot : packageFragmentRoots) {
              compilationUnits.addAll(getCompilationUnits(packageFragmentRoot));
            }
          }
        } catch (JavaModelException e) {
          log.warn("HQL语法检查错误，无法获取选中项目编译单元："
              + javaProject.getPath(), e);
        }
      }
    }

    // With an empty list no progress dialog and no completion message are shown.
    if (!compilationUnits.isEmpty()) {
      compilationUnitSyntaxCheck(compilationUnits);
    }
  }

  private List<ICompilationUnit> getCompilationUnits(
      IPackageFragmentRoot rootPackage) throws JavaModelException {
    List<ICompilationUnit> compilationUnits = new ArrayList<ICompilationUnit>();
    // A null root or a root with no children gives an empty list instead of an error.
    if (rootPackage == null || !rootPackage.hasChildren()) {
      return compilationUnits;
    }

    IJavaElement[] elements = rootPackage.getChildren();
    for (int i = 0; i < elements.length; i++) {
      if (elements[i] instanceof IPackageFragment) {
        IPackageFragment packageFragment = (IPackageFragment) elements[i];

        // 包结构如：com.dravedor.erp.layers.crm.*
        // [a-zA-Z0-9]+(\.[a-zA-Z0-9]*)\.layers\.[a-z]{3}\.*
        // 忽略如下【\.classes\.base$|\.datatypes$|\.tables\.base$|\.forms\.[a-zA-Z0-9]+\.base$|\.datasource\.base$|\.menuitems$】
        String packageName = packageFragment.getElementName();
        // Example: com.abc.layers.crm matches this prefix (com, .abc, .layers, .crm), so
        // com.abc.layers.crm.datatypes is skipped while com.abc.layers.crm.service is kept;
        // com.a.b.layers.crm.datatypes has two middle segments, fails the prefix and is kept.
        String prefixRegex = "^[a-zA-Z0-9]+(\\.[a-zA-Z0-9]*)\\.layers\\.[a-z]{3}";
        // matches tests the whole package name, so only packages that end exactly in one of these
        // forms are skipped.
        if (!packageName.matches(prefixRegex + "\\.classes\\.base$")
            && !packageName.matches(prefixRegex + "\\.datatypes$")
            && !packageName.matches(prefixRegex + "+\\.tables\\.base$")
            && !packageName.matches(prefixRegex + "\\.forms\\.[a-zA-Z0-9]+\\.base$")
            && !packageName.matches(prefixRegex + "\\.forms\\.[a-zA-Z0-9]+\\.datasource\\.base$")
            && !packageName.matches(prefixRegex + "\\.menuitems$")) {
          compilationUnits.addAll(Arrays.asList(packageFragment
              .getCompilationUnits()));
        }
      }
    }

    return compilationUnits;
  }

  public static void compilationUnitSyntaxCheck(ICompilationUnit unit) {
    if (unit == null) {
      return;
    }

    // Old markers are deleted before the search, so a unit with no HQL nodes ends up with no HQL
    // markers.
    Dravedor.deleteMarker(unit.getResource(), Dravedor.HQL_MARKER_ID);

    List<ASTNode> nodes = ASTHelper.findCheckHqlNode(unit);
    if (nodes.isEmpty()) {
      return;
    }

    for (ASTNode _node : nodes) {
      // Each candidate is mapped to the node holding the HQL text; a null result means the
      // candidate is skipped.
      ASTNode node = ASTHelper.findHqlNode(_node);
      // 检查文件HQL语法正确性
      if (node != null) {
        // Blank HQL text is not checked and never gets a marker.
        if (!"".equals(ASTHelper.getHql(node).trim())) {
          try {
            HQLStatement hqlObject = new HQLStatement(unit, node);
            hqlObject.syntaxCheck();
          } catch (Exception e) {
            log.debug(String.format("%s文件HQL语法检查错误", unit.getResource()
                .getFullPath().toOSString()), e);
            Dravedor.createMarker(unit.getResource(), Dravedor.HQL_MARKER_ID,
                node.getStartPosition(), node.getStartPosition()
                    + node.getLength(), "文件HQL语法检查错误");
          }
        }
      }
    }
  }

  /**
   * Wraps the single-unit check in a progress dialog for the whole list.
   */
  private void compilationUnitSyntaxCheck(
      final List<ICompilationUnit> compilationUnits) {
    try {
      IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          // The task has one work unit per compilation unit, and each finished check adds one.
          monitor.beginTask("Hql语句检查", compilationUnits.size());
          for (int i = 0; i < compilationUnits.size(); i++) {
            // Cancellation is checked before each unit; units already checked keep their markers
            // and no completion message is shown.
            if (monitor.isCanceled()) {
              monitor.setTaskName("正在取消Hql语句检查");
              return;
            }
            monitor.setTaskName("正在检查" + compilationUnits.get(i).getElementName());
            compilationUnitSyntaxCheck(compilationUnits.get(i));
            monitor.worked(1);
          }
          monitor.done();

          // With fork set to true the runnable runs outside the UI thread, so the message box is
          // sent to the display thread with syncExec.
          Display.getDefault().syncExec(() -> {
            MessageDialog.openInformation(
                    Display.getDefault().getActiveShell(),
                    "提示", "HQL检查完成");
          });
        }
      };
      ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(
          null);
      // The first true forks the runnable, the second lets the user cancel it.
      progressMonitorDialog.run(true, true, runnableWithProgress);
    } catch (Exception e) {
      log.debug("HQL语法检查错误", e);
    }
  }
}
