/*
 * Runs at workbench early startup and sets SWT's exact auto-scale mode. Then, on the UI thread, it
 * registers the perspective listener on the active window and opens the GOT views if that window
 * already shows the GOT perspective.
 */
package dravedor.gdt.designer.plugin;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * 描述: 启动监听器 
 */
public class StartupListener implements IStartup {
	private static Logger log = Logger.getLogger(StartupListener.class);

	@Override
	public void earlyStartup() {
		log.info(this.getClass().getName() + " earlyStartup");
		// 设置SWT自动缩放模式为exact
		System.setProperty("swt.autoScale", "exact");
		
		// 异步UI线程
		Display.getDefault().asyncExec(() -> {
			// Eclipse calls earlyStartup outside the UI thread, so access to the window and page
			// is queued onto the display thread. The current perspective is checked here directly
			// as well as through the listener.
			try {
				// 获得当前窗口对象
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				// 添加透视图切换监听
				window.addPerspectiveListener(new PerspectiveListener());

				// 当前窗口的page对象
				IWorkbenchPage page = window.getActivePage();
				// 设置GOT相关的视图
				if ("got.actions.GOTPerspectives".equals(page.getPerspective().getId())) {
					try {
						page.showView("got.actions.MainViewGreatBear");
						page.showView("org.eclipse.ui.console.ConsoleView");
						page.setPartState(page.getActivePartReference(), IWorkbenchPage.STATE_RESTORED);
					} catch (PartInitException e) {
						log.error("初始化显示GOT视图错误", e);
					}
				}
			} catch (Exception e) {
				// Any exception from the queued task, including one caused by a missing window or
				// page, is logged here instead of escaping into the event loop.
				log.error("GOTPlugin启动错误",e);
			}
		});
	}
	
	
}
