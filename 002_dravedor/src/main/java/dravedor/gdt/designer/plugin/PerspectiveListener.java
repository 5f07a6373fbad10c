/*
 * Reacts to workbench perspective activation. Entering the GOT perspective opens its main and
 * console views, restores the active part, turns the key binding filter off and shows the GOT
 * message shells. Entering any other perspective turns the filter back on and hides those shells.
 * Changes within a perspective are ignored.
 */
package dravedor.gdt.designer.plugin;

import info.dravedor.got.util.GOTMessageDialog;

import org.apache.log4j.Logger;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * 描述: 视图变化监听器 
 */
class PerspectiveListener implements IPerspectiveListener {
	private static Logger log = Logger.getLogger(PerspectiveListener.class);
	
	public void perspectiveChanged(IWorkbenchPage page,IPerspectiveDescriptor perspective, String changeId) {
	}

	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		// Activation can arrive without a page; nothing is toggled then, so the key filter and
		// shell visibility stay as they were.
		if (page == null) {
			return;
		}
		log.debug(this.getClass().getName() + " perspectiveActivated");

		// 显示GOT相关视图
		if ("got.actions.GOTPerspectives".equals(page.getPerspective().getId())) {
			try {
				// 添加视图到该透视图中
				page.showView("got.actions.MainViewGreatBear");
				page.showView("org.eclipse.ui.console.ConsoleView");
				
				// After the views open there may be no active part reference, so setPartState is
				// only called when one exists.
				if (page.getActivePartReference() != null) {
					page.setPartState(page.getActivePartReference(), IWorkbenchPage.STATE_RESTORED);
				}
			} catch (PartInitException e) {
				log.warn("显示GOT视图错误", e);
			}
			// 禁止全局快捷键监听
			IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
			bindingService.setKeyFilterEnabled(false); 
			
			
			//显示提示弹窗,使之可见
			GOTMessageDialog.showShells();
		} else {
			// 开启全局快捷键监听，为了在文本区域能够进行复制粘贴
			IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
			bindingService.setKeyFilterEnabled(true);
			//隐藏提示弹窗,使之不可见
			GOTMessageDialog.hideShells();
		}

	}

}
