/*
 * Workbench window action whose run method is empty, so triggering it has no effect.
 */
package dravedor.gdt.actions.layer.extension;

import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;

import org.eclipse.jface.action.IAction;

public class RecycleExtensionAction extends WorkbenchWindowActionDelegateAdapter {

	@Override
	public void run(IAction action) {
	}

}
