/*
 * Base for workbench menu actions. It supplies empty bodies for the workbench delegate callbacks
 * and for SWT selection events, leaving run to subclasses, and gives each instance a log4j logger.
 */
package dravedor.gdt.actions;

import dravedor.gdt.util.SWTUtils;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 菜单动作的基类：init、dispose、selectionChanged不做处理，子类实现run；
 * 对话框的按钮可以把动作本身作为选择监听器（覆盖widgetSelected）
 */
public abstract class WorkbenchWindowActionDelegateAdapter implements IWorkbenchWindowActionDelegate, SelectionListener {

	/**
	 * getClass() yields the runtime subclass, so log output is tagged with the concrete action
	 * rather than with this adapter.
	 */
	protected Logger log = Logger.getLogger(getClass());

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * 把对话框移到所在显示器的中央并打开（不等待关闭，事件循环由工作台负责）
	 */
	protected void showInScreenCenter(Shell shell) {
		SWTUtils.showInScreenCenter(shell);
	}
}
