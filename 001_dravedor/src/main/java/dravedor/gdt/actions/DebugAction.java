/*
 * Workbench action whose run method ignores the action it receives and does nothing.
 */
package dravedor.gdt.actions;

import org.eclipse.jface.action.IAction;

public class DebugAction extends WorkbenchWindowActionDelegateAdapter {
  @Override
  public void run(IAction action) {
  }
}
